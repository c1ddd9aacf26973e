/*
 * Admin screen that downloads all users once and then filters that copy locally by role, account
 * status and search text. fetchAllUsersFromServer fills masterUserList, and filterUsersLocally
 * rebuilds displayUserList, the list the adapter shows, from it using the three current filter
 * fields. The chip groups and the search box only update their own field and rerun the filter, so
 * changing a filter makes no new network request. Tapping a row opens UserDetailsActivity with the
 * chosen user.
 */
package com.brivodor.app.Dashboard.Users;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminUsersActivity extends AppCompatActivity {

    private static final String TAG = "AdminUsers_Log";
    private RecyclerView rvUsers;
    private ProgressBar progressBar;
    private ChipGroup chipGroupUserStatus, chipGroupUserType;
    private AdminUserAdapter adapter;
    private RequestQueue requestQueue;
    private TextInputEditText etSearchUsers;

    /**
     * This list holds every user from the last fetch and filtering never changes it.
     */
    private List<UserModel> masterUserList = new ArrayList<>();
    /**
     * This list is handed to the adapter and refilled in place by filterUsersLocally.
     */
    private List<UserModel> displayUserList = new ArrayList<>();
    /**
     * The filters start as "all", "all" and empty, so the first pass shows every user who is not
     * deleted.
     */
    private String currentFilterStatus = "all";
    private String currentUserType = "all";
    private String currentSearchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_users);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        rvUsers = findViewById(R.id.rvUsers);
        progressBar = findViewById(R.id.progressBar);

        // Filter Views Initialization
        chipGroupUserStatus = findViewById(R.id.chipGroupUserStatus);
        chipGroupUserType = findViewById(R.id.chipGroupUserType);
        etSearchUsers = findViewById(R.id.etSearchUsers);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        rvUsers.setLayoutManager(new LinearLayoutManager(this));
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        adapter = new AdminUserAdapter(this, displayUserList, user -> {
            Intent intent = new Intent(AdminUsersActivity.this, UserDetailsActivity.class);
            // The whole UserModel is passed as an extra, so it has to be Serializable or
            // Parcelable for this putExtra to compile.
            intent.putExtra("USER_MODEL", user);
            startActivity(intent);
        });
        rvUsers.setAdapter(adapter);

        // 1. Setup Role Chip Listener (General / Admin)
        chipGroupUserType.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Admin is tested first, so if both role chips were checked admin wins, and with no
            // chip checked all roles are shown.
            if (checkedIds.contains(R.id.chipTypeAdmins)) {
                currentUserType = "admin";
            } else if (checkedIds.contains(R.id.chipTypeGeneral)) {
                currentUserType = "general";
            } else {
                currentUserType = "all";
            }
            filterUsersLocally();
        });

        // 2. Setup Status Chip Listener
        chipGroupUserStatus.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // The first matching chip in this order decides the status, and with none checked the
            // status is "all".
            if (checkedIds.contains(R.id.chipUserActive)) {
                currentFilterStatus = "active";
            } else if (checkedIds.contains(R.id.chipUserPending)) {
                currentFilterStatus = "pending";
            } else if (checkedIds.contains(R.id.chipUserSuspended)) {
                currentFilterStatus = "suspended";
            } else if (checkedIds.contains(R.id.chipUserDeleted)) {
                currentFilterStatus = "deleted";
            } else {
                currentFilterStatus = "all";
            }
            filterUsersLocally();
        });

        // 3. Setup Advanced Search
        etSearchUsers.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed and lowercased with Locale.ROOT so that matching ignores
                // case in the same way on every device locale, and the filter lowercases the
                // fields the same way.
                currentSearchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                // The filter runs on every text change over the whole in-memory list.
                filterUsersLocally();
            }
        });

        fetchAllUsersFromServer();
    }

    private void fetchAllUsersFromServer() {
        progressBar.setVisibility(View.VISIBLE);
        String url = "https://shop-backend.example/app/app_php/Admin/get_all_users_admin.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonResponse = new JSONObject(response);

                // When success is false a toast is shown and both lists stay as they were.
                if (jsonResponse.getBoolean("success")) {
                    JSONArray usersArray = jsonResponse.getJSONArray("users");
                    masterUserList.clear();

                    for (int i = 0; i < usersArray.length(); i++) {
                        JSONObject obj = usersArray.getJSONObject(i);
                        // role is the only optional key and defaults to "user", a general account;
                        // every other key must be present, or getString throws and parsing stops
                        // in the catch.
                        UserModel user = new UserModel(
                                obj.getInt("user_id"),
                                obj.getString("full_name"),
                                obj.getString("mobile"),
                                obj.getString("email"),
                                obj.getString("profile_image"),
                                obj.getString("pharmacy_name"),
                                obj.getString("full_address"),
                                obj.getString("status"),
                                obj.optString("role", "user"),
                                obj.getString("joined_at")
                        );

                        // The route is optional and becomes an empty string when the key is
                        // missing.
                        user.setGoogleLocationRoute(obj.optString("google_location_route", ""));

                        // Counts are set only when order_stats is present, and any count missing
                        // inside it becomes 0.
                        if (obj.has("order_stats")) {
                            JSONObject stats = obj.getJSONObject("order_stats");
                            user.setTotalOrders(stats.optInt("total_orders", 0));
                            user.setDeliveredOrders(stats.optInt("delivered_orders", 0));
                            user.setCancelledOrders(stats.optInt("cancelled_orders", 0));
                        }

                        masterUserList.add(user);
                    }
                    // The current chips and search are applied to the fresh data instead of
                    // showing it unfiltered.
                    filterUsersLocally();
                } else {
                    Toast.makeText(AdminUsersActivity.this, "ইউজার ডাটা পাওয়া যায়নি!", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // The error is only logged: no message is shown and the spinner is already hidden.
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        }, error -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(AdminUsersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    private void filterUsersLocally() {
        // The result is rebuilt from masterUserList each time, so the filters combine freshly
        // instead of narrowing the previous result.
        displayUserList.clear();

        for (UserModel user : masterUserList) {
            String mobile = user.getMobile() != null ? user.getMobile() : "";
            // Deleted accounts have their mobile number prefixed with "DEL_"
            boolean isDeleted = mobile.startsWith("DEL_");
            // A null role counts as "user", and roles are lowercased, so "USER" also counts as a
            // general account.
            String role = user.getRole() != null ? user.getRole().toLowerCase(Locale.ROOT) : "user";

            boolean typeMatch = true;
            // "admin" matches any role other than "user"; for example "moderator" and "admin" both
            // match, while "User" lowercases to "user" and does not.
            if (!currentUserType.equals("all")) {
                if (currentUserType.equals("admin")) {
                    typeMatch = !role.equals("user");
                } else if (currentUserType.equals("general")) {
                    typeMatch = role.equals("user");
                } else {
                    // Any other value of currentUserType matches no user.
                    typeMatch = false;
                }
            }

            if (!typeMatch) continue;

            boolean statusMatch = false;
            // "all" hides deleted accounts, which appear only under the deleted chip, whatever
            // their stored status.
            if (currentFilterStatus.equals("all")) {
                statusMatch = !isDeleted;
            } else if (currentFilterStatus.equals("deleted")) {
                statusMatch = isDeleted;
            } else {
                // A status other than all or deleted is compared with the stored status ignoring
                // case, and deleted accounts are excluded; for example a user with status
                // "Suspended" and a mobile starting "DEL_" shows only under deleted.
                if (currentFilterStatus.equals("suspended")) {
                    statusMatch = !isDeleted && user.getStatus() != null &&
                            user.getStatus().equalsIgnoreCase("suspended");
                } else {
                    statusMatch = !isDeleted && user.getStatus() != null && user.getStatus().equalsIgnoreCase(currentFilterStatus);
                }
            }

            if (statusMatch) {
                // A user is kept when the query is a substring of the lowercased name, pharmacy or
                // mobile; for example "city" matches the pharmacy "City Pharmacy", and "del_"
                // finds deleted accounts under the deleted chip.
                if (!currentSearchQuery.isEmpty()) {
                    String name = user.getFullName() != null ? user.getFullName().toLowerCase(Locale.ROOT) : "";
                    String pharmacy = user.getPharmacyName() != null ? user.getPharmacyName().toLowerCase(Locale.ROOT) : "";
                    String phone = user.getMobile() != null ? user.getMobile().toLowerCase(Locale.ROOT) : "";

                    if (name.contains(currentSearchQuery) ||
                            pharmacy.contains(currentSearchQuery) ||
                            phone.contains(currentSearchQuery)) {
                        displayUserList.add(user);
                    }
                } else {
                    displayUserList.add(user);
                }
            }
        }
        // A full refresh is needed because any number of rows may have been added or removed.
        adapter.notifyDataSetChanged();
    }
}
