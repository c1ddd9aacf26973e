/*
 * Robolectric tests of the cart tab, checkout, address book, promo codes, order list, invoice and
 * order tracking. Each test first creates its data through the same backend endpoints the admin
 * screens use (customer, product, cart, address, promo, placedOrder), then drives the screens and
 * compares the texts shown with amounts worked out by hand. The helpers at the bottom wait on the
 * main looper and on adapters, because lists and server replies arrive asynchronously. serverCart
 * reads the cart back from the backend, so a test can tell changes the screen has only shown apart
 * from changes it has actually sent. The product helper creates its category and manufacturer once
 * and keeps their ids in static fields.
 */
package com.brivodor.app;

import static org.junit.Assert.*;
import static com.brivodor.app.TestSupport.choose;
import static com.brivodor.app.TestSupport.lastId;
import static com.brivodor.app.TestSupport.text;
import static com.brivodor.app.TestSupport.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentManager;
import com.android.volley.RequestQueue;
import com.brivodor.app.Cart.CartManager;
import com.brivodor.app.Order.CheckoutActivity;
import com.brivodor.app.Order.UserOrdersActivity;
import com.brivodor.app.utils.VolleySingleton;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {
    @Test
    public void cartTabListsSelectsChangesDeletesAndChecksOut() throws Exception {
        int user = customer();
        // Product c has stock 0, so its row is disabled and left out of every total; a is capped
        // at stock 5.
        int a = product(100, 90, 5), b = product(50, 40, 100), c = product(30, 25, 0);
        cart(user, a, 4);
        cart(user, b, 1);
        cart(user, c, 2);
        MainActivity main = main();
        click(main, R.id.navCart);
        RecyclerView rv = list(main, R.id.rvCartItems, 3);
        // The header counts all three rows, the out-of-stock one included.
        assertEquals(String.format(Locale.US, main.getString(R.string.cart_item_count_format), 3), text(main, R.id.tvCartItemCountHeader));
        View out = row(rv, 2);
        assertFalse(out.findViewById(R.id.cbCartSelect).isEnabled());
        assertEquals(View.VISIBLE, out.findViewById(R.id.tvCartStockAlert).getVisibility());
        // Subtotal is MRP over the selectable rows only: 4×100 + 1×50 = 450; discount is
        // 4×(100−90) + 1×(50−40) = 50, so checkout shows 400.
        assertEquals("৳450.00", text(main, R.id.tvCartSubtotal));
        assertEquals("-৳50.00", text(main, R.id.tvCartDiscount));
        assertEquals("0.20 কেজি", text(main, R.id.tvCartWeight));
        assertEquals(money(main.getString(R.string.checkout_button_format), 400), text(main, R.id.btnCartCheckout));

        // The first plus takes a from 4 to the stock of 5; the second is refused with a toast
        // naming the stock, so the subtotal becomes 5×100 + 50 = 550.
        click(row(rv, 0), R.id.btnCartPlus);
        click(row(rv, 0), R.id.btnCartPlus);
        assertEquals(main.getString(R.string.toast_insufficient_stock) + 5 + main.getString(R.string.toast_pcs_label), lastToast());
        assertEquals("5", text(row(rv, 0), R.id.tvCartQtyText));
        assertEquals("৳550.00", text(main, R.id.tvCartSubtotal));
        // The server still holds 4 right after the taps; the new quantity goes out only once
        // looper time has passed, which the next two lines wait for.
        assertEquals(4, (int) serverCart(user).get(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.idleUntil(() -> serverCart(user).get(a) == 5);

        // Unticking a leaves only b: subtotal 50. Select All is then clicked twice, first clearing
        // every row so that checkout refuses with a toast, then selecting all again.
        click(row(rv, 0), R.id.cbCartSelect);
        assertEquals("৳50.00", text(main, R.id.tvCartSubtotal));
        click(main, R.id.cbSelectAll);
        click(main, R.id.btnCartCheckout);
        assertEquals(main.getString(R.string.toast_select_at_least_one), lastToast());
        click(main, R.id.cbSelectAll);
        assertEquals("৳550.00", text(main, R.id.tvCartSubtotal));
        click(main, R.id.btnCartCheckout);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), started.getComponent().getClassName());
        // The extras carry the selected rows' MRP total 550 and discount 5×10 + 10 = 60.
        assertEquals(550, started.getDoubleExtra("CART_SUBTOTAL_MRP", 0), 0.001);
        assertEquals(60, started.getDoubleExtra("CART_PRODUCT_DISCOUNT", 0), 0.001);
        assertEquals(0.245, started.getDoubleExtra("CART_WEIGHT_KG", 0), 0.0001);

        // Minus on b, whose quantity is 1, asks for confirmation and removes the row instead of
        // going to 0; the test waits for the loading animation to hide before counting.
        click(row(rv, 1), R.id.btnCartMinus);
        confirm();
        TestSupport.idleUntil(() -> main.findViewById(R.id.cartLottieLoading).getVisibility() == View.GONE);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertFalse(serverCart(user).containsKey(b));
        // Deleting row 0 twice empties the list; each delete needs its own confirmation and wait.
        for (int left = 2; left > 0; left--) {
            click(row(rv, 0), R.id.btnCartDeleteProduct);
            confirm();
            TestSupport.idleUntil(() -> main.findViewById(R.id.cartLottieLoading).getVisibility() == View.GONE);
        }
        assertTrue(serverCart(user).isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCartEmpty).getVisibility());
        assertEquals(main.getString(R.string.cart_item_count_zero), text(main, R.id.tvCartItemCountHeader));
    }

    @Test
    public void cartDeleteAnsweredAfterTheTabIsGoneUpdatesTheLocalCartOrIsDropped() throws Exception {
        int user = customer();
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // Runs once with the delete reply arriving normally and once with the backend unreachable,
        // each time on a fresh product and a fresh main screen.
        for (boolean unreachable : new boolean[] {false, true}) {
            int product = product(100, 90, 5);
            cart(user, product, 1);
            MainActivity main = main();
            click(main, R.id.navCart);
            RecyclerView rv = list(main, R.id.rvCartItems, 1);
            View loading = main.findViewById(R.id.cartLottieLoading);
            // The app's queue is held while the cart tab goes away, so the reply (or, through a closed proxy, the
            // failure) comes to a detached fragment.
            queue.stop();
            click(row(rv, 0), R.id.btnCartDeleteProduct);
            confirm();
            FragmentManager fm = main.getSupportFragmentManager();
            // Removes the cart tab's fragment, found by its tag "4", before the held request is
            // let through.
            fm.beginTransaction().remove(fm.findFragmentByTag("4")).commitNow();
            Runnable answer = () -> {
                queue.start();
                TestSupport.idleUntil(() -> loading.getVisibility() == View.GONE);
            };
            // When unreachable, the product stays in the server cart, yet the local CartManager
            // quantity is expected to be 0 in both cases.
            if (unreachable) TestSupport.unreachable(answer);
            else answer.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(unreachable, serverCart(user).containsKey(product));
            assertEquals(0, CartManager.getInstance().getProductQuantity(product));
        }
    }

    @Test
    public void checkoutTakesAddressPromoAndCodThenPlacesTheOrder() throws Exception {
        int user = customer();
        cart(user, product(100, 90, 50), 2);
        cart(user, product(50, 40, 50), 3);
        // Rahim is the default address (Dhaka, Mirpur) and so the one checkout opens with; Karim
        // is the one picked later.
        address(user, "Rahim", "Dhaka Division", "Dhaka", "Mirpur", 1);
        address(user, "Karim", "Chattogram Division", "Chattogram", "Kotwali", 0);
        promo("TEN" + user, user, "type", "percentage", "reward_value", "10", "max_discount_amount", "20");
        MainActivity main = main();
        click(main, R.id.navCart);
        list(main, R.id.rvCartItems, 2);
        click(main, R.id.btnCartCheckout);
        Activity checkout = TestSupport.next(main);
        TestSupport.idleUntil(() -> text(checkout, R.id.tvCheckoutReceiverName).equals("Rahim"));
        // Goods after product discount: 350 − 50 = 300. The COD fee equals 1% of that (3.00), and
        // payable is 300 + 80 + 3 = 383.
        assertEquals("৳80.00 (+৳3.00 COD)", text(checkout, R.id.tvSummaryDeliveryCharge));
        assertEquals("৳383.00", text(checkout, R.id.tvCheckoutPayableAmount));

        // Choosing online payment is refused with a maintenance toast, and COD stays selected.
        click(checkout, R.id.rbPaymentOnline);
        assertEquals(checkout.getString(R.string.toast_online_payment_maintenance), lastToast());
        assertTrue(((android.widget.RadioButton) checkout.findViewById(R.id.rbPaymentCOD)).isChecked());

        type(checkout, R.id.etCheckoutPromo, "TEN" + user);
        click(checkout, R.id.btnCheckoutApplyPromo);
        TestSupport.idleUntil(() -> checkout.findViewById(R.id.layoutSummaryPromoRow).getVisibility() == View.VISIBLE);
        // 10% of 300 is 30, capped by max_discount_amount at 20; then 280 + 80 + 2.80 COD (1% of
        // 280) = 362.80.
        assertEquals("-৳20.00", text(checkout, R.id.tvSummaryPromoDiscount));
        assertEquals("৳362.80", text(checkout, R.id.tvCheckoutPayableAmount));

        click(checkout, R.id.btnCheckoutChangeAddress);
        Activity pick = TestSupport.next(checkout);
        assertTrue(pick.getIntent().getBooleanExtra("SELECT_MODE", false));
        row(list(pick, R.id.rvUserAddresses, 2), 1).performClick();
        // The address picker's result is handed back to checkout by hand, since Robolectric does
        // not deliver it on its own.
        shadowOf(checkout).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("Karim", text(checkout, R.id.tvCheckoutReceiverName));
        // Chattogram costs 130 to deliver: 280 + 130 + 2.80 = 412.80.
        assertEquals("৳130.00 (+৳2.80 COD)", text(checkout, R.id.tvSummaryDeliveryCharge));
        assertEquals("৳412.80", text(checkout, R.id.tvCheckoutPayableAmount));

        click(checkout, R.id.btnCheckoutPlaceOrder);
        Activity invoice = TestSupport.next(checkout);
        TestSupport.idleUntil(() -> text(invoice, R.id.tvPayableAmount).equals("৳412.80"));
        // Placing the order opens the invoice and finishes checkout; the server order must match
        // every summary figure, the server cart is emptied and the cached checkout address is
        // cleared.
        assertTrue(checkout.isFinishing());
        JSONObject order = TestSupport.post("Order/get_user_orders.php", "user_id", "" + user).getJSONArray("orders_data").getJSONObject(0);
        assertEquals(invoice.getIntent().getIntExtra("ORDER_ID", 0), order.getInt("order_id"));
        assertEquals("TEN" + user, order.getString("promo_code"));
        // Each entry is "field:expected value", split on the colon.
        for (String k : new String[] {"subtotal_mrp:350", "product_discount:50", "promo_discount:20", "delivery_charge:130", "cod_charge:2.8"}) {
            assertEquals(k, Double.parseDouble(k.split(":")[1]), order.getDouble(k.split(":")[0]), 0.001);
        }
        list(invoice, R.id.rvInvoiceProducts, 2);
        assertTrue(serverCart(user).isEmpty());
        assertFalse(checkout.getSharedPreferences("CheckoutAddressCache", Context.MODE_PRIVATE).contains("address_id"));
    }

    @Test
    public void deliveryChargeFollowsTheAreaTierAndTheWeight() {
        // Each row is division, district, thana, weight in kg and the expected delivery charge.
        // Within Dhaka the charge rises with weight (80 → 110), differs by district (Gazipur 100)
        // and by division (Chattogram 130, Sylhet 190 at 3.01 kg).
        String[][] cases = {
            {"Dhaka Division", "Dhaka", "Mirpur", "0.5", "80.00"}, {"Dhaka Division", "Dhaka", "Mirpur", "2.3", "110.00"},
            {"Dhaka Division", "Gazipur", "Tongi", "0.5", "100.00"}, {"Chattogram Division", "Chattogram", "Kotwali", "1.0", "130.00"},
            {"Sylhet Division", "Sylhet", "Sylhet Sadar", "3.01", "190.00"}};
        for (String[] c : cases) {
            cacheAddress(c[0], c[1], c[2]);
            Activity checkout = checkout(1000, 100, Double.parseDouble(c[3]));
            // The COD fee stays 9.00, 1% of 1000 − 100, whatever the address.
            assertEquals(c[2] + " " + c[3], "৳" + c[4] + " (+৳9.00 COD)", text(checkout, R.id.tvSummaryDeliveryCharge));
        }
        // 900 + 190 + 9 = 1099 for the heaviest Sylhet case.
        assertEquals("৳1099.00", text(checkout(1000, 100, 3.01), R.id.tvCheckoutPayableAmount));
    }

    @Test
    public void refusedPromoCodesGiveNoDiscount() throws Exception {
        // A second user owns the THEIRS code, so the logged-in customer should not be able to use
        // it.
        int other = TestSupport.registerUser(TestSupport.newMobile(), "pw123").getInt("user_id"), user = customer();
        String tag = "" + user;
        promo("OK" + tag, user, "type", "percentage", "reward_value", "10", "max_discount_amount", "50");
        promo("OLD" + tag, user, "expiry_date", "2020-01-01");
        promo("OFF" + tag, user, "status", "inactive");
        promo("THEIRS" + tag, other);
        promo("BIG" + tag, user, "min_order_amount", "2000");
        cacheAddress("Dhaka Division", "Dhaka", "Mirpur");
        Activity checkout = checkout(1000, 100, 0.5);
        // An empty promo field is refused with a toast before anything is sent.
        click(checkout, R.id.btnCheckoutApplyPromo);
        assertEquals(checkout.getString(R.string.toast_enter_valid_promo), lastToast());
        // Only OK may apply; OLD is expired, OFF inactive, THEIRS belongs to another user, BIG
        // needs an order of 2000, and NONE does not exist.
        for (String code : new String[] {"OK", "OLD", "OFF", "THEIRS", "BIG", "NONE"}) {
            type(checkout, R.id.etCheckoutPromo, code + tag);
            TextView status = checkout.findViewById(R.id.tvCheckoutPromoStatus);
            // The status text is cleared first so that the wait below ends only on this code's
            // reply.
            status.setText("");
            click(checkout, R.id.btnCheckoutApplyPromo);
            TestSupport.idleUntil(() -> status.getText().length() > 0);
            boolean ok = code.equals("OK");
            assertEquals(code, ok ? View.VISIBLE : View.GONE, checkout.findViewById(R.id.layoutSummaryPromoRow).getVisibility());
            // OK: 10% of 900 = 90, capped at 50, so 850 + 80 + 8.50 COD = 938.50; the refused
            // codes leave 900 + 80 + 9 = 989.
            assertEquals(code, ok ? "৳938.50" : "৳989.00", text(checkout, R.id.tvCheckoutPayableAmount));
        }
    }

    @Test
    public void addressesAreAddedEditedMadeDefaultAndDeleted() throws Exception {
        int user = customer();
        Activity list = fromProfile(R.id.menuAddresses);
        RecyclerView rv = list(list, R.id.rvUserAddresses, 0);
        click(list, R.id.fabAddNewAddress);
        Activity form = TestSupport.next(list);
        type(form, R.id.etReceiverName, "Rahim");
        type(form, R.id.etReceiverPhone, "01711000001");
        choose(form, R.id.spinnerDivision, "Dhaka Division");
        choose(form, R.id.spinnerDistrict, "Dhaka");
        // Saving without a thana is refused with the fill-all-fields toast.
        click(form, R.id.btnSaveAddress);
        assertEquals(form.getString(R.string.toast_fill_all_address_fields), lastToast());
        choose(form, R.id.spinnerThana, "Savar");
        click(form, R.id.switchDefaultAddress);
        click(form, R.id.btnSaveAddress);
        TestSupport.idleUntil(form::isFinishing);
        // Karim is added on the server, not through the form, and resume makes the list reload
        // both addresses.
        address(user, "Karim", "Khulna Division", "Khulna", "Dumuria", 0);
        resume(list);
        list(list, R.id.rvUserAddresses, 2);
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.cardDefaultBadge).getVisibility());
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.cardDefaultBadge).getVisibility());

        click(row(rv, 1), R.id.ivEditAddress);
        Activity edit = TestSupport.next(list);
        assertEquals(edit.getString(R.string.title_edit_address), text(edit, R.id.txtToolbarTitle));
        type(edit, R.id.etReceiverName, "Karim Uddin");
        // Switching Karim to default must take the badge away from Rahim.
        click(edit, R.id.switchDefaultAddress);
        click(edit, R.id.btnSaveAddress);
        TestSupport.idleUntil(edit::isFinishing);
        resume(list);
        TestSupport.idleUntil(() -> text(row(rv, 1), R.id.tvItemReceiverName).equals("Karim Uddin"));
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.cardDefaultBadge).getVisibility());
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.cardDefaultBadge).getVisibility());
        // The full-address line joins custom area, thana, district and division.
        assertEquals("House 5, Dumuria, Khulna, Khulna Division", text(row(rv, 1), R.id.tvItemFullAddressDetails));

        click(row(rv, 0), R.id.ivDeleteAddress);
        confirm();
        list(list, R.id.rvUserAddresses, 1);
        assertEquals("Karim Uddin", text(row(rv, 0), R.id.tvItemReceiverName));
        // Tapping the only remaining address outside select mode shows the default-address
        // message.
        row(rv, 0).performClick();
        assertEquals(list.getString(R.string.toast_default_address_msg), lastToast());
    }

    @Test
    public void myPromoCodesAreListedAndCopied() throws Exception {
        int user = customer();
        String code = "MINE" + user;
        promo(code, user);
        Activity promos = fromProfile(R.id.menuPromo);
        RecyclerView rv = promos.findViewById(R.id.rvPromos);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        int i = 0;
        while (!text(row(rv, i), R.id.tvPromoCode).equals(code)) i++;
        click(row(rv, i), R.id.btnCopyCode);
        android.content.ClipboardManager clipboard = promos.getSystemService(android.content.ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(lastToast().endsWith(code));
    }

    @Test
    public void myOrdersShowTheItemsAndOpenTheInvoice() throws Exception {
        // With no one logged in, no one's orders are shown, also not those of user 1.
        placedOrder(1);
        // placedOrder(1) is called while no one is logged in, and this screen must still show the
        // empty state.
        Activity none = Robolectric.buildActivity(UserOrdersActivity.class).setup().get();
        TestSupport.idleUntil(() -> none.findViewById(R.id.layoutLoadingContainer).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, none.findViewById(R.id.layoutEmptyState).getVisibility());
        int orderId = placedOrder(customer());
        Activity orders = fromProfile(R.id.menuMyOrders);
        View card = row(list(orders, R.id.rvUserOrders, 1), 0);
        assertEquals("অর্ডার আইডি: #" + orderId, text(card, R.id.tvCardOrderId));
        assertEquals("PENDING", text(card, R.id.tvCardStatus));
        // Delivery charge on the card is 80 + 2.54 COD.
        assertEquals("ডেলিভারি চার্জ: ৳82.54", text(card, R.id.tvCardDeliveryCharge));
        assertEquals(2, ((RecyclerView) card.findViewById(R.id.rvInvoiceProducts)).getAdapter().getItemCount());
        click(card, R.id.btnViewInvoiceAction);
        Activity invoice = TestSupport.next(orders);
        TestSupport.idleUntil(() -> text(invoice, R.id.tvPayableAmount).equals("৳336.54"));
        assertEquals("ইনভয়েস নং: #" + orderId, text(invoice, R.id.tvInvoiceId));
        assertEquals("গ্রাহক: Karim", text(invoice, R.id.tvCustomerName));
        assertEquals("UNPAID", text(invoice, R.id.tvPaymentStatusBadge));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowPdfDocument.class)
    public void invoiceDownloadsAndPrintsThePdfAndRefusesAWrongOrderId() throws Exception {
        int orderId = placedOrder(customer());
        Activity orders = fromProfile(R.id.menuMyOrders);
        click(row(list(orders, R.id.rvUserOrders, 1), 0), R.id.btnViewInvoiceAction);
        Activity invoice = TestSupport.next(orders);
        list(invoice, R.id.rvInvoiceProducts, 2);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // The first MediaStore insert gets id 1, so the PDF written to that download URI lands in
        // the byte stream.
        shadowOf(invoice.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), pdf);
        click(invoice, R.id.btnDownloadPDF);
        assertTrue(pdf.toString().startsWith("%PDF"));
        assertEquals(invoice.getString(R.string.toast_pdf_downloaded_success), lastToast());
        android.content.ContentValues saved = shadowOf(invoice.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/AcmeInvoices", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The opened activity is a chooser; the PDF view intent sits in its EXTRA_INTENT.
        Intent open = shadowOf(invoice).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", open.getType());

        click(invoice, R.id.btnPrintInvoice);
        // Printing writes the PDF to a cache file named after the order id.
        assertTrue(new File(invoice.getCacheDir(), "temp_invoice_" + orderId + ".pdf").length() > 0);

        // Opened without an order id, the invoice viewer finishes at once with a toast.
        Activity wrong = Robolectric.buildActivity(com.brivodor.app.Invoice.InvoiceViewerActivity.class).setup().get();
        assertTrue(wrong.isFinishing());
        assertEquals("ভুল অর্ডার আইডি!", lastToast());
    }

    @Test
    public void orderTrackingOpensFromMyOrdersAndFindsAnOrderById() throws Exception {
        int orderId = placedOrder(customer());
        Activity orders = fromProfile(R.id.menuMyOrders);
        click(orders, R.id.btnSearchOrder);
        Activity track = TestSupport.next(orders);
        // Searching with an empty order id is refused with a toast.
        click(track, R.id.btnSearchOrder);
        assertEquals(track.getString(R.string.toast_enter_valid_order_id), lastToast());
        type(track, R.id.etTrackingOrderId, "" + orderId);
        click(track, R.id.btnSearchOrder);
        list(track, R.id.rvTrackProducts, 2);
        assertEquals(String.format(track.getString(R.string.format_order_status), "PENDING"), text(track, R.id.tvTrackStatusHeader));
        assertEquals(money(track.getString(R.string.format_total_bill), 336.54), text(track, R.id.tvTrackTotalBill));
    }

    // ---- data, as the admin screens or the customer's other device send it; navigation ----

    private static int category, maker;

    /** A customer who completed the profile and logged in again; returns the user id. */
    static int customer() throws Exception {
        String mobile = TestSupport.newMobile();
        int id = TestSupport.registerUser(mobile, "pw123").getInt("user_id");
        // Filling the profile makes the next login open the main screen rather than the profile
        // form.
        TestSupport.post("Account/update_user_info.php", "user_id", "" + id, "pharmacy_name", "Shefa Pharmacy",
                "drug_license_number", "", "division", "Dhaka Division", "district", "Dhaka", "thana", "Mirpur",
                "custom_area", "Road 2", "google_location_route", "");
        TestSupport.logIn(TestSupport.post("Account/login.php", "mobile", mobile, "password", "pw123").getJSONObject("user"));
        return id;
    }

    /**
     * Adds an active product and returns its id read back from the admin product list; the first
     * call also creates the category and manufacturer it uses.
     */
    static int product(double mrp, double sell, int stock) throws Exception {
        if (maker == 0) {
            TestSupport.post("Category/insert_category.php", "name_en", "Syrups", "name_bn", "সিরাপ");
            TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", "Cart Labs", "name_bn", "কার্ট ল্যাব");
            category = lastId(TestSupport.post("Category/get_admin_categories.php").getJSONArray("categories"));
            maker = lastId(TestSupport.post("Manufacturer/get_admin_manufacturers.php").getJSONArray("manufacturers"));
        }
        // Each product's name contains its MRP, and purchase price is set 5 below the selling
        // price.
        TestSupport.post("Product/add_product.php", "name", "Cartmed " + mrp, "generic_name", "Cetirizine", "pack_size", "10 pcs",
                "category_id", "" + category, "manufacturer_id", "" + maker, "mrp", "" + mrp, "selling_price", "" + sell,
                "purchase_price", "" + (sell - 5), "stock_quantity", "" + stock, "status", "active");
        return lastId(TestSupport.post("Product/get_admin_products.php").getJSONArray("products"));
    }

    /**
     * Sets the user's cart quantity for a product directly on the server, as another device would.
     */
    static void cart(int user, int product, int qty) throws Exception {
        TestSupport.post("Cart/sync_cart_pro.php", "user_id", "" + user, "product_id", "" + product, "quantity", "" + qty);
    }

    /** The user's cart at the stand-in: product id to quantity. */
    static Map<Integer, Integer> serverCart(int user) {
        Map<Integer, Integer> cart = new HashMap<>();
        try {
            JSONArray rows = TestSupport.post("Cart/get_cart_products.php", "user_id", "" + user).getJSONArray("cart_list");
            for (int i = 0; i < rows.length(); i++) cart.put(rows.getJSONObject(i).getInt("id"), rows.getJSONObject(i).getInt("cart_quantity"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return cart;
    }

    static void address(int user, String name, String division, String district, String thana, int isDefault) throws Exception {
        TestSupport.post("Address/insert_user_address.php", "user_id", "" + user, "address_type", "Office", "receiver_name", name,
                "receiver_phone", "01711000000", "division", division, "district", district, "thana", thana,
                "custom_area", "House 5", "google_location_route", "", "is_default", "" + isDefault);
    }

    /** A promo code for one user as the admin promo screen saves it: 40 off, unless the fields given say otherwise. */
    static void promo(String code, int user, String... fields) throws Exception {
        // Defaults in key/value order; each pair in fields must name one of these keys, and the
        // value after it replaces that key's default.
        List<String> f = new ArrayList<>(List.of("action", "insert", "code", code, "type", "fixed", "reward_value", "40",
                "min_order_amount", "0", "max_discount_amount", "0", "expiry_date", "2099-12-31", "usage_limit_per_user", "1",
                "total_usage_limit", "0", "status", "active", "user_id", "" + user));
        for (int i = 0; i < fields.length; i += 2) f.set(f.indexOf(fields[i]) + 1, fields[i + 1]);
        TestSupport.post("Promo/manage_promo.php", f.toArray(new String[0]));
    }

    /** An order placed from another device of the user: two products, a default address. */
    static int placedOrder(int user) throws Exception {
        // Cart: 2×120 + 60 = 300 MRP, discount 2×20 + 6 = 46, so 254 + 80 + 2.54 COD = 336.54.
        cart(user, product(120, 100, 50), 2);
        cart(user, product(60, 54, 50), 1);
        address(user, "Karim", "Dhaka Division", "Dhaka", "Mirpur", 1);
        String addressId = "" + TestSupport.post("Address/get_default_address.php", "user_id", "" + user)
                .getJSONObject("address").getInt("id");
        return TestSupport.post("Order/place_order.php", "user_id", "" + user, "address_id", addressId, "subtotal_mrp", "300.0",
                "product_discount", "46.0", "promo_code", "", "promo_discount", "0.0", "delivery_charge", "80.0",
                "cod_charge", "2.54", "payable_amount", "336.54", "payment_method", "COD", "total_weight", "0.127",
                "order_placed_at", "2025-03-04 15:20:00").getInt("order_id");
    }

    static MainActivity main() {
        return (MainActivity) TestSupport.start();
    }

    /** Profile tab, then one of its menu rows; returns the screen it opens. */
    static Activity fromProfile(int menuRow) {
        MainActivity main = main();
        // Switches to the profile tab and clicks one of its menu rows; the helper returns the
        // activity that row starts.
        main.findViewById(R.id.navProfile).performClick();
        main.findViewById(menuRow).performClick();
        return TestSupport.next(main);
    }

    static Activity checkout(double subtotal, double discount, double weight) {
        // Opens checkout straight from extras, skipping the cart, so the totals and the address
        // can be set directly.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra("CART_SUBTOTAL_MRP", subtotal).putExtra("CART_PRODUCT_DISCOUNT", discount).putExtra("CART_WEIGHT_KG", weight);
        return Robolectric.buildActivity(CheckoutActivity.class, i).setup().get();
    }

    static void cacheAddress(String division, String district, String thana) {
        // Puts a cached address under the keys checkout reads, so no address request is needed.
        RuntimeEnvironment.getApplication().getSharedPreferences("CheckoutAddressCache", Context.MODE_PRIVATE).edit()
                .putInt("address_id", 1).putString("receiver_name", "Rahim").putString("cached_division", division)
                .putString("cached_district", district).putString("cached_thana", thana).commit();
    }

    /**
     * Scrolls and idles so that the row gets bound; a row that never gets bound makes the lookup
     * return null.
     */
    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Waits until the adapter is set and holds exactly count items.
     */
    static RecyclerView list(Activity a, int id, int count) {
        RecyclerView rv = a.findViewById(id);
        TestSupport.idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
        return rv;
    }

    /**
     * Looks up id under an Activity or a View and clicks it; any other parent type fails the cast.
     */
    static void click(Object parent, int id) {
        (parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id)).performClick();
    }

    static String money(String format, double v) {
        return String.format(Locale.US, format, v);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps "yes" on the confirmation dialog last shown (framework or AndroidX). */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        // Runs the work the button click posted, such as the delete request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brings a screen back to the front, as when the screen above it closes. */
    static void resume(Activity a) {
        // Pauses and resumes the activity so that its onResume reload runs again.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }
}
