/*
 * Shows the admin manufacturer list. It loads all manufacturers from the server into a master
 * list, filters that by the search box into a display list, and hands the display list to the
 * adapter. Loading starts from onCreate, from onResume and from the retry button, and each first
 * checks for a network. After parsing, the current filter runs again, so a reload keeps the search
 * applied. The filter refills the display list in place, since the adapter holds that same list
 * object, then shows the rows, the empty layout or the no-internet layout.
 */
package com.brivodor.app.Dashboard.Manufacturer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerListActivity extends AppCompatActivity {

    private RecyclerView rvAdminManufacturers;
    private LinearProgressIndicator progressBar;
    private View layoutEmpty, layoutNoInternet;
    private MaterialButton btnRetry;
    private ExtendedFloatingActionButton fabAddManufacturer;
    private TextInputEditText etSearchManufacturer;

    // মাস্টার লিস্ট এবং ডিসপ্লে লিস্টের মাঝে ফিল্টার মেকানিজম
    private AdminManufacturerAdapter adapter;
    /**
     * Every manufacturer from the last load; it is never given to the adapter directly.
     */
    private List<ManufacturerModel> masterManufacturerList = new ArrayList<>();
    /**
     * The filtered subset. The adapter holds this exact object, so it is cleared and refilled,
     * never reassigned.
     */
    private List<ManufacturerModel> displayManufacturerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_manufacturer_list);

        // With edge-to-edge drawing on, the root is padded by the system bar insets so content is
        // not drawn under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        rvAdminManufacturers = findViewById(R.id.rvAdminManufacturers);
        progressBar = findViewById(R.id.progressBar);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutNoInternet = findViewById(R.id.layoutNoInternet);
        btnRetry = findViewById(R.id.btnRetry);
        fabAddManufacturer = findViewById(R.id.fabAddManufacturer);
        etSearchManufacturer = findViewById(R.id.etSearchManufacturer);

        rvAdminManufacturers.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty display list; rows appear once a load fills it.
        adapter = new AdminManufacturerAdapter(this, displayManufacturerList);
        rvAdminManufacturers.setAdapter(adapter);

        // ইন্টারনেট সংযোগ নিশ্চিতকরণ এবং ডেটা ফেচিং
        checkNetworkAndLoad();

        btnRetry.setOnClickListener(v -> checkNetworkAndLoad());

        fabAddManufacturer.setOnClickListener(v ->
                startActivity(new Intent(ManufacturerListActivity.this, AddManufacturerActivity.class))
        );

        // লাইভ ক্লায়েন্ট-সাইড সার্চ ফিল্টার
        etSearchManufacturer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so surrounding spaces do not block matches; each change filters the data
                // already loaded and sends no request.
                String query = s.toString().trim();
                filterManufacturersLocally(query);
            }
        });
    }

    @Override
    protected void onResume() {
        // Also runs on returning from the add or edit screen, so saved changes show up in the
        // list.
        super.onResume();
        // স্ক্রিনে ফিরলে নেট থাকলে সর্বশেষ ডেটা আবার লোড করা হবে
        checkNetworkAndLoad();
    }

    /**
     * Without a connection the no-internet layout is shown and no request is made; its retry
     * button calls this method again.
     */
    private void checkNetworkAndLoad() {
        if (isNetworkAvailable()) {
            loadAdminManufacturersFromServer();
        } else {
            showNoInternetState();
        }
    }

    private void loadAdminManufacturersFromServer() {
        progressBar.setVisibility(View.VISIBLE);
        // The list stays hidden while loading; one of the state methods decides what shows when
        // the response arrives.
        rvAdminManufacturersVisibility(View.GONE);

        String url = "https://pharma-admin.example/backend/Manufacturer/get_admin_manufacturers.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // A missing id, name, slug or image field throws JSONException, which
                            // stops parsing and shows the empty state; the counts and the other
                            // text fields fall back to defaults.
                            JSONArray jsonArray = jsonObject.getJSONArray("manufacturers");

                            // Cleared first, so each load replaces the previous contents instead
                            // of appending to them.
                            masterManufacturerList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                // Index i matches the row just added, because the list was cleared
                                // before the loop, so the get(i) call for priority below reaches
                                // the new model.
                                masterManufacturerList.add(new ManufacturerModel(
                                        obj.getInt("id"),
                                        obj.getString("name_en"),
                                        obj.getString("name_bn"),
                                        obj.getString("slug"),
                                        obj.getString("image"),
                                        obj.optString("origin_country", "Bangladesh"),
                                        obj.optString("description", ""),
                                        obj.optString("status", "active"),
                                        obj.optInt("is_featured", 0),
                                        obj.optInt("total_products", 0),
                                        obj.optInt("active_products", 0),
                                        obj.optInt("inactive_products", 0),
                                        obj.optInt("in_stock_products", 0)
                                ));
                                // The edit form shows and saves the stored priority.
                                masterManufacturerList.get(i).setPriority(obj.isNull("priority") ? "" : obj.getString("priority"));
                            }
                            // ডেটা রিসিভ করার পর ইনপুট বক্সে যা লেখা আছে সেই অনুযায়ী ফিল্টার করে শো করবে
                            filterManufacturersLocally(etSearchManufacturer.getText().toString().trim());
                        } else {
                            // A false success flag shows the empty layout, the same as a reply
                            // with no matches.
                            showEmptyState();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showEmptyState();
                    }
                },
                error -> {
                    // Any Volley error, including a timeout or a server error status, is shown as
                    // the no-internet state.
                    progressBar.setVisibility(View.GONE);
                    showNoInternetState();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    // ইন-মেমরি ফিল্টার
    private void filterManufacturersLocally(String query) {
        // The display list is rebuilt from scratch from the master list on every call.
        displayManufacturerList.clear();
        // Example: the query "Beta" becomes "beta" and matches a name "Beta Pharma" in either
        // language field. A null name counts as empty and never matches a non-empty query.
        String lowerQuery = query.toLowerCase(Locale.ROOT);

        if (lowerQuery.isEmpty()) {
            displayManufacturerList.addAll(masterManufacturerList);
        } else {
            for (ManufacturerModel model : masterManufacturerList) {
                String nameEn = model.getNameEn() != null ? model.getNameEn().toLowerCase(Locale.ROOT) : "";
                String nameBn = model.getNameBn() != null ? model.getNameBn().toLowerCase(Locale.ROOT) : "";

                // ইংরেজি বা বাংলা যেকোনো নামের সাথে লাইভ ম্যাচিং হলে লিস্টে শো করবে
                if (nameEn.contains(lowerQuery) || nameBn.contains(lowerQuery)) {
                    displayManufacturerList.add(model);
                }
            }
        }

        // Passes the trimmed query in its typed case; the adapter lowercases it itself and redraws
        // every row.
        adapter.setSearchQuery(query); // অ্যাডাপ্টারে হাইলাইটেড রেন্ডারিং চালু করবে
        // An empty result, whether from no data or from no match, shows the empty layout.
        if (displayManufacturerList.isEmpty()) {
            showEmptyState();
        } else {
            showSuccessState();
        }
    }

    private void rvAdminManufacturersVisibility(int visibility) {
        rvAdminManufacturers.setVisibility(visibility);
    }

    /**
     * Each state method makes exactly one of the list, the empty layout and the no-internet layout
     * visible and hides the other two.
     */
    private void showSuccessState() {
        rvAdminManufacturersVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.GONE);
        // Redraws the rows for the refilled display list.
        adapter.notifyDataSetChanged();
    }

    private void showEmptyState() {
        rvAdminManufacturersVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        layoutNoInternet.setVisibility(View.GONE);
    }

    private void showNoInternetState() {
        rvAdminManufacturersVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.VISIBLE);
    }

    /**
     * True only when an active network exists and reports itself connected; a missing connectivity
     * service counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
}
