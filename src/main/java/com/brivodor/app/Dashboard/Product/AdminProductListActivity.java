/*
 * Shows an admin list of products fetched from a server endpoint, with a search box that filters
 * the list as the user types. onCreate binds the views, wires the back and add buttons, sends one
 * POST request and attaches the search watcher. The Volley response callback parses the JSON into
 * AdminProductModel objects kept in a master list. A second list holds the visible subset, and the
 * adapter is built on that same list object, so filtering rewrites it in place instead of swapping
 * adapters. The screen switches between the loading animation, the list and an empty-state layout
 * depending on the request and filter results.
 */
package com.brivodor.app.Dashboard.Product;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminProductListActivity extends AppCompatActivity {

    private RecyclerView rvAdminProducts;
    private LottieAnimationView adminListLoading;
    private EditText etAdminSearch;
    private LinearLayout layoutAdminEmpty;
    private ImageView ivAdminBack;
    private FloatingActionButton fabAddProduct;
    
    /**
     * Stays null until the first successful response, and performSearch checks it because typing
     * can happen before then.
     */
    private AdminProductAdapter adapter;
    /**
     * Holds the full set from the last successful parse; it is cleared and refilled on each
     * success and is never filtered itself.
     */
    private final List<AdminProductModel> allProductsMasterList = new ArrayList<>();
    /**
     * The exact list instance handed to the adapter, so it must be cleared and refilled rather
     * than reassigned; final enforces that.
     */
    private final List<AdminProductModel> filteredProductsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_product_list);

        rvAdminProducts = findViewById(R.id.rvAdminProducts);
        adminListLoading = findViewById(R.id.adminListLoading);
        etAdminSearch = findViewById(R.id.etAdminSearch);
        layoutAdminEmpty = findViewById(R.id.layoutAdminEmpty);
        ivAdminBack = findViewById(R.id.ivAdminBack);
        fabAddProduct = findViewById(R.id.fabAddProduct); 

        rvAdminProducts.setLayoutManager(new LinearLayoutManager(this));

        ivAdminBack.setOnClickListener(v -> finish());

        // Opens the add screen without finishing this one, so back returns here; loading happens
        // only in onCreate, so a product added there appears only when this activity is created
        // again.
        fabAddProduct.setOnClickListener(v -> startActivity(new Intent(this, AddProductActivity.class)));

        // The request is asynchronous, so the search watcher is attached before any data arrives.
        loadAdminProductsFromServer();
        setupLiveSearchFilter();
    }

    private void setupLiveSearchFilter() {
        etAdminSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Filters on the whole current text after every edit, not on the changed range.
                performSearch(s.toString());
            }
        });
    }

    /**
     * Rebuilds filteredProductsList from the master list and sets visibility. Example: input "
     * PARA " becomes "para" and keeps a product whose generic name is "Paracetamol" even if its
     * name does not match.
     */
    private void performSearch(String queryRaw) {
        String query = queryRaw.toLowerCase(Locale.getDefault()).trim();
        filteredProductsList.clear();

        // An empty or whitespace-only query restores the whole list and hides the empty-state
        // view, even when the master list is itself empty.
        if (query.isEmpty()) {
            filteredProductsList.addAll(allProductsMasterList);
            layoutAdminEmpty.setVisibility(View.GONE);
            rvAdminProducts.setVisibility(View.VISIBLE);
        } else {
            for (AdminProductModel product : allProductsMasterList) {
                // Case-insensitive substring match on name or generic name, using the device
                // locale on both sides; both getters must return non-null or this throws.
                if (product.getName().toLowerCase(Locale.getDefault()).contains(query) || 
                    product.getGenericName().toLowerCase(Locale.getDefault()).contains(query)) {
                    filteredProductsList.add(product);
                }
            }

            if (filteredProductsList.isEmpty()) {
                layoutAdminEmpty.setVisibility(View.VISIBLE);
                rvAdminProducts.setVisibility(View.GONE);
            } else {
                layoutAdminEmpty.setVisibility(View.GONE);
                rvAdminProducts.setVisibility(View.VISIBLE);
            }
        }
        // Before the first successful load there is no adapter; the list is still rewritten, but
        // the next load resets it to the full list.
        if (adapter != null) {
            // Passes the trimmed, lowercased query rather than the raw text.
            adapter.updateSearchQuery(query);
        }
    }

    private void loadAdminProductsFromServer() {
        // Shows the spinner and hides the empty view before sending; both callbacks hide the
        // spinner again.
        adminListLoading.setVisibility(View.VISIBLE);
        layoutAdminEmpty.setVisibility(View.GONE);

        String url = "https://shop.example/Essential/Essential_php/Product/get_admin_products.php";

        // POST with form parameters from getParams; Volley delivers both callbacks on the main
        // thread, so views are touched directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    adminListLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // When success is false nothing else happens: the spinner is hidden and
                        // the previous list and adapter stay as they were.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray productsArray = jsonObject.getJSONArray("products");
                            // Cleared only after the array is read, so a response without
                            // "products" throws first and leaves the previous data intact.
                            allProductsMasterList.clear();

                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject data = productsArray.getJSONObject(i);

                                // Argument order must match the constructor's positional
                                // parameters. Required keys use get methods that throw
                                // JSONException when absent, which abandons the rest of the loop;
                                // only product_type and the four category and manufacturer names
                                // have fallbacks.
                                AdminProductModel model = new AdminProductModel(
                                        data.getInt("id"),
                                        data.getInt("category_id"),
                                        data.getInt("manufacturer_id"),
                                        data.getString("name"),
                                        data.getString("pack_size"),
                                        data.getString("generic_name"),
                                        data.optString("product_type", "Tablet"),
                                        data.getDouble("mrp"),
                                        data.getDouble("purchase_price"),
                                        data.getDouble("selling_price"),
                                        data.getDouble("discount_percentage"),
                                        data.getDouble("profit_margin_percentage"),
                                        data.getInt("stock_quantity"),
                                        data.getInt("low_stock_alert_limit"),
                                        data.getString("stock_status"),
                                        data.getInt("stock_status_code"),
                                        data.getString("slug"),
                                        data.getString("image"),
                                        data.getInt("is_featured"),
                                        data.getString("status"),
                                        data.getString("created_at"),
                                        data.getString("updated_at"),
                                        data.optString("category_name_en", "N/A"),
                                        data.optString("category_name_bn", "N/A"),
                                        data.optString("manufacturer_name_en", "N/A"),
                                        data.optString("manufacturer_name_bn", "N/A")
                                );
                                allProductsMasterList.add(model);
                            }

                            // Resets any filter: after each successful load the whole list is
                            // shown regardless of the search box text.
                            filteredProductsList.clear();
                            filteredProductsList.addAll(allProductsMasterList);
                            if (filteredProductsList.isEmpty()) layoutAdminEmpty.setVisibility(View.VISIBLE);

                            // A new adapter is created on every successful load, bound to the
                            // shared filteredProductsList.
                            adapter = new AdminProductAdapter(AdminProductListActivity.this, filteredProductsList);
                            rvAdminProducts.setAdapter(adapter);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "জেসন পার্সিং এরর!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Network or HTTP errors only hide the spinner and show a toast; the empty
                    // view stays hidden and existing rows remain.
                    adminListLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as the single form field of the POST body.
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        // Volley performs the network call off the main thread and posts the result back to the
        // callbacks above.
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }
}
