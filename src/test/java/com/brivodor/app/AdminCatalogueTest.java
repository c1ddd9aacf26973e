/*
 * End-to-end Robolectric tests drive the admin's screens from sign-in through the dashboard cards
 * into the banner, category, manufacturer, product and notice screens, typing into views and
 * clicking as a user would. Each test checks both the rows the RecyclerViews render and the
 * backend's lists, which find reads by posting to an endpoint and scanning every array in the
 * reply. Every test takes a fresh tag from TestSupport.newMobile and appends it to each name it
 * creates, so rows from other tests cannot match. Several tests step the main looper by hand so
 * that a second action is dispatched before the reply to an earlier delete arrives, then check
 * that the right rows change. The private helpers at the end wrap the clicking, row lookup, dialog
 * access and backend queries that the tests share.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.choose;
import static com.brivodor.app.TestSupport.jpeg;
import static com.brivodor.app.TestSupport.open;
import static com.brivodor.app.TestSupport.pickImage;
import static com.brivodor.app.TestSupport.text;
import static com.brivodor.app.TestSupport.type;
import static com.brivodor.app.TestSupport.idleUntil;
import static com.brivodor.app.TestSupport.admin;
import static com.brivodor.app.TestSupport.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brivodor.app.Account.LoginActivity;
import com.brivodor.app.Dashboard.Banner.AdminBannerActivity;
import com.brivodor.app.Dashboard.Category.CategoryListActivity;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.Dashboard.Manufacturer.ManufacturerListActivity;
import com.brivodor.app.Dashboard.Notification.AdminSendNoticeActivity;
import com.brivodor.app.Dashboard.Order.OrderMonthsActivity;
import com.brivodor.app.Dashboard.Product.AdminProductListActivity;
import com.brivodor.app.Dashboard.Promo.AdminPromoActivity;
import com.brivodor.app.Dashboard.Support.AdminSupportActivity;
import com.brivodor.app.Dashboard.Users.AdminUsersActivity;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The admin's dashboard hub and catalogue screens, from the app's start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdminCatalogueTest {
    /**
     * Endpoint paths for find and TestSupport.post. The admin lists still return inactive rows,
     * while the CUSTOMER_ ones are what a customer sees, so the tests use them to confirm that a
     * status toggle hides a row from customers.
     */
    private static final String BANNERS = "Banner/get_all_banners.php";
    private static final String CATS = "Category/get_admin_categories.php";
    private static final String MANS = "Manufacturer/get_admin_manufacturers.php";
    private static final String PRODUCTS = "Product/get_admin_products.php";
    private static final String CUSTOMER_CATS = "Category/get_categories.php";
    private static final String CUSTOMER_MANS = "Manufacturer/get_manufacturers.php";

    /**
     * Each dashboard card must start its own screen, and the three order cards must be told apart
     * by their TARGET_TYPE extra.
     */
    @Test
    public void adminLogsInAndEachDashboardCardOpensItsScreen() throws Exception {
        // setup() runs the full lifecycle, so the views exist before anything is typed into them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etMobile, admin("mobile"));
        type(login, R.id.etPassword, admin("password"));
        click(login, R.id.btnSignIn);
        // The cast fails the test if sign-in leads anywhere other than the dashboard.
        DashboardActivity hub = (DashboardActivity) TestSupport.next(login);
        assertEquals(admin("full_name"), text(hub, R.id.tvAdminName));
        assertEquals(admin("role"), text(hub, R.id.tvAdminRole));
        // Each entry holds a card id, the activity class it must start, and the expected
        // TARGET_TYPE extra. A null extra means the extra must be absent, because getStringExtra
        // returns null for a missing key.
        Object[][] cards = {
            {R.id.cardBanner, AdminBannerActivity.class, null}, {R.id.cardAddCategory, CategoryListActivity.class, null},
            {R.id.cardAddCompany, ManufacturerListActivity.class, null},
            {R.id.cardAddProduct, AdminProductListActivity.class, null},
            {R.id.cardNotification, AdminSendNoticeActivity.class, null}, {R.id.cardPromoCodes, AdminPromoActivity.class, null},
            {R.id.cardAdminSupport, AdminSupportActivity.class, null}, {R.id.cardUsers, AdminUsersActivity.class, null},
            {R.id.cardOrders, OrderMonthsActivity.class, "orders"}, {R.id.cardTodayCost, OrderMonthsActivity.class, "cost"},
            {R.id.cardPurchCopy, OrderMonthsActivity.class, "purchase"}};
        for (Object[] c : cards) {
            click(hub, (Integer) c[0]);
            // getNextStartedActivity consumes the recorded intent, so each pass sees only the
            // intent its own click started. If a click starts nothing, started is null and the
            // next line throws.
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            assertEquals(c[2], started.getStringExtra("TARGET_TYPE"));
        }
    }

    @Test
    public void bannersAreAddedWithEachTargetEditedAndToggled() throws Exception {
        String tag = TestSupport.newMobile();
        // ids[0] is the category's id and ids[1] the manufacturer's. Both entries carry the Bangla
        // name "bn"+tag, which is the text the dropdowns are matched on below.
        int[] ids = categoryAndMaker(tag);
        ActivityController<? extends Activity> list = open(dashboard(), R.id.cardBanner);
        Activity banners = list.get();
        // Three banners are added: i=0 has no target, i=1 targets the category and i=2 targets the
        // manufacturer.
        for (int i = 0; i < 3; i++) {
            Activity add = open(banners, R.id.fabAddBanner).get();
            // The category dropdown gets its adapter after the form is created, so choosing before
            // this could find no entries.
            idleUntil(() -> ((AutoCompleteTextView) add.findViewById(R.id.spinnerCategory)).getAdapter() != null);
            pickImage(add, R.id.cardSelectBannerImage);
            type(add, R.id.etAddBannerTitle, "Banner" + i + tag);
            type(add, R.id.etAddBannerOrder, "900");
            // For i=1 the category dropdown is used and for i=2 the manufacturer dropdown, each
            // matched by its "bn"+tag entry.
            if (i > 0) choose(add, i == 1 ? R.id.spinnerCategory : R.id.spinnerManufacturer, "bn" + tag);
            submit(add, R.id.btnSaveBannerFromServer);
        }
        // Pausing and resuming reloads the list, because onResume loads it, so the three new
        // banners appear.
        list.pause().resume();
        RecyclerView rv = banners.findViewById(R.id.rvAdminBanners);
        idleUntil(() -> row(rv, "Banner2" + tag) != null);
        // A banner with no target is shown with the "(None)" label, and targeted banners show the
        // target's English name.
        assertTrue(has(row(rv, "Banner0" + tag), "(None)"));
        assertTrue(has(row(rv, "Banner1" + tag), "Cat" + tag));
        assertTrue(has(row(rv, "Banner2" + tag), "Maker" + tag));
        assertEquals(ids[0], find(BANNERS, "title", "Banner1" + tag).getInt("target_id"));

        // The uploaded image path is kept so the edit below can be shown to leave the image alone
        // when no new image is picked.
        String image = find(BANNERS, "title", "Banner2" + tag).getString("image");
        assertTrue(image.startsWith("uploads/banners/"));
        Activity edit = open(banners, row(rv, "Banner2" + tag).findViewById(R.id.btnAdminBannerEdit)).get();
        // This waits until the edit form has preselected the saved manufacturer; saving earlier
        // could store a different target.
        idleUntil(() -> text(edit, R.id.spinnerManufacturer).equals("bn" + tag));
        type(edit, R.id.etAddBannerTitle, "Edited" + tag);
        submit(edit, R.id.btnSaveBannerFromServer);
        JSONObject edited = find(BANNERS, "title", "Edited" + tag);
        // Editing only the title must keep the banner type, target id and image.
        assertEquals("manufacturer", edited.getString("banner_type"));
        assertEquals(ids[1], edited.getInt("target_id"));
        assertEquals(image, edited.getString("image"));

        // Toggling a banner off marks it inactive on the backend and drops it from the home
        // endpoint's banners, while active ones stay.
        tap(rv, "Banner0" + tag, R.id.switchBannerStatus);
        idleUntil(() -> has(row(rv, "Banner0" + tag), "Inactive"));
        assertEquals("inactive", find(BANNERS, "title", "Banner0" + tag).getString("status"));
        String home = TestSupport.post("Product/get_home_products.php").getJSONArray("banners").toString();
        assertTrue(home.contains("Banner1" + tag) && !home.contains("Banner0" + tag));
    }

    @Test
    public void twoBannerDeletesInARowRemoveTheRightRows() throws Exception {
        String tag = TestSupport.newMobile();
        for (String t : new String[] {"A", "B", "C"}) {
            // The banners are inserted straight through the endpoint, with jpeg() sent as Base64,
            // so no form is involved.
            TestSupport.post("Banner/add_banner.php", "title", t + tag, "sort_order", "950", "banner_type", "none",
                    "image", android.util.Base64.encodeToString(jpeg(), android.util.Base64.DEFAULT));
        }
        RecyclerView rv = open(dashboard(), R.id.cardBanner).get().findViewById(R.id.rvAdminBanners);
        for (String t : new String[] {"A", "B"}) {
            idleUntil(() -> row(rv, t + tag) != null);
            tap(rv, t + tag, R.id.btnAdminBannerDelete);
            // This confirms the delete dialog the row's button opened.
            positive();
            idleUntil(() -> row(rv, t + tag) == null);
        }
        assertNotNull(row(rv, "C" + tag));
        assertNull(find(BANNERS, "title", "B" + tag));
        assertNotNull(find(BANNERS, "title", "C" + tag));
    }

    @Test
    public void bannerDeletesConfirmedBeforeTheFirstReplyAndARefusedToggleLeaveTheRowsRight() throws Exception {
        String tag = TestSupport.newMobile();
        for (String t : new String[] {"A", "B", "C", "D"}) {
            TestSupport.post("Banner/add_banner.php", "title", t + tag, "sort_order", "950", "banner_type", "none",
                    "image", android.util.Base64.encodeToString(jpeg(), android.util.Base64.DEFAULT));
        }
        RecyclerView rv = open(dashboard(), R.id.cardBanner).get().findViewById(R.id.rvAdminBanners);
        // Letting the second load land first keeps it from rebinding the rows in the middle of the
        // timed deletes.
        settle(rv, "D" + tag);
        deleteBothBeforeTheFirstReply(BANNERS, "title", "A" + tag, "B" + tag, t -> tap(rv, t, R.id.btnAdminBannerDelete));
        idleUntil(() -> row(rv, "A" + tag) == null && row(rv, "B" + tag) == null);
        assertNotNull(row(rv, "C" + tag));
        // Deleting D directly through the endpoint makes the app's later status request for D
        // fail.
        TestSupport.post("Banner/delete_banner.php", "banner_id", "" + find(BANNERS, "title", "D" + tag).getInt("id"));
        tap(rv, "D" + tag, R.id.switchBannerStatus);
        // The test waits for this exact toast text, then checks that the switch was re-enabled
        // after the failure.
        idleUntil(() -> "স্ট্যাটাস পরিবর্তন ব্যর্থ!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(row(rv, "D" + tag).findViewById(R.id.switchBannerStatus).isEnabled());
    }

    @Test
    public void categoriesAreAddedToggledEditedAndDeletedAndReachTheCustomer() throws Exception {
        String tag = TestSupport.newMobile();
        ActivityController<? extends Activity> list = open(dashboard(), R.id.cardAddCategory);
        Activity cats = list.get();
        Activity add = open(cats, R.id.fabAddCategory).get();
        pickImage(add, R.id.btnPickImage);
        type(add, R.id.etCategoryNameEn, "Cat" + tag);
        type(add, R.id.etCategoryNameBn, "ক্যাটাগরি" + tag);
        submit(add, R.id.btnSaveCategory);
        // A newly added category shows up at once in the customer list, so it starts out active.
        String image = find(CUSTOMER_CATS, "name_en", "Cat" + tag).getString("image");
        assertTrue(image.startsWith("uploads/categories/"));

        list.pause().resume();
        RecyclerView rv = cats.findViewById(R.id.rvAdminCategories);
        idleUntil(() -> row(rv, "Cat" + tag) != null);
        tap(rv, "Cat" + tag, R.id.switchFeatured);
        // optInt returns 0 while the field is missing or unchanged, so the wait lasts until the
        // featured flag is stored as 1.
        idleUntil(() -> find(CATS, "name_en", "Cat" + tag).optInt("is_featured") == 1);
        tap(rv, "Cat" + tag, R.id.switchStatus);
        // Turning the status off removes the category from the customer list, while the admin list
        // keeps it as inactive.
        idleUntil(() -> find(CUSTOMER_CATS, "name_en", "Cat" + tag) == null);
        assertEquals("inactive", find(CATS, "name_en", "Cat" + tag).getString("status"));

        tap(rv, "Cat" + tag, R.id.ivAdminCatOptions);
        // The options icon opens a dialog whose edit button starts the edit form.
        Activity edit = open(cats, inDialog(R.id.btnEditCategory)).get();
        type(edit, R.id.etCategoryNameEn, "Renamed" + tag);
        submit(edit, R.id.btnSaveCategory);
        list.pause().resume();
        idleUntil(() -> row(rv, "Renamed" + tag) != null);
        // Renaming without picking a new image keeps the stored image path.
        assertEquals(image, find(CATS, "name_en", "Renamed" + tag).getString("image"));

        tap(rv, "Renamed" + tag, R.id.ivAdminCatOptions);
        click(inDialog(R.id.btnDeleteCategory));
        positive();
        idleUntil(() -> row(rv, "Renamed" + tag) == null);
        assertNull(find(CATS, "name_en", "Renamed" + tag));
    }

    @Test
    public void twoCategoryDeletesConfirmedBeforeTheFirstReplyRemoveTheRightRows() throws Exception {
        String tag = TestSupport.newMobile();
        for (String t : new String[] {"A", "B", "C"}) {
            TestSupport.post("Category/insert_category.php", "name_en", t + tag, "name_bn", "bn" + t + tag);
        }
        RecyclerView rv = open(dashboard(), R.id.cardAddCategory).get().findViewById(R.id.rvAdminCategories);
        settle(rv, "C" + tag);
        // Each delete request opens the row's options dialog and clicks its delete button, which
        // leaves the confirm dialog as the latest one for positive().
        deleteBothBeforeTheFirstReply(CATS, "name_en", "A" + tag, "B" + tag, t -> {
            tap(rv, t, R.id.ivAdminCatOptions);
            click(inDialog(R.id.btnDeleteCategory));
        });
        idleUntil(() -> row(rv, "A" + tag) == null && row(rv, "B" + tag) == null);
        assertNotNull(row(rv, "C" + tag));
    }

    @Test
    public void manufacturersAreAddedSearchedToggledEditedDeletedAndListTheirProducts() throws Exception {
        String tag = TestSupport.newMobile();
        ActivityController<? extends Activity> list = open(dashboard(), R.id.cardAddCompany);
        Activity mans = list.get();
        Activity add = open(mans, R.id.fabAddManufacturer).get();
        pickImage(add, R.id.btnPickLogo);
        // ids and values are paired by index.
        int[] ids = {R.id.etCompanyNameEn, R.id.etCompanyNameBn, R.id.etOriginCountry, R.id.etPriority};
        String[] values = {"Firm" + tag, "কোম্পানি" + tag, "Nepal", "5"};
        for (int i = 0; i < ids.length; i++) type(add, ids[i], values[i]);
        submit(add, R.id.btnSaveManufacturer);
        JSONObject firm = find(MANS, "name_en", "Firm" + tag);
        assertTrue(firm.getString("image").startsWith("uploads/manufacturers/"));
        // categoryAndMaker also adds a "Maker" manufacturer. Only its category id is used here,
        // and the products are attached to Firm.
        int cat = categoryAndMaker(tag)[0];
        // An active product with stock 5 and an inactive one with stock 0 give the row's counts:
        // total 2, active 1, inactive 1, in stock 1.
        product("InStock" + tag, cat, firm.getInt("id"), "5", "active");
        product("Gone" + tag, cat, firm.getInt("id"), "0", "inactive");

        list.pause().resume();
        RecyclerView rv = mans.findViewById(R.id.rvAdminManufacturers);
        // The lower-case query still finds "Firm"+tag, and the unique tag leaves exactly one row.
        type(mans, R.id.etSearchManufacturer, "firm" + tag);
        idleUntil(() -> rv.getAdapter().getItemCount() == 1 && row(rv, "Firm" + tag) != null);
        assertTrue(has(row(rv, "Firm" + tag),
                String.format(Locale.getDefault(), "টোটাল: %d | অ্যাক্টিভ: %d | ইনেক্টিভ: %d | স্টক: %d", 2, 1, 1, 1)));
        tap(rv, "Firm" + tag, R.id.switchCompFeatured);
        idleUntil(() -> find(MANS, "name_en", "Firm" + tag).optInt("is_featured") == 1);
        // A featured, active manufacturer is still in the customer list; turning its status off
        // then removes it.
        assertNotNull(find(CUSTOMER_MANS, "name_en", "Firm" + tag));
        tap(rv, "Firm" + tag, R.id.switchCompStatus);
        idleUntil(() -> find(CUSTOMER_MANS, "name_en", "Firm" + tag) == null);

        // Clicking the manufacturer's row opens its product list, which includes inactive
        // products.
        Activity products = open(mans, row(rv, "Firm" + tag)).get();
        RecyclerView prv = products.findViewById(R.id.rvManufacturerProducts);
        idleUntil(() -> prv.getAdapter().getItemCount() == 2);
        // The chips filter without a reload, which is why no wait comes before these asserts.
        // Inactive keeps only Gone, and in-stock keeps only InStock (stock 5 against 0).
        click(products, R.id.chipInactive);
        assertTrue(prv.getAdapter().getItemCount() == 1 && row(prv, "Gone" + tag) != null);
        click(products, R.id.chipInStock);
        assertTrue(prv.getAdapter().getItemCount() == 1 && row(prv, "InStock" + tag) != null);

        tap(rv, "Firm" + tag, R.id.ivAdminCompOptions);
        // The manufacturer options dialog uses the btnEditCategory and btnDeleteCategory ids.
        Activity edit = open(mans, inDialog(R.id.btnEditCategory)).get();
        assertEquals("5", text(edit, R.id.etPriority));
        type(edit, R.id.etOriginCountry, "Bhutan");
        submit(edit, R.id.btnSaveManufacturer);
        assertEquals("Bhutan", find(MANS, "name_en", "Firm" + tag).getString("origin_country"));
        // Changing only the origin country must leave the stored priority at 5.
        assertEquals("5", find(MANS, "name_en", "Firm" + tag).getString("priority"));

        list.pause().resume();
        // Waiting for a row showing the new country confirms the list reloaded after the edit.
        idleUntil(() -> row(rv, "Bhutan") != null);
        tap(rv, "Firm" + tag, R.id.ivAdminCompOptions);
        click(inDialog(R.id.btnDeleteCategory));
        positive();
        idleUntil(() -> row(rv, "Firm" + tag) == null);
        assertNull(find(MANS, "name_en", "Firm" + tag));
    }

    @Test
    public void manufacturerToggledWhileAnEarlierDeleteIsPendingChangesItsOwnRow() throws Exception {
        String tag = TestSupport.newMobile();
        for (String t : new String[] {"A", "B"}) {
            TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", t + tag, "name_bn", "bn" + t + tag);
        }
        Activity mans = open(dashboard(), R.id.cardAddCompany).get();
        RecyclerView rv = mans.findViewById(R.id.rvAdminManufacturers);
        // The search narrows the list to this test's two manufacturers.
        type(mans, R.id.etSearchManufacturer, tag);
        settle(rv, "B" + tag);
        tap(rv, "A" + tag, R.id.ivAdminCompOptions);
        click(inDialog(R.id.btnDeleteCategory));
        // B's featured switch is tapped after A's delete is confirmed but before its reply
        // arrives, so B's position may shift under the pending removal.
        deleteThenBeforeItsReply(MANS, "name_en", "A" + tag, () -> tap(rv, "B" + tag, R.id.switchCompFeatured));
        idleUntil(() -> "সফলভাবে আপডেট হয়েছে".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(rv, "A" + tag));
        // The featured flag must land on B itself and not on a row that moved after A was removed.
        assertEquals(1, find(MANS, "name_en", "B" + tag).optInt("is_featured"));
    }

    @Test
    public void productIsAddedWithAnImageAnnouncedAndReachesTheCustomer() throws Exception {
        String tag = TestSupport.newMobile();
        int[] catMaker = categoryAndMaker(tag);
        Activity add = open(open(dashboard(), R.id.cardAddProduct).get(), R.id.fabAddProduct).get();
        // The entries are matched by either English or Bangla name, since the label shown depends
        // on the locale.
        select(add.findViewById(R.id.spinnerCategory), "Cat" + tag, "bn" + tag);
        select(add.findViewById(R.id.spinnerManufacturer), "Maker" + tag, "bn" + tag);
        int[] ids = {R.id.etProdName, R.id.etProdGeneric, R.id.etProdPackSize, R.id.etProdProductType, R.id.etProdMrp,
            R.id.etProdPurchasePrice, R.id.etProdSellingPrice, R.id.etProdStock};
        String[] values = {"Napa" + tag, "Paracetamol", "10s", "Tablet", "100", "70", "90", "50"};
        for (int i = 0; i < ids.length; i++) type(add, ids[i], values[i]);
        // The shown discount, 10.00%, equals (100−90)/100 from the MRP and selling price typed
        // above.
        assertTrue(text(add, R.id.ProdDiscount).startsWith("10.00%"));
        pickImage(add, R.id.btnSelectImage);
        submit(add, R.id.btnSubmitProduct);

        // The customer query filters by category id in the query string, and the product must keep
        // the picked manufacturer.
        JSONObject p = find("Product/get_products_by_category.php?category_id=" + catMaker[0], "name", "Napa" + tag);
        assertEquals(catMaker[1], p.getInt("manufacturer_id"));
        assertTrue(p.getString("image").startsWith("uploads/products/"));
        // This waits until a push record carries both the new-product text and the product's
        // quoted name.
        idleUntil(() -> pushes().contains("নতুন পণ্য যুক্ত হয়েছে!") && pushes().contains("'Napa" + tag + "'"));
    }

    @Test
    public void productsAreSearchedToggledEditedAndDeleted() throws Exception {
        String tag = TestSupport.newMobile();
        int[] catMaker = categoryAndMaker(tag);
        product("Seclo" + tag, catMaker[0], catMaker[1], "20", "active");
        Activity list = open(dashboard(), R.id.cardAddProduct).get();
        RecyclerView rv = list.findViewById(R.id.rvAdminProducts);
        idleUntil(() -> rv.getAdapter() != null);
        // The lower-case query matches the generic name "GenericSeclo"+tag. The count is checked
        // without waiting, so the filter runs locally.
        type(list, R.id.etAdminSearch, "genericseclo" + tag);
        assertEquals(1, rv.getAdapter().getItemCount());
        // A query matching nothing shows the empty-state layout.
        type(list, R.id.etAdminSearch, "nothing" + tag);
        assertEquals(View.VISIBLE, list.findViewById(R.id.layoutAdminEmpty).getVisibility());
        type(list, R.id.etAdminSearch, "seclo" + tag);

        // Tapping the row itself (id 0) opens a sheet. Its bsStatus item switches the product to
        // inactive, and after clicking bsTimestamps is_featured becomes 1.
        tap(rv, "Seclo" + tag, 0);
        click(inDialog(R.id.bsStatus));
        idleUntil(() -> has(row(rv, "Seclo" + tag), "Inactive"));
        tap(rv, "Seclo" + tag, 0);
        click(inDialog(R.id.bsTimestamps));
        idleUntil(() -> find(PRODUCTS, "name", "Seclo" + tag).optInt("is_featured") == 1);
        assertEquals("inactive", find(PRODUCTS, "name", "Seclo" + tag).getString("status"));

        tap(rv, "Seclo" + tag, R.id.Action);
        Activity edit = open(list, inDialog(R.id.cardActionEdit)).get();
        // This waits until the edit form has preselected a manufacturer whose label ends with the
        // tag, so the save keeps it.
        idleUntil(() -> String.valueOf(((Spinner) edit.findViewById(R.id.spinnerManufacturer)).getSelectedItem()).endsWith(tag));
        // 99999999999 is above Integer.MAX_VALUE (2147483647), so it cannot be an int stock. The
        // form refuses it with a toast and stays open.
        type(edit, R.id.etProdStock, "99999999999");
        click(edit, R.id.btnSubmitProduct);
        assertEquals("স্টকে সঠিক পূর্ণ সংখ্যা দিন!", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.etProdStock, "80");
        submit(edit, R.id.btnSubmitProduct);
        JSONObject p = find(PRODUCTS, "name", "Seclo" + tag);
        assertEquals(80, p.getInt("stock_quantity"));
        assertEquals(catMaker[1], p.getInt("manufacturer_id"));
        // Raising the stock from 20 to 80 announces 60 new pieces, and 60 = 80 − 20.
        idleUntil(() -> pushes().contains("'Seclo" + tag + "' প্রোডাক্টের নতুন স্টক এসে পৌঁছেছে (60 পিস"));

        tap(rv, "Seclo" + tag, R.id.Action);
        click(inDialog(R.id.cardActionDelete));
        positive();
        idleUntil(() -> row(rv, "Seclo" + tag) == null);
        assertNull(find(PRODUCTS, "name", "Seclo" + tag));
    }

    @Test
    public void productToggledWhileAnEarlierDeleteIsPendingChangesItsOwnRow() throws Exception {
        String tag = TestSupport.newMobile();
        int[] catMaker = categoryAndMaker(tag);
        product("First" + tag, catMaker[0], catMaker[1], "20", "active");
        product("Second" + tag, catMaker[0], catMaker[1], "20", "active");
        Activity list = open(dashboard(), R.id.cardAddProduct).get();
        RecyclerView rv = list.findViewById(R.id.rvAdminProducts);
        idleUntil(() -> rv.getAdapter() != null);
        type(list, R.id.etAdminSearch, tag);
        tap(rv, "Second" + tag, R.id.Action);
        click(inDialog(R.id.cardActionDelete));
        // The step opens First's row sheet and toggles its status. It is queued before Second's
        // delete reply.
        deleteThenBeforeItsReply(PRODUCTS, "name", "Second" + tag, () -> {
            tap(rv, "First" + tag, 0);
            click(inDialog(R.id.bsStatus));
        });
        idleUntil(() -> row(rv, "Second" + tag) == null && has(row(rv, "First" + tag), "Inactive"));
    }

    @Test
    public void noticeWithImageGoesToAllAndShowsOnTheCustomersHomeAndOneGoesToOneUser() throws Exception {
        String tag = TestSupport.newMobile();
        DashboardActivity hub = dashboard();
        JSONObject customer = TestSupport.registerUser(TestSupport.newMobile(), "secret1");
        String id = "" + customer.getInt("user_id");
        // On the first pass an image is picked and no user id is given; on the second pass the
        // notice is addressed to the new customer.
        for (int i = 0; i < 2; i++) {
            Activity send = open(hub, R.id.cardNotification).get();
            if (i == 0) pickImage(send, R.id.cardSelectImage);
            else type(send, R.id.etTargetUserId, id);
            type(send, R.id.etNoticeTitle, "Notice" + i + tag);
            type(send, R.id.etNoticeMessage, "Message" + i + tag);
            if (i == 1) { // a phone number in place of the id is refused and the form stays open
                type(send, R.id.etTargetUserId, "+8801812345678");
                click(send, R.id.btnSendNotice);
                assertEquals("সঠিক ইউজার আইডি দিন!", ShadowToast.getTextOfLatestToast());
                type(send, R.id.etTargetUserId, id);
            }
            submit(send, R.id.btnSendNotice);
        }
        // The last row in the notices table is the second, targeted notice.
        List<JSONObject> notices = stubs.Db.all("notices");
        JSONObject toOne = notices.get(notices.size() - 1);
        // The user id and image_url are joined so that both are compared in one assertion.
        assertEquals(id + ",", toOne.getInt("user_id") + "," + toOne.getString("image_url"));

        // The profile is marked complete both on the backend and in the logged-in session, so
        // start lands on MainActivity as asserted.
        TestSupport.post("Account/update_user_info.php", "user_id", id, "pharmacy_name", "Care");
        TestSupport.logIn(customer.put("is_info_completed", true));
        assertTrue(TestSupport.start() instanceof MainActivity);
        // The home screen shows a notice in a dialog once it loads, so the test waits for a dialog
        // holding the notice title view.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && inDialog(R.id.tvNoticeTitle) != null);
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        // The popup shows the broadcast notice, not the one sent to a single user, and its image
        // view is visible.
        assertEquals("Notice0" + tag, ((TextView) popup.findViewById(R.id.tvNoticeTitle)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.ivNoticeImage).getVisibility());
    }

    // ---- steps ----

    /** Logs the seeded admin in and follows the app's start to the dashboard. */
    private static DashboardActivity dashboard() throws Exception {
        // The admin session is stored first, so start opens the dashboard instead of the login
        // screen.
        TestSupport.logInAdmin();
        return (DashboardActivity) TestSupport.start();
    }

    /** Picks the spinner entry shown by either name (English or Bangla, per the locale), as a tap does. */
    private static void select(Spinner spinner, String en, String bn) {
        // The adapter is filled after the form loads its lists, so without this wait no entry
        // would match.
        idleUntil(() -> spinner.getAdapter() != null);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (en.equals(item) || bn.equals(item)) {
                spinner.setSelection(i);
                // setSelection does not notify the listener at once, so the listener is called
                // directly and the form reacts now, as it would to a tap.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        // If no entry matches, the test fails with the English name as the message.
        throw new AssertionError(en);
    }

    /** Adds a product as the admin's product form does. */
    private static void product(String name, int cat, int man, String stock, String status) throws Exception {
        // The prices and type are fixed; only the name, ids, stock and status vary. The generic
        // name is "Generic" followed by the name, which the search test relies on.
        TestSupport.post("Product/add_product.php", "name", name, "generic_name", "Generic" + name, "pack_size", "10s",
                "product_type", "Tablet", "mrp", "10", "purchase_price", "7", "selling_price", "9", "category_id", "" + cat,
                "manufacturer_id", "" + man, "stock_quantity", stock, "status", status, "is_featured", "0");
    }

    /** Waits for the row, then lets the list's second load arrive too (onCreate and onResume both load). */
    private static void settle(RecyclerView rv, String text) {
        idleUntil(() -> row(rv, text) != null);
        TestSupport.idleTurns(25);
    }

    /** Confirms the delete in the open dialog, then runs the step, which so goes out before the delete's reply reaches the app. */
    private static void deleteThenBeforeItsReply(String tail, String field, String deleted, Runnable step) throws Exception {
        // Idling first lets the confirm dialog show and clears any earlier tasks, so the next
        // runOneTask runs only the confirm.
        shadowOf(Looper.getMainLooper()).idle();
        positive();
        // The step is posted after the confirm's task and ahead of the delete's reply, so the next
        // idle runs it before that reply is handled.
        new Handler(Looper.getMainLooper()).post(step);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the confirm only (dialog buttons answer through the looper)
        waitGone(tail, field, deleted);
    }

    /** Waits, without handing the app its replies, until the stand-in has dropped the row, so its reply is queued. */
    private static void waitGone(String tail, String field, String value) throws Exception {
        // The backend is polled for up to 500 × 20 ms, 10 seconds, while the main looper is left
        // alone so the reply stays undelivered.
        for (int i = 0; i < 500 && find(tail, field, value) != null; i++) Thread.sleep(20);
        Thread.sleep(200);
    }

    /** Confirms both deletes before the first one's reply reaches the app, which gets that reply before the second's. */
    private static void deleteBothBeforeTheFirstReply(String tail, String field, String first, String second,
            Consumer<String> askToDelete) throws Exception {
        // The first dialog is idled into view before it is confirmed.
        askToDelete.accept(first);
        shadowOf(Looper.getMainLooper()).idle();
        positive();
        // B's row is still listed because A's removal has not been delivered, so B can be opened
        // and confirmed while A's confirm sits in the queue.
        askToDelete.accept(second);
        positive();
        // B's confirm stays queued and runs at the next idle, after A's request has gone out.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the first confirm only: its request goes out
        waitGone(tail, field, first);
    }

    /**
     * android.R.id.button1 is an AlertDialog's positive button.
     */
    private static void positive() {
        click(inDialog(android.R.id.button1));
    }

    private static View inDialog(int id) {
        // This always looks in the most recently shown dialog, so the caller must have just opened
        // the right one.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The list row (laid out, scrolled to) that shows the text, or null. */
    private static View row(RecyclerView rv, String text) {
        if (rv.getAdapter() == null) return null;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // A RecyclerView only binds rows near its visible area, so each position is scrolled
            // to and laid out at a fixed 480×800 before its holder is looked up.
            rv.scrollToPosition(i);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // has finds the text anywhere in the row's view tree, so a row matches on any label it
            // shows. The first match is returned.
            if (h != null && has(h.itemView, text)) return h.itemView;
        }
        return null;
    }

    private static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private static void click(View v) {
        v.performClick();
    }

    /** Clicks the view (or, for id 0, the row itself) in the list row that shows the text. */
    private static void tap(RecyclerView rv, String text, int id) {
        View r = row(rv, text);
        // Id 0 clicks the row itself, which opens the product sheet.
        click(id == 0 ? r : r.findViewById(id));
    }

    /** Clicks the form's save button and waits for the form to close on the stand-in's answer. */
    private static void submit(Activity form, int id) {
        click(form, id);
        // The form finishes only after the backend accepts the save, so this wait also covers the
        // request.
        idleUntil(form::isFinishing);
    }

    /** What the stand-in was asked to push to the customers' devices. */
    private static String pushes() {
        // The whole notifications table is turned into one string, so callers can search it with
        // contains.
        return stubs.Db.all("notifications").toString();
    }

    /** Adds a category and a manufacturer named after the tag, as their admin forms do, and returns their ids. */
    private static int[] categoryAndMaker(String tag) throws Exception {
        // Both entries use the Bangla name "bn"+tag, which is what the banner and product
        // dropdowns are matched on.
        TestSupport.post("Category/insert_category.php", "name_en", "Cat" + tag, "name_bn", "bn" + tag);
        TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", "Maker" + tag, "name_bn", "bn" + tag);
        return new int[] {find(CATS, "name_en", "Cat" + tag).getInt("id"), find(MANS, "name_en", "Maker" + tag).getInt("id")};
    }

    /** The row, in the list the stand-in's endpoint answers, whose field has the value, or null. */
    private static JSONObject find(String tail, String field, String value) {
        try {
            // The endpoint is posted with no fields, and every array under any key of the reply is
            // searched, so replies that wrap their list under different keys all work.
            JSONObject reply = TestSupport.post(tail);
            for (Iterator<String> k = reply.keys(); k.hasNext(); ) {
                JSONArray rows = reply.optJSONArray(k.next());
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    // optString turns a missing field into text and numbers into strings, so ids
                    // and names are both compared as text.
                    if (value.equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Checked exceptions are rethrown as AssertionError, so find can be called inside
            // idleUntil lambdas.
            throw new AssertionError(e);
        }
    }
}
