/*
 * Lists the orders of the logged-in user. onCreate reads the user id from SessionManager, and
 * fetchUserOrdersFromServer shows a loader and posts that id to the orders endpoint. The response
 * handler turns each order and its invoice products into UserOrderModel and InvoiceProductModel
 * objects and shows them through UserOrderAdapter. It shows the empty-state view instead when
 * there are no orders or the call fails. The request is tagged so onDestroy can cancel it, and a
 * search button opens OrderTrackingActivity for looking up a single order.
 */
package com.brivodor.app.Order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Invoice.InvoiceProductModel;
import com.brivodor.app.Invoice.UserOrderAdapter;
import com.brivodor.app.Invoice.UserOrderModel;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrdersActivity extends AppCompatActivity {

    private static final String TAG = "UserOrdersActivity_Log";
    private RecyclerView rvUserOrders;
    private View layoutLoadingContainer, layoutEmptyState;
    private LottieAnimationView lottieLoading;

    private UserOrderAdapter orderAdapter;
    /**
     * Refilled in place on each response. It is cleared first so a repeated fetch does not append
     * to old orders.
     */
    private List<UserOrderModel> orderList;
    private RequestQueue requestQueue;

    /**
     * Read by getParams when Volley builds the request body, so it must be set before
     * fetchUserOrdersFromServer runs, as onCreate does.
     */
    private int currentUserId = 0;
    private SessionManager sessionManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_orders);

        // Must run first, because it creates sessionManager, which is read right below.
        initViews();

        // With no session user stored, the id is -1, which no user has, so no orders are shown
        long sessionUserId = sessionManager.getUserId();
        if (sessionUserId != -1L) {
            // Math.toIntExact throws ArithmeticException if the stored id lies outside the int
            // range, which would end onCreate.
            currentUserId = Math.toIntExact(sessionUserId);
        } else {
            currentUserId = -1;
        }

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        // Created before the first fetch, because the response handler clears and fills this list.
        orderList = new ArrayList<>();

        findViewById(R.id.ivOrdersBack).setOnClickListener(v -> finish());
        // Opens the single-order lookup screen on top of this one.
        findViewById(R.id.btnSearchOrder).setOnClickListener(v -> startActivity(new Intent(this, OrderTrackingActivity.class)));

        fetchUserOrdersFromServer();
    }

    private void initViews() {
        sessionManager = new SessionManager(this);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        rvUserOrders = findViewById(R.id.rvUserOrders);
        layoutLoadingContainer = findViewById(R.id.layoutLoadingContainer);
        lottieLoading = findViewById(R.id.loadingAnimation);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);

        rvUserOrders.setLayoutManager(new LinearLayoutManager(this));
        // The list's own size does not depend on its contents, so RecyclerView can skip relaying
        // out the whole view when items change.
        rvUserOrders.setHasFixedSize(true);
    }

    private void fetchUserOrdersFromServer() {
        // Each view is null-checked, so a missing view does not stop the request from being sent.
        if(layoutLoadingContainer != null) layoutLoadingContainer.setVisibility(View.VISIBLE);
        if(lottieLoading != null) {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }
        
        // Both the list and the empty state are hidden while loading, and the handlers decide
        // which one to show.
        if(rvUserOrders != null) rvUserOrders.setVisibility(View.GONE);
        if(layoutEmptyState != null) layoutEmptyState.setVisibility(View.GONE);

        String url = "https://shop-backend.example/api/Order/get_user_orders.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The loader is stopped and hidden before anything else, so every outcome
                    // below leaves it off.
                    if(lottieLoading != null) lottieLoading.cancelAnimation();
                    if(layoutLoadingContainer != null) layoutLoadingContainer.setVisibility(View.GONE);
                    
                    // Returns here if the activity is closing, so no list is built and no toast is
                    // shown for a screen that is going away.
                    if (isFinishing()) return;
                    orderList.clear();

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONArray ordersArray = jsonObject.getJSONArray("orders_data");

                            // An empty array with success true shows the empty state and leaves
                            // the list hidden.
                            if (ordersArray.length() == 0) {
                                if(layoutEmptyState != null) layoutEmptyState.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < ordersArray.length(); i++) {
                                    JSONObject data = ordersArray.getJSONObject(i);

                                    // Each order must carry an invoice_products array.
                                    // getJSONArray throws if it is absent, which ends the whole
                                    // parse in the catch block.
                                    JSONArray invoiceArray = data.getJSONArray("invoice_products");
                                    List<InvoiceProductModel> invoiceList = new ArrayList<>();

                                    for (int j = 0; j < invoiceArray.length(); j++) {
                                        JSONObject prod = invoiceArray.getJSONObject(j);

                                        // Every product field is required except company, which
                                        // falls back to a fixed name when missing.
                                        invoiceList.add(new InvoiceProductModel(
                                                prod.getInt("sl_no"),
                                                prod.getInt("product_id"),
                                                prod.getString("product_name"),
                                                prod.getString("pack_size"),
                                                prod.getString("generic_name"),
                                                prod.optString("company", "Acme Pharma"),
                                                prod.getDouble("mrp"),
                                                prod.getDouble("discount"),
                                                prod.getDouble("price"),
                                                prod.getInt("quantity"),
                                                prod.getDouble("total_value")
                                        ));
                                    }

                                    // A missing is_paid is read as unpaid instead of failing the
                                    // parse.
                                    boolean isPaid = data.optBoolean("is_paid", false);

                                    UserOrderModel order = new UserOrderModel(
                                            data.getInt("order_id"),
                                            data.getString("order_status"),
                                            data.getString("payment_method"),
                                            isPaid,
                                            data.getDouble("subtotal_mrp"),
                                            data.getDouble("delivery_charge"),
                                            data.getDouble("cod_charge"),
                                            data.getDouble("payable_amount"),
                                            data.getString("order_time"),
                                            invoiceList
                                    );
                                    orderList.add(order);
                                }

                                // The adapter is created only after every order has parsed. A
                                // JSONException partway through leaves orderList partly filled,
                                // but the list stays hidden and the empty state is shown.
                                if(rvUserOrders != null) {
                                    rvUserOrders.setVisibility(View.VISIBLE);
                                    orderAdapter = new UserOrderAdapter(this, orderList);
                                    rvUserOrders.setAdapter(orderAdapter);
                                }
                            }
                        } else {
                            // When success is false, the empty state is shown along with the
                            // server's message, or a generic read error if none is sent.
                            if(layoutEmptyState != null) layoutEmptyState.setVisibility(View.VISIBLE);
                            Toast.makeText(this, jsonObject.optString("message", getString(R.string.toast_order_data_read_err)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Any missing or wrongly typed field ends here, and the list stays hidden.
                        Log.e(TAG, "JSON Parsing Exception: " + e.getMessage());
                        if(layoutEmptyState != null) layoutEmptyState.setVisibility(View.VISIBLE);
                        Toast.makeText(this, getString(R.string.toast_order_data_read_err), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // The error path shows the empty state before the isFinishing check, so only
                    // the toast and the log are skipped for a closing activity.
                    if(lottieLoading != null) lottieLoading.cancelAnimation();
                    if(layoutLoadingContainer != null) layoutLoadingContainer.setVisibility(View.GONE);
                    if(layoutEmptyState != null) layoutEmptyState.setVisibility(View.VISIBLE);
                    
                    if (isFinishing()) return;
                    Toast.makeText(this, getString(R.string.toast_order_server_no_resp), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Orders Network Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields, with user_id as the string form of currentUserId, e.g. 42
                // is sent as "42".
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                return params;
            }
        };

        // Tagged so onDestroy can cancel it
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels every queued or running request with this tag. Volley does not deliver
            // responses for cancelled requests, so the handlers above do not run after the
            // activity is destroyed.
            requestQueue.cancelAll(TAG);
        }
    }
}
