/*
 * Lists one manufacturer's products in a two-column grid, with live client-side search over the
 * loaded items. onCreate takes the manufacturer id and name from the intent, binds the views,
 * attaches an adapter that reads filteredProductList, and requests products only for an id above
 * 0. On a successful reply, masterProductList is rebuilt and the filter re-runs against the search
 * box text, so typing done while loading is honoured. Every change to the visible list goes
 * through performLiveFiltering, which also decides whether the grid or the no-product text is
 * shown.
 */
package com.brivodor.app.Product;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerProductsActivity extends AppCompatActivity {

    private static final String TAG = "SmartUser_ManLog";

    private RecyclerView rvManProducts;
    private TextView tvManHeaderTitle, tvManNoProduct;
    private EditText etManProductSearch;
    private ImageView ivManBack;
    private LottieAnimationView manLottieLoading;

    private RequestQueue requestQueue;
    private ProductAdapter productAdapter;

    /**
     * Holds the full product set from the most recent reply that reported success. Filtering reads
     * from it but never changes it.
     */
    private final List<ProductModel> masterProductList = new ArrayList<>();
    /**
     * This is the object passed to the adapter, so it must only be mutated in place, never
     * reassigned.
     */
    private final List<ProductModel> filteredProductList = new ArrayList<>();

    /**
     * 0 signals that no id arrived with the intent, and no request is sent for it.
     */
    private int manufacturerId = 0;
    private String manufacturerName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource this activity loads goes through the context that LocaleManager returns,
        // because the base context is replaced before any lookup happens.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_manufacturer_products);
        // Drawing edge to edge puts content under the status and navigation bars, so the root view
        // is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainManufacturer), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize persistent network layer
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Read navigation parameters
        manufacturerId = getIntent().getIntExtra("MANUFACTURER_ID", 0);
        // The name is null if the extra is missing, and then the header text from the layout is
        // left as it is.
        manufacturerName = getIntent().getStringExtra("MANUFACTURER_NAME");

        // View fields are assigned here and are used by every step after it.
        initViews();

        // Show the manufacturer name in the header
        if (manufacturerName != null && !manufacturerName.isEmpty()) {
            tvManHeaderTitle.setText(manufacturerName);
        }

        // Back navigation
        ivManBack.setOnClickListener(v -> finish());

        // Creates the adapter before any request can answer, because the response handler notifies
        // it without checking for null.
        setupRecyclerView();

        // Load products from the server
        if (manufacturerId > 0) {
            // Only a positive id triggers the request.
            fetchManufacturerProductsFromServer();
        } else {
            // With a zero or negative id, the lists stay empty and no request is made.
            Toast.makeText(ManufacturerProductsActivity.this, getString(R.string.toast_manufacturer_read_err), Toast.LENGTH_SHORT).show();
        }

        // Client-side live search
        setupLiveSearchEngine();
    }

    private void initViews() {
        rvManProducts = findViewById(R.id.rvManProducts);
        tvManHeaderTitle = findViewById(R.id.tvManHeaderTitle);
        tvManNoProduct = findViewById(R.id.tvManNoProduct);
        etManProductSearch = findViewById(R.id.etManProductSearch);
        ivManBack = findViewById(R.id.ivManBack);
        manLottieLoading = findViewById(R.id.manLottieLoading);
    }

    private void setupRecyclerView() {
        rvManProducts.setLayoutManager(new GridLayoutManager(this, 2));
        // Passing false means cards are not widened or narrowed by the adapter.
        productAdapter = new ProductAdapter(this, filteredProductList, false);
        rvManProducts.setAdapter(productAdapter);
    }

    // Live Text Search Index Pipeline Configuration
    private void setupLiveSearchEngine() {
        etManProductSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called on each edit, so every keystroke rescans all loaded products.
                performLiveFiltering(s.toString());
            }
        });
    }

    // Scans the cached list linearly over brand name and generic name
    private void performLiveFiltering(String query) {
        // The query is lowercased in the default locale and trimmed, for example " Xy " becomes
        // "xy". Blank input counts as empty and brings back every product.
        String searchQuery = query.toLowerCase(Locale.getDefault()).trim();
        filteredProductList.clear();

        if (searchQuery.isEmpty()) {
            filteredProductList.addAll(masterProductList);
            tvManNoProduct.setVisibility(View.GONE);
            rvManProducts.setVisibility(View.VISIBLE);
        } else {
            // A product matches when the query occurs anywhere in its name or generic name.
            // Matches keep their original order.
            for (ProductModel item : masterProductList) {
                if (item.getName().toLowerCase(Locale.getDefault()).contains(searchQuery) ||
                        item.getGenericName().toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                    filteredProductList.add(item);
                }
            }

            // After a non-empty query, either the no-product text or the grid is visible, never
            // both.
            if (filteredProductList.isEmpty()) {
                tvManNoProduct.setVisibility(View.VISIBLE);
                rvManProducts.setVisibility(View.GONE);
            } else {
                tvManNoProduct.setVisibility(View.GONE);
                rvManProducts.setVisibility(View.VISIBLE);
            }
        }

        // Pass the query on to the adapter
        if (productAdapter != null) {
            // The adapter's notify inside updateSearchQuery is what refreshes the grid after
            // filtering.
            productAdapter.updateSearchQuery(searchQuery);
        }
    }

    /**
     * Sends the token and manufacturer id via a POST request
     * and parses the returned product list.
     */
    private void fetchManufacturerProductsFromServer() {
        // The loader is shown and any earlier no-product text is cleared until the reply arrives.
        manLottieLoading.setVisibility(View.VISIBLE);
        manLottieLoading.playAnimation();
        tvManNoProduct.setVisibility(View.GONE);

        String targetUrl = "https://pharmacy-api.example/backend/Product/get_products_by_manufacturer.php";
        Log.d(TAG, "Request URL: " + targetUrl + " | Manufacturer ID: " + manufacturerId);

        // Both callbacks arrive on the main thread through Volley, which allows direct view
        // updates.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, targetUrl,
                response -> {
                    // The loader is hidden up front so that neither parse success nor failure
                    // leaves it spinning.
                    manLottieLoading.setVisibility(View.GONE);
                    Log.d(TAG, "Server Response: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // JSONException is thrown if "success" is absent or not a boolean, and it
                        // is handled below.
                        boolean success = jsonResponse.getBoolean("success");

                        if (success) {
                            JSONArray productsArray = jsonResponse.getJSONArray("products");
                            // The earlier products are cleared only once the reply has proved
                            // successful.
                            masterProductList.clear();

                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject obj = productsArray.getJSONObject(i);

                                // When product_type is missing, empty after trimming or the
                                // literal "null", the same fixed text is used.
                                String productType = obj.optString("product_type", "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987");
                                if (productType.trim().isEmpty() || productType.equalsIgnoreCase("null")) {
                                    productType = "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987";
                                }

                                // A product lacking any field read with a get method throws and
                                // stops the loop. Items parsed before it stay in
                                // masterProductList, while the visible list keeps what it had. The
                                // category and manufacturer names use fixed fallbacks when absent.
                                masterProductList.add(new ProductModel(
                                        obj.getInt("id"),
                                        obj.getInt("category_id"),
                                        obj.getInt("manufacturer_id"),
                                        obj.getString("name"),
                                        productType,
                                        obj.getString("pack_size"),
                                        obj.getString("generic_name"),
                                        obj.getDouble("mrp"),
                                        obj.getDouble("selling_price"),
                                        obj.getDouble("discount_percentage"),
                                        obj.getInt("stock_quantity"),
                                        obj.getString("stock_status"),
                                        obj.getInt("stock_status_code"),
                                        obj.getString("image"),
                                        obj.optString("category_name_en", "Product Category"),
                                        obj.optString("category_name_bn", "\u0994\u09b7\u09a7\u09c7\u09b0 \u0997\u09cd\u09b0\u09c1\u09aa"),
                                        obj.optString("manufacturer_name_en", "Pharmaceuticals"),
                                        obj.optString("manufacturer_name_bn", "\u09ab\u09be\u09b0\u09cd\u09ae\u09be\u09b8\u09bf\u0989\u099f\u09bf\u0995\u09cd\u09af\u09be\u09b2\u09b8")
                                ));
                            }

                            // The new list is shown in full and then narrowed by the current
                            // search text.
                            filteredProductList.clear();
                            filteredProductList.addAll(masterProductList);
                            productAdapter.notifyDataSetChanged();
                            // A query typed before the reply came still filters the list.
                            performLiveFiltering(etManProductSearch.getText().toString());

                            // This re-shows the no-product text, because an empty query makes
                            // performLiveFiltering hide it even when no products came back.
                            if (filteredProductList.isEmpty()) {
                                tvManNoProduct.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An unsuccessful reply shows the no-product text and keeps both lists
                            // as they were.
                            tvManNoProduct.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "JSON Parsing Exception: " + e.getMessage());
                        // Apart from the log, only a toast reports the bad reply; the grid is
                        // unchanged.
                        Toast.makeText(ManufacturerProductsActivity.this, getString(R.string.toast_data_parse_err), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // After a network error the lists are untouched and the no-product text
                    // remains hidden.
                    manLottieLoading.setVisibility(View.GONE);
                    Log.e(TAG, "Volley Network Error: " + error.toString());
                    Toast.makeText(ManufacturerProductsActivity.this, getString(R.string.toast_category_network_err), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // These go into the POST body as form fields, with the id sent as decimal text.
                params.put("manufacturer_id", String.valueOf(manufacturerId));
                return params;
            }
        };

        // Adds the request to the app-wide Volley queue; it completes asynchronously.
        requestQueue.add(stringRequest);
    }
}
