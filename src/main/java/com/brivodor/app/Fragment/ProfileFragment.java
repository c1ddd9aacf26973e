/*
 * Shows the signed-in user's profile by first filling the views from values cached in
 * SessionManager, then asking the server for fresh details on every resume. The server reply is
 * saved back into SessionManager and the views are redrawn from that cache, so the cache is what
 * the views read. The file also wires the menu rows to other screens, adds a language switch that
 * restarts the host activity, and handles logout. Account deletion runs in three steps: a warning
 * dialog, a password dialog, then a POST whose success logs the user out. onCreateView must run
 * before onResume because it sets sessionManager, currentUserId and requestQueue, which the fetch
 * needs.
 */
package com.brivodor.app.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.bumptech.glide.Glide;
import com.brivodor.app.Account.EditProfileActivity;
import com.brivodor.app.Account.LoginActivity;
import com.brivodor.app.Address.AddressListActivity;
import com.brivodor.app.Order.UserOrdersActivity;
import com.brivodor.app.OthersActivity.PrivacyPolicyActivity;
import com.brivodor.app.OthersActivity.SupportActivity;
import com.brivodor.app.Prescription.PrescriptionActivity;
import com.brivodor.app.PromoCode.MyPromosActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are found once when the view is created, and later network callbacks update them through
 * these fields, so each use checks for null or for attachment first.
 */
public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment_Log"; // এনড্রয়েড স্টুডিও ডিবাগিং লগের জন্য ট্যাগ

    // UI Components
    private TextView tvUserName, tvUserPhone, tvUserEmail, tvAddress;
    /**
     * These point at the value text inside three stat cards whose ids are statOrders,
     * statPrescriptions and statWishlist, but they show pending, success and cancelled counts.
     * Each stays null when its card is missing from the layout.
     */
    private TextView tvPendingCount, tvSuccessCount, tvCancelledCount;
    /**
     * ProfileChange only forwards its clicks to the update button, while imgProfile is the target
     * Glide loads the profile picture into.
     */
    private ImageView ProfileChange, imgProfile;

    // Manager, Volley and dynamic states
    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    /**
     * Starts at 0 and is replaced in onCreateView. getParams reads it when the request body is
     * built, so the fetch sends whatever id is stored here at that moment.
     */
    private int currentUserId = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // This must run before setupClickListeners, because that method only attaches the
        // ProfileChange listener when the field is already set.
        initViews(view);

        // SessionManager ইনিশিয়ালাইজ করা
        sessionManager = new SessionManager(requireContext());
        // Math.toIntExact throws ArithmeticException if the stored long id is outside the int
        // range, so view creation fails rather than sending a wrapped id.
        currentUserId = Math.toIntExact(sessionManager.getUserId());

        // Volley RequestQueue শুরু করা
        requestQueue = VolleySingleton.getInstance(requireContext()).getRequestQueue();

        // Listeners read sessionManager when clicked, so it is set above before they can fire.
        setupClickListeners(view);

        // অফলাইন ভিউ আপডেট করা
        loadProfileFromSharedPreferences();
        return view;
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView and again whenever the user comes back from a child
        // screen such as Edit Profile. The first display shows cached values until the server
        // reply replaces them.
        super.onResume();
        // অপারেশন আপডেট হওয়ার পর ইউজার স্ক্রিনে ফিরে এলে ডাটা ও প্রোফাইল আপডেট করা
        fetchProfileDetailsFromServer();
    }

    /**
     * Binds the header views and the three stat cards, gives the cards their fixed labels, then
     * sets each menu row's title and icon. Stat values are filled in later from the server.
     */
    private void initViews(View view) {
        // প্রোফাইল আইকন, ছবি এবং প্রাথমিক টেক্সট ভিউ
        ProfileChange = view.findViewById(R.id.ProfileChange);
        imgProfile = view.findViewById(R.id.imgProfile);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvUserPhone = view.findViewById(R.id.tvCustomerPhone);
        tvUserEmail = view.findViewById(R.id.tvCustomerEmail);
        tvAddress = view.findViewById(R.id.Address);

        // ডাইনামিক স্ট্যাটস কার্ড আইডি ফেচ করা
        View statOrders = view.findViewById(R.id.statOrders);
        View statPrescriptions = view.findViewById(R.id.statPrescriptions);
        View statWishlist = view.findViewById(R.id.statWishlist);

        // Each stat card reuses one layout with the ids tvStatValue and tvStatLabel, so the lookup
        // is scoped to the card view to reach that card's own copy.
        if (statOrders != null) {
            tvPendingCount = statOrders.findViewById(R.id.tvStatValue);
            TextView tvLabel = statOrders.findViewById(R.id.tvStatLabel);
            if (tvLabel != null) tvLabel.setText(getString(R.string.profile_stat_pending));
        }

        if (statPrescriptions != null) {
            tvSuccessCount = statPrescriptions.findViewById(R.id.tvStatValue);
            TextView tvLabel = statPrescriptions.findViewById(R.id.tvStatLabel);
            if (tvLabel != null) tvLabel.setText(getString(R.string.profile_stat_success));
        }

        if (statWishlist != null) {
            tvCancelledCount = statWishlist.findViewById(R.id.tvStatValue);
            TextView tvLabel = statWishlist.findViewById(R.id.tvStatLabel);
            if (tvLabel != null) tvLabel.setText(getString(R.string.profile_stat_cancelled));
        }

        setupMenuUiCustomization(view);
    }

    /**
     * Called both at creation and after a successful fetch has saved new values, so it is the one
     * place that copies the cached profile into the views.
     */
    private void loadProfileFromSharedPreferences() {

        if (sessionManager != null) {
            if (tvUserName != null)  tvUserName.setText(sessionManager.getFullName());
            if (tvUserPhone != null) tvUserPhone.setText(sessionManager.getMobile());
            if (tvUserEmail != null) tvUserEmail.setText(sessionManager.getEmail());
            if (tvAddress != null)   tvAddress.setText(sessionManager.getFullAddressText());

            String imgUrl = sessionManager.getProfileImage();
            // An empty path skips Glide and leaves imgProfile unchanged. isAdded matters here
            // because this also runs from a network callback, and requireContext throws once the
            // fragment is detached.
            if (!imgUrl.isEmpty() && isAdded()) {
                // A relative path such as "uploads/a.jpg" gets the backend base prepended.
                // Anything starting with "http", which includes "https", is used as it is.
                if (!imgUrl.startsWith("http")) {
                    imgUrl = "https://pharmacy-app.example/backend/" + imgUrl;
                }
                Glide.with(requireContext())
                        .load(imgUrl)
                        .placeholder(R.mipmap.ic_launcher)
                        .circleCrop()
                        .into(imgProfile);
            }
        }
    }

    /**
     * Each menu row reuses one item layout holding tvMenuTitle and ivMenuIcon, so the title and
     * icon are set per row. The casts assume both children exist inside each row that is found.
     */
    private void setupMenuUiCustomization(View rootView) {
        View mMyOrders = rootView.findViewById(R.id.menuMyOrders);
        if (mMyOrders != null) {
            ((TextView) mMyOrders.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.menu_title_orders));
            ((ImageView) mMyOrders.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.ic_orders);
        }
        View mAddresses = rootView.findViewById(R.id.menuAddresses);
        if (mAddresses != null) {
            ((TextView) mAddresses.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.menu_title_addresses));
            ((ImageView) mAddresses.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.ic_location);
        }
        View mPromo = rootView.findViewById(R.id.menuPromo);
        if (mPromo != null) {
            ((TextView) mPromo.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.title_my_promos));
            ((ImageView) mPromo.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.discount);
        }
        View mSupport = rootView.findViewById(R.id.menuHelpSupport);
        if (mSupport != null) {
            ((TextView) mSupport.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.menu_title_support));
            ((ImageView) mSupport.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.ic_help);
        }
        View mPrivacy = rootView.findViewById(R.id.menuPrivacyTerms);
        if (mPrivacy != null) {
            ((TextView) mPrivacy.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.menu_title_privacy));
            ((ImageView) mPrivacy.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.ic_privacy);
        }
        View mLanguage = rootView.findViewById(R.id.menuLangSwitch);
        if (mLanguage != null) {
            ((TextView) mLanguage.findViewById(R.id.tvMenuTitle)).setText(getString(R.string.menu_title_language));
            ((ImageView) mLanguage.findViewById(R.id.ivMenuIcon)).setImageResource(R.drawable.ic_language);
        }
    }

    // ===============================================
    //   সার্ভার থেকে সম্পূর্ণ প্রোফাইল, ঠিকানা ও স্ট্যাটাস ডাইনামিকভাবে লোড করার ফাংশন
    // ===============================================
    private void fetchProfileDetailsFromServer() {

        String url = "https://pharmacy-app.example/backend/Profile/get_profile_details.php";

        // Volley sends this as a form POST built from getParams and delivers the response string
        // and errors on the main thread, which is why the callbacks touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        // getBoolean throws if "success" is missing, which lands in the catch
                        // below. When success is false nothing changes, and the views keep their
                        // cached values.
                        if (mainJson.getBoolean("success")) {
                            JSONObject userProfile = mainJson.getJSONObject("user_profile");

                            // ১. ডাটাবেস থেকে পাওয়া সমস্ত আসল চলকগুলো আলাদা স্ট্রিং ভেরিয়েবলে ধরা
                            String liveFullName = userProfile.optString("full_name", "");
                            // optString falls back to "", so a field the server omits is saved as
                            // an empty string and overwrites the cached value. When
                            // address_summary is absent or has no full_text, a fixed fallback text
                            // is stored as the address instead.
                            String livePharmacyName = userProfile.optString("pharmacy_name", "");
                            String liveDrugLicense = userProfile.optString("drug_license_number", "");
                            String liveMobile = userProfile.optString("mobile", "");
                            String liveEmail = userProfile.optString("email", "");
                            String liveDivision = userProfile.optString("division", "");
                            String liveDistrict = userProfile.optString("district", "");
                            String liveThana = userProfile.optString("thana", "");
                            String liveCustomArea = userProfile.optString("custom_area", "");
                            String liveGoogleRoute = userProfile.optString("google_location_route", "");
                            String liveProfileImage = userProfile.optString("profile_image", "");

                            // বিভাগ থেকে এলাকা পর্যন্ত আলাদা করে পাওয়া এড্রেস সামারির ফাইনাল টেক্সটটি ধরা হলো
                            String liveFullAddressText = userProfile.has("address_summary")
                                    ? userProfile.getJSONObject("address_summary").optString("full_text", "\u09a0\u09bf\u0995\u09be\u09a8\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf")
                                    : "\u09a0\u09bf\u0995\u09be\u09a8\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf";

                            // ২. মেমোরিতে (SessionManager) এগুলো সেভ করে নেওয়া
                            sessionManager.saveFullUserProfile(
                                    liveFullName, livePharmacyName, liveDrugLicense, liveMobile, liveEmail,
                                    liveDivision, liveDistrict, liveThana, liveCustomArea, liveGoogleRoute,
                                    liveProfileImage, liveFullAddressText
                            );

                            // ৩. মেমোরি থেকে ফেচ করে UI Views to dynamicaly views update করা
                            loadProfileFromSharedPreferences();

                            // স্ট্যাটাস কাউন্ট UI আপডেট করা
                            JSONObject statsSummary = userProfile.getJSONObject("stats_summary");
                            // The stats are read after the profile has been saved and redrawn. If
                            // stats_summary or a count is missing or not numeric, the
                            // JSONException jumps to the catch: the profile is already updated,
                            // but all three counts keep their old text.
                            if (tvPendingCount != null) tvPendingCount.setText(String.valueOf(statsSummary.getInt("pending_count")));
                            if (tvSuccessCount != null) tvSuccessCount.setText(String.valueOf(statsSummary.getInt("success_count")));
                            if (tvCancelledCount != null) tvCancelledCount.setText(String.valueOf(statsSummary.getInt("cancelled_count")));
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged, so the user sees no message and the
                        // screen keeps whatever it last showed.
                        Log.e(TAG, "Parsing Error: " + e.getMessage());
                    }
                },
                error -> Log.e(TAG, "Volley Network Error: " + error.getMessage())
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the form body. The user_id is the int read at view creation; for an id
                // of 42 it goes out as "42".
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                return params;
            }
        };

        // The request is skipped while the fragment is not attached. The requestQueue used here
        // was set in onCreateView.
        if (isAdded()) {
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Attaches every click handler. Each row is looked up by id and skipped if absent, so a layout
     * without a row simply loses that action.
     */
    private void setupClickListeners(View rootView) {

        if (ProfileChange != null) {
            // The icon simulates a click on btnProfileUpdate, so both open the same edit screen
            // with the same extras.
            ProfileChange.setOnClickListener(v -> rootView.findViewById(R.id.btnProfileUpdate).performClick());
        }

        View mMyOrders = rootView.findViewById(R.id.menuMyOrders);
        if (mMyOrders != null) {
            // The menu rows open their screens without extras. Those screens are started from this
            // fragment's context.
            mMyOrders.setOnClickListener(v -> startActivity(new Intent(requireContext(), UserOrdersActivity.class)));
        }
        View mAddresses = rootView.findViewById(R.id.menuAddresses);
        if (mAddresses != null) {
            mAddresses.setOnClickListener(v -> startActivity(new Intent(requireContext(), AddressListActivity.class)));
        }
        View mPromo = rootView.findViewById(R.id.menuPromo);
        if (mPromo != null) {
            mPromo.setOnClickListener(v -> startActivity(new Intent(requireContext(), MyPromosActivity.class)));
        }

        // হেল্প অ্যান্ড সাপোর্ট
        View mSupport = rootView.findViewById(R.id.menuHelpSupport);
        if (mSupport != null) {
            mSupport.setOnClickListener(v -> startActivity(new Intent(requireContext(), SupportActivity.class)));
        }

        View mPrescriptions = rootView.findViewById(R.id.menuPrescriptions);
        if (mPrescriptions != null) {
            mPrescriptions.setOnClickListener(v -> startActivity(new Intent(requireContext(), PrescriptionActivity.class)));
        }

        View mPrivacy = rootView.findViewById(R.id.menuPrivacyTerms);
        if (mPrivacy != null) {
            mPrivacy.setOnClickListener(v -> startActivity(new Intent(requireContext(), PrivacyPolicyActivity.class)));
        }

        View mLanguage = rootView.findViewById(R.id.menuLangSwitch);
        if (mLanguage != null) {
            mLanguage.setOnClickListener(v -> showCustomLanguageDialog());
        }

        // বাটন
        View btnUpdate = rootView.findViewById(R.id.btnProfileUpdate);
        if (btnUpdate != null) {
            // Extras are read from the session cache when the button is clicked, so the edit
            // screen gets the values from the last successful fetch or from whatever was cached
            // before.
            btnUpdate.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), EditProfileActivity.class);
                intent.putExtra("FULL_NAME", sessionManager.getFullName());
                intent.putExtra("PHARMACY_NAME", sessionManager.getPharmacyName());
                intent.putExtra("DRUG_LICENSE", sessionManager.getDrugLicense());
                intent.putExtra("MOBILE", sessionManager.getMobile());
                intent.putExtra("EMAIL", sessionManager.getEmail());
                intent.putExtra("DIVISION", sessionManager.getDivision());
                intent.putExtra("DISTRICT", sessionManager.getDistrict());
                intent.putExtra("THANA", sessionManager.getThana());
                intent.putExtra("CUSTOM_AREA", sessionManager.getCustomArea());
                intent.putExtra("GOOGLE_ROUTE", sessionManager.getGoogleRoute());
                intent.putExtra("PROFILE_IMAGE", sessionManager.getProfileImage());
                startActivity(intent);
            });
        }

        View btnLogout = rootView.findViewById(R.id.btnLogout);
        if (btnLogout != null) {
            btnLogout.setOnClickListener(v -> showLogoutConfirmationDialog());
        }

        // ===============================================
        //   ডিলিট অ্যাকাউন্ট বাটন
        // ===============================================
        View btnDeleteAccount = rootView.findViewById(R.id.btnDeleteAccount);
        if (btnDeleteAccount != null) {
            btnDeleteAccount.setOnClickListener(v -> showInitialDeleteWarningDialog());
        }
    }

    // ===============================================================
    //    ডাইনামিক ল্যাঙ্গুয়েজ সুইচ ডায়ালগ মেথড
    // ===============================================================
    private void showCustomLanguageDialog() {
        // Uses a custom layout with a transparent window background, so only the layout's own
        // shape is drawn. Each language option saves its locale, closes the dialog and restarts
        // the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        View dialogView = inflater.inflate(R.layout.dialog_language_custom, null);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        LinearLayout layoutBangla = dialogView.findViewById(R.id.layoutBangla);
        LinearLayout layoutEnglish = dialogView.findViewById(R.id.layoutEnglish);

        if (layoutBangla != null) {
            layoutBangla.setOnClickListener(v -> {
                // The locale is saved before the restart so the recreated activity inflates with
                // it. Dismissing before finishing keeps the dialog from outliving its window.
                LocaleManager.setNewLocale(requireContext(), "bn");
                dialog.dismiss();
                restartAppActivity();
            });
        }

        if (layoutEnglish != null) {
            layoutEnglish.setOnClickListener(v -> {
                LocaleManager.setNewLocale(requireContext(), "en");
                dialog.dismiss();
                restartAppActivity();
            });
        }
        dialog.show();
    }

    /**
     * Restarts the host activity with its own launch intent: it finishes the activity, starts it
     * again and swaps in a fade animation. Nothing happens when the fragment has no activity.
     */
    private void restartAppActivity() {
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
            requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Only the positive button acts, by passing LoginActivity's class to
     * SessionManager.logoutUser. The negative button just closes the dialog.
     */
    private void showLogoutConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(getString(R.string.dialog_logout_title));
        builder.setMessage(getString(R.string.dialog_logout_message));

        builder.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> {
            if (sessionManager != null) {
                sessionManager.logoutUser(LoginActivity.class);
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    // ===============================================
    //   ধাপ ১: সতর্কতা বার্তা ডায়ালগ শো করার ফাংশন
    // ===============================================
    private void showInitialDeleteWarningDialog() {
        // Returns early when the fragment is detached, since the dialog needs a context to inflate
        // and build.
        if (getContext() == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_custom_delete_account, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelDelete);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmDelete);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> alertDialog.dismiss());
        }

        if (btnConfirm != null) {
            // The confirm button's text is set in code here, which overrides whatever the layout
            // gives it.
            btnConfirm.setText("\u09b9\u09cd\u09af\u09be\u0981, \u09a1\u09bf\u09b2\u09bf\u099f \u0995\u09b0\u09c1\u09a8");
            btnConfirm.setOnClickListener(v -> {
                // The warning is closed before the password dialog opens, so only one of the two
                // is on screen at a time.
                alertDialog.dismiss();
                // সতর্কতা বন্ধ করে পরবর্তী ধাপের পাসওয়ার্ড ডায়ালগ উপস্থিত করা হলে
                showPasswordConfirmationDialog();
            });
        }

        alertDialog.show();
    }

    // =========================================================================
    //   ধাপ ২: কাস্টম পাসওয়ার্ড ইনপুট ডায়ালগ শো করার ফাংশন নতুন AlertDialog আকারে
    // =========================================================================
    private void showPasswordConfirmationDialog() {
        if (getContext() == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // পাসওয়ার্ড কনফার্মেশন XML ফাইলটি ইনফ্লেট করা হলো
        View dialogView = inflater.inflate(R.layout.dialog_confirm_password, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // ভিউ খুঁজে বের করা
        TextInputEditText etPassword = dialogView.findViewById(R.id.etDeleteAccountPassword);
        // These ids match the warning dialog's buttons but are looked up in this dialog's own
        // view, so they resolve to this dialog's buttons.
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelDelete);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmDelete);

        if (btnCancel != null) {
            btnCancel.setOnClickListener(v -> alertDialog.dismiss());
        }

        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                // trim makes a password of only spaces count as empty, which keeps the dialog open
                // with an error. A password of " abc " is sent as "abc".
                String password = etPassword != null ? etPassword.getText().toString().trim() : "";

                if (password.isEmpty()) {
                    etPassword.setError("\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09a6\u09bf\u09a8!");
                    etPassword.requestFocus();
                    return;
                }

                // The dialog is closed before the request starts, so the only feedback from here
                // on is the toasts from the reply.
                alertDialog.dismiss();
                deleteAccountFromServer(password);
            });
        }

        alertDialog.show();
    }

    // ===============================================
    //   ধাপ ৩: মূল সার্ভারে পাঠানোর ফাংশন (Volley)
    // ===============================================
    private void deleteAccountFromServer(String password) {
        if (getContext() == null) return;
        // The reply may come after the fragment is detached, so its toasts use the application's context.
        Context appContext = getContext().getApplicationContext();

        // A new SessionManager supplies the user id when deletion starts, and getParams captures
        // that id and the password.
        SessionManager manager = new SessionManager(getContext());
        int userId = (int) manager.getUserId();
        String url = "https://pharmacy-app.example/backend/Account/delete_user_account.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // On success the server message is shown, the session is logged out and
                        // the host activity is finished if still attached. If success is true but
                        // "message" is missing, getString throws: the logout is skipped and only
                        // the parse-error toast appears.
                        if (jsonResponse.getBoolean("success")) {

                            Toast.makeText(appContext, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                            manager.logoutUser(LoginActivity.class);

                            // The reply can arrive after detachment, and requireActivity would
                            // throw then, so the finish is guarded.
                            if (getActivity() != null) {
                                requireActivity().finish();
                            }
                        } else {
                            // On failure the server's own message is shown as it is, and the
                            // account and session stay as they were.
                            Toast.makeText(appContext, jsonResponse.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any malformed reply, including a missing success or message key, ends in
                        // this short fixed toast.
                        Toast.makeText(appContext, "রেসপন্স পার্সিং ত্রুটি!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(appContext, "সার্ভার কানেকশন ফেইল!", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The form body carries the user id and the trimmed password entered in step 2.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userId));
                params.put("password", password);
                return params;
            }
        };

        // There is no attachment check here, but the getContext guard at the top already confirmed
        // attachment when deletion started.
        requestQueue.add(request);
    }
}
