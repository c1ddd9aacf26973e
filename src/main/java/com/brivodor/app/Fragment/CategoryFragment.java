/*
 * Shows product categories in a three-column grid loaded from the server, with a progress bar and
 * separate empty and offline layouts. checkNetworkAndLoad runs when the view is created and again
 * from the retry button. With a connection it calls loadCategoriesFromServer, otherwise it shows
 * the offline layout. The request response fills categoryList and picks the success or empty
 * state, while a Volley error leads to the offline layout. The three show methods each make one of
 * the list, empty and offline layouts visible and hide the other two.
 */
package com.brivodor.app.Fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Category.CategoryAdapter;
import com.brivodor.app.Dashboard.Category.CategoryModel;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {
    private static final String TAG = "CategoryFragment_Log";

    private RecyclerView rvCategories;
    private ProgressBar progressBar;
    private View layoutEmpty, layoutNoInternet;
    private MaterialButton btnRetry;

    /**
     * Created in onCreateView, cleared and refilled on each successful reply, and handed to a new
     * adapter in showSuccessState.
     */
    private List<CategoryModel> categoryList;
    private CategoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        rvCategories = view.findViewById(R.id.rvCategories);
        progressBar = view.findViewById(R.id.progressBar);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);

        layoutNoInternet = view.findViewById(R.id.layoutNoInternet);
        btnRetry = view.findViewById(R.id.btnRetry);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rvCategories.setLayoutManager(gridLayoutManager);

        categoryList = new ArrayList<>();

        checkNetworkAndLoad();

        // The retry listener is attached only if the layout has the button. Retry repeats the
        // connectivity check before sending a new request.
        if (btnRetry != null) {
            btnRetry.setOnClickListener(v -> checkNetworkAndLoad());
        }

        return view;
    }

    private void checkNetworkAndLoad() {
        if (isNetworkAvailable()) {
            loadCategoriesFromServer();
        } else {
            showNoInternetState();
        }
    }

    private void loadCategoriesFromServer() {
        // While loading, all three state layouts are hidden so only the progress bar shows.
        progressBar.setVisibility(View.VISIBLE);
        rvCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.GONE);

        String url = "https://api.pharmacy.example/app/Category/get_categories.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // প্রোগ্রেস বার বন্ধ করা
                    progressBar.setVisibility(View.GONE);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A "success" of false shows the same empty layout as a successful reply
                        // with zero categories.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray dataArray = jsonObject.getJSONArray("categories");
                            // Clearing before refilling keeps repeated loads from duplicating
                            // items.
                            categoryList.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                // Strict getters throw on any missing or mistyped field. The catch
                                // then shows the empty layout, even if some categories were
                                // already added.
                                categoryList.add(new CategoryModel(
                                        obj.getInt("id"),
                                        obj.getString("name_en"),
                                        obj.getString("name_bn"),
                                        obj.getString("slug"),
                                        obj.getString("image")
                                ));
                            }

                            if (categoryList.isEmpty()) {
                                showEmptyState();
                            } else {
                                showSuccessState();
                            }
                        } else {
                            showEmptyState();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showEmptyState();
                    }
                },
                error -> {
                    // নেটওয়ার্ক এরর হলে প্রোগ্রেস বার বন্ধ করে নো ইন্টারনেট শো করা
                    progressBar.setVisibility(View.GONE);
                    showNoInternetState();
                    Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        // The request is queued only when the fragment still has a context.
        if (getContext() != null) {
            VolleySingleton.getInstance(getContext()).getRequestQueue().add(request);
        }
    }

    private void showSuccessState() {
        rvCategories.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.GONE);

        // Each successful load builds a new adapter over the same list instead of notifying the
        // old one.
        adapter = new CategoryAdapter(getContext(), categoryList, false);
        rvCategories.setAdapter(adapter);
    }

    private void showEmptyState() {
        rvCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        layoutNoInternet.setVisibility(View.GONE);
    }

    private void showNoInternetState() {
        rvCategories.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        layoutNoInternet.setVisibility(View.VISIBLE);
    }

    /**
     * Reports whether an active network is connected; this does not check that the server can be
     * reached. A connected but unusable network still sends the request and ends in the error
     * callback.
     */
    private boolean isNetworkAvailable() {
        if (getContext() == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }
}
