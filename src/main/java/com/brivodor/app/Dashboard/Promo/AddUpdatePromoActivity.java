/*
 * Creates or edits a promo code on a form and posts it to the server's manage endpoint. When the
 * intent carries "promo_id", populateData fills the form from the extras and the save becomes an
 * update; otherwise it inserts with default limits. Separately, loadAllUsersForSearch fetches
 * users into an autocomplete whose picks set selectedUserId, which together with the checkbox
 * decides whether the promo targets one user or everyone. After a successful insert of an active
 * code, a push notification is sent to that user or to all users.
 */
package com.brivodor.app.Dashboard.Promo;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUpdatePromoActivity extends AppCompatActivity {

    /**
     * Read back as trimmed text in saveOrUpdateData, and in edit mode first filled by populateData
     * from the intent extras.
     */
    private TextInputEditText etCode, etReward, etMinOrder, etMaxDisc, etExpiry, etLimitPerUser, etTotalLimit;
    private RadioGroup rgType, rgStatus;
    private MaterialButton btnSave;
    private RequestQueue requestQueue;

    private CheckBox cbSpecificUser;
    private TextInputLayout layoutSearchUser;
    private AutoCompleteTextView actvSearchUser;
    private List<UserModel> userList = new ArrayList<>();
    private int selectedUserId = 0; // 0 মানে সবাই, অন্য কোনো সংখ্যা মানে ইউজার আইডি


    /**
     * Set only when the intent has "promo_id"; isUpdate picks the "update" action with this id
     * instead of "insert", and also stops the push notification after saving.
     */
    private int promoId = 0;
    private boolean isUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_promo);

        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        initViews();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        loadAllUsersForSearch();

        // hasExtra is checked rather than the id value, so an intent carrying promo_id 0 still
        // opens in update mode.
        if (getIntent().hasExtra("promo_id")) {
            promoId = getIntent().getIntExtra("promo_id", 0);
            isUpdate = true;
            TextView txtToolbarTitle = findViewById(R.id.txtToolbarTitle);
            if(txtToolbarTitle != null) txtToolbarTitle.setText("প্রোমো কোড আপডেট করুন");
            btnSave.setText("আপডেট করুন");
            populateData();
        } else {
            // নতুন হলে ডিফল্ট লিমিট সেট করে দেওয়া
            etLimitPerUser.setText("1");
            // These defaults match the fallbacks populateData uses when an edit intent lacks the
            // limit extras, so both paths start from the same values.
            etTotalLimit.setText("10");
        }

        etExpiry.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(AddUpdatePromoActivity.this,
                    (view, year, month, dayOfMonth) -> {
                        // DatePickerDialog gives a zero-based month, hence the +1; month 0 and day
                        // 5 become "-01-05" after the year, and Locale.US keeps the digits ASCII
                        // whatever the device language.
                        String selectedDate = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, dayOfMonth);
                        etExpiry.setText(selectedDate);
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        });

        // Unchecking clears both the chosen id and the typed text, so a later save cannot carry a
        // stale user. Checking only reveals the search field; a user must still be picked from the
        // dropdown.
        cbSpecificUser.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutSearchUser.setVisibility(View.VISIBLE);
            } else {
                layoutSearchUser.setVisibility(View.GONE);
                selectedUserId = 0; // আনচেক করলে সবার জন্য হয়ে যাবে
                actvSearchUser.setText("");
            }
        });

        btnSave.setOnClickListener(v -> saveOrUpdateData());
    }

    private void initViews() {
        etCode = findViewById(R.id.etPromoCode);
        etReward = findViewById(R.id.etRewardValue);
        etMinOrder = findViewById(R.id.etMinOrder);
        etMaxDisc = findViewById(R.id.etMaxDiscount);
        etExpiry = findViewById(R.id.etExpiryDate);

        etLimitPerUser = findViewById(R.id.etLimitPerUser);
        etTotalLimit = findViewById(R.id.etTotalLimit);

        rgType = findViewById(R.id.rgPromoType);
        rgStatus = findViewById(R.id.rgPromoStatus);
        btnSave = findViewById(R.id.btnSavePromo);

        cbSpecificUser = findViewById(R.id.cbSpecificUser);
        layoutSearchUser = findViewById(R.id.layoutSearchUser);
        actvSearchUser = findViewById(R.id.actvSearchUser);
    }

    /**
     * Posts the token, rebuilds userList and a display-text-to-id map from the "users" array, then
     * binds the display strings to the autocomplete. A failed request or unparseable JSON leaves
     * the field without suggestions.
     */
    private void loadAllUsersForSearch() {
        String url = "https://promo-backend.example/api/Promo/get_all_users_for_admin.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = json.getBoolean("success");
                        if (success) {
                            JSONArray usersArray = json.getJSONArray("users");
                            userList.clear();
                            List<String> displayList = new ArrayList<>();
                            Map<String, Integer> userMap = new HashMap<>();

                            for (int i = 0; i < usersArray.length(); i++) {
                                JSONObject userObj = usersArray.getJSONObject(i);
                                int id = userObj.getInt("id");
                                String name = userObj.optString("full_name", "Unknown");
                                String phone = userObj.optString("mobile", "");

                                UserModel user = new UserModel(id, name, phone);
                                userList.add(user);

                                // The display text doubles as the map key, so two users with the
                                // same mobile and name share one key and the later id wins.
                                String displayText = phone + " (" + name + ")";
                                displayList.add(displayText);
                                userMap.put(displayText, id);
                                // In edit mode this shows the promo's stored target user.
                                if (id == selectedUserId) actvSearchUser.setText(displayText, false);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(AddUpdatePromoActivity.this, android.R.layout.simple_dropdown_item_1line, displayList);
                            actvSearchUser.setAdapter(adapter);

                            // Only a pick from the list changes selectedUserId; typing text that
                            // matches no pick leaves the previous value, which is why the save
                            // step rejects a checked box with id 0.
                            actvSearchUser.setOnItemClickListener((parent, view, position, id) -> {
                                String selectedItem = adapter.getItem(position);
                                if (userMap.containsKey(selectedItem)) {
                                    selectedUserId = userMap.get(selectedItem);
                                }
                            });
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Fills every field from the extras that AdminPromoActivity puts, using the same key names; a
     * missing key falls back to the default given here.
     */
    private void populateData() {
        etCode.setText(getIntent().getStringExtra("code"));
        // String.valueOf on a double always shows a decimal part, so 50 appears as "50.0", and a
        // missing extra as "0.0".
        etReward.setText(String.valueOf(getIntent().getDoubleExtra("reward_value", 0)));
        etMinOrder.setText(String.valueOf(getIntent().getDoubleExtra("min_order", 0)));
        etMaxDisc.setText(String.valueOf(getIntent().getDoubleExtra("max_disc", 0)));
        etExpiry.setText(getIntent().getStringExtra("expiry"));

        etLimitPerUser.setText(String.valueOf(getIntent().getIntExtra("limit_user", 1)));
        etTotalLimit.setText(String.valueOf(getIntent().getIntExtra("total_limit", 10)));

        // Any type other than "fixed" (including null) selects percentage, and any status other
        // than "inactive" selects active, so the form never starts with no radio checked.
        if ("fixed".equalsIgnoreCase(getIntent().getStringExtra("type"))) {
            rgType.check(R.id.rbFixed);
        } else {
            rgType.check(R.id.rbPercentage);
        }

        if ("inactive".equalsIgnoreCase(getIntent().getStringExtra("status"))) {
            rgStatus.check(R.id.rbInactive);
        } else {
            rgStatus.check(R.id.rbActive);
        }

        // A promo for one user keeps that user, so saving an edit does not open it to everyone.
        selectedUserId = getIntent().getIntExtra("user_id", 0);
        // Checking the box also fires its listener. Visibility is set explicitly as well, because
        // setChecked(false) on an already unchecked box fires nothing.
        cbSpecificUser.setChecked(selectedUserId > 0);
        layoutSearchUser.setVisibility(selectedUserId > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Validates the form, maps the radios and checkbox to the server's values, and posts an insert
     * or update; on success it shows the server message, may send a push, and closes.
     */
    private void saveOrUpdateData() {
        String code = etCode.getText().toString().trim();
        String reward = etReward.getText().toString().trim();
        String minOrder = etMinOrder.getText().toString().trim();
        String maxDisc = etMaxDisc.getText().toString().trim();
        String expiry = etExpiry.getText().toString().trim();
        String limitPerUser = etLimitPerUser.getText().toString().trim();
        String totalLimit = etTotalLimit.getText().toString().trim();

        // Only these four are required. An empty max discount is later sent as "0", while the two
        // limit fields are sent as typed without a check here.
        if (code.isEmpty() || reward.isEmpty() || minOrder.isEmpty() || expiry.isEmpty()) {
            Toast.makeText(this, "প্রয়োজনীয় ফিল্ডগুলো পূরণ করুন!", Toast.LENGTH_SHORT).show();
            return;
        }

        // ইউজার সিলেক্ট করে চেক করা কিন্তু আইডি সিলেক্ট করা হয়নি
        if (cbSpecificUser.isChecked() && selectedUserId == 0) {
            Toast.makeText(this, "দয়া করে তালিকা থেকে সঠিক ইউজার সিলেক্ট করুন!", Toast.LENGTH_SHORT).show();
            return;
        }

        // An unchecked group falls to the second value, so the request always carries "percentage"
        // or "active" when nothing else is chosen.
        String type = (rgType.getCheckedRadioButtonId() == R.id.rbFixed) ? "fixed" : "percentage";
        String status = (rgStatus.getCheckedRadioButtonId() == R.id.rbInactive) ? "inactive" : "active";

        // An empty string here means the promo is for all users; an id is sent only when the box
        // is checked and a user was picked.
        String finalUserId = (cbSpecificUser.isChecked() && selectedUserId > 0) ? String.valueOf(selectedUserId) : "";

        String url = "https://promo-backend.example/api/Promo/manage_promo.php";

        // The lambdas and getParams capture the values read above, so edits made to the form after
        // tapping save do not change this request.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(AddUpdatePromoActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            // প্রোমো কোড সেভ হলে ইউজারকে নোটিফিকেশন পাঠানো
                            String pushTitle = "নতুন প্রোমো কোড উপহার! (" + code.toUpperCase() + ")";
                            // For reward "10", a fixed type puts the currency word after the
                            // number while a percentage type gives "10%".
                            String pushMessage = "আপনার জন্য বিশেষ প্রোমো কোড: " + code.toUpperCase() +
                                    "\nছাড়: " + reward + (type.equals("fixed") ? " টাকা" : "%") +
                                    "\nমেয়াদ শেষ: " + expiry +
                                    "\nন্যূনতম অর্ডার: ৳" + minOrder;

                            // A target of 0 is passed when the promo is not tied to one user,
                            // matching the all-users meaning used by selectedUserId.
                            int targetUserId = (cbSpecificUser.isChecked() && selectedUserId > 0) ? selectedUserId : 0;
                            // Only a new, active code is announced: an edit or an inactive code is no gift.
                            if (!isUpdate && status.equals("active")) com.brivodor.app.utils.NotificationHelper.sendPushNotification(AddUpdatePromoActivity.this, targetUserId, pushTitle, pushMessage);

                            // Closing only on success returns to the list screen, whose onResume
                            // reloads promos and so shows this change.
                            finish();
                        } else {
                            // On a server-side failure the form stays open with its input, so the
                            // user can correct it and save again.
                            Toast.makeText(AddUpdatePromoActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", isUpdate ? "update" : "insert");
                // The id is sent only for updates; an insert lets the server assign it.
                if (isUpdate) params.put("id", String.valueOf(promoId));

                params.put("code", code);
                params.put("type", type);
                params.put("reward_value", reward);
                params.put("min_order_amount", minOrder);
                params.put("max_discount_amount", maxDisc.isEmpty() ? "0" : maxDisc);
                params.put("expiry_date", expiry);

                params.put("usage_limit_per_user", limitPerUser);
                params.put("total_usage_limit", totalLimit);

                params.put("status", status);

                // Both branches send a user_id key, so the server always receives the field, empty
                // for an all-users promo.
                if (!finalUserId.isEmpty()) {
                    params.put("user_id", finalUserId);
                } else {
                    params.put("user_id", "");
                }

                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Holds one row from the users response; the autocomplete itself resolves picks through the
     * display-text map, not this list.
     */
    private static class UserModel {
        int id;
        String name, mobile;
        public UserModel(int id, String name, String mobile) {
            this.id = id;
            this.name = name;
            this.mobile = mobile;
        }
    }
}
