/*
 * Fetches manufacturers from a remote endpoint with a Volley POST request and shows them in a
 * three-column grid, switching between a loading animation, the grid, an empty view and a
 * no-internet view. onCreateView binds the views and calls checkNetworkAndLoad, which either sends
 * the request or shows the no-internet view; the retry button runs that same check again. The
 * response callback parses the JSON into the shared manufacturerList and then chooses the empty or
 * success view, while a request error falls back to the no-internet view. Each show method leaves
 * exactly one of the three content views visible.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Manufacturer.ManufacturerAdapter;
import com.brivodor.app.Manufacturer.ManufacturerModel;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManufacturerFragment extends Fragment {

    private static final String TAG = "ManufacturerFragment_Log";

    private RecyclerView rvManufacturers;
    private LottieAnimationView lottieLoading;
    private View layoutEmpty;
    private View layoutNoInternet;
    private MaterialButton btnRetry;

    private ManufacturerAdapter adapter;
    /**
     * Created once in onCreateView and cleared before each successful parse, so repeated loads
     * replace entries instead of appending duplicates.
     */
    private List<ManufacturerModel> manufacturerList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manufacturer, container, false);

        rvManufacturers = view.findViewById(R.id.rvManufacturers);
        lottieLoading = view.findViewById(R.id.lottieLoading);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        layoutNoInternet = view.findViewById(R.id.layoutNoInternet);
        btnRetry = view.findViewById(R.id.btnRetry);

        // 3-column grid
        rvManufacturers.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Must exist before the first load, because the response callback clears and fills this
        // list.
        manufacturerList = new ArrayList<>();

        // Initial Load
        checkNetworkAndLoad();

        // Retry Button Logic
        if (btnRetry != null) {
            // Each tap re-checks connectivity and, if connected, queues a fresh request, so a user
            // who regains a connection can reload without leaving the screen.
            btnRetry.setOnClickListener(v -> checkNetworkAndLoad());
        }

        return view;
    }

    /**
     * Connectivity is checked first so that no request is queued while the device reports no
     * active connection.
     */
    private void checkNetworkAndLoad() {
        if (isNetworkAvailable()) {
            loadManufacturersFromServer();
        } else {
            showNoInternetState();
        }
    }

    /**
     * All three content views are hidden before the request so that only the loading animation
     * shows until a callback picks the next view.
     */
    private void loadManufacturersFromServer() {
        // UI Reset for Loading State
        if (lottieLoading != null) {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }
        if (rvManufacturers != null) rvManufacturers.setVisibility(View.GONE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
        if (layoutNoInternet != null) layoutNoInternet.setVisibility(View.GONE);

        String url = "https://shop.example/App/App_php/Manufacturer/get_manufacturers.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {

            // Hide Loading once a response arrives
            if (lottieLoading != null) {
                lottieLoading.setVisibility(View.GONE);
                lottieLoading.cancelAnimation();
            }

            try {
                JSONObject json = new JSONObject(response);
                // A reply with success false means the server answered, so the empty view is shown
                // rather than the no-internet view.
                if (json.getBoolean("success")) {
                    JSONArray jsonArray = json.getJSONArray("manufacturers");
                    manufacturerList.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        // Product count defaults to 0 when missing
                        int productCount = obj.optInt("product_count", 0);

                        // getInt and getString throw JSONException when id, name_en, name_bn, slug
                        // or image is missing, which abandons the whole loop and shows the empty
                        // view; origin_country, description and product_count fall back to
                        // defaults instead.
                        manufacturerList.add(new ManufacturerModel(
                                obj.getInt("id"),
                                obj.getString("name_en"),
                                obj.getString("name_bn"),
                                obj.getString("slug"),
                                obj.getString("image"),
                                obj.optString("origin_country", "Bangladesh"),
                                obj.optString("description", ""),
                                productCount
                        ));
                    }

                    // For example, success true with an empty manufacturers array lands here and
                    // shows the empty view.
                    if (manufacturerList.isEmpty()) {
                        showEmptyState();
                    } else {
                        showSuccessState();
                    }
                } else {
                    showEmptyState();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showEmptyState(); // Fallback if data is corrupted
            }
        }, error -> {
            // Network or server error: show the no-internet state and log
            if (lottieLoading != null) {
                lottieLoading.setVisibility(View.GONE);
                lottieLoading.cancelAnimation();
            }
            // Timeouts and server error responses also arrive in this callback, so the no-internet
            // view and its retry button cover every failed request, not just offline cases.
            showNoInternetState();
            Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        // When the fragment is not attached, getContext returns null and no request is queued.
        if (getContext() != null) {
            VolleySingleton.getInstance(getContext()).getRequestQueue().add(request);
        }
    }

    private void showSuccessState() {
        if (rvManufacturers != null) rvManufacturers.setVisibility(View.VISIBLE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
        if (layoutNoInternet != null) layoutNoInternet.setVisibility(View.GONE);

        // A new adapter is built on every successful load instead of updating the existing one, so
        // the grid always reflects the freshly filled list.
        adapter = new ManufacturerAdapter(getContext(), manufacturerList, false);
        rvManufacturers.setAdapter(adapter);
    }

    private void showEmptyState() {
        if (rvManufacturers != null) rvManufacturers.setVisibility(View.GONE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
        if (layoutNoInternet != null) layoutNoInternet.setVisibility(View.GONE);
    }

    private void showNoInternetState() {
        if (rvManufacturers != null) rvManufacturers.setVisibility(View.GONE);
        if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
        if (layoutNoInternet != null) layoutNoInternet.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when the fragment has no context or the system gives no ConnectivityManager;
     * otherwise true only if an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        if (getContext() == null) return false;
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }
}
