/*
 * Robolectric tests that drive the customer catalogue screens from the app's first activity. Each
 * test seeds a category, a manufacturer and three products through HTTP posts to admin endpoints.
 * It then registers, profiles and logs in a fresh user, starts the app, and checks what lists,
 * sheets, toasts and follow-on activities show. The fields cat, man and userId are filled by the
 * seeding and login helpers and read by later ones, so catalogue() must run before product(), and
 * main() before awaitCart(). Rows are found by scrolling RecyclerViews and polling the main looper
 * through TestSupport.idleUntil.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.android.volley.RequestQueue;
import com.brivodor.app.Fragment.HomeAdapter;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.tabs.TabLayout;
import com.brivodor.app.Product.CategoryProductsActivity;
import com.brivodor.app.Product.ManufacturerProductsActivity;
import com.brivodor.app.Product.ProductDetailActivity;
import com.brivodor.app.Product.SearchFilterActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer's catalogue, from the app's start, on data put into the stand-in as the admin screens do. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Every seeded name and every expected text carries this suffix, so lookups match only this
     * instance's rows. The search tests type it on its own to hit all three products at once. It
     * is taken from a fresh mobile number with its first three characters dropped.
     */
    private final String tag = TestSupport.newMobile().substring(3);
    /**
     * These match the names product() builds, which are the base name followed by the tag.
     */
    private final String alpha = "Alpha" + tag, beta = "Beta" + tag, gamma = "Gamma" + tag;
    /**
     * JUnit 4 builds a new instance for each test, so these belong to one test. cat and man come
     * from catalogue() through add(), and userId comes from main() and is used by awaitCart().
     */
    private int cat, man, userId;

    @Test
    public void homeShowsBannersSlidersSectionsAndTheAtoZGrid() throws Exception {
        catalogue();
        TestSupport.post("Banner/add_banner.php", "title", "Ban" + tag, "banner_type", "none", "image", "aW1hZ2U=");
        MainActivity main = main();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        // The header is always row 0, so a count above 1 means the home data has arrived and been
        // bound.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 1);
        // Row 0 is the header that holds the banner pager, its tab indicator and the category and
        // manufacturer sliders.
        View header = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, header.findViewById(R.id.layoutBannerContainer).getVisibility());
        int banners = ((ViewPager2) header.findViewById(R.id.viewPagerBanners)).getAdapter().getItemCount();
        assertTrue(banners > 0);
        // The indicator must have exactly one tab per banner page.
        assertEquals(banners, ((TabLayout) header.findViewById(R.id.tabLayoutIndicator)).getTabCount());
        // The sliders show name_bn, not name_en, in the default language.
        item(header.findViewById(R.id.layoutCategorySlider).findViewById(R.id.rvHorizontalProducts), "বিভাগ" + tag);
        item(header.findViewById(R.id.layoutManufacturerSlider).findViewById(R.id.rvHorizontalProducts), "কোম্পানি" + tag);
        // item() returns the section row found by its title, and that row's nested list must hold
        // at least one product.
        assertTrue(((RecyclerView) item(rv, main.getString(R.string.section_high_discount)).findViewById(R.id.rvHorizontalProducts))
                .getAdapter().getItemCount() > 0);
        item(item(rv, main.getString(R.string.section_latest)).findViewById(R.id.rvHorizontalProducts), gamma);
        View card = item(rv, alpha);
        // Alpha sells at 80 against an MRP of 100, so the card shows ৳80.00, MRP ৳100.00 and 20.0%
        // OFF. Its stock of 50 shows as In Stock.
        for (String s : new String[] {"GenAlpha" + tag, "Tablet", "Pack: 10 pcs", "৳80.00", "MRP: ৳100.00", "20.0% OFF", "In Stock"}) {
            assertNotNull(s, find(card, s));
        }
    }

    @Test
    public void aToZGridLoadsTheNextPageOnScrollAndStopsAfterTheLastPage() throws Exception {
        catalogue();
        // This adds 31 products (Page10 to Page40) on top of the three, so at least 34 exist and
        // the grid needs more than one 30-row page.
        for (int i = 10; i < 41; i++) product("Page" + i, "50", "20");
        // The count covers every active product the server lists, including other tests' rows,
        // because one huge page returns them all.
        int total = TestSupport.post("Product/get_home_products.php", "page", "1", "limit", "100000").getJSONArray("all_products_az").length();
        RecyclerView rv = main().findViewById(R.id.rvHome);
        View bar = ((View) rv.getParent()).findViewById(R.id.bottomLazyProgressBar);
        HomeAdapter home = (HomeAdapter) rv.getAdapter();
        // The first page holds 30 rows, or fewer when the whole catalogue is smaller.
        TestSupport.idleUntil(() -> home.getTotalProductCount() == Math.min(total, 30));
        int pages = 1;
        while (true) {
            // Scrolling far past the end triggers the next page. A visible lazy bar means a
            // request went out; no bar means nothing is left to load.
            rv.scrollBy(0, 100000);
            if (bar.getVisibility() != View.VISIBLE) break;
            // This is the count expected once this page lands. With a total of 64, the loop
            // expects 60 and then 64.
            int loaded = Math.min(total, 30 * ++pages);
            TestSupport.idleUntil(() -> bar.getVisibility() != View.VISIBLE && home.getTotalProductCount() == loaded);
        }
        assertEquals(total, home.getTotalProductCount());
        // With a total of 64, pages end at 3: 30, 60 and 64 rows. The next scroll shows no bar,
        // which matches 64/30+1.
        assertEquals(total / 30 + 1, pages);
        // The grid's footer row reports how many products are loaded.
        item(rv, "(" + total + "টি ঔষধ লোড হয়েছে)");
    }

    @Test
    public void aToZPagingRetriesAFailedPageAndRestartsFromTheFirstAfterNoNetwork() throws Exception {
        catalogue();
        // total() is queried again on each pass, so products are added only until the server holds
        // more than one 30-row page.
        for (int i = 10; total() <= 30; i++) product("Page" + i, "50", "20");
        int total = total();
        MainActivity main = main();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        HomeAdapter home = (HomeAdapter) rv.getAdapter();
        // Only the first page loads at start, whatever the total.
        TestSupport.idleUntil(() -> home.getTotalProductCount() == 30);
        // No network for the second page, then a retry: the first page comes back, with the header, not the second.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Robolectric reports no active network when this is null.
        shadowOf(cm).setActiveNetworkInfo(null);
        rv.scrollBy(0, 100000);
        // With no network, asking for the second page swaps the grid for the empty-state layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutHomeEmpty).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        main.findViewById(R.id.btnRetryHome).performClick();
        // The retry reloads from page one, so the count returns to 30 rather than growing to 60.
        TestSupport.idleUntil(() -> rv.getVisibility() == View.VISIBLE && home.getTotalProductCount() == 30);
        // The whole page laid out but 20 px, so that a 20 px scroll asks for the next page with the title row in view.
        int height = layout(rv, 100000).getChildAt(rv.getChildCount() - 1).getBottom() - 20;
        TestSupport.unreachable(() -> {
            // Inside this block the server cannot be reached, so this 20 px scroll's page request
            // fails. The wait ends once the lazy bar hides again.
            layout(rv, height).scrollBy(0, 20);
            View bar = main.findViewById(R.id.bottomLazyProgressBar);
            TestSupport.idleUntil(() -> bar.getVisibility() != View.VISIBLE);
        });
        // Scrolling back up and down again re-triggers the failed page, now with the server
        // reachable.
        layout(rv, height).scrollBy(0, -20);
        rv.scrollBy(0, 20);
        // After the second page the count is 60, or the total when that is smaller.
        TestSupport.idleUntil(() -> home.getTotalProductCount() == Math.min(total, 60));
        // The title row stays in view at this height, so its count text can be read without
        // scrolling.
        assertEquals("(" + home.getTotalProductCount() + "টি ঔষধ লোড হয়েছে)", text(layout(rv, height), R.id.tvTotalProductsCount));
    }

    @Test
    public void homeShowsNoNetworkAndLoadFailureStatesAndRetries() throws Exception {
        catalogue();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network goes away before the activity starts, so the first home load finds no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = main();
        TextView message = main.findViewById(R.id.tvEmptyMessage);
        assertEquals(main.getString(R.string.msg_no_internet_home), message.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is up again but the server cannot be reached: requests go to a closed proxy port.
        TestSupport.unreachable(() -> {
            main.findViewById(R.id.btnRetryHome).performClick();
            TestSupport.idleUntil(() -> message.getText().toString().equals(main.getString(R.string.msg_data_load_fail)));
        });
        // Outside the unreachable block the server answers, so this retry fills the grid and hides
        // the empty state.
        main.findViewById(R.id.btnRetryHome).performClick();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        item(rv, alpha);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutHomeEmpty).getVisibility());
    }

    @Test
    public void bannerTapOpensCategoryOrManufacturerProductsByTypeAndTarget() throws Exception {
        catalogue();
        // Each pair is a banner type and its target id. The third is typed none, so its target
        // should open nothing.
        String[][] banners = {{"category", "" + cat}, {"manufacturer", "" + man}, {"none", "" + cat}};
        for (int i = 0; i < 3; i++) {
            // Every banner gets sort order 0. tapBanner reads the pager position from the server's
            // banner order instead of assuming one.
            TestSupport.post("Banner/add_banner.php", "title", "Ban" + i + tag, "sort_order", "0", "banner_type", banners[i][0],
                    "target_id", banners[i][1], "image", "aW1hZ2U=");
        }
        MainActivity main = main();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 1);
        ViewPager2 pager = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewPagerBanners);
        // TestSupport.next yields the activity the tap started, which is then checked by its
        // class.
        CategoryProductsActivity byCategory = (CategoryProductsActivity) TestSupport.next(tapBanner(main, pager, "Ban0" + tag));
        assertEquals("Ban0" + tag, text(byCategory, R.id.tvHeaderTitle));
        // Both lists show the three seeded products in name order.
        assertEquals(Arrays.asList(alpha, beta, gamma), names(byCategory.findViewById(R.id.rvCategoryProducts)));
        ManufacturerProductsActivity byMaker = (ManufacturerProductsActivity) TestSupport.next(tapBanner(main, pager, "Ban1" + tag));
        assertEquals("Ban1" + tag, text(byMaker, R.id.tvManHeaderTitle));
        assertEquals(Arrays.asList(alpha, beta, gamma), names(byMaker.findViewById(R.id.rvManProducts)));
        tapBanner(main, pager, "Ban2" + tag);
        // A banner of type none starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void categoriesTabOpensACategorysProductsWithLiveSearch() throws Exception {
        catalogue();
        MainActivity main = main();
        main.findViewById(R.id.navCategories).performClick();
        RecyclerView rv = main.findViewById(R.id.rvCategories);
        // The category list shows name_bn, so the row is found by its Bengali name.
        item(rv, "বিভাগ" + tag).performClick();
        Activity list = TestSupport.next(main);
        assertEquals("বিভাগ" + tag, text(list, R.id.tvHeaderTitle));
        liveSearch(list, R.id.etProductSearch, list.findViewById(R.id.rvCategoryProducts), R.id.tvNoProduct);
    }

    @Test
    public void manufacturersTabOpensAManufacturersProductsWithLiveSearch() throws Exception {
        catalogue();
        MainActivity main = main();
        main.findViewById(R.id.navManufacturers).performClick();
        RecyclerView rv = main.findViewById(R.id.rvManufacturers);
        View card = item(rv, "কোম্পানি" + tag);
        // The manufacturer card counts its products, and three were seeded under it.
        assertNotNull(find(card, "3 প্রোডাক্ট"));
        card.performClick();
        Activity list = TestSupport.next(main);
        assertEquals("কোম্পানি" + tag, text(list, R.id.tvManHeaderTitle));
        liveSearch(list, R.id.etManProductSearch, list.findViewById(R.id.rvManProducts), R.id.tvManNoProduct);
    }

    @Test
    public void productDetailShowsItsFieldsAddsWithinStockAndOpensItsCategoryAndManufacturer() throws Exception {
        catalogue();
        Activity list = openCategory(main());
        item(list.findViewById(R.id.rvCategoryProducts), beta).performClick();
        ProductDetailActivity detail = (ProductDetailActivity) TestSupport.next(list);
        int[] ids = {R.id.tvDetailProductName, R.id.tvProductType, R.id.tvDetailGenericName, R.id.tvDetailPackSize,
            R.id.tvDetailSellingPrice, R.id.tvDetailDiscountBadge, R.id.tvDetailStockStatus, R.id.tvDetailCategoryName,
            R.id.tvDetailManufacturerName};
        // Beta sells at 5 against an MRP of 100, which gives 95% OFF. Its stock of 2 shows as
        // Limited Stock.
        String[] shown = {beta, "Tablet", "GenBeta" + tag, detail.getString(R.string.label_pack_size_prefix) + "10 pcs", "৳5.00",
            "95% OFF", "Limited Stock", "বিভাগ" + tag, "কোম্পানি" + tag};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(detail, ids[i]));
        View add = detail.findViewById(R.id.btnDetailAddToCart);
        add.performClick();
        // The first add puts one in the cart.
        assertEquals(detail.getString(R.string.format_added_to_cart, beta), ShadowToast.getTextOfLatestToast());
        add.performClick();
        add.performClick();
        // The second add raises the quantity to the stock of 2, so the third is refused with the
        // insufficient-stock toast.
        assertEquals(detail.getString(R.string.toast_stock_insufficient), ShadowToast.getTextOfLatestToast());
        // The server-side cart ends at 2, the stock limit.
        awaitCart(beta, 2);
        detail.findViewById(R.id.btnDetailCategoryTag).performClick();
        assertEquals("বিভাগ" + tag, text(TestSupport.next(detail), R.id.tvHeaderTitle));
        detail.findViewById(R.id.btnDetailManufacturerTag).performClick();
        assertEquals("কোম্পানি" + tag, text(TestSupport.next(detail), R.id.tvManHeaderTitle));
    }

    @Test
    public void stockCodeColoursTheBadgeAndOnlyOutOfStockCannotBeAdded() throws Exception {
        catalogue();
        Activity list = openCategory(main());
        RecyclerView rv = list.findViewById(R.id.rvCategoryProducts);
        // Each entry gives a product, its expected badge colour and whether quick add is enabled.
        // The stocks are 50, 2 and 0, so only Gamma's button is disabled.
        String[][] codes = {{alpha, "#2E7D32", "true"}, {beta, "#E65100", "true"}, {gamma, "#C62828", "false"}};
        for (String[] c : codes) {
            View card = item(rv, c[0]);
            assertEquals(Color.parseColor(c[1]), ((TextView) card.findViewById(R.id.tvStockStatus)).getCurrentTextColor());
            assertEquals(Boolean.parseBoolean(c[2]), card.findViewById(R.id.btnQuickAddToCart).isEnabled());
        }
        item(rv, gamma).performClick();
        ProductDetailActivity detail = (ProductDetailActivity) TestSupport.next(list);
        assertFalse(detail.findViewById(R.id.btnDetailAddToCart).isEnabled());
        // In the detail screen an out-of-stock product disables the add button and relabels it.
        assertEquals(detail.getString(R.string.btn_stock_out), text(detail, R.id.btnDetailAddToCart));
    }

    @Test
    public void quickAddSheetWritesTheChosenQuantityToTheCart() throws Exception {
        catalogue();
        MainActivity main = main();
        RecyclerView rv = main.findViewById(R.id.rvHome);
        Dialog sheet = quickAdd(rv, alpha);
        assertEquals("কোম্পানি" + tag, text(sheet, R.id.tvSheetManufacturer));
        sheet.findViewById(R.id.btnSheetPlus).performClick();
        sheet.findViewById(R.id.btnSheetPlus).performClick();
        sheet.findViewById(R.id.btnSheetMinus).performClick();
        // The counter starts at 1, so plus, plus, minus leaves 2. It is shown zero-padded to two
        // digits.
        assertEquals("02", text(sheet, R.id.tvSheetQtyCounter));
        sheet.findViewById(R.id.btnSheetAddToOrder).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(alpha + " (2 Pcs) কার্টে আপডেট হয়েছে!", ShadowToast.getTextOfLatestToast());
        // Reopening the sheet starts from the quantity already in the cart, not from 1.
        assertEquals("02", text(quickAdd(rv, alpha), R.id.tvSheetQtyCounter));
        sheet = quickAdd(rv, beta);
        // Minus at 1 keeps the quantity at 1, as awaitCart(beta, 1) confirms later.
        sheet.findViewById(R.id.btnSheetMinus).performClick();
        sheet.findViewById(R.id.btnSheetBuyNow).performClick();
        assertEquals("অর্ডার প্রসেস করা হচ্ছে...", ShadowToast.getTextOfLatestToast());
        awaitCart(alpha, 2);
        awaitCart(beta, 1);
    }

    @Test
    public void searchRunsLiveFromTwoLettersAndKeepsAHistory() throws Exception {
        catalogue();
        MainActivity main = main();
        SearchFilterActivity search = openSearch(main);
        RecyclerView rv = search.findViewById(R.id.rvSearchAndHistory);
        EditText field = search.findViewById(R.id.etDedicatedSearch);
        field.setText("a");
        // One letter runs no search, so the list stays empty and the history header shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, search.findViewById(R.id.layoutHistoryHeader).getVisibility());
        assertEquals(0, rv.getAdapter().getItemCount());
        type(search, tag, alpha, beta, gamma);
        // Matching ignores case, since "beta" + tag finds the product named Beta + tag.
        type(search, "beta" + tag, beta);
        search.findViewById(R.id.ivInputClear).performClick();
        // Clearing the field shows the history, which holds both searches made above.
        assertEquals(2, rv.getAdapter().getItemCount());
        item(rv, tag).performClick();
        // Tapping a history row puts its text back in the field and reruns the search.
        assertEquals(tag, field.getText().toString());
        TestSupport.idleUntil(() -> names(rv).size() == 3);
        search.findViewById(R.id.ivInputClear).performClick();
        item(rv, "beta" + tag).findViewById(R.id.ivItemRemove).performClick();
        // Removing one entry leaves only the other search.
        assertEquals(1, rv.getAdapter().getItemCount());
        search.findViewById(R.id.tvClearAllHistory).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(search.getString(R.string.toast_history_cleared), ShadowToast.getTextOfLatestToast());

        // A search still out when its screen is closed is dropped (the app's queue holds it until then).
        ActivityController<? extends Activity> closing = TestSupport.open(main, R.id.cardSearchTrigger);
        // The queue is stopped, so the search made on the second screen waits in it, unsent, until
        // the screen is gone.
        RequestQueue queue = VolleySingleton.getInstance(main).getRequestQueue();
        boolean[] finished = new boolean[1];
        // The listener flags when any request to search_products.php reports REQUEST_FINISHED,
        // whether it completed or was cancelled.
        RequestQueue.RequestEventListener listener = (request, event) ->
                finished[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("search_products.php");
        queue.stop();
        TestSupport.type(closing.get(), R.id.etDedicatedSearch, tag);
        // One second passes the debounce, so the search request is queued before the screen
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        closing.pause().stop().destroy();
        // The listener is added only after the screen is destroyed, so it sees only what the
        // restarted queue does with the held request.
        queue.addRequestEventListener(listener);
        queue.start();
        TestSupport.idleUntil(() -> finished[0]);
        queue.removeRequestEventListener(listener);
    }

    @Test
    public void filterSheetOrdersByPriceAndPicksAGeneric() throws Exception {
        catalogue();
        SearchFilterActivity search = openSearch(main());
        RecyclerView rv = search.findViewById(R.id.rvSearchAndHistory);
        type(search, tag, alpha, beta, gamma);
        for (int order = 0; order < 2; order++) {
            search.findViewById(R.id.ivDedicatedFilter).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(R.id.btnOrderBy).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, order, 0);
            sheet.findViewById(R.id.btnApplyFilter).performClick();
            // The selling prices are Beta 5, Gamma 60 and Alpha 80.
            List<String> byPrice = order == 0 ? Arrays.asList(beta, gamma, alpha) : Arrays.asList(alpha, gamma, beta);
            TestSupport.idleUntil(() -> names(rv).equals(byPrice));
        }
        search.findViewById(R.id.ivDedicatedFilter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGenericsFilter).performClick();
        // The generics list fills in asynchronously, so the sheet's list view may not exist at
        // first.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rvGenericSelectorList) != null);
        item(ShadowDialog.getLatestDialog().findViewById(R.id.rvGenericSelectorList), "GenGamma" + tag).performClick();
        // Picking a generic writes its name into the search field, and the search then keeps only
        // Gamma.
        assertEquals("GenGamma" + tag, ((EditText) search.findViewById(R.id.etDedicatedSearch)).getText().toString());
        TestSupport.idleUntil(() -> names(rv).equals(Arrays.asList(gamma)));
    }

    @Test
    public void namesFollowTheChosenLanguage() throws Exception {
        catalogue();
        MainActivity main = main();
        main.findViewById(R.id.navProfile).performClick();
        main.findViewById(R.id.menuLangSwitch).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutEnglish).performClick();
        // Switching language restarts the main activity, so the English one is the next started
        // activity.
        MainActivity english = (MainActivity) TestSupport.next(main);
        item(english.findViewById(R.id.rvHome), "High discount");
        english.findViewById(R.id.navCategories).performClick();
        // In English the category list shows name_en.
        item(english.findViewById(R.id.rvCategories), "Cat" + tag).performClick();
        Activity list = TestSupport.next(english);
        item(list.findViewById(R.id.rvCategoryProducts), alpha).performClick();
        assertEquals("Man" + tag, text(TestSupport.next(list), R.id.tvDetailManufacturerName));
    }

    // ---- steps

    private MainActivity main() throws Exception {
        // A fresh mobile number lets each test register a new user. Its id is kept for the cart
        // checks.
        String mobile = TestSupport.newMobile();
        userId = TestSupport.registerUser(mobile, "secret12").getInt("user_id");
        // This fills the user's pharmacy profile before login.
        TestSupport.post("Account/update_user_info.php", "user_id", "" + userId, "pharmacy_name", "Pharmacy " + tag,
                "drug_license_number", "DL" + tag, "division", "Dhaka Division", "district", "Dhaka", "thana", "Savar",
                "custom_area", "Road 1", "google_location_route", "");
        // The user JSON from the login response is handed to TestSupport.logIn before the app
        // starts.
        TestSupport.logIn(TestSupport.post("Account/login.php", "mobile", mobile, "password", "secret12").getJSONObject("user"));
        return (MainActivity) TestSupport.start();
    }

    private static int total() throws Exception {
        // One page with a huge limit returns every A-to-Z product, so the array's length is the
        // full count.
        return TestSupport.post("Product/get_home_products.php", "page", "1", "limit", "100000").getJSONArray("all_products_az").length();
    }

    /** Lays the list out at this height, which it then keeps. */
    private static RecyclerView layout(RecyclerView rv, int height) {
        // Setting the height in the layout params makes later layout passes keep it. The width is
        // fixed at 480 px.
        rv.getLayoutParams().height = height;
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, height);
        return rv;
    }

    /** A category and a manufacturer holding three products: in stock, limited (95% off) and out of stock. */
    private void catalogue() throws Exception {
        // The returned ids are stored so product() can link each product to this category and
        // manufacturer.
        cat = add("Category/insert_category.php", "categories", "name_en", "Cat" + tag, "name_bn", "বিভাগ" + tag);
        man = add("Manufacturer/insert_manufacturer.php", "manufacturers", "name_en", "Man" + tag, "name_bn", "কোম্পানি" + tag,
                "origin_country", "Bangladesh", "priority", "1", "status", "active", "is_featured", "0");
        // Every product has an MRP of 100. Alpha sells at 80 with stock 50, Beta at 5 with stock
        // 2, and Gamma at 60 with stock 0.
        product("Alpha", "80", "50");
        product("Beta", "5", "2");
        product("Gamma", "60", "0");
    }

    private void product(String name, String sell, String stock) throws Exception {
        TestSupport.post("Product/add_product.php", "category_id", "" + cat, "manufacturer_id", "" + man, "name", name + tag,
                "pack_size", "10 pcs", "generic_name", "Gen" + name + tag, "product_type", "Tablet", "mrp", "100",
                "purchase_price", "3", "selling_price", sell, "stock_quantity", stock, "status", "active", "is_featured", "0");
    }

    /** Adds a row through an admin endpoint and returns its id from the admin list. */
    private static int add(String tail, String table, String... fields) throws Exception {
        // The fields go to the insert endpoint as name-value pairs. The first pair must be the
        // name field that is looked up afterwards.
        TestSupport.post(tail, fields);
        // Everything from the first slash onward is replaced. For example,
        // "Category/insert_category.php" becomes "Category/get_admin_categories.php", and the
        // array is read from the key named by table.
        JSONArray rows = TestSupport.post(tail.replaceFirst("/.*", "/get_admin_" + table + ".php")).getJSONArray(table);
        // The loop has no bound. The first row whose first field matches wins, and a missing row
        // ends in a JSONException once the index passes the array's end.
        for (int i = 0; ; i++) if (rows.getJSONObject(i).getString(fields[0]).equals(fields[1])) return rows.getJSONObject(i).getInt("id");
    }

    /** From home: the categories tab, then this test's category. */
    private Activity openCategory(MainActivity main) {
        main.findViewById(R.id.navCategories).performClick();
        RecyclerView rv = main.findViewById(R.id.rvCategories);
        item(rv, "বিভাগ" + tag).performClick();
        // The category row starts its product list, which is returned as the next started
        // activity.
        return TestSupport.next(main);
    }

    private static SearchFilterActivity openSearch(MainActivity main) {
        main.findViewById(R.id.cardSearchTrigger).performClick();
        return (SearchFilterActivity) TestSupport.next(main);
    }

    /** Types the text and waits past the debounce until the search shows these products. */
    private static void type(SearchFilterActivity search, String text, String... found) {
        ((EditText) search.findViewById(R.id.etDedicatedSearch)).setText(text);
        // One second on the main looper passes the search debounce before the results are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wait ends only when the names match the given products exactly and in order.
        TestSupport.idleUntil(() -> names(search.findViewById(R.id.rvSearchAndHistory)).equals(Arrays.asList(found)));
    }

    /** Shows the banner's page (its place among the banners home gets) and taps it. */
    private static Activity tapBanner(MainActivity main, ViewPager2 pager, String title) throws Exception {
        // The banner list is fetched in the order the home endpoint returns it. That order is the
        // pager's page order.
        JSONArray banners = TestSupport.post("Product/get_home_products.php", "page", "1").getJSONArray("banners");
        int page = 0;
        while (!banners.getJSONObject(page).getString("title").equals(title)) page++;
        // Jumping without a smooth scroll places the page at once.
        pager.setCurrentItem(page, false);
        // A condition that is already true just lets the looper run once, so the new page gets
        // bound.
        TestSupport.idleUntil(() -> true);
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(page).itemView.performClick();
        // Returning the activity lets TestSupport.next read the activity the tap started.
        return main;
    }

    private static Dialog quickAdd(RecyclerView rv, String name) {
        item(rv, name).findViewById(R.id.btnQuickAddToCart).performClick();
        // The quick-add button opens the sheet as the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** The list shows the three products; a part of one's generic name keeps only that one, highlighted. */
    private void liveSearch(Activity list, int field, RecyclerView rv, int none) {
        TestSupport.idleUntil(() -> names(rv).equals(Arrays.asList(alpha, beta, gamma)));
        ((EditText) list.findViewById(field)).setText("GENBETA" + tag);
        assertEquals(Arrays.asList(beta), names(rv));
        Spanned generic = (Spanned) ((TextView) item(rv, beta).findViewById(R.id.tvGenericName)).getText();
        // The matched part of the generic name carries exactly one colour span.
        assertEquals(1, generic.getSpans(0, generic.length(), ForegroundColorSpan.class).length);
        ((EditText) list.findViewById(field)).setText("no such medicine");
        assertEquals(View.VISIBLE, list.findViewById(none).getVisibility());
        ((EditText) list.findViewById(field)).setText("");
        // An empty query brings all three products back.
        assertEquals(3, names(rv).size());
    }

    /** Waits past CartManager's debounce until the stand-in's cart holds the product at this quantity. */
    private void awaitCart(String name, int quantity) {
        // Just over 1.5 seconds passes the cart's debounce, so its write reaches the server before
        // the cart is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestSupport.idleUntil(() -> {
            try {
                JSONArray cart = TestSupport.post("Cart/get_cart_products.php", "user_id", "" + userId).getJSONArray("cart_list");
                for (int i = 0; i < cart.length(); i++) {
                    JSONObject row = cart.getJSONObject(i);
                    // The first row with this name decides the result. A different quantity keeps
                    // the wait going.
                    if (row.getString("name").equals(name)) return row.getInt("cart_quantity") == quantity;
                }
                return false;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so they are rethrown wrapped as a
                // test failure.
                throw new AssertionError(e);
            }
        });
    }

    /** The product names a grid shows, in order. */
    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // A hidden list shows nothing and gives an empty list. This is how a grid that has no
        // matches is checked.
        if (rv.getVisibility() != View.VISIBLE) return names;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Scrolling to each position makes its view holder bound before it is read.
            rv.scrollToPosition(i);
            TestSupport.idleUntil(() -> true);
            names.add(text(rv.findViewHolderForAdapterPosition(i).itemView, R.id.tvProductName));
        }
        return names;
    }

    /** Waits for the list row showing this text (scrolling the list to each row in turn) and returns its view. */
    private static View item(RecyclerView rv, String text) {
        View[] row = new View[1];
        TestSupport.idleUntil(() -> {
            // The adapter can still be null before the screen binds its data, and the poll just
            // tries again.
            for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
                // The assignment inside stores the row and yields true, which ends the wait.
                if (h != null && find(h.itemView, text) != null) return (row[0] = h.itemView) != null;
            }
            return false;
        });
        return row[0];
    }

    /** The view showing this text, outside nested lists. */
    private static TextView find(View v, String text) {
        // The check is an exact match on the whole text.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            // The search does not descend into nested RecyclerViews, so the text in a home
            // section's slider does not match the section row.
            TextView t = child instanceof RecyclerView ? null : find(child, text);
            if (t != null) return t;
        }
        return null;
    }
}
