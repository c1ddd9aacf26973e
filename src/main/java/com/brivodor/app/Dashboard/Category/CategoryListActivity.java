/*
 * Shows the admin list of categories. Each time the screen comes to the foreground it checks
 * connectivity, posts to the backend for all categories and rebuilds the list from the JSON reply.
 * When a load finishes, one of three views is shown: the list, an empty layout, or a no-connection
 * layout whose retry button reruns the same check and load. A successful non-empty load attaches a
 * new AdminCategoryAdapter over the same list object, which that adapter shrinks on delete.
 */
package com.brivodor.app.Dashboard.Category;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListActivity extends AppCompatActivity {

    private RecyclerView rvAdminCategories;
    private ProgressBar progressBar;
    private View layoutEmpty, layoutNoInternet;
    private MaterialButton btnRetry;
    private FloatingActionButton fabAddCategory;

    /**
     * Created once in onCreate and then only cleared and refilled, so every adapter built over it
     * sees the same object.
     */
    private List<CategoryModel> categoryList;
    private AdminCategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_category_list);

        // Pads the root by the system bar sizes, since edge-to-edge drawing lets content run under
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        rvAdminCategories = findViewById(R.id.rvAdminCategories);
        progressBar = findViewById(R.id.progressBar);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        layoutNoInternet = findViewById(R.id.layoutNoInternet);
        btnRetry = findViewById(R.id.btnRetry);
        fabAddCategory = findViewById(R.id.fabAddCategory);

        rvAdminCategories.setLayoutManager(new LinearLayoutManager(this));
        categoryList = new ArrayList<>();

        checkNetworkAndLoad();

        btnRetry.setOnClickListener(v -> checkNetworkAndLoad());

        // ফ্লোটিং বাটনে ক্লিক করলে Add Category অ্যাক্টিভিটি ওপেন হবে
        fabAddCategory.setOnClickListener(v -> {
            Intent intent = new Intent(CategoryListActivity.this, AddCategoryActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // নতুন ক্যাটাগরি অ্যাড করে ফিরে এলে অটোমেটিক লিস্ট রিফ্রেশ হবে
        checkNetworkAndLoad();
    }

    /**
     * Only the device's active network is checked here. A request that fails even with a network
     * present is handled by the error listener instead.
     */
    private void checkNetworkAndLoad() {
        if (isNetworkAvailable()) {
            loadCategoriesFromServer();
        } else {
            showNoInternetState();
        }
    }

    private void loadCategoriesFromServer() {
        // Hides every outcome view while the request runs; the response or error branch decides
        // which one returns.
        progressBar.setVisibility(View.VISIBLE);
        rvAdminCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.GONE);

        String url = "https://shop.example/backend/Category/get_admin_categories.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            progressBar.setVisibility(View.GONE);
            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    JSONArray dataArray = json.getJSONArray("categories");
                    // Cleared only after the categories array has been read, so a failed request
                    // or a refused reply leaves the previous entries in the list.
                    categoryList.clear();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        // id, both names, slug and image are required: getInt and getString throw
                        // on a missing key, which sends the whole load to the empty state.
                        CategoryModel category = new CategoryModel(
                                obj.getInt("id"),
                                obj.getString("name_en"),
                                obj.getString("name_bn"),
                                obj.getString("slug"),
                                obj.getString("image"),
                                obj.optString("status", "active"), // না থাকলে ডিফল্ট active
                                obj.optInt("is_featured", 0)        // NULL হলে ডিফল্ট 0
                        );
                        categoryList.add(category);
                    }

                    if (categoryList.isEmpty()) {
                        showEmptyState();
                    } else {
                        showSuccessState();
                    }
                } else {
                    // A reply with success false is shown as an empty list, not as an error.
                    showEmptyState();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showEmptyState();
            }
        }, error -> {
            // Every Volley error, whatever its cause, ends in the no-connection layout.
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

    /**
     * Builds a fresh adapter on every successful load instead of notifying the existing one.
     */
    private void showSuccessState() {
        rvAdminCategories.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.GONE);
        adapter = new AdminCategoryAdapter(this, categoryList);
        rvAdminCategories.setAdapter(adapter);
    }

    private void showEmptyState() {
        rvAdminCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        layoutNoInternet.setVisibility(View.GONE);
    }

    private void showNoInternetState() {
        rvAdminCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when the connectivity service is unavailable or no network is active.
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
