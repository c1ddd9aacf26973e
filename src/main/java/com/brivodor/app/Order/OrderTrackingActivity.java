/*
 * Looks up one order by the id the user types and shows its status, time, payment method, total
 * and product lines. A tap on search with a non-blank id calls fetchLiveTrackingDataFromServer,
 * which shows a loading animation, hides any earlier result and posts the id to the tracking
 * endpoint through the Volley queue. Volley runs the response callback, which parses the JSON,
 * fills the summary views and hands a list of TrackProductModel to a new TrackProductAdapter.
 * Every failure ends in a toast. initViews must run before any search, because the callbacks use
 * the views it looks up.
 */
package com.brivodor.app.Order;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackingActivity extends AppCompatActivity {

    /**
     * Log tag written by both the JSON failure path and the network failure path of the tracking
     * request.
     */
    private static final String TAG = "OrderTracking_Log";
    /**
     * Every view field below stays null until onCreate has called initViews.
     */
    private EditText etOrderId;
    private MaterialButton btnSearch;
    private NestedScrollView layoutResult;
    private TextView tvStatusHeader, tvTime, tvPayment, tvTotalBill;
    private RecyclerView rvTrackProducts;
    private LottieAnimationView lottieLoading;
    /**
     * Taken from VolleySingleton in onCreate, and each search adds its request to it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Passes the base context through LocaleManager.setLocale before the activity is built on
        // it. Resources read later, such as the getString formats, then come from the context that
        // call returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars. The insets listener set in initViews pads
        // the root so content is not covered.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_order_tracking);

        initViews();
        // Set after initViews and before the click listener exists, so the queue is in place
        // before any search can start.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        findViewById(R.id.ivTrackingBack).setOnClickListener(v -> finish());

        btnSearch.setOnClickListener(v -> {
            // Only surrounding whitespace is removed and the text is otherwise sent as typed: "
            // 42 " is posted as "42", and "abc" is posted unchanged.
            String orderIdStr = etOrderId.getText().toString().trim();
            if (!orderIdStr.isEmpty()) {
                fetchLiveTrackingDataFromServer(orderIdStr);
            } else {
                Toast.makeText(this, getString(R.string.toast_enter_valid_order_id), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initViews() {
        // Pads the root view by the system bar insets on each inset pass. The insets are returned
        // unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        etOrderId = findViewById(R.id.etTrackingOrderId);
        btnSearch = findViewById(R.id.btnSearchOrder);
        layoutResult = findViewById(R.id.layoutTrackingResult);

        tvStatusHeader = findViewById(R.id.tvTrackStatusHeader);
        tvTime = findViewById(R.id.tvTrackTime);
        tvPayment = findViewById(R.id.tvTrackPayment);
        tvTotalBill = findViewById(R.id.tvTrackTotalBill);

        rvTrackProducts = findViewById(R.id.rvTrackProducts);
        lottieLoading = findViewById(R.id.lottieTrackingLoading);

        // A vertical list. Its adapter is attached later, once for each successful search.
        rvTrackProducts.setLayoutManager(new LinearLayoutManager(this));
    }

    private void fetchLiveTrackingDataFromServer(String orderId) {
        // The loader is shown and the previous result hidden before the call, so an earlier order
        // is not visible while a new one loads.
        lottieLoading.setVisibility(View.VISIBLE);
        lottieLoading.playAnimation();
        layoutResult.setVisibility(View.GONE);

        String url = "https://shop-backend.example/api/Order/track_order.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The loader is hidden first, so it is gone whichever branch below runs,
                    // including the JSON failure path.
                    lottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException if "success" is missing or not a
                        // boolean, and that is handled like any other parse failure below.
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            // The panel is made visible before any field is read. A JSONException
                            // from a later field therefore leaves it visible, holding whatever was
                            // set before the exception.
                            layoutResult.setVisibility(View.VISIBLE);

                            JSONObject summary = jsonObject.getJSONObject("order_summary");
                            // The status is upper-cased so the comparisons below match any letter
                            // case, e.g. "delivered" selects the DELIVERED colour.
                            String status = summary.getString("order_status").toUpperCase();

                            tvStatusHeader.setText(String.format(getString(R.string.format_order_status), status));

                            // Three known statuses get their own colour. Any other value falls
                            // through to the last branch's default colour.
                            if (status.equals("PENDING")) {
                                tvStatusHeader.setTextColor(Color.parseColor("#FF9800"));
                            } else if (status.equals("DELIVERED")) {
                                tvStatusHeader.setTextColor(Color.parseColor("#2E7D32"));
                            } else if (status.equals("CANCELLED")) {
                                tvStatusHeader.setTextColor(Color.parseColor("#C62828"));
                            } else {
                                tvStatusHeader.setTextColor(Color.parseColor("#002D62"));
                            }

                            tvTime.setText(String.format(getString(R.string.format_order_time), summary.getString("order_time")));
                            tvPayment.setText(String.format(getString(R.string.format_payment_method), summary.getString("payment_method")));
                            // Locale.US fixes the number formatting of the payable amount, so the
                            // decimal separator is a dot whatever locale the app uses.
                            tvTotalBill.setText(String.format(Locale.US, getString(R.string.format_total_bill), summary.getDouble("payable_amount")));

                            // Each product field is read with a strict getter. One missing or
                            // wrongly typed key in any item aborts the whole list and sends
                            // control to the catch block.
                            JSONArray productsArray = jsonObject.getJSONArray("products_list");
                            List<TrackProductModel> productList = new ArrayList<>();

                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject p = productsArray.getJSONObject(i);
                                productList.add(new TrackProductModel(
                                        p.getInt("item_db_id"),
                                        p.getInt("product_id"),
                                        p.getInt("category_id"),
                                        p.getInt("manufacturer_id"),
                                        p.getString("product_name"),
                                        p.getString("generic_name"),
                                        p.getString("pack_size"),
                                        p.getString("product_image"),
                                        p.getDouble("mrp"),
                                        p.getDouble("offer_price"),
                                        p.getInt("discount_percent"),
                                        p.getInt("quantity")
                                ));
                            }

                            // A new adapter is built for each successful search and replaces the
                            // previous list outright rather than updating it.
                            TrackProductAdapter adapter = new TrackProductAdapter(this, productList);
                            rvTrackProducts.setAdapter(adapter);

                        } else {
                            // When success is false, the server's message is shown if present,
                            // otherwise a generic processing error. The result panel stays hidden
                            // from the start of the call.
                            Toast.makeText(this, jsonObject.optString("message", getString(R.string.toast_data_processing_err)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A parse error is printed, logged and reported with a toast. The loader
                        // was already hidden above.
                        e.printStackTrace();
                        Log.e(TAG, "Tracking JSON Exception: " + e.getMessage());
                        Toast.makeText(this, getString(R.string.toast_data_processing_err), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // On a network or HTTP failure only the loader needs hiding, because the
                    // result panel has been hidden since the call started.
                    lottieLoading.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.toast_tracking_network_err), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Tracking Network Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body and sends these entries as
                // form fields. orderId is the value captured from the click that started this
                // request.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("order_id", orderId);
                return params;
            }
        };
        // The request runs asynchronously: the method returns at once and the callbacks above do
        // the rest.
        requestQueue.add(request);
    }
}
