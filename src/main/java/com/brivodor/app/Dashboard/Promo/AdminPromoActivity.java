/*
 * Lists every promo for an admin and routes add, edit and delete actions. The list is reloaded
 * from the server on each onResume, so returning from the add/edit screen shows fresh data. The
 * adapter shares promoList by reference and calls back into this activity; edit opens
 * AddUpdatePromoActivity with the promo's fields as extras, the floating button opens it with no
 * extras to insert, and delete posts a delete action and then reloads.
 */
package com.brivodor.app.Dashboard.Promo;

import android.content.Intent;
import android.os.Bundle;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminPromoActivity extends AppCompatActivity {

    private RecyclerView rvAdminPromos;
    private ProgressBar progressBar;
    private FloatingActionButton fabAddPromo;
    /**
     * Shared with the adapter by reference; it is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same list.
     */
    private List<AdminPromoModel> promoList = new ArrayList<>();
    private AdminPromoAdapter adapter;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_promo);

        MaterialToolbar toolbar = findViewById(R.id.toolbarAdminPromo);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        rvAdminPromos = findViewById(R.id.rvAdminPromos);
        progressBar = findViewById(R.id.progressBarAdminPromo);
        fabAddPromo = findViewById(R.id.fabAddPromo);

        rvAdminPromos.setLayoutManager(new LinearLayoutManager(this));
        // এখানে অ্যাডাপ্টারে একটি Listener পাস করা হয়েছে, যা এডিট এবং ডিলিট এই দুটি কাজ এখানেই হ্যান্ডেল করবে
        adapter = new AdminPromoAdapter(this, promoList, new AdminPromoAdapter.OnPromoActionListener() {
            // রিসাইক্লার ভিউ থেকে এডিট বাটন ক্লিক করলে এই মেথডটি কাজ করবে
            @Override
            public void onEditPromo(AdminPromoModel promo) {
                // The extra keys must match those populateData reads, and the value types must
                // match its getDoubleExtra/getIntExtra calls; a mismatch makes the form show its
                // default instead.
                Intent intent = new Intent(AdminPromoActivity.this, AddUpdatePromoActivity.class);
                intent.putExtra("promo_id", promo.getId());
                intent.putExtra("code", promo.getCode());
                intent.putExtra("type", promo.getType());
                intent.putExtra("reward_value", promo.getRewardValue());
                intent.putExtra("min_order", promo.getMinOrderAmount());
                intent.putExtra("max_disc", promo.getMaxDiscountAmount());
                intent.putExtra("expiry", promo.getExpiryDate());
                intent.putExtra("limit_user", promo.getUsageLimitPerUser());
                intent.putExtra("total_limit", promo.getTotalUsageLimit());
                intent.putExtra("status", promo.getStatus());
                // Passing user_id lets the edit form keep a one-user promo tied to that user; 0
                // means all users.
                intent.putExtra("user_id", promo.getUserId());
                startActivity(intent);
            }

            // রিসাইক্লার ভিউ থেকে ডিলিট বাটন ক্লিক করলে এই মেথডটি কাজ করবে
            @Override
            public void onDeletePromo(AdminPromoModel promo) {
                // The delete request is sent as soon as the icon is tapped.
                deletePromoFromServer(promo.getId());
            }
        });
        rvAdminPromos.setAdapter(adapter);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        fabAddPromo.setOnClickListener(v -> {
            // No "promo_id" extra is added, so the opened form runs in insert mode with default
            // limits.
            Intent intent = new Intent(AdminPromoActivity.this, AddUpdatePromoActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate covers both the first display and every return
        // from the add/edit screen.
        loadAdminPromos();
    }

    /**
     * Shows the spinner, posts the token, and on success replaces the list contents with the
     * "promos" array before notifying the adapter; the spinner is hidden on both the success and
     * error paths.
     */
    private void loadAdminPromos() {
        progressBar.setVisibility(View.VISIBLE);
        String url = "https://promo-backend.example/api/Promo/get_all_promos_admin.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONArray promosArray = jsonObject.getJSONArray("promos");
                            promoList.clear();
                            for (int i = 0; i < promosArray.length(); i++) {
                                JSONObject obj = promosArray.getJSONObject(i);
                                // Every field is read with a throwing getter except user_id, which
                                // defaults to 0 so promos without a target user are treated as
                                // open to all.
                                promoList.add(new AdminPromoModel(
                                        obj.getInt("id"),
                                        obj.getString("code"),
                                        obj.getString("type"),
                                        obj.getDouble("reward_value"),
                                        obj.getDouble("min_order_amount"),
                                        obj.getDouble("max_discount_amount"),
                                        obj.getString("expiry_date"),
                                        obj.getInt("usage_limit_per_user"),
                                        obj.getInt("total_usage_limit"),
                                        obj.getInt("used_count"),
                                        obj.getString("status"),
                                        obj.optInt("user_id", 0)
                                ));
                            }
                            // A full refresh is used because the whole list was cleared and
                            // rebuilt.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(AdminPromoActivity.this, "নেটওয়ার্ক ত্রুটি!", Toast.LENGTH_SHORT).show();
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

    // মেথড: সার্ভার থেকে প্রোমো কোড ডিলিট করা
    private void deletePromoFromServer(int promoId) {
        // Uses the same endpoint as insert and update; the "delete" action selects the operation.
        String url = "https://promo-backend.example/api/Promo/manage_promo.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(AdminPromoActivity.this, "সফলভাবে ডিলিট হয়েছে!", Toast.LENGTH_SHORT).show();
                            // Reloading after a confirmed delete removes the row from the server's
                            // current list rather than editing promoList locally.
                            loadAdminPromos(); // লিস্ট রিফ্রেশ করা
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(AdminPromoActivity.this, "ডিলিট ব্যর্থ হয়েছে!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "delete");
                params.put("id", String.valueOf(promoId));
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }
}
