/*
 * Shows the products of one category in a two-column grid. The products are fetched once from the
 * server and then filtered on the device as the user types. onCreate reads the category id and
 * name from the launching intent, wires the views and builds the adapter over filteredProductList.
 * It posts a request only when the id is positive. The response handler rebuilds
 * masterProductList, copies it into filteredProductList and re-runs the filter with the current
 * search text, so a query typed during loading still applies. performLiveFiltering is the one
 * place that derives the shown list and toggles the empty-state text.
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

public class CategoryProductsActivity extends AppCompatActivity {

    private static final String TAG = "SmartUser_CatLog";

    private RecyclerView rvCategoryProducts;
    private TextView tvHeaderTitle, tvNoProduct;
    private EditText etProductSearch;
    private ImageView ivBack;
    private LottieAnimationView lottieLoading;

    private RequestQueue requestQueue;
    private ProductAdapter productAdapter;

    /**
     * Every product from the last successful reply. It is cleared only once a reply reports
     * success, and it is never handed to the adapter directly.
     */
    private final List<ProductModel> masterProductList = new ArrayList<>();
    /**
     * The adapter keeps this exact list object, so it is only ever cleared and refilled in place;
     * a new list here would leave the adapter showing the old one.
     */
    private final List<ProductModel> filteredProductList = new ArrayList<>();

    /**
     * Stays 0 when the intent carries no id, which blocks the server request in onCreate.
     */
    private int categoryId = 0;
    private String categoryName = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resource lookup, so layouts and getString calls in
        // this activity resolve through the context LocaleManager returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_category_products);
        // EdgeToEdge lets content draw under the system bars, so the root view is padded by their
        // insets to keep the header and grid clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize Network Queue Engine
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Read navigation parameters
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        // getStringExtra yields null when the extra is absent, which is why the header is only set
        // for a non-null, non-empty name and otherwise keeps its layout text.
        categoryName = getIntent().getStringExtra("CATEGORY_NAME");

        // Must run before any code below that touches the view fields.
        initViews();

        // Show the category name in the header
        if (categoryName != null && !categoryName.isEmpty()) {
            tvHeaderTitle.setText(categoryName);
        }

        // Back navigation
        ivBack.setOnClickListener(v -> finish());

        // Configure collection grids
        setupRecyclerView();

        // Load products from the server
        if (categoryId > 0) {
            // setupRecyclerView has already run, so productAdapter exists when the response
            // handler calls it without a null check.
            fetchCategoryProductsFromServer();
        } else {
            // With no usable id, no request is made and both product lists stay empty.
            Toast.makeText(CategoryProductsActivity.this, getString(R.string.toast_category_read_err), Toast.LENGTH_SHORT).show();
        }

        // Client-side live search
        setupLiveSearchEngine();
    }

    private void initViews() {
        rvCategoryProducts = findViewById(R.id.rvCategoryProducts);
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
        tvNoProduct = findViewById(R.id.tvNoProduct);
        etProductSearch = findViewById(R.id.etProductSearch);
        ivBack = findViewById(R.id.ivBack);
        lottieLoading = findViewById(R.id.lottieLoading);
    }

    private void setupRecyclerView() {
        // Two cards per row.
        rvCategoryProducts.setLayoutManager(new GridLayoutManager(this, 2));
        // false keeps the card width from the layout; the adapter only resizes cards in horizontal
        // mode.
        productAdapter = new ProductAdapter(this, filteredProductList, false);
        rvCategoryProducts.setAdapter(productAdapter);
    }

    // Live Search Filter Pipeline Configuration
    private void setupLiveSearchEngine() {
        etProductSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke rescans the whole master list.
                performLiveFiltering(s.toString());
            }
        });
    }

    // Filters the master list by brand name or generic name
    private void performLiveFiltering(String query) {
        // Case and surrounding spaces are ignored, for example "  ABC " becomes "abc". A query of
        // only spaces becomes empty and restores the full list.
        String searchQuery = query.toLowerCase(Locale.getDefault()).trim();
        filteredProductList.clear();

        if (searchQuery.isEmpty()) {
            filteredProductList.addAll(masterProductList);
            tvNoProduct.setVisibility(View.GONE);
            rvCategoryProducts.setVisibility(View.VISIBLE);
        } else {
            // Keeps an item when the query is a substring of its name or generic name, preserving
            // master-list order.
            for (ProductModel item : masterProductList) {
                if (item.getName().toLowerCase(Locale.getDefault()).contains(searchQuery) ||
                        item.getGenericName().toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                    filteredProductList.add(item);
                }
            }

            // The empty-state text and the grid are shown alternately, so exactly one of them is
            // visible after a non-empty query.
            if (filteredProductList.isEmpty()) {
                tvNoProduct.setVisibility(View.VISIBLE);
                rvCategoryProducts.setVisibility(View.GONE);
            } else {
                tvNoProduct.setVisibility(View.GONE);
                rvCategoryProducts.setVisibility(View.VISIBLE);
            }
        }

        // Pass the query on to the adapter
        if (productAdapter != null) {
            // This call is what redraws the grid, because the adapter notifies itself after
            // storing the query; this method makes no other notify call.
            productAdapter.updateSearchQuery(searchQuery);
        }
    }

    /**
     * Sends the token and category id via a POST Volley request
     * and parses the returned product list.
     */
    private void fetchCategoryProductsFromServer() {
        // The loader shows and the empty-state text is hidden while the request is pending.
        lottieLoading.setVisibility(View.VISIBLE);
        lottieLoading.playAnimation();
        tvNoProduct.setVisibility(View.GONE);

        String targetUrl = "https://pharmacy-api.example/backend/Product/get_products_by_category.php";
        Log.d(TAG, "Request URL: " + targetUrl + " | Category ID: " + categoryId);

        // Volley delivers both listeners on the main thread, so they can update views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, targetUrl,
                response -> {
                    // The loader is hidden before parsing, so it disappears whether parsing
                    // succeeds or fails.
                    lottieLoading.setVisibility(View.GONE);
                    Log.d(TAG, "Server Response: " + response);

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing or non-boolean "success" throws JSONException and ends in the
                        // parse-error toast.
                        boolean success = jsonResponse.getBoolean("success");

                        if (success) {
                            JSONArray productsArray = jsonResponse.getJSONArray("products");
                            // Old products are dropped only after success is confirmed, so a
                            // failed reply keeps the earlier list.
                            masterProductList.clear();

                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject obj = productsArray.getJSONObject(i);

                                // The same fixed fallback text is used when product_type is
                                // absent, blank or the text "null".
                                String productType = obj.optString("product_type", "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987");
                                if (productType.trim().isEmpty() || productType.equalsIgnoreCase("null")) {
                                    productType = "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987";
                                }

                                // Required fields are read with get methods, so one product
                                // missing any of them throws and aborts the loop. Products added
                                // before it remain in masterProductList, while filteredProductList
                                // and the grid keep their earlier contents. The four name fields
                                // fall back to fixed defaults instead.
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

                            // The full list is copied first and then re-filtered with whatever is
                            // already in the search box.
                            filteredProductList.clear();
                            filteredProductList.addAll(masterProductList);
                            productAdapter.notifyDataSetChanged();
                            // A query typed before the reply came still filters the list.
                            performLiveFiltering(etProductSearch.getText().toString());

                            // With an empty query performLiveFiltering hides the empty-state text
                            // even when there are no products, so it is shown again here.
                            if (filteredProductList.isEmpty()) {
                                tvNoProduct.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On "success": false, only the empty-state text appears and both
                            // lists are left untouched.
                            tvNoProduct.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "JSON Parsing Exception: " + e.getMessage());
                        // The parse-error toast is the only feedback; the grid keeps its previous
                        // contents.
                        Toast.makeText(CategoryProductsActivity.this, getString(R.string.toast_data_parse_err), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // On a network error the loader is hidden and a toast shown; the lists stay
                    // unchanged and the empty-state text stays hidden.
                    lottieLoading.setVisibility(View.GONE);
                    Log.e(TAG, "Volley Network Error: " + error.toString());
                    Toast.makeText(CategoryProductsActivity.this, getString(R.string.toast_category_network_err), Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley form-encodes these pairs into the POST body; the id goes as its decimal
                // text.
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("category_id", String.valueOf(categoryId));
                return params;
            }
        };

        // Queues the request on the shared Volley queue; it runs asynchronously and returns at
        // once.
        requestQueue.add(stringRequest);
    }
}
