/*
 * Shows every banner from the server in a list and carries out the row actions that the adapter
 * reports through OnBannerActionListener. The list loads on creation and on each resume, so it
 * refreshes after the add or edit screen closes, and each load builds a new adapter over
 * bannerList. Status toggles and deletes post to their own scripts and change the shown row only
 * after the server reports success. Editing hands the banner's fields to AddBannerActivity as
 * extras.
 */
package com.brivodor.app.Dashboard.Banner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminBannerActivity extends AppCompatActivity implements AdminBannerAdapter.OnBannerActionListener {

    /**
     * Same root as the add screen; each call appends a script path.
     */
    private static final String BASE_URL = "https://shop-admin.example/app_php/";

    private RecyclerView rvAdminBanners;
    private LottieAnimationView lottieAdminLoading;
    private ExtendedFloatingActionButton fabAddBanner;
    private AdminBannerAdapter adapter;
    /**
     * Created once in onCreate; loads refill it in place and deletes remove rows from it.
     */
    private List<AdminBannerModel> bannerList;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_banner);

        rvAdminBanners = findViewById(R.id.rvAdminBanners);
        lottieAdminLoading = findViewById(R.id.lottieAdminLoading);
        fabAddBanner = findViewById(R.id.fabAddBanner);

        rvAdminBanners.setLayoutManager(new LinearLayoutManager(this));
        bannerList = new ArrayList<>();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // FAB বাটনে ক্লিক করলে AddBannerActivity-তে নিয়ে যাবে
        fabAddBanner.setOnClickListener(v -> {
            Intent intent = new Intent(AdminBannerActivity.this, AddBannerActivity.class);
            startActivity(intent);
        });

        fetchAdminBannersFromServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate on first start, so two loads go out then; later it
        // refreshes the list after the add or edit screen returns.
        fetchAdminBannersFromServer();
    }

    private void fetchAdminBannersFromServer() {
        lottieAdminLoading.setVisibility(View.VISIBLE);
        lottieAdminLoading.playAnimation();

        String URL = BASE_URL + "Banner/get_all_banners.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    // The loader is hidden before parsing, so a parse error or a false success
                    // does not leave it showing.
                    lottieAdminLoading.setVisibility(View.GONE);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // With success false nothing changes and no message is shown.
                        if (obj.getBoolean("success")) {
                            JSONArray array = obj.getJSONArray("banners");
                            // The rows are parsed first and replace the list only when all parse,
                            // so a failed load or a bad row keeps the old rows.
                            List<AdminBannerModel> loaded = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                loaded.add(new AdminBannerModel(
                                        item.getInt("id"),
                                        item.getString("title"),
                                        item.getString("image"),
                                        item.getString("banner_type"),
                                        item.getInt("target_id"),
                                        item.getString("status"),
                                        item.getInt("sort_order"),
                                        item.getString("target_details")
                                ));
                            }
                            bannerList.clear();
                            bannerList.addAll(loaded);
                            // A new adapter is made on each load rather than notifying the old
                            // one, with this activity as its action listener.
                            adapter = new AdminBannerAdapter(this, bannerList, this);
                            rvAdminBanners.setAdapter(adapter);
                        }
                    } catch (JSONException e) { Log.e("AdminBanner_Log", "Parsing error: " + e.getMessage()); }
                },
                error -> {
                    lottieAdminLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "ডাটা লোড করতে ব্যর্থ!", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    // স্ট্যাটাস আপডেট
    @Override
    public void onStatusChanged(AdminBannerModel banner, boolean isActive, Runnable onComplete) {
        // isActive comes from the row's control and maps true to active, false to inactive, in the
        // request to the toggle script.
        String newStatus = isActive ? "active" : "inactive";
        String URL = BASE_URL + "Banner/toggle_banner_status.php";
        StringRequest statusRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getBoolean("success")) {
                            // onComplete runs only when the server confirms. On failure,
                            // notifyDataSetChanged redraws the rows from the model, which this
                            // method does not change.
                            onComplete.run();
                            Toast.makeText(this, res.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            adapter.notifyDataSetChanged();
                            Toast.makeText(this, "স্ট্যাটাস পরিবর্তন ব্যর্থ!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { adapter.notifyDataSetChanged(); }
                },
                error -> {
                    // A network error takes the same redraw path without calling onComplete.
                    adapter.notifyDataSetChanged();
                    Toast.makeText(this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // The id and the new status are fixed when the toggle arrives, not when the body
                // is built.
                params.put("banner_id", String.valueOf(banner.getId()));
                params.put("status", newStatus);
                return params;
            }
        };
        requestQueue.add(statusRequest);
    }

    // এডিট মোডে AddBannerActivity-তে পাঠানো
    @Override
    public void onEditClick(AdminBannerModel banner) {
        // The keys must match what AddBannerActivity reads; there, the mere presence of
        // IS_EDIT_MODE selects edit mode, and BANNER_IMAGE is a path appended to its server root.
        Intent intent = new Intent(AdminBannerActivity.this, AddBannerActivity.class);
        intent.putExtra("IS_EDIT_MODE", true); // এডিট মোড সিগনাল পাঠানো
        intent.putExtra("BANNER_ID", banner.getId());
        intent.putExtra("BANNER_TITLE", banner.getTitle());
        intent.putExtra("BANNER_IMAGE", banner.getImage());
        intent.putExtra("BANNER_ORDER", banner.getSortOrder());
        intent.putExtra("BANNER_TYPE", banner.getBannerType());
        intent.putExtra("BANNER_TARGET_ID", banner.getTargetId());
        startActivity(intent);
    }

    // রিমুভ অপশন হ্যান্ডেল
    @Override
    public void onDeleteClick(AdminBannerModel banner, int position) {
        // The loader is shown without starting its animation; every reply path hides it again
        // before parsing.
        lottieAdminLoading.setVisibility(View.VISIBLE);
        String URL = BASE_URL + "Banner/delete_banner.php";
        StringRequest deleteRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    lottieAdminLoading.setVisibility(View.GONE);
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getBoolean("success")) {
                            // The row is looked up now, since earlier deletes or a reload may have
                            // moved it since the click; then that removal is animated.
                            int index = bannerList.indexOf(banner);
                            if (index >= 0) {
                                bannerList.remove(index);
                                adapter.notifyItemRemoved(index);
                            }
                            Toast.makeText(this, res.getString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            // A refusal leaves the row in place.
                            Toast.makeText(this, "মুছে ফেলতে ব্যর্থ!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> {
                    lottieAdminLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "সার্ভার কানেকশন ত্রুটি!", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("banner_id", String.valueOf(banner.getId()));
                return params;
            }
        };
        requestQueue.add(deleteRequest);
    }
}
