/*
 * Robolectric tests follow the admin from a dashboard card through the month and day lists into
 * the orders, daily cost and purchase copy screens, and check what each screen shows, computes and
 * stores. Test data is made first by posting to the same server endpoints the customer app and
 * admin screens use, through TestSupport, so each screen reads records the test itself wrote.
 * openDay drives that navigation and asserts the day's record status on the way. row waits until a
 * RecyclerView position is bound to a view. download and saved capture the MediaStore writes a
 * screen makes when it saves a PDF.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.lastId;
import static com.brivodor.app.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Checkable;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.brivodor.app.Dashboard.DailyCost.TodaysCostActivity;
import com.brivodor.app.Dashboard.Order.AdminOrdersActivity;
import com.brivodor.app.Dashboard.Order.InvoiceViewerActivity;
import com.brivodor.app.Dashboard.PurchaseCopy.PurchaseCopyActivity;
import com.google.android.material.appbar.MaterialToolbar;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowPdfDocument stands in for the PdfDocument that the invoice, daily cost and purchase copy
 * screens build when they save or print.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class AdminOrdersTest {
    /** Each test works on its own day of last December, so orders of other tests never mix in. */
    private static final LocalDate DEC = LocalDate.now().minusYears(1).withMonth(12);
    /**
     * Toolbar titles the months screen must show after each dashboard card is tapped; openDay
     * compares them, so a card that opens the wrong month list fails there.
     */
    private static final String ORDERS = "অর্ডার মাস নির্বাচন", COST = "দৈনিক খরচ মাস নির্বাচন", PURCHASE = "পারচেস কপি মাস নির্বাচন";
    /**
     * Ids of the category and manufacturer that product() makes on its first call; maker still 0
     * means they are not made yet, and later calls reuse them.
     */
    private static int category, maker;

    @Test
    public void eachCardPicksAMonthAndADayWithRecordsAndOpensItsScreen() throws Exception {
        LocalDate day = DEC.withDayOfMonth(5);
        int product = product("Monthtab", 100, 90);
        // One order and one saved cost on the same day give that day records for all three cards,
        // so openDay expects the has-records status each time and the next screen must be the
        // matching activity.
        placeOrder(day, product, 1);
        saveCost(day, item(product, "Monthtab", 1, 80));
        assertTrue(openDay(R.id.cardOrders, ORDERS, day, true) instanceof AdminOrdersActivity);
        assertTrue(openDay(R.id.cardTodayCost, COST, day, true) instanceof TodaysCostActivity);
        assertTrue(openDay(R.id.cardPurchCopy, PURCHASE, day, true) instanceof PurchaseCopyActivity);
    }

    @Test
    public void dayOrdersFilterBySearchAndChipAndStatusRunsToDelivered() throws Exception {
        LocalDate day = DEC.withDayOfMonth(8);
        int product = product("Statustab", 100, 90);
        // placeOrder adds the customer's mobile to the reply; the first order's mobile is the
        // search key here and later tells the two orders apart on the phone column.
        String first = placeOrder(day, product, 1).getString("mobile");
        placeOrder(day, product, 2);
        Activity a = openDay(R.id.cardOrders, ORDERS, day, true);
        RecyclerView rv = a.findViewById(R.id.rvOrders);
        // Both of the day's orders must load before the search is used, or the count checks below
        // would race the server reply.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 2);

        ((EditText) a.findViewById(R.id.etSearchOrders)).setText(first);
        // Filtering by text needs no looper turn: the count drops to the one matching order
        // straight after setText.
        assertEquals(1, rv.getAdapter().getItemCount());
        ((EditText) a.findViewById(R.id.etSearchOrders)).setText("nobody");
        // A search that matches nothing shows the search-specific empty message; the search is
        // then set back so the first row is the first order.
        assertEquals("আপনার সার্চ অনুযায়ী কোনো অর্ডার পাওয়া যায়নি!", text(a.getWindow().getDecorView(), R.id.tvEmptyMessage));
        ((EditText) a.findViewById(R.id.etSearchOrders)).setText(first);

        // Expanding the row shows the detail section that holds the status and payment controls
        // used next.
        row(rv, 0).findViewById(R.id.btnToggleExpand).performClick();
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.llExpandableDetailSection).getVisibility());
        // Labels the status button shows at each stage; after four confirmed taps it reaches the
        // last label, which ends the chain.
        String[] steps = {"Confirm Order", "Mark Processing", "Mark Shipped", "Mark Delivered", "Completed"};
        // Each pass checks the current label, taps it, confirms the dialog and waits until the row
        // is redrawn with the next label, e.g. the first pass goes from Confirm Order to Mark
        // Processing.
        for (int i = 0; i < 4; i++) {
            assertEquals(steps[i], text(row(rv, 0), R.id.btnUpdateStatus));
            row(rv, 0).findViewById(R.id.btnUpdateStatus).performClick();
            confirm();
            String next = steps[i + 1];
            TestSupport.idleUntil(() -> text(row(rv, 0), R.id.btnUpdateStatus).equals(next));
        }
        assertEquals("DELIVERED", text(row(rv, 0), R.id.tvOrderStatus));
        // Once delivered, the status button opens no new dialog, so the latest dialog is still the
        // dismissed confirmation from the last step.
        row(rv, 0).findViewById(R.id.btnUpdateStatus).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The Delivered chip reloads the list and shows only the first order, just delivered;
        // Pending then shows only the second.
        a.findViewById(R.id.chipDelivered).performClick();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(text(row(rv, 0), R.id.tvUserPhone).endsWith(first));
        a.findViewById(R.id.chipPending).performClick();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && !text(row(rv, 0), R.id.tvUserPhone).endsWith(first));
        a.findViewById(R.id.chipDelivered).performClick(); // left again before its orders arrive
        // With no turn between the two taps, a Delivered reply that lands after the Pending one
        // must not replace the Pending list; fifty idle turns let both replies arrive before the
        // check.
        a.findViewById(R.id.chipPending).performClick();
        TestSupport.idleTurns(50);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertFalse(text(row(rv, 0), R.id.tvUserPhone).endsWith(first));
        // Cancelling the pending order changes its status in place; the Cancelled chip then lists
        // it with the status button at its final label, as for a delivered order.
        row(rv, 0).findViewById(R.id.btnCancelOrder).performClick();
        confirm();
        TestSupport.idleUntil(() -> text(row(rv, 0), R.id.tvOrderStatus).equals("CANCELLED"));
        a.findViewById(R.id.chipCancelled).performClick();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1 && text(row(rv, 0), R.id.btnUpdateStatus).equals("Completed"));

        row(rv, 0).findViewById(R.id.btnToggleExpand).performClick();
        // The payment switch is flipped on the cancelled order and the success toast marks the
        // server's answer; switching chips away and back reloads the order, so a checked switch
        // shows the change was stored.
        row(rv, 0).findViewById(R.id.switchPaymentStatus).performClick();
        TestSupport.idleUntil(() -> "পেমেন্ট স্ট্যাটাস আপডেট হয়েছে!".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.chipPending).performClick();
        a.findViewById(R.id.chipCancelled).performClick();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(((Checkable) row(rv, 0).findViewById(R.id.switchPaymentStatus)).isChecked());
    }

    @Test
    public void chargesAndItemChangesRecomputeThePayable() throws Exception {
        LocalDate day = DEC.withDayOfMonth(11);
        placeOrder(day, product("Chargetab", 100, 90), 2);
        product("Addsyrup", 50, 45);
        Activity a = openDay(R.id.cardOrders, ORDERS, day, true);
        RecyclerView rv = a.findViewById(R.id.rvOrders);
        View card = expand(rv);
        // placeOrder sends 200 MRP less 20 discount plus 60 delivery, so the card starts at 240.
        assertEquals("৳240.00", text(card, R.id.tvOrderPayableAmount));

        card.findViewById(R.id.btnEditCharges).performClick();
        Dialog charges = ShadowDialog.getLatestDialog();
        // The charges dialog opens holding the order's stored delivery charge of 60.
        assertEquals("60.0", text(charges.getWindow().getDecorView(), R.id.etDialogDeliveryCharge));
        ((EditText) charges.findViewById(R.id.etDialogDeliveryCharge)).setText(".");
        // A lone dot is not a number: the dialog stays open with the invalid-number toast and
        // nothing is saved.
        charges.findViewById(R.id.btnDialogConfirm).performClick();
        assertEquals("সঠিক সংখ্যা লিখুন!", ShadowToast.getTextOfLatestToast());
        assertTrue(charges.isShowing());
        ((EditText) charges.findViewById(R.id.etDialogDeliveryCharge)).setText("80");
        ((EditText) charges.findViewById(R.id.etDialogCodCharge)).setText("5");
        charges.findViewById(R.id.btnDialogConfirm).performClick();
        // With delivery 80 and COD 5 the payable becomes 200 − 20 + 80 + 5 = 265.
        TestSupport.idleUntil(() -> text(row(rv, 0), R.id.tvOrderPayableAmount).equals("৳265.00"));
        assertEquals("৳80.00", text(row(rv, 0), R.id.tvOrderDeliveryCharge));

        // The plus button updates the line at once to 3 × 90 = 270.
        row(rv, 0).findViewById(R.id.btnSubPlus).performClick();
        assertEquals("3 x ৳90.00", text(row(rv, 0), R.id.tvSubQtyPrice));
        assertEquals("৳270.00", text(row(rv, 0), R.id.tvSubLineTotal));
        // Two seconds of main-looper time pass before the new payable is awaited: 270 + 80 + 5 =
        // 355, the items at selling price plus both charges.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idleUntil(() -> text(row(rv, 0), R.id.tvOrderPayableAmount).equals("৳355.00"));

        // The add-product sheet loads the catalogue; more than one entry shows it loaded before
        // the search narrows it.
        expand(rv).findViewById(R.id.btnAddProduct).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView found = sheet.findViewById(R.id.rvSearchProducts);
        TestSupport.idleUntil(() -> found.getAdapter().getItemCount() > 1);
        ((EditText) sheet.findViewById(R.id.etSearchProductDialog)).setText("addsyr");
        // The search is partial and ignores case, leaving only the Addsyrup product made above.
        assertEquals(1, found.getAdapter().getItemCount());
        row(found, 0).findViewById(R.id.btnAddProductToOrder).performClick();
        Dialog qty = ShadowDialog.getLatestDialog();
        ((EditText) qty.findViewById(R.id.etDialogQuantity)).setText("2");
        qty.findViewById(R.id.btnDialogConfirm).performClick();
        // Two Addsyrup at 45 add 90, so 355 becomes 445.
        TestSupport.idleUntil(() -> text(row(rv, 0), R.id.tvOrderPayableAmount).equals("৳445.00"));

        ViewGroup items = expand(rv).findViewById(R.id.llOrderItemsContainer);
        // The header counts two lines and the added product is the second child of the items
        // container.
        assertEquals("অর্ডারকৃত ঔষধসমূহ (2টি আইটেম):", text(row(rv, 0), R.id.tvItemsCountHeader));
        assertEquals("Addsyrup", text(items.getChildAt(1), R.id.tvSubProductName));
        items.getChildAt(1).findViewById(R.id.btnDeleteItem).performClick();
        confirm();
        // Deleting the added line takes off its 90 and brings the payable back to 355.
        TestSupport.idleUntil(() -> text(row(rv, 0), R.id.tvOrderPayableAmount).equals("৳355.00"));
    }

    @Test
    public void adminInvoiceShowsTheOrderAndSavesAndPrintsItsPdf() throws Exception {
        LocalDate day = DEC.withDayOfMonth(14);
        // The order id from the place-order reply is what the invoice number and the PDF names are
        // checked against.
        int order = placeOrder(day, product("Invoicetab", 100, 90), 2).getInt("order_id");
        Activity a = openDay(R.id.cardOrders, ORDERS, day, true);
        expand(a.findViewById(R.id.rvOrders)).findViewById(R.id.btnViewInvoice).performClick();
        // The invoice button starts InvoiceViewerActivity; its totals come from the server, so the
        // payable is awaited before the other fields are read.
        Activity inv = TestSupport.next(a);
        assertTrue(inv instanceof InvoiceViewerActivity);
        View v = inv.getWindow().getDecorView();
        TestSupport.idleUntil(() -> text(v, R.id.tvPayableAmount).equals("৳240.00"));
        assertEquals("গ্রাহক: Rahim", text(v, R.id.tvCustomerName));
        assertEquals("ইনভয়েস নং: #" + order, text(v, R.id.tvInvoiceId));
        // The order was placed as cash on delivery and is unpaid; the subtotal MRP is the 200
        // placeOrder sent.
        assertEquals("UNPAID", text(v, R.id.tvPaymentStatusBadge));
        assertEquals("৳200.00", text(v, R.id.tvSubtotalMrp));
        assertEquals(1, ((RecyclerView) inv.findViewById(R.id.rvInvoiceProducts)).getAdapter().getItemCount());

        // The buffer is registered before the tap so the bytes the screen writes are caught.
        ByteArrayOutputStream pdf = download(inv);
        inv.findViewById(R.id.btnDownloadPDF).performClick();
        assertTrue(pdf.toString().startsWith("%PDF"));
        // The display name starts with Invoice_ and the order id, and the file goes under the
        // Downloads subfolder asserted next.
        assertTrue(saved(inv, MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Invoice_" + order + "_"));
        assertEquals("Download/EssentialInvoices", saved(inv, MediaStore.MediaColumns.RELATIVE_PATH));
        // After saving, the screen starts an activity whose wrapped EXTRA_INTENT views the file as
        // a PDF.
        Intent view = shadowOf(inv).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", view.getType());

        // Printing writes the PDF to a temporary cache file named after the order id; a non-empty
        // file shows it was rendered.
        inv.findViewById(R.id.btnPrintInvoice).performClick();
        assertTrue(new File(inv.getCacheDir(), "temp_invoice_" + order + ".pdf").length() > 0);
    }

    @Test
    public void dailyCostRatesGiveTheSummaryAndSavedCashComesBack() throws Exception {
        LocalDate day = DEC.withDayOfMonth(17);
        int product = product("Costtab", 100, 90);
        // A cost saved the day before at 85 becomes the previous price shown for the same product.
        saveCost(day.minusDays(1), item(product, "Costtab", 1, 85));
        placeOrder(day, product, 2);
        Activity a = openDay(R.id.cardTodayCost, COST, day, false);
        RecyclerView rv = a.findViewById(R.id.rvCostItems);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        // The day's order of two gives the row's quantity; the previous rate is the 85 saved the
        // day before.
        assertTrue(text(row(rv, 0), R.id.tvCostPackAndPrevPrice).endsWith("Qty: 2 | Prev: ৳85.00"));
        row(rv, 0).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((EditText) rate.findViewById(R.id.etDialogPurchasePrice)).setText("80");
        // Tapping the row opens the rate dialog; a rate of 80 gives 2 × 80 = 160 and, being below
        // 85, the lower-price label.
        rate.findViewById(R.id.btnDialogUpdate).performClick();
        assertEquals("৳ 160.00", text(row(rv, 0), R.id.tvDisplayTotalBdt));
        assertEquals("● দাম কমেছে", text(row(rv, 0), R.id.tvPriceStatusLabel));
        ((EditText) a.findViewById(R.id.etTransportCost)).setText("50");
        ((EditText) a.findViewById(R.id.etOtherCost)).setText("20");
        ((EditText) a.findViewById(R.id.etEmployeeCash)).setText("200");
        View v = a.getWindow().getDecorView();
        // Summary: medicine 160, grand total 160 + 50 transport + 20 other = 230, and cash
        // returned 200 − 230 = −30, shown with its minus sign.
        assertEquals("মেডিসিন: ৳160.00", text(v, R.id.tvTotalMedicineCostSummary));
        assertEquals("৳ 230.00", text(v, R.id.tvGrandTotalCost));
        assertEquals("৳ -30.00", text(v, R.id.tvReturnedCash));
        // Saving closes the screen once the server answers.
        a.findViewById(R.id.btnSaveDailyCosts).performClick();
        TestSupport.idleUntil(a::isFinishing);

        // Reopening the same day now shows it has records, and the saved cash, rate and returned
        // amount come back from the server.
        Activity again = openDay(R.id.cardTodayCost, COST, day, true);
        TestSupport.idleUntil(() -> text(again.getWindow().getDecorView(), R.id.tvReturnedCash).equals("৳ -30.00"));
        assertEquals("200", text(again.getWindow().getDecorView(), R.id.etEmployeeCash));
        assertEquals("Rate: ৳80.00", text(row(again.findViewById(R.id.rvCostItems), 0), R.id.tvDisplayRate));

        // The saved bytes are not read here; the toast and the display name, which repeats the day
        // as both start and end of the range, show the save went through.
        download(again);
        again.findViewById(R.id.btnDownloadPdf).performClick();
        assertEquals("PDF ডাউনলোড সম্পন্ন হয়েছে!", ShadowToast.getTextOfLatestToast());
        assertEquals("Daily_Cost_" + day + "_to_" + day + ".pdf", saved(again, MediaStore.MediaColumns.DISPLAY_NAME));
        again.findViewById(R.id.btnPrint).performClick();
        assertTrue(new File(again.getCacheDir(), "temp_print_cost.pdf").length() > 0);

        // Today is picked and save is tapped before today's rows arrive: the rows shown stay under their own day.
        again.findViewById(R.id.btnPickDate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Idling lets the date picker appear before its confirm button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        again.findViewById(R.id.btnSaveDailyCosts).performClick();
        TestSupport.idleUntil(again::isFinishing);
        String today = LocalDate.now().toString();
        // The server's purchase copy for today must not hold the product priced for the December
        // day, so the save used the day the rows were loaded for.
        assertFalse(TestSupport.post("Product/get_purchase_copy.php", "start_date", today, "end_date", today).toString().contains("Costtab"));
    }

    @Test
    public void purchaseCopyListsTheSavedPurchasesFiltersAndSavesItsPdf() throws Exception {
        LocalDate day = DEC.withDayOfMonth(20);
        int tab = product("Copytab", 100, 90), syrup = product("Copysyrup", 60, 55);
        placeOrder(day, tab, 2);
        // Two priced lines: 2 × 80 = 160 and 3 × 50 = 150, giving two items, five units and 310 in
        // all.
        saveCost(day, item(tab, "Copytab", 2, 80), item(syrup, "Copysyrup", 3, 50));
        Activity a = openDay(R.id.cardPurchCopy, PURCHASE, day, true);
        View v = a.getWindow().getDecorView();
        TestSupport.idleUntil(() -> text(v, R.id.tvTotalItems).equals("2"));
        assertEquals("5", text(v, R.id.tvTotalQty));
        assertEquals("৳ 310.00", text(v, R.id.tvGrandTotal));
        ((EditText) a.findViewById(R.id.etFilterSearch)).setText("syrup");
        // Filtering by syrup leaves only the second line, so the count and total drop to 1 item
        // and 150 without a reload.
        assertEquals("1", text(v, R.id.tvTotalItems));
        assertEquals("৳ 150.00", text(v, R.id.tvGrandTotal));
        // The row shows the purchase rate of 50, not the product's selling price or MRP.
        assertEquals("৳ 50.00", text(row(a.findViewById(R.id.rvPurchaseCopy), 0), R.id.tvPurchasePrice));

        ByteArrayOutputStream pdf = download(a);
        a.findViewById(R.id.btnDownloadPdf).performClick();
        // The saved bytes are a PDF, and the screen then starts an activity that views it.
        assertTrue(pdf.toString().startsWith("%PDF"));
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", view.getType());
        // Printing leaves a non-empty temporary file in the cache directory.
        a.findViewById(R.id.btnPrint).performClick();
        assertTrue(new File(a.getCacheDir(), "temp_print_purchase_copy.pdf").length() > 0);
    }

    @Test
    public void purchaseCopyShowsOnlyTheLastPickedDate() throws Exception {
        // Day 2 of the current month gets a saved purchase; the screen first opens on December 23,
        // which has none.
        LocalDate day = LocalDate.now().withDayOfMonth(2);
        saveCost(day, item(product("Twicetab", 100, 90), "Twicetab", 2, 80));
        Activity a = openDay(R.id.cardPurchCopy, PURCHASE, DEC.withDayOfMonth(23), false);
        // The first load must finish before the picker is used, so its reply cannot land between
        // the later picks.
        TestSupport.idleUntil(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        a.findViewById(R.id.btnDatePicker).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The first option of the choice dialog opens a date picker; idling shows it before its
        // calendar is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // pickDay selects day 2 and confirm starts that day's load.
        pickDay(picker.getWindow().getDecorView(), day);
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Today is picked before that day's rows arrive (no main-looper turn in between).
        a.findViewById(R.id.btnDatePicker).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AppCompatActivity) a).getSupportFragmentManager().executePendingTransactions();
        // This confirm starts today's load while day 2's is still pending;
        // executePendingTransactions showed the picker without idling the main looper.
        ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
        TestSupport.idleTurns(50);
        String today = LocalDate.now().toString();
        // The expected count is what the server holds for today, so the check passes only if the
        // shown totals belong to the last picked date and not to day 2.
        int rows = TestSupport.post("Product/get_purchase_copy.php", "start_date", today, "end_date", today).getJSONArray("purchase_items").length();
        assertEquals("" + rows, text(a.getWindow().getDecorView(), R.id.tvTotalItems));
    }

    @Test
    public void dailyCostForADateRangeAddsUpItsDays() throws Exception {
        // Two consecutive days at the start of the current month, with orders of one and two
        // units.
        LocalDate first = LocalDate.now().withDayOfMonth(1), second = first.plusDays(1);
        int product = product("Rangetab", 100, 90);
        placeOrder(first, product, 1);
        placeOrder(second, product, 2);
        Activity a = openDay(R.id.cardTodayCost, COST, first, false);
        // Option 1 of the choice dialog leads to a range picker, where the first and second tapped
        // days set the start and end.
        a.findViewById(R.id.btnPickDate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        pickDay(picker.getWindow().getDecorView(), first);
        pickDay(picker.getWindow().getDecorView(), second);
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // The screen shows the range as two dd MMM yyyy dates joined by its connecting word.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
        TestSupport.idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tvSelectedDateDisplay)
                .equals(first.format(f) + " থেকে " + second.format(f)));
        RecyclerView rv = a.findViewById(R.id.rvCostItems);
        boolean found = false;
        // Rows for other products may be present; the Rangetab row must add the two days'
        // quantities, 1 + 2 = 3. If several rows carry that name, the last one decides.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            if (text(row, R.id.tvCostProductName).equals("Rangetab")) found = text(row, R.id.tvCostPackAndPrevPrice).contains("Qty: 3 |");
        }
        assertTrue(found);
        // Toasts are cleared so the check below reads the one this save raises.
        ShadowToast.reset();
        // Saving is refused for a range: a toast asks for a single date and the screen stays open.
        a.findViewById(R.id.btnSaveDailyCosts).performClick();
        TestSupport.idleTurns(50);
        assertEquals("শুধু একটি তারিখের খরচ সেভ করা যায়, একটি তারিখ নির্বাচন করুন!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    // ---- data, as the customer app and the admin screens send it ----

    private static int product(String name, double mrp, double sell) throws Exception {
        // First call only: makes a category and a manufacturer and takes the last id of each admin
        // list as the one just added.
        if (maker == 0) {
            TestSupport.post("Category/insert_category.php", "name_en", "Tablets", "name_bn", "ট্যাবলেট");
            TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", "Demo Labs", "name_bn", "ডেমো ল্যাব");
            category = lastId(TestSupport.post("Category/get_admin_categories.php").getJSONArray("categories"));
            maker = lastId(TestSupport.post("Manufacturer/get_admin_manufacturers.php").getJSONArray("manufacturers"));
        }
        // The purchase price is the selling price less 10, e.g. 80 for a product selling at 90;
        // stock is 100 and the product is active.
        TestSupport.post("Product/add_product.php", "name", name, "generic_name", "Paracetamol", "pack_size", "10 pcs",
                "category_id", "" + category, "manufacturer_id", "" + maker, "mrp", "" + mrp, "selling_price", "" + sell,
                "purchase_price", "" + (sell - 10), "stock_quantity", "100", "status", "active");
        // The add reply is not used for the id; the admin product list is scanned for the first
        // product with this exact name.
        JSONArray all = TestSupport.post("Product/get_admin_products.php").getJSONArray("products");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("id");
        }
        // No product with that name means the add failed, which stops the test here.
        throw new AssertionError(name);
    }

    /** A new customer's checkout at 10:30 on the day by the device clock; returns the reply plus the customer's mobile. */
    private static JSONObject placeOrder(LocalDate day, int productId, int qty) throws Exception {
        // Each order comes from a fresh customer with a new mobile, so placeOrder can be called
        // many times for one day.
        String mobile = TestSupport.newMobile();
        String user = "" + TestSupport.registerUser(mobile, "pw123").getInt("user_id");
        // The cart must hold the product before checkout; place_order gets the same totals every
        // time, whatever the product or quantity.
        TestSupport.post("Cart/sync_cart_pro.php", "user_id", user, "product_id", "" + productId, "quantity", "" + qty);
        TestSupport.post("Address/insert_user_address.php", "user_id", user, "address_type", "Home", "receiver_name", "Rahim",
                "receiver_phone", mobile, "division", "Dhaka", "district", "Dhaka", "thana", "Mirpur", "custom_area", "Road 1",
                "google_location_route", "", "is_default", "1");
        // The address just inserted as default is read back for its id.
        String address = "" + TestSupport.post("Address/get_default_address.php", "user_id", user).getJSONObject("address").getInt("id");
        // Fixed amounts: subtotal 200, discount 20, delivery 60, COD 0, payable 240 = 200 − 20 +
        // 60; order_placed_at puts the order on the test's day.
        JSONObject r = TestSupport.post("Order/place_order.php", "user_id", user, "address_id", address, "subtotal_mrp", "200.0",
                "product_discount", "20.0", "promo_code", "", "promo_discount", "0.0", "delivery_charge", "60.0", "cod_charge", "0.0",
                "payable_amount", "240.0", "payment_method", "COD", "total_weight", "0.5", "order_placed_at", day + " 10:30:00");
        assertTrue(r.toString(), r.getBoolean("success"));
        // JSONObject.put returns the same object, so the reply comes back with the mobile added.
        return r.put("mobile", mobile);
    }

    /**
     * One priced product line as the daily cost screen sends it; total_bdt is price × quantity,
     * e.g. 80 × 2 = 160, while the other prices and the status are fixed.
     */
    private static JSONObject item(int productId, String name, int qty, double price) throws Exception {
        return new JSONObject().put("product_id", productId).put("product_name", name).put("pack_size", "10 pcs")
                .put("genetics", "Paracetamol").put("company_name", "Demo Labs").put("mrp", 100.0).put("sell_price", 90.0)
                .put("quantity", qty).put("previous_price", 0.0).put("purchase_price", price).put("total_bdt", price * qty)
                .put("price_status", "higher");
    }

    /** Saves a day's priced products, as TodaysCostActivity sends them (a raw JSON body). */
    private static void saveCost(LocalDate day, JSONObject... items) throws Exception {
        // Cash and extra costs are empty strings and medicine_total is 0; the tests read back only
        // the product lines.
        JSONObject body = new JSONObject().put("cost_date", day.toString()).put("given_cash", "").put("transport_cost", "")
                .put("other_cost", "").put("medicine_total", 0).put("products", new JSONArray(items));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://pharmacy-api.example/DailyCost/save_daily_costs.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The body is written as UTF-8 JSON, then the reply's success flag must be true.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("success"));
    }

    // ---- the admin's way in: splash, dashboard card, month, day ----

    private static Activity openDay(int card, String monthsTitle, LocalDate day, boolean hasRecords) throws Exception {
        // Logs in as admin, starts the app and taps the given card on the first activity.
        TestSupport.logInAdmin();
        Activity dash = TestSupport.start();
        dash.findViewById(card).performClick();
        Activity months = TestSupport.next(dash);
        // The months screen title identifies which card opened it.
        assertEquals(monthsTitle, ((MaterialToolbar) months.findViewById(R.id.toolbarMonths)).getTitle().toString());
        // One previous-year tap per year between now and the target year; for last December that
        // is one tap.
        for (int y = LocalDate.now().getYear(); y > day.getYear(); y--) months.findViewById(R.id.btnPrevYear).performClick();
        // The months list starts at January, so month m is at position m − 1.
        row(months.findViewById(R.id.rvMonths), day.getMonthValue() - 1).performClick();
        Activity days = TestSupport.next(months);
        // The days title is the shown month name, the year and a fixed suffix.
        assertEquals(text(row(months.findViewById(R.id.rvMonths), day.getMonthValue() - 1), R.id.tvMonthName) + " " + day.getYear()
                + " - দিন নির্বাচন", ((MaterialToolbar) days.findViewById(R.id.toolbarDays)).getTitle().toString());
        RecyclerView rv = days.findViewById(R.id.rvDays);
        TestSupport.idleUntil(() -> rv.getAdapter() != null);
        // Days are listed newest first: with n rows, day d is at n − d, so in a 31-row December
        // day 5 sits at 26.
        View row = row(rv, rv.getAdapter().getItemCount() - day.getDayOfMonth());
        assertEquals("তারিখ: " + day, text(row, R.id.tvDayDate));
        // The status text depends on whether the test made records for that day; hasRecords picks
        // the expected one.
        assertEquals(hasRecords ? "রেকর্ড রয়েছে" : "কোনো রেকর্ড নেই", text(row, R.id.tvDayStatus));
        row.performClick();
        return TestSupport.next(days);
    }

    // ---- views ----

    /** The row's view once the list shows it (a reload first empties the list). */
    private static View row(RecyclerView rv, int position) {
        // A one-element array carries the view out of the lambda, which cannot assign a local.
        View[] view = new View[1];
        TestSupport.idleUntil(() -> {
            // Each poll scrolls to the position and lets 20 ms of main-looper time pass so the
            // holder can be bound; a null holder means not shown yet, and the poll repeats.
            rv.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
            return (view[0] = h == null ? null : h.itemView) != null;
        });
        return view[0];
    }

    /** Taps a day in the shown month of a MaterialDatePicker. */
    private static void pickDay(View root, LocalDate day) {
        // Calendar items are compared as the day's UTC-midnight epoch milliseconds.
        long utc = day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        if (root instanceof GridView) {
            GridView grid = (GridView) root;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Every grid in the tree is searched, so the day is clicked wherever it appears;
                // items that are not a Long never match.
                if (Long.valueOf(utc).equals(grid.getAdapter().getItem(i))) grid.performItemClick(null, i, i);
            }
        } else if (root instanceof ViewGroup) {
            // Not a grid: recurse into each child.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) pickDay(((ViewGroup) root).getChildAt(i), day);
        }
    }

    /** Waits for the day's single order and opens its details. */
    private static View expand(RecyclerView rv) {
        // expand is used only on days with a single order, so exactly one row must load first.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.btnToggleExpand).performClick();
        // The row is looked up again after the tap because the expanded row may be bound to
        // another view.
        return row(rv, 0);
    }

    private static void confirm() {
        // Taps the confirm button of the latest dialog, which must have one with that id.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogConfirm).performClick();
    }

    /** Registers where the next MediaStore download of this screen is written. */
    private static ByteArrayOutputStream download(Activity a) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The screen's writes to the Downloads content URI with id 1 go into the returned buffer
        // instead of storage.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out);
        return out;
    }

    /** A column of the screen's last MediaStore insert. */
    private static String saved(Activity a, String column) {
        List<ShadowContentResolver.InsertStatement> all = shadowOf(a.getContentResolver()).getInsertStatements();
        // Reads the newest insert, so after several saves the last one is seen.
        return all.get(all.size() - 1).getContentValues().getAsString(column);
    }
}
