/*
 * Shows an admin list of orders for one date and one status tab, loaded from the shop backend, and
 * lets the admin edit them in place. Orders parsed from the server go into masterOrderList.
 * displayOrderList is the filtered copy that the adapter draws. Adapter callbacks open dialogs,
 * and confirmed actions send form POSTs through a shared Volley queue. Some actions then reload
 * the whole list through fetchOrdersFromServer, while others patch the in-memory OrderModel and
 * redraw one row. Quantity edits are delayed through a main-thread Handler so that rapid taps send
 * only the last value.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.Dashboard.SearchProduct.SearchProductAdapter;
import com.brivodor.app.Dashboard.SearchProduct.SearchProductModel;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network reply, click listener and delayed quantity task here runs on the main thread. As a
 * result, the two order lists and pendingSyncTasks are only read and written from that thread.
 */
public class AdminOrdersActivity extends AppCompatActivity {

    private static final String TAG = "AdminOrders_Log";

    private MaterialToolbar toolbar;
    private TextInputEditText etSearchOrders;
    private ChipGroup chipGroupStatus;
    private ProgressBar progressBar;
    private LinearLayout layoutEmptyState;
    private TextView tvEmptyMessage;
    private RecyclerView rvOrders;

    private MaterialButton btnSelectDateFilter;
    private TextView tvSelectedDateDisplay;


    private OrderAdapter adapter;
    private RequestQueue requestQueue;

    /**
     * Holds every order from the latest successful load for the current status and date. The local
     * search reads this list and never changes it. It is emptied at the start of each fetch.
     */
    private List<OrderModel> masterOrderList = new ArrayList<>();
    /**
     * This same List instance is given to OrderAdapter, so every change is made in place with
     * clear and addAll. Assigning a new list to this field would leave the adapter drawing the old
     * one.
     */
    private List<OrderModel> displayOrderList = new ArrayList<>();

    /**
     * Sent as the "status" form field on every reload, including the reloads that follow an edit,
     * so a refresh stays on the tab the admin picked. "all" is the default and is sent as is.
     */
    private String currentSelectedStatus = "all";
    /**
     * Assigned only in onCreate, either from the FILTER_DATE extra or from today's date. To choose
     * another date, the admin goes through the calendar screen, and this activity finishes.
     */
    private String currentSelectedDate = "";

    /**
     * Bound to the main looper, so delayed quantity updates run on the UI thread, the same thread
     * that delivers the Volley callbacks.
     */
    private final android.os.Handler debounceHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Maps an "orderId_productId" key to the one quantity update still waiting to run for that
     * item. An entry is removed once its task runs.
     */
    private final HashMap<String, Runnable> pendingSyncTasks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_orders);

        // Views Binding
        toolbar = findViewById(R.id.toolbar);
        etSearchOrders = findViewById(R.id.etSearchOrders);
        chipGroupStatus = findViewById(R.id.chipGroupStatus);
        progressBar = findViewById(R.id.progressBar);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        rvOrders = findViewById(R.id.rvOrders);
        // Calendar views binding
        btnSelectDateFilter = findViewById(R.id.btnSelectDateFilter);
        tvSelectedDateDisplay = findViewById(R.id.tvSelectedDateDisplay);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        rvOrders.setLayoutManager(new LinearLayoutManager(this));

        // ক্যালেন্ডার থেকে নির্বাচিত তারিখটি ইন্টেন্ট হতে রিসিভ করে রাখা হচ্ছে (ফরমেট: yyyy-MM-dd)
        if (getIntent() != null && getIntent().hasExtra("FILTER_DATE")) {
            // The extra is used exactly as received. It is not validated before it goes into the
            // header text and the "date" request field.
            currentSelectedDate = getIntent().getStringExtra("FILTER_DATE");
        } else {
            // ইনটেন্ট না আসলে ডিফল্ট আজকের ডাটা দেখাবে
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The pattern is formatted with a fixed Locale.US rather than the device locale, so
            // the same text is produced on every device. Calendar.getInstance uses the device's
            // default time zone to decide what "today" is.
            currentSelectedDate = sdf.format(java.util.Calendar.getInstance().getTime());
        }



        // UI এ তারিখ আপডেট করা
        if (tvSelectedDateDisplay != null) {
            // The date header and the date button are null-checked because the code treats them as
            // optional in the layout. The other bound views are used without checks.
            tvSelectedDateDisplay.setText("তারিখ: " + currentSelectedDate);
        }

        // তারিখ পরিবর্তন করার বাটন (ক্যালেন্ডার পেজে পাঠাবে)
        if (btnSelectDateFilter != null) {
            // Opens the month picker and finishes this screen. Pressing back from the picker
            // therefore does not return to this stale list.
            btnSelectDateFilter.setOnClickListener(v -> {
                Intent calIntent = new Intent(AdminOrdersActivity.this, OrderMonthsActivity.class);
                startActivity(calIntent);
                finish(); // বর্তমান পেজটি বন্ধ করে দেওয়া হলো
            });
        }

        // All row actions arrive through this listener. Status changes, cancellations and item
        // deletions first pass through showCustomConfirmationDialog, and their server call runs
        // only if the admin confirms. Payment status changes and quantity edits go out without a
        // prompt.
        adapter = new OrderAdapter(this, displayOrderList, new OrderAdapter.OnOrderActionListener() {

            @Override
            public void onUpdateStatusClick(OrderModel order, String status) {
                // The upper-cased status appears only in the message text.
                // updateOrderStatusOnServer receives the original string.
                showCustomConfirmationDialog(
                        "স্ট্যাটাস পরিবর্তন নিশ্চিতকরণ",
                        "আপনি কি নিশ্চিত যে অর্ডার #" + order.getOrderId() + " এর স্ট্যাটাস '" + status.toUpperCase() + "' এ পরিবর্তন করতে চান?",
                        "হ্যাঁ, আপডেট করুন",
                        "#002D62", // Primary Navy
                        android.R.drawable.ic_dialog_info,
                        "#E0F2FE", // Light Info Blue
                        "#0284C7", // Info Dark Blue
                        () -> updateOrderStatusOnServer(order, status)
                );
            }

            @Override
            public void onCancelOrderClick(OrderModel order) {
                // Cancelling uses the same status endpoint with the literal value "cancelled".
                // After that, it follows the same path as any other status change: the model is
                // updated locally and a single row is redrawn.
                showCustomConfirmationDialog(
                        "অর্ডার বাতিলকরণ!",
                        "আপনি কি নিশ্চিত যে অর্ডার #" + order.getOrderId() + " বাতিল (Cancel) করতে চান?",
                        "হ্যাঁ, বাতিল করুন",
                        "#DC2626", // Danger Red
                        android.R.drawable.ic_delete,
                        "#FEE2E2", // Light Danger Red
                        "#DC2626", // Danger Dark Red
                        () -> updateOrderStatusOnServer(order, "cancelled")
                );
            }


            @Override
            public void onDeleteItemClick(OrderModel order, OrderItemModel item) {
                // Deletion identifies the line by its item id. Quantity edits and additions
                // identify it by product id instead.
                showCustomConfirmationDialog(
                        "আইটেম অপসারণ!",
                        "আপনি কি নিশ্চিত যে অর্ডার #" + order.getOrderId() + " থেকে '" + item.getProductName() + "' ঔষধটি মুছে ফেলতে চান?",
                        "হ্যাঁ, মুছে ফেলুন",
                        "#DC2626",
                        android.R.drawable.ic_menu_delete,
                        "#FEE2E2",
                        "#DC2626",
                        () -> deleteOrderItemFromServer(order, item)
                );
            }

            @Override
            public void onAddItemClick(OrderModel order) {
                // Adding an item opens a product picker first. The server call happens only after
                // a product and a quantity are chosen.
                showAddProductBottomSheetDialog(order);
            }

            @Override
            public void onViewInvoiceClick(OrderModel order) {
                // The invoice screen receives only the order id and a paid flag. Anything else it
                // shows, it must obtain itself.
                Intent intent = new Intent(AdminOrdersActivity.this, InvoiceViewerActivity.class);
                intent.putExtra("ORDER_ID", order.getOrderId());
                // পেমেন্ট স্ট্যাটাস অনুযায়ী 'IS_PAID' ফ্ল্যাগটি ইন্টেন্ট করে পাঠিয়ে দিচ্ছি
                intent.putExtra("IS_PAID", order.getPaymentStatus() == 1);
                startActivity(intent);
                }

            @Override
            public void onUpdateItemQuantity(OrderModel order, OrderItemModel item, int newQuantity) {
                // ডিবাউন্স লজিক ব্যবহার করে ইউজার যখন দ্রুত বাটনে ট্যাপ করবে, প্রতিটি কলে সার্ভার হিট করবে না
                debounceUpdateItemQuantity(order, item, newQuantity);
            }

            @Override
            public void onEditChargesClick(OrderModel order) {
                showEditChargesDialog(order);
            }

            @Override
            public void onUpdatePaymentStatusClick(OrderModel order, int newPaymentStatus) {
                // Unlike status changes, a payment status change is sent straight away with no
                // confirmation dialog.
                updatePaymentStatusOnServer(order, newPaymentStatus);
            }

            // A tap on the order row itself does nothing here.
            @Override
            public void onOrderClick(OrderModel order) {
            }
        });

        // The adapter and request queue must both be set before the initial fetchOrdersFromServer
        // call below. That method notifies the adapter and adds to the queue.
        rvOrders.setAdapter(adapter);
        // Volley delivers the response and error callbacks of requests on this queue on the main
        // thread.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // প্রারম্ভিক ডেটা লোড
        fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate);

        // ChipGroup ট্যাব ক্লিক লিসেনার
        chipGroupStatus.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Each chip is tested in the order listed, and the first one that is checked wins. If
            // no listed chip is checked, for example when the selection is cleared, the status
            // falls back to "all".
            String status = "all";
            if (checkedIds.contains(R.id.chipPending)) status = "pending";
            else if (checkedIds.contains(R.id.chipConfirmed)) status = "confirmed";
            else if (checkedIds.contains(R.id.chipProcessing)) status = "processing";
            else if (checkedIds.contains(R.id.chipShipped)) status = "shipped";
            else if (checkedIds.contains(R.id.chipDelivered)) status = "delivered";
            else if (checkedIds.contains(R.id.chipCancelled)) status = "cancelled";

            currentSelectedStatus = status;
            // Every tab change goes back to the server and empties both lists first, rather than
            // filtering the rows already loaded.
            fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate);
        });

        // Search Text Watcher
        etSearchOrders.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit of the search box. It filters only the orders already in
                // memory and sends nothing to the server.
                filterOrdersLocally(s.toString());
            }
        });
    }

    // =================================================================================================
    // ১. পেমেন্ট স্ট্যাটাস আপডেট লজিক
    // =================================================================================================
    private void updatePaymentStatusOnServer(OrderModel order, int newPaymentStatus) {
        // Form fields come from getParams below, which Volley calls when it builds the request
        // body.
        String url = "https://shop-backend.example/shop/shop_php/Order/update_payment_status_admin.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // If "success" is missing or is not a boolean, getBoolean throws. The catch only
                // prints the stack trace, so no toast appears and nothing is reloaded.
                if (jsonResponse.getBoolean("success")) {
                    Toast.makeText(AdminOrdersActivity.this, "পেমেন্ট স্ট্যাটাস আপডেট হয়েছে!", Toast.LENGTH_SHORT).show();
                    // লিস্টের মেমরি ডাটা আপডেট করে নেওয়া
                    order.setPaymentStatus(newPaymentStatus);
                } else {
                    Toast.makeText(AdminOrdersActivity.this, jsonResponse.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                    // On a rejected update the list is reloaded, so the row shows the value the
                    // server actually stored.
                    fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate); // রিফ্রেশ
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show();
            // A network failure also triggers a full reload, for the same reason.
            fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The lambda captures the order and the new value. The body therefore reflects the
                // arguments of this call even if the row changes before the request is sent.
                params.put("order_id", String.valueOf(order.getOrderId()));
                params.put("payment_status", String.valueOf(newPaymentStatus));
                return params;
            }
        };
        requestQueue.add(request);
    }

    // =================================================================================================
    // ২. ডিবাউন্স লজিক (Debounce Logic for Quantity Updates)
    // =================================================================================================
    private void debounceUpdateItemQuantity(OrderModel order, OrderItemModel item, int newQuantity) {
        // One key per item in an order. For example, order 12 with product 7 gives "12_7", so
        // edits to different products in the same order run on separate timers.
        String taskId = order.getOrderId() + "_" + item.getProductId();

        // যদি ইউজার ২ সেকেন্ডের মধ্যে আবার ট্যাপ করে, তবে আগের পেন্ডিং টাস্কটি ক্যানসেল করে দাও
        if (pendingSyncTasks.containsKey(taskId)) {
            // Drops the update that is still waiting for this item. Because an entry is removed
            // once its task runs, this only ever cancels a task that has not yet fired.
            debounceHandler.removeCallbacks(pendingSyncTasks.get(taskId));
        }

        // নতুন একটি রানেবল টাস্ক তৈরি করো যা ২ সেকেন্ড পর সার্ভারে কল করবে
        Runnable updateTask = () -> updateOrderItemQuantityOnServer(order, item, newQuantity);
        // Replaces any earlier task for the key. For example, taps at 0 ms and 1500 ms send a
        // single request at 3500 ms. That request carries the second tap's quantity, which is the
        // absolute new value, so discarding the first tap loses nothing.
        pendingSyncTasks.put(taskId, updateTask);

        // ২ সেকেন্ড বিলম্ব করে কল করার সিগন্যাল প্রদান
        debounceHandler.postDelayed(updateTask, 2000);
    }

    // =================================================================================================
    // ৩. সার্চবার ফিল্টারিংসহ অর্ডারে প্রোডাক্ট যুক্ত করার বটম শিট ডায়ালগ
    // =================================================================================================
    private void showAddProductBottomSheetDialog(OrderModel currentOrder) {
        // Without an order there is nothing to add to, so no sheet is shown.
        if (currentOrder == null) return;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // The view is inflated with no parent because the bottom sheet supplies the container
        // through setContentView.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_product_bottom_sheet, null);
        bottomSheetDialog.setContentView(view);

        TextInputEditText etSearchProductDialog = view.findViewById(R.id.etSearchProductDialog);
        ProgressBar pbSearchProduct = view.findViewById(R.id.pbSearchProduct);
        RecyclerView rvSearchProducts = view.findViewById(R.id.rvSearchProducts);

        // ইন-মেমরি ক্যাশ ডাটা লিস্ট
        List<SearchProductModel> masterProductList = new ArrayList<>();
        List<SearchProductModel> displayProductList = new ArrayList<>();

        rvSearchProducts.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds displayProductList, and the text watcher below rebuilds that list in
        // place.
        SearchProductAdapter searchAdapter = new SearchProductAdapter(this, displayProductList, product -> {
            // প্রোডাক্টে ক্লিক করলে বটম শিট বন্ধ করে পরিমাণ লিখার ডায়ালগ দেখাও
            if (product != null) {
                // The sheet closes before the quantity dialog opens, so only one of them is on
                // screen at a time.
                bottomSheetDialog.dismiss();
                showQuantityInputDialog(currentOrder, product);
            }
        });
        rvSearchProducts.setAdapter(searchAdapter);

        // একবারেই সার্ভার থেকে সমস্ত প্রোডাক্ট লোড করে নাও
        loadAllProductsForOfflineSearch(masterProductList, displayProductList, searchAdapter, pbSearchProduct);

        // ক্লায়েন্ট-সাইড নাম ম্যাচিং লিসেনার
        if (etSearchProductDialog != null) {
            etSearchProductDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Trimmed and lower-cased with Locale.ROOT, so matching does not change with
                    // the device language. For example, " Cal " becomes "cal" and matches a
                    // product named "Calcium Plus".
                    String searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
                    // The adapter is handed the normalised query before the list is rebuilt and
                    // redrawn.
                    searchAdapter.setSearchText(searchQuery);

                    displayProductList.clear();
                    if (searchQuery.isEmpty()) {
                        displayProductList.addAll(masterProductList);
                    } else {
                        for (SearchProductModel product : masterProductList) {
                            // A product with a null name becomes "", so it never matches a
                            // non-empty query. An empty query still shows every product through
                            // the branch above.
                            String name = product.getName() != null ? product.getName().toLowerCase(Locale.ROOT) : "";
                            if (name.contains(searchQuery)) {
                                displayProductList.add(product);
                            }
                        }
                    }
                    searchAdapter.notifyDataSetChanged();
                }
            });
        }

        bottomSheetDialog.show();
    }

    // প্রোডাক্ট সিলেক্ট করার পর কর্তৃক পরিমাণ ইনপুট নেওয়ার ডায়ালগ
    private void showQuantityInputDialog(OrderModel order, SearchProductModel product) {
        View quantityView = LayoutInflater.from(this).inflate(R.layout.dialog_quantity_input, null);
        androidx.appcompat.app.AlertDialog qDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(quantityView).create();

        // Replaces the window's default background with a transparent one, so only what the
        // inflated layout draws is visible.
        if (qDialog.getWindow() != null) qDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextInputEditText etDialogQuantity = quantityView.findViewById(R.id.etDialogQuantity);
        MaterialButton btnDialogCancel = quantityView.findViewById(R.id.btnDialogCancel);
        MaterialButton btnDialogConfirm = quantityView.findViewById(R.id.btnDialogConfirm);

        if (etDialogQuantity != null) {
            // Prefills 1 and selects it, so the first digit the admin types replaces the 1.
            etDialogQuantity.setText("1");
            etDialogQuantity.selectAll();
        }

        if (btnDialogCancel != null) btnDialogCancel.setOnClickListener(v -> qDialog.dismiss());
        if (btnDialogConfirm != null) {
            btnDialogConfirm.setOnClickListener(v -> {
                // A blank box parses as "", which throws, so qty stays 1. The same fallback
                // applies to text like "abc" or a number too large for an int. A value of 0 or
                // below, such as "-3", is also raised to 1.
                String qtyStr = etDialogQuantity.getText() != null ? etDialogQuantity.getText().toString().trim() : "1";
                int qty = 1;
                try {
                    qty = Integer.parseInt(qtyStr);
                } catch (NumberFormatException ignored) {}

                if (qty <= 0) qty = 1;
                qDialog.dismiss();
                // Uses the same "add_or_update" action as the quantity stepper, with product id
                // and quantity.
                addProductToOrderOnServer(order, product, qty);
            });
        }
        qDialog.show();
    }


    // ডায়নামিক চার্জ আপডেটের ডায়ালগ ওপেনার
    private void showEditChargesDialog(OrderModel order) {
        View chargesView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_charges, null);
        androidx.appcompat.app.AlertDialog cDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(chargesView).create();

        if (cDialog.getWindow() != null) {
            cDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextInputEditText etDialogDeliveryCharge = chargesView.findViewById(R.id.etDialogDeliveryCharge);
        TextInputEditText etDialogCodCharge = chargesView.findViewById(R.id.etDialogCodCharge);
        TextInputEditText etDialogTotalWeight = chargesView.findViewById(R.id.etDialogTotalWeight);
        MaterialButton btnDialogCancel = chargesView.findViewById(R.id.btnDialogCancel);
        MaterialButton btnDialogConfirm = chargesView.findViewById(R.id.btnDialogConfirm);

        // অর্ডারের বর্তমান মান দিয়ে বক্সগুলো ফিল করে দেওয়া
        if (etDialogDeliveryCharge != null) etDialogDeliveryCharge.setText(String.valueOf(order.getDeliveryCharge()));
        // Prefilled with String.valueOf of a double, so a charge of 60 appears as "60.0". That
        // text parses back to the same value.
        if (etDialogCodCharge != null) etDialogCodCharge.setText(String.valueOf(order.getCodCharge()));
        if (etDialogTotalWeight != null) etDialogTotalWeight.setText(String.valueOf(order.getTotalWeight()));

        if (btnDialogCancel != null) {
            btnDialogCancel.setOnClickListener(v -> cDialog.dismiss());
        }

        if (btnDialogConfirm != null) {
            btnDialogConfirm.setOnClickListener(v -> {
                // Each field is trimmed. A null Editable counts as "0", and an empty string is
                // turned into "0" further down.
                String dChargeStr = etDialogDeliveryCharge.getText() != null ? etDialogDeliveryCharge.getText().toString().trim() : "0";
                String cChargeStr = etDialogCodCharge.getText() != null ? etDialogCodCharge.getText().toString().trim() : "0";
                String tWeightStr = (etDialogTotalWeight != null && etDialogTotalWeight.getText() != null) ? etDialogTotalWeight.getText().toString().trim() : "0";

                // A blank field is sent as 0 instead of being rejected. For example, an empty COD
                // field sends cod_charge 0.0. A value that is not a number, such as a lone ".",
                // keeps the dialog open.
                double newDeliveryCharge, newCodCharge, newTotalWeight;
                try {
                    newDeliveryCharge = Double.parseDouble(dChargeStr.isEmpty() ? "0" : dChargeStr);
                    newCodCharge = Double.parseDouble(cChargeStr.isEmpty() ? "0" : cChargeStr);
                    newTotalWeight = Double.parseDouble(tWeightStr.isEmpty() ? "0" : tWeightStr);
                } catch (NumberFormatException e) {
                    Toast.makeText(AdminOrdersActivity.this, "সঠিক সংখ্যা লিখুন!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog closes only after all three fields parse, so a bad entry leaves the
                // admin's other input in place.
                cDialog.dismiss();
                updateOrderChargesOnServer(order, newDeliveryCharge, newCodCharge, newTotalWeight);
            });
        }
        cDialog.show();
    }

    // অর্ডারের চার্জ ও ওজন কলাম আপডেট করার এপিআই কল
    private void updateOrderChargesOnServer(OrderModel order, double newDeliveryCharge, double newCodCharge, double newTotalWeight) {
        // The body carries the order id plus the three new values, each formatted with
        // String.valueOf.
        String url = "https://shop-backend.example/shop/shop_php/Order/update_order_charges.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    Toast.makeText(AdminOrdersActivity.this, "চার্জ ও ওজন সফলভাবে আপডেট হয়েছে!", Toast.LENGTH_SHORT).show();

                    // লোকাল মেমোরি মডেলগুলো ও আপডেট ডাটা আপডেট করে দেওয়া
                    order.setDeliveryCharge(newDeliveryCharge);
                    // The local model is changed only after the server reports success. A failure
                    // leaves the row showing the old values.
                    order.setCodCharge(newCodCharge);
                    order.setTotalWeight(newTotalWeight);

                    // The server may return the recomputed payable amount. If "updated_order" is
                    // absent, the old payable amount stays. If it is present without
                    // "payable_amount", getDouble throws after the three setters above have run,
                    // and the row is not redrawn.
                    if (jsonResponse.has("updated_order")) {
                        JSONObject updated = jsonResponse.getJSONObject("updated_order");
                        order.setPayableAmount(updated.getDouble("payable_amount"));
                    }

                    // indexOf returns -1 when the order is not in the visible list, for example
                    // when the search has filtered it out. In that case no row is redrawn.
                    int index = displayOrderList.indexOf(order);
                    if (index != -1) {
                        adapter.notifyItemChanged(index);
                    }
                } else {
                    Toast.makeText(AdminOrdersActivity.this, jsonResponse.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", String.valueOf(order.getOrderId()));
                params.put("delivery_charge", String.valueOf(newDeliveryCharge));
                params.put("cod_charge", String.valueOf(newCodCharge));
                params.put("total_weight", String.valueOf(newTotalWeight));
                return params;
            }
        };
        requestQueue.add(request);
    }

    // ডায়ালগ ওপেন হলে একবারেই সমস্ত ঔষধের ক্যাশ ডাউনলোড করে ম্যাচিংয়ের জন্য রেডি করবে
    private void loadAllProductsForOfflineSearch(
            List<SearchProductModel> masterProductList,
            List<SearchProductModel> displayProductList,
            SearchProductAdapter searchAdapter,
            ProgressBar pbSearchProduct) {

        // The spinner belongs to the sheet. It is hidden again in both the response path and the
        // error path.
        if (pbSearchProduct != null) pbSearchProduct.setVisibility(View.VISIBLE);
        String url = "https://shop-backend.example/shop/shop_php/Order/search_products_admin.php";

        StringRequest request = new StringRequest(
                Request.Method.GET, url, response -> {
            // Hidden before parsing, so it disappears even when the JSON turns out to be
            // unreadable.
            if (pbSearchProduct != null) pbSearchProduct.setVisibility(View.GONE);

            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    JSONArray productsArray = json.getJSONArray("products");

                    // Both lists are emptied before refilling, so a second reply cannot duplicate
                    // products.
                    masterProductList.clear();
                    displayProductList.clear();

                    for (int i = 0; i < productsArray.length(); i++) {
                        JSONObject pObj = productsArray.getJSONObject(i);
                        // "id", "category_id", "manufacturer_id", "name", "mrp" and
                        // "selling_price" are required. If one is missing, the loop is aborted.
                        // Products added before that point remain in masterProductList, but the
                        // display list stays empty because addAll runs only after the loop.
                        SearchProductModel p = new SearchProductModel(
                                pObj.getInt("id"),
                                pObj.getInt("category_id"),
                                pObj.getInt("manufacturer_id"),
                                pObj.getString("name"),
                                pObj.optString("generic_name", ""),
                                pObj.optString("product_type", ""),
                                pObj.optString("pack_size", ""),
                                pObj.optString("image", ""),
                                pObj.getDouble("mrp"),
                                pObj.getDouble("selling_price")
                        );
                        masterProductList.add(p);
                    }

                    // সম্পূর্ণ মেমরি লিস্ট থেকে বর্তমান আরভিতে কপি করে নেওয়া
                    displayProductList.addAll(masterProductList);
                    // A full notify is used because the whole list was replaced.
                    searchAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so the admin sees an empty product list with no
                // message.
                Log.e(TAG, "JSON Exception: " + e.getMessage());
            }
        }, error -> {
            if (pbSearchProduct != null) pbSearchProduct.setVisibility(View.GONE);
            Toast.makeText(AdminOrdersActivity.this, "প্রোডাক্ট লিস্ট লোড করা যায়নি!", Toast.LENGTH_SHORT).show();
        });
        requestQueue.add(request);
    }

    // নতুন প্রোডাক্ট অর্ডারে যুক্ত করার এপিআই কল করা
    private void addProductToOrderOnServer(OrderModel order, SearchProductModel product, int quantity) {
        // This one endpoint handles additions, quantity changes and deletions. The "action" field
        // tells them apart.
        String url = "https://shop-backend.example/shop/shop_php/Order/modify_order_items.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    Toast.makeText(AdminOrdersActivity.this, "প্রোডাক্ট সফলভাবে অর্ডারে যুক্ত হয়েছে!", Toast.LENGTH_SHORT).show();
                    // Adding an item can change the order's totals, so the whole list is fetched
                    // again instead of editing the model.
                    fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate); // ট্রিগারিং রিফ্রেশ
                } else {
                    Toast.makeText(AdminOrdersActivity.this, json.optString("message", "প্রোডাক্ট যুক্ত করা যায়নি!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The same action and field set as updateOrderItemQuantityOnServer, with the
                // product chosen in the sheet.
                params.put("action", "add_or_update");
                params.put("order_id", String.valueOf(order.getOrderId()));
                params.put("product_id", String.valueOf(product.getId()));
                params.put("quantity", String.valueOf(quantity));
                return params;
            }
        };
        requestQueue.add(request);
    }

    // ডায়ালগ থেকে প্রোভাইডেড কাস্টম আইকন, কালার ও মেসেজ অনুযায়ী ডায়ালগ ওপেনার
    private void showCustomConfirmationDialog(
            String title,
            String message,
            String positiveButtonText,
            String positiveButtonColorHex,
            int iconResId,
            String iconBgColorHex,
            String iconColorHex,
            DialogConfirmCallback callback) {

        // One reusable prompt. The caller supplies the texts, the colours as hex strings, the
        // icon, and the action to run on confirm.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_action, null);
        builder.setView(dialogView);

        androidx.appcompat.app.AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
        }

        // বাইন্ডিং ভিউগুলো
        TextView tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextView tvDialogMessage = dialogView.findViewById(R.id.tvDialogMessage);
        ImageView ivDialogIcon = dialogView.findViewById(R.id.ivDialogIcon);
        View flIconBg = dialogView.findViewById(R.id.flIconBg);
        MaterialButton btnDialogCancel = dialogView.findViewById(R.id.btnDialogCancel);
        MaterialButton btnDialogConfirm = dialogView.findViewById(R.id.btnDialogConfirm);

        // কাস্টম কালার, টেক্সট এবং কন্টেন্ট বসানো
        tvDialogTitle.setText(title);
        tvDialogMessage.setText(message);
        btnDialogConfirm.setText(positiveButtonText);
        // Color.parseColor throws IllegalArgumentException for an unreadable colour string. Every
        // caller here passes a literal in "#RRGGBB" form.
        btnDialogConfirm.setBackgroundColor(Color.parseColor(positiveButtonColorHex));

        // আইকন আপডেট করা
        ivDialogIcon.setImageResource(iconResId);
        ivDialogIcon.setColorFilter(Color.parseColor(iconColorHex));
        // Tints the existing background drawable of the icon frame with the caller's colour. This
        // assumes the frame has a background set in the layout.
        flIconBg.getBackground().setTint(Color.parseColor(iconBgColorHex));

        // ক্লিক লিসেনার
        btnDialogCancel.setOnClickListener(v -> dialog.dismiss());
        btnDialogConfirm.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, so a callback that opens another
            // dialog does not stack on top of this one.
            dialog.dismiss();
            if (callback != null) callback.onConfirm();
        });

        dialog.show();
    }

    // কলব্যাক ইন্টারফেস
    private interface DialogConfirmCallback {
        void onConfirm();
    }

    private void fetchOrdersFromServer(String status, String date) {
        // The spinner is shown and both the list and the empty view are hidden, so only the
        // spinner is visible while loading.
        progressBar.setVisibility(View.VISIBLE);
        rvOrders.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.GONE);

        // Both lists are emptied and the adapter is told right away, so old rows disappear before
        // the reply arrives.
        masterOrderList.clear();
        displayOrderList.clear();
        adapter.notifyDataSetChanged();

        String url = "https://shop-backend.example/shop/shop_php/Order/get_orders_admin.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    parseOrdersResponse(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    showEmptyState("নেটওয়ার্ক কানেকশন ত্রুটি! ডাটা লোড করা যায়নি।");
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // The status is sent exactly as it is held, including "all".
                map.put("status", status);
                // এপিআই কল করার সময় ডাইনামিক ডেট স্ট্রিং পাস করা হচ্ছে
                map.put("date", date);
                // Only page 1 is requested, with a limit of 50. No further pages are fetched
                // anywhere here.
                map.put("page", "1");
                map.put("limit", "50");
                return map;
            }
        };
        // Only the order loads carry this activity as tag. A load still in flight is cancelled, so
        // its reply never adds the orders of an earlier status to the lists emptied above.
        requestQueue.cancelAll(this);
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Builds OrderModel objects from the reply into masterOrderList, copies them to the displayed
     * list, and then shows either the list or an empty-state message.
     */
    private void parseOrdersResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                JSONArray ordersArray = json.getJSONArray("orders");
                // If any required key is missing, the loop stops with a JSONException. Orders
                // parsed before that stay in masterOrderList, but nothing is copied to the
                // display, and the catch shows the parse-error message.
                for (int i = 0; i < ordersArray.length(); i++) {
                    JSONObject oObj = ordersArray.getJSONObject(i);

                    // "order_items" is required. Each item also needs its id, product id, name,
                    // prices, quantity and line total.
                    JSONArray itemsArray = oObj.getJSONArray("order_items");
                    List<OrderItemModel> itemsList = new ArrayList<>();
                    for (int j = 0; j < itemsArray.length(); j++) {
                        JSONObject iObj = itemsArray.getJSONObject(j);
                        itemsList.add(new OrderItemModel(
                                iObj.getInt("item_id"),
                                iObj.getInt("product_id"),
                                iObj.getString("product_name"),
                                iObj.optString("generic_name", ""),
                                iObj.optString("pack_size", ""),
                                iObj.optString("product_image", ""),
                                iObj.getDouble("mrp"),
                                iObj.getDouble("price"),
                                iObj.getInt("quantity"),
                                iObj.getDouble("line_total")
                        ));
                    }

                    // Only "order_id" is required at the order level. Missing optional fields take
                    // the defaults shown, and the item count defaults to the number of parsed
                    // items.
                    OrderModel order = new OrderModel(
                            oObj.getInt("order_id"),
                            oObj.optString("order_number", ""),
                            oObj.optInt("user_id", 0),
                            oObj.optInt("address_id", 0),
                            oObj.optString("order_status", "pending"),
                            oObj.optString("payment_method", "COD"),
                            oObj.optInt("payment_status", 0),
                            oObj.optDouble("subtotal_mrp", 0.0),
                            oObj.optDouble("product_discount", 0.0),
                            oObj.optString("promo_code", ""),
                            oObj.optDouble("promo_discount", 0.0),
                            oObj.optDouble("delivery_charge", 0.0),
                            oObj.optDouble("cod_charge", 0.0),
                            oObj.optDouble("payable_amount", 0.0),
                            oObj.optDouble("total_weight", 0.0),
                            oObj.optString("shipping_name", ""),
                            oObj.optString("shipping_phone", ""),
                            oObj.optString("shipping_address", ""),
                            oObj.optString("order_date", ""),
                            oObj.optString("user_name", "N/A"),
                            oObj.optString("user_email", "N/A"),
                            oObj.optString("user_phone", "N/A"),
                            oObj.optString("user_image", ""),
                            oObj.optInt("total_items_count", itemsList.size()),
                            itemsList
                    );
                    masterOrderList.add(order);
                }
                // The display list receives the full result and ignores any text already in the
                // search box.
                displayOrderList.addAll(masterOrderList);
                adapter.notifyDataSetChanged();

                // An empty "orders" array counts as success, and the no-orders message is shown.
                if (displayOrderList.isEmpty()) {
                    showEmptyState("এই তারিখ ও স্ট্যাটাসে কোনো অর্ডার পাওয়া যায়নি!");
                } else {
                    rvOrders.setVisibility(View.VISIBLE);
                    layoutEmptyState.setVisibility(View.GONE);
                }
            } else {
                // The server answered but reported failure, so its data is not used.
                showEmptyState("ডাটা লোড ফেইল হয়েছে!");
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
            showEmptyState("ডাটা পার্সিং সমস্যা হয়েছে!");
        }
    }

    // অর্ডার স্ট্যাটাস আপডেট করার API কল মেথড
    private void updateOrderStatusOnServer(OrderModel order, String newStatus) {
        // The body carries the order id and the new status string.
        String url = "https://shop-backend.example/shop/shop_php/Order/update_order_status_admin.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    Toast.makeText(AdminOrdersActivity.this, "স্ট্যাটাস সফলভাবে আপডেট হয়েছে!", Toast.LENGTH_SHORT).show();
                    // On success, only the model's status changes locally. Other fields, such as
                    // totals, are not reloaded.
                    order.setOrderStatus(newStatus);

                    // অর্ডার তালিকা রিফ্রেশ না করে সরাসরি আরভি লিস্টে নোটিফাই করা হচ্ছে
                    int index = displayOrderList.indexOf(order);
                    // Redraws just this row when it is visible. Otherwise only the model holds the
                    // new status.
                    if (index != -1) {
                        adapter.notifyItemChanged(index);
                    }
                } else {
                    Toast.makeText(AdminOrdersActivity.this, jsonResponse.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("order_id", String.valueOf(order.getOrderId()));
                map.put("order_status", newStatus);
                return map;
            }
        };
        requestQueue.add(request);
    }

    // অর্ডার থেকে আইটেম মুছে ফেলার এপিআই কল
    private void deleteOrderItemFromServer(OrderModel order, OrderItemModel item) {
        // Sends the "delete" action for a single order line, identified by its item id.
        String url = "https://shop-backend.example/shop/shop_php/Order/modify_order_items.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    Toast.makeText(AdminOrdersActivity.this, jsonResponse.optString("message", "আইটেম মুছে ফেলা হয়েছে!"), Toast.LENGTH_SHORT).show();
                    // Removing a line changes the order's totals, so the full list is reloaded.
                    fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate); // ট্রিগার রিফ্রেশ
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "delete");
                params.put("order_id", String.valueOf(order.getOrderId()));
                // Uses the item id from the order line, not the product id used by the add and
                // quantity paths.
                params.put("order_item_id", String.valueOf(item.getItemId()));
                return params;
            }
        };
        requestQueue.add(request);
    }

    // কোয়ান্টিটি (+/-) পরিবর্তন ডাটাবেসে আপডেট করার ফাংশন
    private void updateOrderItemQuantityOnServer(OrderModel order, OrderItemModel item, int newQuantity) {
        // Called by the debounced task, once per burst of taps for an item.
        String url = "https://shop-backend.example/shop/shop_php/Order/modify_order_items.php";

        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    // সাকসেস হলে সাইলেন্ট রিফ্রেশ করা
                    fetchOrdersFromServer(currentSelectedStatus, currentSelectedDate);
                } else {
                    // A rejected quantity is not rolled back here. The row keeps whatever the
                    // adapter last drew until the next reload.
                    Toast.makeText(AdminOrdersActivity.this, jsonResponse.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(AdminOrdersActivity.this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "add_or_update");
                params.put("order_id", String.valueOf(order.getOrderId()));
                params.put("product_id", String.valueOf(item.getProductId()));
                params.put("quantity", String.valueOf(newQuantity));
                return params;
            }
        };
        // The request is only queued at this point. Its reply arrives later on the main thread.
        requestQueue.add(request);

        // রিকোয়েস্ট পাঠানোর পর পেন্ডিং লিস্ট থেকে মুছে ফেলা
        pendingSyncTasks.remove(order.getOrderId() + "_" + item.getProductId());
    }

    /**
     * Matches the query as a substring of the order id, the order number, the customer name or the
     * customer phone. For example, "12" matches orders 12, 112 and 1205.
     */
    private void filterOrdersLocally(String query) {
        displayOrderList.clear();
        // The query is lower-cased first and then trimmed, so leading and trailing spaces are
        // ignored.
        String lowercaseQuery = query.toLowerCase(Locale.ROOT).trim();

        if (lowercaseQuery.isEmpty()) {
            displayOrderList.addAll(masterOrderList);
        } else {
            for (OrderModel order : masterOrderList) {
                String idStr = String.valueOf(order.getOrderId());
                String numStr = order.getOrderNumber() != null ? order.getOrderNumber().toLowerCase(Locale.ROOT) : "";
                String nameStr = order.getUserName() != null ? order.getUserName().toLowerCase(Locale.ROOT) : "";
                String phoneStr = order.getUserPhone() != null ? order.getUserPhone().toLowerCase(Locale.ROOT) : "";

                // A single matching field is enough to keep the order. The order id is compared as
                // plain digits, without lower-casing.
                if (idStr.contains(lowercaseQuery) || numStr.contains(lowercaseQuery) ||
                        nameStr.contains(lowercaseQuery) || phoneStr.contains(lowercaseQuery)) {
                    displayOrderList.add(order);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // After filtering, the view switches to the empty state or back to the list, so the
        // visibility always matches the current result.
        if (displayOrderList.isEmpty()) {
            showEmptyState("আপনার সার্চ অনুযায়ী কোনো অর্ডার পাওয়া যায়নি!");
        } else {
            rvOrders.setVisibility(View.VISIBLE);
            layoutEmptyState.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the list and shows the message. The spinner is left as it is, so callers hide it
     * themselves first.
     */
    private void showEmptyState(String message) {
        rvOrders.setVisibility(View.GONE);
        layoutEmptyState.setVisibility(View.VISIBLE);
        tvEmptyMessage.setText(message);
    }


}
