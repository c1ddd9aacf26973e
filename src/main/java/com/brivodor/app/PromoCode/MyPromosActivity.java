/*
 * Screen that lists the logged-in user's promo codes. onCreate binds the views, gets the shared
 * Volley queue, wires the back and refresh buttons, attaches a PromoAdapter over promoList, and
 * then starts a fetch. loadPromosFromServer posts the user id, rebuilds promoList in place from
 * the JSON reply and tells the adapter to redraw. A false success flag, a parse exception and a
 * network error all end in showEmptyState.
 */
package com.brivodor.app.PromoCode;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.ApiConfig;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPromosActivity extends AppCompatActivity {

    private RecyclerView rvPromos;
    private View layoutEmpty;
    private MaterialCardView btnBack;
    private MaterialButton btnRefreshPromos;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    /**
     * The adapter reads this exact list object, so it must be changed in place. Assigning a new
     * list to this field would leave the adapter showing the old one.
     */
    private List<PromoModel> promoList = new ArrayList<>();
    private PromoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_promos);

        // UI এলিমেন্ট ইনিশিয়ালাইজ করা
        rvPromos = findViewById(R.id.rvPromos);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        btnBack = findViewById(R.id.btnBack);
        btnRefreshPromos = findViewById(R.id.btnRefreshPromos);

        sessionManager = new SessionManager(this);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // ব্যাক বাটন ক্লিক
        btnBack.setOnClickListener(v -> finish());

       // রিফ্রেশ বাটন
        if (btnRefreshPromos != null) {
            // Each tap sends a new request, and every reply clears and refills the list. If
            // requests overlap, the reply that arrives last decides what is shown.
            btnRefreshPromos.setOnClickListener(v -> loadPromosFromServer());
        }

        // আরভি (RecyclerView) সেটআপ
        rvPromos.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created over the still-empty list, so the screen shows no rows until the
        // first reply is handled.
        adapter = new PromoAdapter(this, promoList);
        rvPromos.setAdapter(adapter);

        // সার্ভার থেকে প্রোমো কোডগুলো লোড করা
        loadPromosFromServer();
    }

    private void loadPromosFromServer() {
        StringRequest request = new StringRequest(Request.Method.POST, ApiConfig.BASE_URL + "Promo/get_user_promos.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without a "success" key throws here, and the catch below turns
                        // that into the empty state.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("promos");
                            // The list is cleared only on a successful reply. On a failure, the
                            // old items stay in the list but the RecyclerView is hidden.
                            promoList.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject row = jsonArray.getJSONObject(i);
                                // A missing key in any row throws and sends the whole reply to the
                                // empty state. getString returns numeric values as text, so a
                                // min_order_amount of 500 is stored as "500".
                                promoList.add(new PromoModel(
                                        row.getInt("id"),
                                        row.getString("code"),
                                        row.getString("type"),
                                        row.getString("expiry_date"),
                                        row.getString("min_order_amount")
                                ));
                            }
                            adapter.notifyDataSetChanged();

                            if (promoList.isEmpty()) {
                                showEmptyState();
                            } else {
                                rvPromos.setVisibility(View.VISIBLE);
                                layoutEmpty.setVisibility(View.GONE);
                            }
                        } else {
                            showEmptyState();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showEmptyState();
                    }
                },
                error -> showEmptyState()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", String.valueOf(sessionManager.getUserId()));
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void showEmptyState() {
        rvPromos.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
