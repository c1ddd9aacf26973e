/*
 * Shows the signed-in user's saved addresses in a list loaded from the server. When it is started
 * with the SELECT_MODE extra, a tapped address is returned to the caller as a result. onCreate
 * reads the user id and the mode, builds the views, and creates an adapter over a list that both
 * classes share. onResume reloads that list every time the screen comes to the front, and the
 * adapter's delete callback reloads it again. The loading animation replaces the list while a
 * request is in flight and is hidden again on both success and error.
 */
package com.brivodor.app.Address;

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
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends AppCompatActivity {

    private static final String TAG = "AddressListActivity_Log";

    private View btnBack;
    private RecyclerView rvUserAddresses;
    private LottieAnimationView lottieAddressLoading;
    private ExtendedFloatingActionButton fabAddNewAddress;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;

    private UserAddressAdapter adapter;
    /**
     * The same list object is handed to the adapter. It is only ever cleared and refilled, never
     * reassigned, so the adapter's reference always sees the current data.
     */
    private final List<UserAddressModel> addressListContainer = new ArrayList<>();

    // 🔥 UI State Variables
    private int currentUserId = 0;
    /**
     * Read once in onCreate. It decides whether tapping a card only shows a toast or ends the
     * activity with a result.
     */
    private boolean isSelectMode = false; // Check karega app normal mode me hai ya selection mode me

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped through LocaleManager before any view is inflated, so
        // strings and layouts resolve in the chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_address_list);

        // With edge-to-edge drawing, content sits behind the system bars. The root view is padded
        // by the bar insets, and the insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // The session user id is narrowed to int here and later sent as the user_id form field on
        // every fetch.
        currentUserId = (int) sessionManager.getUserId();

        // 🔥 Taki panti intent error na de isliye safe check
        if (getIntent() != null) {
            isSelectMode = getIntent().getBooleanExtra("SELECT_MODE", false);
        }

        // This must run before the listeners below, because it assigns btnBack and
        // fabAddNewAddress.
        initViews();

        // BackButton Logic
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        // FAB Logic
        fabAddNewAddress.setOnClickListener(v -> {
            // Opens the add form with no extras. The new address appears because onResume fetches
            // the list again when the user comes back.
            Intent intent = new Intent(AddressListActivity.this, AddAddressActivity.class);
            startActivity(intent);
        });
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        rvUserAddresses = findViewById(R.id.rvUserAddresses);
        lottieAddressLoading = findViewById(R.id.lottieAddressLoading);
        fabAddNewAddress = findViewById(R.id.fabAddNewAddress);

        // Vertical list; each row is an item_address_card inflated by the adapter.
        rvUserAddresses.setLayoutManager(new LinearLayoutManager(this));

        adapter = new UserAddressAdapter(this, addressListContainer, new UserAddressAdapter.OnAddressActionListener() {
            @Override
            public void onAddressSelected(UserAddressModel address) {
                // Outside select mode, tapping a card only shows a toast and nothing is returned.
                if (!isSelectMode) {
                    Toast.makeText(AddressListActivity.this, getString(R.string.toast_default_address_msg), Toast.LENGTH_SHORT).show();
                } else {
                    // In select mode, the caller receives the id, receiver fields and location
                    // parts as separate extras.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SELECTED_ADDRESS_ID", address.getId());
                    resultIntent.putExtra("RECEIVER_NAME", address.getReceiverName());
                    resultIntent.putExtra("RECEIVER_PHONE", address.getReceiverPhone());
                    resultIntent.putExtra("DIVISION", address.getDivision());
                    resultIntent.putExtra("DISTRICT", address.getDistrict());
                    resultIntent.putExtra("THANA", address.getThana());

                    // The parts are joined with ", " without skipping empty ones. For example,
                    // area "", thana "T", district "D" and division "V" give ", T, D, V".
                    String fullAddr = address.getCustomArea() + ", " + address.getThana() + ", " + address.getDistrict() + ", " + address.getDivision();
                    resultIntent.putExtra("FULL_ADDRESS", fullAddr);

                    // The result must be set before finish so that the caller receives RESULT_OK
                    // with these extras.
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }

            @Override
            public void onAddressDeleted(int addressId) {
                // The adapter has already removed the row locally. Fetching again replaces the
                // whole list with the server's current state.
                fetchAllSavedAddressesFromServer();
            }
        });
        rvUserAddresses.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and after returning from the add or edit screens, so the list is
        // refreshed each time.
        fetchAllSavedAddressesFromServer();
    }

    private void fetchAllSavedAddressesFromServer() {
        // The list is hidden while loading, so the old rows are not shown during the request.
        lottieAddressLoading.setVisibility(View.VISIBLE);
        lottieAddressLoading.playAnimation();
        rvUserAddresses.setVisibility(View.GONE);

        String url = "https://backend.example/app/app_php/Address/get_user_all_addresses.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Volley delivers this on the main thread. The UI is restored before parsing,
                    // so the list is visible again even if parsing fails.
                    lottieAddressLoading.setVisibility(View.GONE);
                    rvUserAddresses.setVisibility(View.VISIBLE);
                    try {
                        JSONObject apiRes = new JSONObject(response);
                        // If success is false, the previous list contents stay as they are and no
                        // message is shown.
                        if (apiRes.getBoolean("success")) {
                            JSONArray addressArray = apiRes.getJSONArray("addresses");
                            // The list is cleared before it is refilled, so repeated fetches
                            // replace entries instead of adding duplicates.
                            addressListContainer.clear();

                            for (int i = 0; i < addressArray.length(); i++) {
                                JSONObject obj = addressArray.getJSONObject(i);
                                // getInt/getString throw if id, user_id, address_type,
                                // receiver_name, receiver_phone or is_default is missing. The
                                // location fields and route fall back to "".
                                addressListContainer.add(new UserAddressModel(
                                        obj.getInt("id"),
                                        obj.getInt("user_id"),
                                        obj.getString("address_type"),
                                        obj.getString("receiver_name"),
                                        obj.getString("receiver_phone"),
                                        obj.optString("division", ""),
                                        obj.optString("district", ""),
                                        obj.optString("thana", ""),
                                        obj.optString("custom_area", ""),
                                        obj.optString("google_location_route", ""),
                                        obj.getInt("is_default")
                                ));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the user sees the list as it was.
                        Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
                    }
                },

                error -> {
                    lottieAddressLoading.setVisibility(View.GONE);
                    rvUserAddresses.setVisibility(View.VISIBLE);
                    // Network and server errors are logged without any message to the user.
                    Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // These are sent as POST form fields, and the server looks up addresses by
                // user_id.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                return params;
            }
        };
        requestQueue.add(request);
    }
}
