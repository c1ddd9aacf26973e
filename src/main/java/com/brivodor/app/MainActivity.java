/*
 * Hosts the user side of the app: a five-tab bottom bar whose tabs switch among fragments held in
 * one container. Creation first runs BaseActivity's status check, then sends users whose stored
 * role is admin to DashboardActivity. Everyone else gets an edge-to-edge layout, a background FCM
 * token sync and a server notice popup. All five fragments are added once and then hidden or
 * shown, so each keeps its state across tab switches. currentSelectedIndex (0 Home, 1 Category, 2
 * Manufacturer, 3 Cart, 4 Profile) links switchTab, updateTabsUI and the saved instance state, so
 * that recreation returns to the same tab.
 */
package com.brivodor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.bumptech.glide.Glide;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.Fragment.CartFragment;
import com.brivodor.app.Fragment.CategoryFragment;
import com.brivodor.app.Fragment.HomeFragment;
import com.brivodor.app.Fragment.ManufacturerFragment;
import com.brivodor.app.Fragment.ProfileFragment;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Bundle key that carries currentSelectedIndex across recreation; it is written in
     * onSaveInstanceState and read in onCreate.
     */
    private static final String SELECTED_TAB_INDEX_KEY = "selected_tab_index";
    private static final String TAG = "MainActivity_Log";

    /**
     * initViews assigns these before updateTabsUI and setupNavigationTabs use them, so that order
     * in onCreate must hold.
     */
    private LinearLayout navHome, navCategories, navCart, navProfile, navManufacturers;
    private ImageView ivNavHome, ivNavCategories, ivNavCart, ivNavProfile, ivNavManufacturers;
    private TextView tvNavHome, tvNavCategories, tvNavCart, tvNavProfile, tvNavManufacturers;

    private Fragment fragmentHome;
    private Fragment fragmentCategory;
    private Fragment fragmentManufacturer;
    private Fragment fragmentCart;
    private Fragment fragmentProfile;

    /**
     * Holds whichever fragment is currently shown; switchTab hides it and compares it with the
     * requested one by reference.
     */
    private Fragment activeFragment;
    private FragmentManager fragmentManager;

    private final int COLOR_ACTIVE = Color.WHITE;
    private final int COLOR_INACTIVE = Color.parseColor("#8A9BB4");
    /**
     * Kept within 0..4 by the tab listeners and used as the fragment tag minus one.
     */
    private int currentSelectedIndex = 0;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs BaseActivity's account status check before the admin check below, so it also
        // runs for admins who are redirected.
        super.onCreate(savedInstanceState);

        // অ্যাডমিন রোল হলে ড্যাশবোর্ডে রিডাইরেক্ট করার লজিক
        SharedPreferences prefs = getSharedPreferences("EssentialPrefs", MODE_PRIVATE);
        // A missing role defaults to "user", and the comparison below ignores case, so only a
        // stored value such as "admin" or "Admin" redirects.
        String savedUserRole = prefs.getString("user_role", "user");

        if ("admin".equalsIgnoreCase(savedUserRole)) {
            Toast.makeText(this, "অ্যাডমিন প্যানেলে রিডাইরেক্ট করা হচ্ছে...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MainActivity.this, DashboardActivity.class);
            startActivity(intent);
            // finish() plus return skips the layout and fragment setup entirely, so no view or
            // fragment field is set on this path.
            finish();
            return;
        }

        // Edge-to-edge is turned on before the content is set; setupWindowInsets then adds padding
        // so the content clears the system bars.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // sessionManager must exist before checkAndSyncFCMToken, which returns early when it is
        // null.
        sessionManager = new SessionManager(this);

        initViews();
        setupWindowInsets();
        checkAndSyncFCMToken();

        // অ্যাপ ওপেন করার সাথে সাথে এক্টিভ নোটিশ ফেচ করার ট্রিগার
        checkAndShowPersistentNotice();

        fragmentManager = getSupportFragmentManager();

        // After recreation the FragmentManager restores the fragments on its own, so they are
        // looked up by tag instead of being added again, which would stack duplicates in the
        // container.
        if (savedInstanceState != null) {
            fragmentHome = fragmentManager.findFragmentByTag("1");
            fragmentCategory = fragmentManager.findFragmentByTag("2");
            fragmentManufacturer = fragmentManager.findFragmentByTag("3");
            fragmentCart = fragmentManager.findFragmentByTag("4");
            fragmentProfile = fragmentManager.findFragmentByTag("5");
            currentSelectedIndex = savedInstanceState.getInt(SELECTED_TAB_INDEX_KEY, 0);
        }

        // A null home fragment means no restored fragments were found, as on a first start, so all
        // five are built fresh.
        if (fragmentHome == null) {
            fragmentHome = new HomeFragment();
            fragmentCategory = new CategoryFragment();
            fragmentManufacturer = new ManufacturerFragment();
            fragmentCart = new CartFragment();
            fragmentProfile = new ProfileFragment();

            // Each tag is its tab index plus one, and all but Home start hidden; commit() runs the
            // transaction asynchronously, after onCreate returns.
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragmentProfile, "5").hide(fragmentProfile)
                    .add(R.id.fragment_container, fragmentCart, "4").hide(fragmentCart)
                    .add(R.id.fragment_container, fragmentManufacturer, "3").hide(fragmentManufacturer)
                    .add(R.id.fragment_container, fragmentCategory, "2").hide(fragmentCategory)
                    .add(R.id.fragment_container, fragmentHome, "1")
                    .commit();

            activeFragment = fragmentHome;
            currentSelectedIndex = 0;
        } else {
            // The FragmentManager restores each fragment's hidden state by itself, so only the
            // reference to the visible one is rebuilt from the saved index; an unknown index falls
            // back to Home.
            switch (currentSelectedIndex) {
                case 1: activeFragment = fragmentCategory; break;
                case 2: activeFragment = fragmentManufacturer; break;
                case 3: activeFragment = fragmentCart; break;
                case 4: activeFragment = fragmentProfile; break;
                case 0:
                default: activeFragment = fragmentHome; break;
            }
        }

        updateTabsUI(currentSelectedIndex);
        setupNavigationTabs();
    }

    /**
     * Sends only the token; only a reply with success true and a "notice" object shows a popup. A
     * missing "notice" makes getJSONObject throw, and the catch only logs it.
     */
    private void checkAndShowPersistentNotice() {
        String showNoticeUrl = "https://pharma-backend.example/api/app_php/Account/get_active_notice.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, showNoticeUrl,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject noticeObject = jsonResponse.getJSONObject("notice");
                            // Only the title has a non-empty fallback; a missing message shows as
                            // blank text and a missing image_url hides the image.
                            String title = noticeObject.optString("title", "বিশেষ নোটিশ");
                            String message = noticeObject.optString("message", "");
                            String imageUrl = noticeObject.optString("image_url", "");
                            showCustomInAppPopup(title, message, imageUrl);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Notice JSON Error: " + e.getMessage());
                    }
                },
                error -> Log.e(TAG, "Notice Network Error")) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    private void showCustomInAppPopup(String title, String message, String imageUrl) {
        // The reply can come after the activity has finished or been destroyed, when showing a
        // dialog would fail.
        if (isFinishing() || isDestroyed()) return;
        // The layout is inflated with no parent because the AlertDialog supplies the container
        // once setView attaches it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_in_app_notice, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The animation style is set on the window attributes before show(), so it applies
            // when the dialog appears.
            alertDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        }

        TextView tvTitle = dialogView.findViewById(R.id.tvNoticeTitle);
        TextView tvMessage = dialogView.findViewById(R.id.tvNoticeMessage);
        ImageView ivImage = dialogView.findViewById(R.id.ivNoticeImage);
        MaterialButton btnOk = dialogView.findViewById(R.id.btnCloseNotice);
        ImageView ivClose = dialogView.findViewById(R.id.ivNoticeClose);

        // Unlike the restriction dialog in BaseActivity, each view here is null-checked, so the
        // layout may leave out any of them.
        if (tvTitle != null) tvTitle.setText(title);
        if (tvMessage != null) tvMessage.setText(message);

        if (ivImage != null) {
            // An empty or null URL hides the image view; otherwise Glide shows the launcher icon
            // until the remote image loads.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                ivImage.setVisibility(View.VISIBLE);
                Glide.with(this).load(imageUrl).placeholder(R.mipmap.ic_launcher).into(ivImage);
            } else {
                ivImage.setVisibility(View.GONE);
            }
        }

        // Either the button or the close icon dismisses the popup; the dialog stays cancelable, so
        // back presses close it too.
        if (btnOk != null) btnOk.setOnClickListener(v -> alertDialog.dismiss());
        if (ivClose != null) ivClose.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();
    }

    private void checkAndSyncFCMToken() {
        // Returns without doing anything for a guest or a non-positive id such as 0, so no token
        // is sent without a real user.
        if (sessionManager == null || !sessionManager.isLoggedIn()) return;
        long currentUserId = sessionManager.getUserId();
        if (currentUserId <= 0) return;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    String fcmToken = task.getResult();
                    sendFCMTokenToServer(String.valueOf(currentUserId), fcmToken);
                });
    }

    private void sendFCMTokenToServer(String userId, String fcmToken) {
        String url = "https://pharma-backend.example/api/app_php/Account/update_fcm_token.php";
        // The reply body is ignored: success and failure are only logged, and the sync is not
        // retried.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, "FCM Token synced successfully on App Start"),
                error -> Log.e(TAG, "FCM Token sync error: " + (error != null ? error.getMessage() : "Unknown"))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", userId);
                params.put("fcm_token", fcmToken);
                return params;
            }
        };
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current tab so that onCreate can pick the same activeFragment and highlight
        // after a configuration change or process restore.
        outState.putInt(SELECTED_TAB_INDEX_KEY, currentSelectedIndex);
    }

    private void initViews() {
        navHome = findViewById(R.id.navHome);
        navCategories = findViewById(R.id.navCategories);
        navManufacturers = findViewById(R.id.navManufacturers);
        navCart = findViewById(R.id.navCart);
        navProfile = findViewById(R.id.navProfile);
        ivNavHome = findViewById(R.id.ivNavHome);
        ivNavCategories = findViewById(R.id.ivNavCategories);
        ivNavManufacturers = findViewById(R.id.ivNavManufacturers);
        ivNavCart = findViewById(R.id.ivNavCart);
        ivNavProfile = findViewById(R.id.ivNavProfile);
        tvNavHome = findViewById(R.id.tvNavHome);
        tvNavCategories = findViewById(R.id.tvNavCategories);
        tvNavManufacturers = findViewById(R.id.tvNavManufacturers);
        tvNavCart = findViewById(R.id.tvNavCart);
        tvNavProfile = findViewById(R.id.tvNavProfile);
    }

    private void setupWindowInsets() {
        View rootView = findViewById(R.id.main);
        if (rootView != null) {
            // The bottom padding is the larger of the navigation bar and keyboard insets. For
            // example, a 48px bar and an 800px keyboard give 800, which keeps the tab bar above
            // the keyboard. The insets are returned unconsumed, so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                int bottomPadding = Math.max(systemBars.bottom, ime.bottom);
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                return insets;
            });
        }
    }

    /**
     * Each index here must match both the switch in onCreate and the one in updateTabsUI, or the
     * highlighted tab and the visible fragment drift apart.
     */
    private void setupNavigationTabs() {
        navHome.setOnClickListener(v -> switchTab(fragmentHome, 0));
        navCategories.setOnClickListener(v -> switchTab(fragmentCategory, 1));
        navManufacturers.setOnClickListener(v -> switchTab(fragmentManufacturer, 2));
        navCart.setOnClickListener(v -> switchTab(fragmentCart, 3));
        navProfile.setOnClickListener(v -> switchTab(fragmentProfile, 4));
    }

    private void switchTab(Fragment targetFragment, int tabIndex) {
        // Tapping the tab that is already shown does nothing, which also avoids hiding and showing
        // the same fragment.
        if (activeFragment == targetFragment) return;
        currentSelectedIndex = tabIndex;
        // commitNow applies the hide and show synchronously, so activeFragment and the highlight
        // below match the screen as soon as this method returns.
        fragmentManager.beginTransaction()
                .hide(activeFragment)
                .show(targetFragment)
                .commitNow();
        activeFragment = targetFragment;
        if (targetFragment instanceof CartFragment) {
            targetFragment.onHiddenChanged(false);
        }
        updateTabsUI(tabIndex);
    }

    /**
     * Every tab is reset to inactive, then at most one is highlighted; an index outside 0..4
     * leaves all five inactive.
     */
    private void updateTabsUI(int tabIndex) {
        resetTabState(ivNavHome, tvNavHome, R.drawable.home);
        resetTabState(ivNavCategories, tvNavCategories, R.drawable.ic_category);
        resetTabState(ivNavManufacturers, tvNavManufacturers, R.drawable.ic_company);
        resetTabState(ivNavCart, tvNavCart, R.drawable.add_to_cart);
        resetTabState(ivNavProfile, tvNavProfile, R.drawable.ic_profile);

        switch (tabIndex) {
            case 0: setActiveTabState(ivNavHome, tvNavHome, R.drawable.home); break;
            case 1: setActiveTabState(ivNavCategories, tvNavCategories, R.drawable.ic_category); break;
            case 2: setActiveTabState(ivNavManufacturers, tvNavManufacturers, R.drawable.ic_company); break;
            case 3: setActiveTabState(ivNavCart, tvNavCart, R.drawable.add_to_cart); break;
            case 4: setActiveTabState(ivNavProfile, tvNavProfile, R.drawable.ic_profile); break;
        }
    }

    /**
     * The icon resource is set again each time, and the text keeps its typeface family while
     * switching to normal weight, but only when a typeface is already set.
     */
    private void resetTabState(ImageView icon, TextView text, int resId) {
        icon.setImageResource(resId);
        icon.setColorFilter(COLOR_INACTIVE);
        text.setTextColor(COLOR_INACTIVE);
        if (text.getTypeface() != null) text.setTypeface(Typeface.create(text.getTypeface(), Typeface.NORMAL));
    }

    /**
     * Mirrors resetTabState with white tint and bold weight; updateTabsUI calls it only after all
     * tabs have been reset.
     */
    private void setActiveTabState(ImageView icon, TextView text, int resId) {
        icon.setImageResource(resId);
        icon.setColorFilter(COLOR_ACTIVE);
        text.setTextColor(COLOR_ACTIVE);
        if (text.getTypeface() != null) text.setTypeface(Typeface.create(text.getTypeface(), Typeface.BOLD));
    }
}
