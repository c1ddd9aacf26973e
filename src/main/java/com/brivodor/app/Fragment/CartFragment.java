/*
 * Shows the logged-in user's cart from the server, lets the user pick items, totals the picked
 * ones and starts checkout with those totals. onResume and onHiddenChanged call
 * fetchCartProductsFromServer, which refills cartItemList, switches between the empty and filled
 * layouts, refreshes the adapter and recomputes totals. CartAdapter shares cartItemList and calls
 * back through CartOperationListener, asking for a price recalculation or for an item's removal. A
 * removal is applied on screen first, then sent to the server, and undone if the server refuses or
 * the request fails. The three global totals are written only by calculateCartSummaryPrices and
 * read by the checkout button.
 */
package com.brivodor.app.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Cart.CartAdapter;
import com.brivodor.app.Cart.CartItemModel;
import com.brivodor.app.Cart.CartManager;
import com.brivodor.app.Order.CheckoutActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment implements CartAdapter.CartOperationListener {
    private static final String TAG = "CartFragment_Log";

    private RecyclerView rvCartItems;
    private TextView tvCartItemCountHeader, tvCartSubtotal, tvCartWeight, tvCartDiscount, tvDeliveryNote;
    private MaterialCheckBox cbSelectAll;
    private MaterialButton btnCartCheckout;

    // অ্যানিমেশনের জন্য LottieAnimationView
    private LottieAnimationView cartLottieLoading;
    private ImageView btnDeliveryInfo;

    private LinearLayout layoutCartEmpty;
    private MaterialCardView checkoutSummaryCard;

    private SessionManager sessionManager;
    /**
     * Set from SessionManager in onCreateView, narrowed from long to int. It is sent as user_id in
     * every request and handed to CartAdapter.
     */
    private int currentUserId = 0;

    private CartAdapter cartAdapter;
    /**
     * This one list instance is shared with CartAdapter. It is cleared and refilled in place,
     * never reassigned, so the adapter always sees the current items.
     */
    private final List<CartItemModel> cartItemList = new ArrayList<>();

    // চেকআউটে পাঠানোর জন্য প্রাইভেট ভ্যারিয়েবল
    private double globalSubtotalMrp = 0.0;
    private double globalTotalDiscount = 0.0;
    private double globalEstimatedWeightKg = 0.0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cart, container, false);

        initViews(view);
        // initViews has to run first because it creates sessionManager.
        currentUserId = (int) sessionManager.getUserId();

        // Must come after currentUserId is set, since the adapter receives the id when it is
        // constructed.
        setupRecyclerView();

        // ১. সব আইটেম সিলেক্ট বা আনসিলেক্ট করা
        cbSelectAll.setOnClickListener(v -> {
            boolean isChecked = cbSelectAll.isChecked();
            // Items whose checkbox is disabled keep their current selection; select-all changes
            // only enabled items.
            for (CartItemModel item : cartItemList) {
                if (item.isCheckboxEnabled()) {
                    item.setSelected(isChecked);
                }
            }
            // A full refresh is used because any row's checkbox may have changed.
            cartAdapter.notifyDataSetChanged();
            calculateCartSummaryPrices();
        });

        // ২. ডেলিভারি চার্জের ইনফো আইকনে ক্লিক করলে নোট শো/হাইড করার লজিক
        btnDeliveryInfo.setOnClickListener(v -> {
            if (tvDeliveryNote.getVisibility() == View.VISIBLE) {
                tvDeliveryNote.setVisibility(View.GONE);
            } else {
                tvDeliveryNote.setVisibility(View.VISIBLE);
            }
        });

        // ৩. চেকআউট বাটন ক্লিক লজিক (সব ডাটা Intent-এ পাঠাচ্ছে)
        btnCartCheckout.setOnClickListener(v -> {
            // The subtotal is zero when no enabled item is selected, or when the selected items
            // have zero MRP. Either way checkout is refused with a toast.
            if (globalSubtotalMrp == 0) {
                Toast.makeText(getContext(), getString(R.string.toast_select_at_least_one), Toast.LENGTH_SHORT).show();
                return;
            }

            if (getContext() != null) {
                Intent intent = new Intent(getContext(), CheckoutActivity.class);
                // The checkout screen receives the MRP subtotal, the discount and the weight. It
                // does not receive the selling total shown on the button.
                intent.putExtra("CART_SUBTOTAL_MRP", globalSubtotalMrp);
                intent.putExtra("CART_PRODUCT_DISCOUNT", globalTotalDiscount);
                intent.putExtra("CART_WEIGHT_KG", globalEstimatedWeightKg);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here and in onHiddenChanged refreshes the cart from the server each time the
        // fragment becomes visible.
        fetchCartProductsFromServer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            fetchCartProductsFromServer();
        }
    }

    private void initViews(View view) {
        sessionManager = new SessionManager(getContext());

        rvCartItems = view.findViewById(R.id.rvCartItems);
        tvCartItemCountHeader = view.findViewById(R.id.tvCartItemCountHeader);
        tvCartSubtotal = view.findViewById(R.id.tvCartSubtotal);
        tvCartWeight = view.findViewById(R.id.tvCartWeight);
        tvCartDiscount = view.findViewById(R.id.tvCartDiscount);
        tvDeliveryNote = view.findViewById(R.id.tvDeliveryNote);

        cbSelectAll = view.findViewById(R.id.cbSelectAll);
        btnCartCheckout = view.findViewById(R.id.btnCartCheckout);

        // Lottie অ্যানিমেশন আইডির সাথে ম্যাপিং
        cartLottieLoading = view.findViewById(R.id.cartLottieLoading);
        btnDeliveryInfo = view.findViewById(R.id.btnDeliveryInfo);
        layoutCartEmpty = view.findViewById(R.id.layoutCartEmpty);
        checkoutSummaryCard = view.findViewById(R.id.checkoutSummaryCard);
    }

    private void setupRecyclerView() {
        rvCartItems.setLayoutManager(new LinearLayoutManager(getContext()));
        cartAdapter = new CartAdapter(getContext(), cartItemList, currentUserId, this);
        rvCartItems.setAdapter(cartAdapter);
    }

    private void fetchCartProductsFromServer() {
        // Returns before touching views or the queue when the fragment has no context.
        if (getContext() == null) return;

        // নেটওয়ার্ক রিকোয়েস্ট শুরু হওয়ার সময় লোডার শো করা এবং অ্যানিমেশন প্লে করা
        cartLottieLoading.setVisibility(View.VISIBLE);
        cartLottieLoading.playAnimation();

        String url = "https://api.pharmacy.example/app/Cart/get_cart_products.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // A reply that comes after the fragment is detached is dropped.
                    if (!isAdded()) return;
                    // ডাটা লোড হয়ে গেলে লোডার বন্ধ করা
                    cartLottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // When "success" is false, the list, adapter and totals keep their
                        // previous values; only the loader has been hidden.
                        if (jsonObject.getBoolean("success")) {
                            JSONArray cartArray = jsonObject.getJSONArray("cart_list");
                            // The list is cleared only after success is confirmed, so a refused
                            // request leaves the previous items on screen.
                            cartItemList.clear();

                            for (int i = 0; i < cartArray.length(); i++) {
                                JSONObject obj = cartArray.getJSONObject(i);
                                // Every field is read with a strict getter. A missing key or a
                                // wrong type throws JSONException, which ends the loop and is only
                                // logged.
                                CartItemModel item = new CartItemModel(
                                        obj.getInt("id"),
                                        obj.getInt("category_id"),
                                        obj.getInt("manufacturer_id"),
                                        obj.getString("name"),
                                        obj.getString("pack_size"),
                                        obj.getString("generic_name"),
                                        obj.getDouble("mrp"),
                                        obj.getDouble("selling_price"),
                                        obj.getDouble("discount_percentage"),
                                        obj.getInt("stock_quantity"),
                                        obj.getString("stock_status"),
                                        obj.getInt("stock_status_code"),
                                        obj.getString("image"),
                                        obj.getInt("cart_quantity"),
                                        obj.getBoolean("is_checkbox_enabled")
                                );
                                cartItemList.add(item);
                            }

                            // The visible layout is settled first, then rows are redrawn, then
                            // totals are recomputed from the new list.
                            toggleCartEmptyState();
                            cartAdapter.notifyDataSetChanged();
                            calculateCartSummaryPrices();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    // নেটওয়ার্ক এরর হলে লোডার বন্ধ করা
                    cartLottieLoading.setVisibility(View.GONE);
                    Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                return params;
            }
        };

        // getContext was checked at the start, so requireContext does not throw here.
        VolleySingleton.getInstance(requireContext()).getRequestQueue().add(request);
    }

    private void toggleCartEmptyState() {
        // An empty cart hides both the summary card and the list, which also hides the checkout
        // button.
        if (cartItemList.isEmpty()) {
            layoutCartEmpty.setVisibility(View.VISIBLE);
            checkoutSummaryCard.setVisibility(View.GONE);
            rvCartItems.setVisibility(View.GONE);
            tvCartItemCountHeader.setText(getString(R.string.cart_item_count_zero));
        } else {
            layoutCartEmpty.setVisibility(View.GONE);
            checkoutSummaryCard.setVisibility(View.VISIBLE);
            rvCartItems.setVisibility(View.VISIBLE);
            // Locale.US keeps the count in Western digits whatever the device language.
            tvCartItemCountHeader.setText(String.format(Locale.US, getString(R.string.cart_item_count_format), cartItemList.size()));
        }
    }

    // গ্লোবাল ভ্যারিয়েবলে দাম ও ওজনের হিসাব
    private void calculateCartSummaryPrices() {
        // Worked example: item A has MRP 100, selling price 90, quantity 2 and is selected; item B
        // has MRP 50, selling price 50, quantity 1 and is unselected. Only A counts, so subtotal =
        // 200, discount = 200 − 180 = 20, selling total = 180, and weight = 180 / 2000 = 0.09 kg.
        double subtotalMrp = 0;
        double totalDiscount = 0;
        double selectedSellingTotal = 0;

        for (CartItemModel item : cartItemList) {
            // An item counts only if it is both selected and checkbox-enabled. A selected item
            // whose checkbox is disabled is left out.
            if (item.isSelected() && item.isCheckboxEnabled()) {
                double itemMrpTotal = item.getMrp() * item.getCartQuantity();
                double itemSellingTotal = item.getSellingPrice() * item.getCartQuantity();

                subtotalMrp += itemMrpTotal;
                totalDiscount += (itemMrpTotal - itemSellingTotal);
                selectedSellingTotal += itemSellingTotal;
            }
        }

        // আনুমানিক ওজন: সিলেক্ট করা বিক্রয়মূল্যের মোটকে ২০০০ দিয়ে ভাগ
        double estimatedWeightInKg = selectedSellingTotal > 0 ? (selectedSellingTotal / 2000.0) : 0.0;

        globalSubtotalMrp = subtotalMrp;
        globalTotalDiscount = totalDiscount;
        globalEstimatedWeightKg = estimatedWeightInKg;

        // UI টেক্সট আপডেট
        tvCartSubtotal.setText(String.format(Locale.US, "৳%.2f", globalSubtotalMrp));
        tvCartDiscount.setText(String.format(Locale.US, "-৳%.2f", globalTotalDiscount));
        tvCartWeight.setText(String.format(Locale.US, "%.2f কেজি", globalEstimatedWeightKg));
        // The button shows the selling total, which is after discount. The subtotal line shows
        // MRP, and the discount line shows the difference between them.
        btnCartCheckout.setText(String.format(Locale.US, getString(R.string.checkout_button_format), selectedSellingTotal));
    }

    @Override
    public void onPriceCalculationRequired() {
        // The adapter calls this after changing an item's selection or quantity in the shared
        // list, so the totals follow those edits.
        calculateCartSummaryPrices();
    }

    @Override
    public void onItemRemovalRequested(int productId, int position) {
        // Positions outside the current list are ignored, for example a position left over from
        // before a refresh.
        if (position < 0 || position >= cartItemList.size()) return;

        // Kept so the item can be put back at the same index if the delete fails.
        CartItemModel removedItem = cartItemList.get(position);

        // The removal is applied to the screen and the totals before the server answers.
        cartLottieLoading.setVisibility(View.VISIBLE);
        cartItemList.remove(position);
        cartAdapter.notifyItemRemoved(position);
        // Rows after the removed one are rebound so the positions they report are current.
        cartAdapter.notifyItemRangeChanged(position, cartItemList.size());
        toggleCartEmptyState();
        calculateCartSummaryPrices();

        // The reply may come after the fragment is detached, so it works with the application's context.
        Context appContext = requireContext().getApplicationContext();
        String deleteUrl = "https://api.pharmacy.example/app/Cart/delete_cart_item.php";
        StringRequest deleteRequest = new StringRequest(Request.Method.POST, deleteUrl,
                response -> {
                    cartLottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String msg = jsonObject.optString("message", "");
                        // A server message is shown whether or not the delete succeeded.
                        if (!msg.isEmpty()) Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                        if (jsonObject.getBoolean("success")) {
                            // Only after the server confirms is the local cart store set to
                            // quantity 0 for this product. The application context keeps this
                            // working after the fragment is detached.
                            CartManager.getInstance().updateCartLocally(appContext, currentUserId, productId, 0, null);
                        } else if (isAdded()) {
                            // The item is reverted only while the fragment is attached; after
                            // detachment a failure is visible only through the server message, if
                            // there is one.
                            revertRemovedItem(position, removedItem, getString(R.string.toast_server_update_fail));
                        }
                    } catch (JSONException e) {
                        if (isAdded()) revertRemovedItem(position, removedItem, getString(R.string.toast_data_processing_err));
                    }
                },
                error -> {
                    cartLottieLoading.setVisibility(View.GONE);
                    if (isAdded()) revertRemovedItem(position, removedItem, getString(R.string.toast_network_error_reverted));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                params.put("product_id", String.valueOf(productId));
                return params;
            }
        };

        VolleySingleton.getInstance(requireContext()).getRequestQueue().add(deleteRequest);
    }

    private void revertRemovedItem(int position, CartItemModel item, String customErrorMsg) {
        // If the original index still fits (index equal to size appends), the item goes back
        // there; otherwise it is appended. Example: removed at 3, list refreshed to 2 items, so it
        // is appended at index 2.
        if (position <= cartItemList.size()) {
            cartItemList.add(position, item);
        } else {
            cartItemList.add(item);
        }
        toggleCartEmptyState();
        // A full refresh is used because the item may land at a different position than it left.
        cartAdapter.notifyDataSetChanged();
        calculateCartSummaryPrices();
        Toast.makeText(getContext(), customErrorMsg, Toast.LENGTH_LONG).show();
    }
}
