/*
 * Shows one manufacturer's products in a list, with a header built from intent extras and chip
 * filters over the loaded data. onCreate reads the manufacturer extras, fills the header, binds
 * the adapter to displayProductList, and wires the add button and the chips. Both onCreate and
 * onResume then call checkAndLoadProducts, which posts to the server only when there is an id and
 * a connection. Each successful response replaces masterProductList, and filterProductsLocally
 * copies the items that match currentFilter into displayProductList. Changing a chip reruns only
 * that local filter, without a new request.
 */
package com.brivodor.app.Dashboard.Manufacturer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.Dashboard.Product.AddProductActivity;
import com.brivodor.app.Dashboard.Product.AdminProductAdapter;
import com.brivodor.app.Dashboard.Product.AdminProductModel;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerProductsActivity extends AppCompatActivity {

    private static final String TAG = "MfgProducts_Log";

    private TextView tvToolbarTitle, tvCompanyNameEnHeader, tvCompanyNameBnHeader, tvCompanyCountryHeader;
    private ImageView ivCompanyLogoHeader;
    private RecyclerView rvManufacturerProducts;
    private LinearProgressIndicator progressBar;
    private View layoutEmpty;
    private ExtendedFloatingActionButton fabAddProduct;
    private ChipGroup chipGroupFilter;

    /**
     * Holds every product from the last successful response, so switching chips can re-filter
     * without another network call.
     */
    private final List<AdminProductModel> masterProductList = new ArrayList<>();
    /**
     * This same instance is handed to the adapter, so it must be cleared and refilled in place,
     * never reassigned, or the adapter would keep showing the old list.
     */
    private final List<AdminProductModel> displayProductList = new ArrayList<>();

    private AdminProductAdapter adapter;
    private RequestQueue requestQueue;
    /**
     * -1 is the default getIntExtra returns when no "manufacturer_id" extra was passed;
     * checkAndLoadProducts treats it as "no valid manufacturer" and skips the request.
     */
    private int manufacturerId = -1;
    private String manufacturerNameEn = "";

    /**
     * Takes one of "all", "active", "inactive", "instock" or "outofstock", the only values the
     * chip listener assigns; filterProductsLocally switches on it.
     */
    private String currentFilter = "all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manufacturer_products2);

        manufacturerId = getIntent().getIntExtra("manufacturer_id", -1);
        manufacturerNameEn = getIntent().getStringExtra("manufacturer_name_en");
        String manNameBn = getIntent().getStringExtra("manufacturer_name_bn");
        String manLogo = getIntent().getStringExtra("manufacturer_logo");
        String manCountry = getIntent().getStringExtra("manufacturer_country");

        tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        ivCompanyLogoHeader = findViewById(R.id.ivCompanyLogoHeader);
        tvCompanyNameEnHeader = findViewById(R.id.tvCompanyNameEnHeader);
        tvCompanyNameBnHeader = findViewById(R.id.tvCompanyNameBnHeader);
        tvCompanyCountryHeader = findViewById(R.id.tvCompanyCountryHeader);

        rvManufacturerProducts = findViewById(R.id.rvManufacturerProducts);
        progressBar = findViewById(R.id.progressBar);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        fabAddProduct = findViewById(R.id.fabAddProduct);
        chipGroupFilter = findViewById(R.id.chipGroupFilter);

        // With a null or empty English name the toolbar keeps whatever title the layout gives it,
        // while the header below shows "N/A".
        if (manufacturerNameEn != null && !manufacturerNameEn.isEmpty()) {
            tvToolbarTitle.setText(manufacturerNameEn);
        }
        tvCompanyNameEnHeader.setText(manufacturerNameEn != null ? manufacturerNameEn : "N/A");
        tvCompanyNameBnHeader.setText(manNameBn != null ? manNameBn : "");
        // A missing or empty country falls back to "Bangladesh", so the line reads "Origin:
        // Bangladesh".
        tvCompanyCountryHeader.setText("Origin: " + (manCountry != null && !manCountry.isEmpty() ? manCountry : "Bangladesh"));

        if (manLogo != null && !manLogo.isEmpty()) {
            // The extra holds a relative path, which is appended to the backend base to form the
            // full image URL; with no logo the ImageView keeps its layout image.
            String fullLogoUrl = "https://backend.example/Essential/Essential_php/" + manLogo;
            Glide.with(this).load(fullLogoUrl).placeholder(R.mipmap.ic_launcher).into(ivCompanyLogoHeader);
        }

        rvManufacturerProducts.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdminProductAdapter(this, displayProductList);
        rvManufacturerProducts.setAdapter(adapter);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();


        // Passes the current id under "MAN_ID", which may still be -1 when the activity was opened
        // without one.
        fabAddProduct.setOnClickListener(v -> {
            Intent intent = new Intent(ManufacturerProductsActivity.this, AddProductActivity.class);
            intent.putExtra("MAN_ID", manufacturerId);

            startActivity(intent);
        });

        chipGroupFilter.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection returns early and keeps the previous filter, so the list is not
            // re-filtered when every chip is unchecked.
            if (checkedIds.isEmpty()) return;
            // Only the first checked id is read; an id matching none of the five chips leaves
            // currentFilter as it was, yet the local filter still reruns.
            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.chipAll) currentFilter = "all";
            else if (checkedId == R.id.chipActive) currentFilter = "active";
            else if (checkedId == R.id.chipInactive) currentFilter = "inactive";
            else if (checkedId == R.id.chipInStock) currentFilter = "instock";
            else if (checkedId == R.id.chipOutOfStock) currentFilter = "outofstock";

            filterProductsLocally();
        });

        checkAndLoadProducts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, and again on returning from AddProductActivity,
        // so the list is fetched again each time the screen comes back to the front.
        checkAndLoadProducts();
    }

    private void checkAndLoadProducts() {
        // Both conditions must hold to send a request; otherwise a toast tells which check failed
        // (the id check comes first) and the empty layout is shown.
        if (manufacturerId != -1 && isNetworkAvailable()) {
            loadManufacturerProducts();
        } else {
            if (manufacturerId == -1) Toast.makeText(this, "অবৈধ কোম্পানি আইডি!", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "ইন্টারনেট কানেকশন নেই!", Toast.LENGTH_SHORT).show();
            layoutEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void loadManufacturerProducts() {
        // Shows only the progress bar while the request is in flight; the response handlers later
        // show either the list or the empty layout.
        progressBar.setVisibility(View.VISIBLE);
        rvManufacturerProducts.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);

        String url = "https://backend.example/Essential/Essential_php/Manufacturer/get_products_by_manufacturer.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    Log.d(TAG, "Response: " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // On "success": false, masterProductList is left untouched and only the
                        // empty layout is shown.
                        if (obj.getBoolean("success")) {
                            JSONArray array = obj.getJSONArray("products");
                            // The list is cleared before parsing so a reload replaces the old
                            // products instead of appending to them.
                            masterProductList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject p = array.getJSONObject(i);
                                // "id", "category_id", "manufacturer_id" and "name" are read with
                                // getInt/getString and throw JSONException when absent, which
                                // jumps to the catch; every other field uses opt with a default,
                                // e.g. a missing "stock_quantity" becomes 0 and so counts as out
                                // of stock.
                                masterProductList.add(new AdminProductModel(
                                        p.getInt("id"), p.getInt("category_id"), p.getInt("manufacturer_id"),
                                        p.getString("name"), p.optString("pack_size", "N/A"), p.optString("generic_name", ""),
                                        p.optString("product_type", "Tablet"), p.optDouble("mrp", 0.0), p.optDouble("purchase_price", 0.0),
                                        p.optDouble("selling_price", 0.0), p.optDouble("discount_percentage", 0.0),
                                        p.optDouble("profit_margin_percentage", 0.0), p.optInt("stock_quantity", 0), p.optInt("low_stock_alert_limit", 10),
                                        p.optString("stock_status", "In Stock"), p.optInt("stock_status_code", 1), p.optString("slug", ""),
                                        p.optString("image", "uploads/products/default.png"), p.optInt("is_featured", 0), p.optString("status", "active"),
                                        p.optString("created_at", ""), p.optString("updated_at", ""), p.optString("category_name_en", "Unassigned"),
                                        p.optString("category_name_bn", "অনির্দিষ্ট"), p.optString("manufacturer_name_en", "Unknown Brand"),
                                        p.optString("manufacturer_name_bn", "অজানা ব্র্যান্ড")
                                ));
                            }

                            // Apply local filter
                            filterProductsLocally();

                        } else {
                            // The progress bar is already hidden and the list was hidden before
                            // the request, so the empty layout is all that remains visible.
                            layoutEmpty.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Parsing error: " + e.getMessage());
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    layoutEmpty.setVisibility(View.VISIBLE);
                    // Network failures and HTTP error statuses both end here, with the same empty
                    // layout as a failed parse.
                    Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("manufacturer_id", String.valueOf(manufacturerId));
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void filterProductsLocally() {
        // Rebuilds the visible list from scratch each call, so it may run any number of times
        // after a load or chip change.
        displayProductList.clear();

        for (AdminProductModel product : masterProductList) {
            // A null status counts as "active", and lowercasing lets "Active" or "ACTIVE" match
            // the status filters too.
            String status = product.getStatus() != null ? product.getStatus().toLowerCase() : "active";
            int stock = product.getStockQuantity();

            boolean shouldShow = false;

            switch (currentFilter) {
                case "all":
                    shouldShow = true;
                    break;

                case "active":
                    shouldShow = "active".equals(status);
                    break;

                case "inactive":
                    shouldShow = "inactive".equals(status);
                    break;

                case "instock":
                    shouldShow = stock > 0;
                    break;

                case "outofstock":
                    // Zero and negative stock both count as out of stock; for example stock 0
                    // appears under "outofstock" and not under "instock".
                    shouldShow = stock <= 0;
                    break;
            }

            if (shouldShow) {
                displayProductList.add(product);
            }
        }


        // When nothing matches, the RecyclerView is hidden in favour of the empty layout instead
        // of showing a blank list.
        if (displayProductList.isEmpty()) {
            rvManufacturerProducts.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            // The whole dataset is refreshed because the list contents change wholesale on every
            // filter pass.
            adapter.notifyDataSetChanged();
            rvManufacturerProducts.setVisibility(View.VISIBLE);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager it reports no network, which makes checkAndLoadProducts show
        // its no-connection toast.
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Counts any active connected network, whatever its type.
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }
}
