/*
 * Robolectric tests check the admin's promo code, support contact, user list and user detail
 * screens, each by following the change to what the affected customer sees after logging in.
 * Customers and orders are made by posting to server endpoints through TestSupport; the admin side
 * is reached from the dashboard with open, the customer side through home or fromProfile. Pushed
 * notifications are read straight from the notifications table in stubs.Db, where pushes and
 * pushed match them by promo code. Lists are searched by row text after a full layout, so
 * off-screen rows are found too.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.open;
import static com.brivodor.app.TestSupport.text;
import static com.brivodor.app.TestSupport.admin;
import static com.brivodor.app.TestSupport.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.brivodor.app.Dashboard.DashboardActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Admin promos, support contacts, users and user details, each checked where the customer sees it. */
@RunWith(RobolectricTestRunner.class)
public class AdminPeopleTest {

    @Test
    public void promoForOneUserIsPushedListedAndAppliedAtCheckout() throws Exception {
        // Two customers: a is the promo's user and b must not see it.
        JSONObject a = customer("Promo A"), b = customer("Promo B");
        // The code ends with a's mobile from index 4, so runs with new customers get new codes.
        String code = "ONE" + a.getString("mobile").substring(4);
        ActivityController<? extends Activity> list = open(dashboard(), R.id.cardPromoCodes);
        Activity add = open(list.get(), R.id.fabAddPromo).get();
        // Reward 10 as a fixed amount, with a minimum order of 100.
        fill(add, code, "10", "100");
        add.findViewById(R.id.rbFixed).performClick();
        add.findViewById(R.id.etExpiryDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January in DatePickerDialog, so the field must read 2099-01-31.
        picker.updateDate(2099, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> text(add, R.id.etExpiryDate).equals("2099-01-31"));
        // Ticking the specific-user box shows the user search; its adapter fills from the server,
        // so it is awaited.
        add.findViewById(R.id.cbSpecificUser).performClick();
        AutoCompleteTextView users = add.findViewById(R.id.actvSearchUser);
        TestSupport.idleUntil(() -> users.getAdapter() != null);
        // Entries read as mobile then name in brackets; the matching one is picked through the
        // item click listener, as a tap in the dropdown would.
        String entry = a.getString("mobile") + " (" + a.getString("full_name") + ")";
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (entry.equals(users.getAdapter().getItem(i))) users.getOnItemClickListener().onItemClick(null, null, i, i);
        }
        add.findViewById(R.id.btnSavePromo).performClick();
        TestSupport.idleUntil(add::isFinishing);
        // The new promo must produce a notification addressed to a's user id.
        TestSupport.idleUntil(() -> pushed(a.optInt("user_id"), code));
        // The list is paused and resumed so it shows the new promo before its row is searched.
        list.pause().resume();
        TestSupport.idleUntil(() -> row(list.get().findViewById(R.id.rvAdminPromos), code) != null);
        Activity edit = open(list.get(), row(list.get().findViewById(R.id.rvAdminPromos), code).findViewById(R.id.ivEditPromo)).get();
        // Editing must load the saved user back into the search field; saving unchanged must not
        // push again, as the count at the end checks.
        TestSupport.idleUntil(() -> text(edit, R.id.actvSearchUser).equals(entry));
        edit.findViewById(R.id.btnSavePromo).performClick();
        TestSupport.idleUntil(edit::isFinishing);

        // Only a sees the code in the customer's promo list.
        assertNotNull(row(myPromos(a), code));
        assertNull(row(myPromos(b), code));
        // a's cart gets one product priced 200, above the 100 minimum, so the promo applies at
        // checkout and takes off the fixed 10.
        Activity main = home(cartWithOneProduct(a));
        main.findViewById(R.id.navCart).performClick();
        RecyclerView cart = main.findViewById(R.id.rvCartItems);
        TestSupport.idleUntil(() -> cart.getAdapter() != null && cart.getAdapter().getItemCount() > 0);
        main.findViewById(R.id.btnCartCheckout).performClick();
        Activity checkout = TestSupport.next(main);
        ((TextView) checkout.findViewById(R.id.etCheckoutPromo)).setText(code);
        checkout.findViewById(R.id.btnCheckoutApplyPromo).performClick();
        TestSupport.idleUntil(() -> text(checkout, R.id.tvSummaryPromoDiscount).equals("-৳10.00"));
        // One push although the promo was saved twice.
        assertEquals(1, pushes(code));
    }

    @Test
    public void promoForEveryoneIsEditedToInactiveThenDeleted() throws Exception {
        // With no user picked, the push goes out under user id 0 and the customer still sees the
        // promo.
        JSONObject c = customer("Promo C");
        String code = "ALL" + c.getString("mobile").substring(4);
        ActivityController<? extends Activity> list = open(dashboard(), R.id.cardPromoCodes);
        RecyclerView rv = list.get().findViewById(R.id.rvAdminPromos);
        Activity add = open(list.get(), R.id.fabAddPromo).get();
        fill(add, code, "5", "50");
        ((TextView) add.findViewById(R.id.etExpiryDate)).setText("2099-12-31");
        add.findViewById(R.id.btnSavePromo).performClick();
        TestSupport.idleUntil(add::isFinishing);
        TestSupport.idleUntil(() -> pushed(0, code));
        assertNotNull(row(myPromos(c), code));

        list.pause().resume();
        // Row text shows the promo state in brackets.
        TestSupport.idleUntil(() -> has(row(rv, code), "[ACTIVE]"));
        Activity edit = open(list.get(), row(rv, code).findViewById(R.id.ivEditPromo)).get();
        assertEquals(code, text(edit, R.id.etPromoCode));
        assertEquals("2099-12-31", text(edit, R.id.etExpiryDate));
        // Marking it inactive and saving takes it out of the customer's list.
        edit.findViewById(R.id.rbInactive).performClick();
        edit.findViewById(R.id.btnSavePromo).performClick();
        TestSupport.idleUntil(edit::isFinishing);
        list.pause().resume();
        TestSupport.idleUntil(() -> has(row(rv, code), "[INACTIVE]"));
        assertNull(row(myPromos(c), code));

        // Delete works from the row itself; the row is gone after the reply.
        row(rv, code).findViewById(R.id.ivDeletePromo).performClick();
        TestSupport.idleUntil(() -> row(rv, code) == null);
        // Editing and deleting added no pushes.
        assertEquals(1, pushes(code));
    }

    @Test
    public void promoSaveNeedsTheFieldsAndAPickedUser() throws Exception {
        Activity add = open(open(dashboard(), R.id.cardPromoCodes).get(), R.id.fabAddPromo).get();
        // The limits start at one use per user and ten in total.
        assertEquals("1", text(add, R.id.etLimitPerUser));
        assertEquals("10", text(add, R.id.etTotalLimit));
        // An empty form is refused with a toast.
        add.findViewById(R.id.btnSavePromo).performClick();
        assertEquals("প্রয়োজনীয় ফিল্ডগুলো পূরণ করুন!", ShadowToast.getTextOfLatestToast());
        fill(add, "NOUSER" + TestSupport.newMobile(), "5", "50");
        ((TextView) add.findViewById(R.id.etExpiryDate)).setText("2099-12-31");
        add.findViewById(R.id.cbSpecificUser).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.layoutSearchUser).getVisibility());
        // With the box ticked and no user chosen, save is refused and the screen stays open.
        add.findViewById(R.id.btnSavePromo).performClick();
        assertEquals("দয়া করে তালিকা থেকে সঠিক ইউজার সিলেক্ট করুন!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Unticking hides the user search again.
        add.findViewById(R.id.cbSpecificUser).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.layoutSearchUser).getVisibility());
    }

    /** How many pushes announced the promo code: only its first save as a new, active code does. */
    private static int pushes(String code) {
        // Counts notifications whose title holds the code, whoever they were sent to.
        int n = 0;
        for (JSONObject p : stubs.Db.all("notifications")) if (p.optString("title").contains(code)) n++;
        return n;
    }

    @Test
    public void supportEditAndToggleShowOnCustomerSupport() throws Exception {
        JSONObject c = customer("Support C");
        // A number built from the customer's mobile, so the saved WhatsApp number belongs to this
        // test.
        String number = "+1555" + c.getString("mobile").substring(4);
        RecyclerView rv = open(dashboard(), R.id.cardAdminSupport).get().findViewById(R.id.rvAdminSupport);
        // Waits until the list shows a WhatsApp row; the first such row is edited.
        TestSupport.idleUntil(() -> row(rv, "WA: ") != null);
        try {
            row(rv, "WA: ").performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.etEditWhatsapp)).setText(number);
            d.findViewById(R.id.btnSaveSupport).performClick();
            TestSupport.idleUntil(() -> row(rv, "WA: " + number) != null);
            // The customer's support screen opens a link with the new number as its phone
            // parameter.
            assertTrue(supportWhatsapp(c).contains("phone=" + number));

            // Switching the contact off removes the number from the customer's link; switching it
            // on puts it back.
            toggle(rv, number);
            assertFalse(supportWhatsapp(c).contains(number));
            toggle(rv, number);
            assertTrue(supportWhatsapp(c).contains(number));
        } finally {
            // Whatever happened above, support row 1 is written back with TestSupport's admin
            // values and active status, so later tests see that contact.
            TestSupport.post("Support/update_support_admin.php", "id", "1", "title", admin("support_title"),
                    "whatsapp_number", admin("support_whatsapp"), "phone_number", admin("support_phone"),
                    "facebook_url", admin("support_facebook"), "email", admin("support_email"), "status", "active");
        }
    }

    @Test
    public void usersAreSearchedFilteredByChipsAndOpened() throws Exception {
        // The tag is shared by the three customers' names so the search matches only them.
        String tag = "Usr" + TestSupport.newMobile();
        JSONObject staff = customer(tag + " Staff"), held = customer(tag + " Held"), gone = customer(tag + " Gone");
        // staff gets an admin role, held is suspended, and gone deletes its account with its
        // password.
        TestSupport.post("Admin/update_user_role.php", "user_id", id(staff), "new_role", "sales_admin");
        TestSupport.post("Admin/update_user_status_admin.php", "user_id", id(held), "status", "suspended", "admin_note", "");
        TestSupport.post("Account/delete_user_account.php", "user_id", id(gone), "password", "pw");
        Activity users = open(dashboard(), R.id.cardUsers).get();
        RecyclerView rv = users.findViewById(R.id.rvUsers);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        ((TextView) users.findViewById(R.id.etSearchUsers)).setText(tag.toUpperCase());
        // The upper-case search still matches, so search ignores case; the deleted account is left
        // out of the default list.
        assertEquals("[" + tag + " Staff, " + tag + " Held]", names(rv));
        // Chips narrow by type and by status in turn: admins, general users, active, suspended and
        // deleted, each checked against the three names.
        users.findViewById(R.id.chipTypeAdmins).performClick();
        assertEquals("[" + tag + " Staff]", names(rv));
        users.findViewById(R.id.chipTypeGeneral).performClick();
        assertEquals("[" + tag + " Held]", names(rv));
        users.findViewById(R.id.chipUserActive).performClick();
        assertEquals("[]", names(rv));
        users.findViewById(R.id.chipUserSuspended).performClick();
        assertEquals("[" + tag + " Held]", names(rv));
        users.findViewById(R.id.chipUserDeleted).performClick();
        assertEquals("[" + tag + " Gone]", names(rv));

        // After the Deleted chip only Gone matches the tag.
        Activity details = open(users, row(rv, tag)).get();
        assertEquals(tag + " Gone", text(details, R.id.tvDetailName));
        // For a deleted user the whole block of status buttons, two levels above the activate
        // button, is hidden.
        assertEquals(View.GONE, ((View) details.findViewById(R.id.btnMakeActive).getParent().getParent()).getVisibility());
    }

    @Test
    public void userDetailsShowDataOrderCountsAndMapTheAddress() throws Exception {
        JSONObject u = customer("Orders " + TestSupport.newMobile());
        // Three orders end delivered, cancelled and pending, so the total is three and each other
        // count is one.
        order(u, "delivered");
        order(u, "cancelled");
        order(u, "pending");
        Activity details = details(u);
        // customer() set the pharmacy to the name plus Pharmacy, and the address parts show in
        // area, thana, district order.
        assertEquals("ফার্মেসি: " + u.getString("full_name") + " Pharmacy", text(details, R.id.tvDetailPharmacy));
        assertEquals("মোবাইল: " + u.getString("mobile"), text(details, R.id.tvDetailPhone));
        assertEquals("Road 1, Mirpur, Dhaka", text(details, R.id.tvDetailFullAddress));
        assertEquals("মোট অর্ডার\n3", text(details, R.id.tvTotalOrders));
        assertEquals("ডেলিভার্ড\n1", text(details, R.id.tvDeliveredOrders));
        assertEquals("ক্যান্সেলড\n1", text(details, R.id.tvCancelledOrders));
        // The map button opens a view intent with the URL-encoded full address as the query.
        details.findViewById(R.id.btnOpenGoogleMap).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.google.co.in/maps?q=" + Uri.encode("Road 1, Mirpur, Dhaka"), map.getDataString());
    }

    @Test
    public void roleDialogMakesTheUserStaff() throws Exception {
        JSONObject u = customer("Role " + TestSupport.newMobile());
        Activity details = details(u);
        details.findViewById(R.id.btnChangeUserRole).performClick();
        AlertDialog roles = (AlertDialog) ShadowDialog.getLatestDialog();
        // The role list opens with position 5 checked for a new customer; picking 1 sets
        // sales_admin, and the screen finishes on success.
        assertEquals(5, roles.getListView().getCheckedItemPosition());
        roles.getListView().performItemClick(null, 1, 1);
        TestSupport.idleUntil(details::isFinishing);

        // Logging in again gives the user the new role, and the app starts on the dashboard
        // showing it.
        TestSupport.logIn(TestSupport.post("Account/login.php", "mobile", u.getString("mobile"), "password", "pw")
                .getJSONObject("user"));
        Activity start = TestSupport.start();
        assertTrue(start instanceof DashboardActivity);
        assertEquals("sales_admin", text(start, R.id.tvAdminRole));
    }

    @Test
    public void suspendWithNoteRestrictsTheCustomerAndActivateLiftsIt() throws Exception {
        JSONObject u = customer("Status " + TestSupport.newMobile());
        Activity details = details(u);
        // An active user's activate button is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.btnMakeActive).getVisibility());
        // Suspending with a note makes the customer's app show a restricted dialog that carries
        // the note.
        note(details, R.id.btnMakeSuspended, "Licence expired");
        home(u);
        TestSupport.idleUntil(() -> restricted() != null);
        assertEquals("Licence expired", ((TextView) restricted().findViewById(R.id.tvAdminNoteValue)).getText().toString());

        // The suspended user's suspend button is hidden; activating with an empty note lifts the
        // suspension.
        details = details(u);
        assertEquals(View.GONE, details.findViewById(R.id.btnMakeSuspended).getVisibility());
        note(details, R.id.btnMakeActive, "");
        // Shown dialogs are cleared so restricted() cannot find the one from before.
        ShadowDialog.reset();
        home(u);
        // A hundred turns give the start time to show the dialog if it were still due; none must
        // appear.
        TestSupport.idleTurns(100);
        assertNull(restricted());
    }

    private static Activity dashboard() throws Exception {
        TestSupport.logInAdmin();
        return TestSupport.start();
    }

    /** Logs the user in and follows the app's start from the splash. */
    private static Activity home(JSONObject user) throws Exception {
        TestSupport.logIn(user);
        return TestSupport.start();
    }

    /** A customer with a completed profile (pharmacy and address), as its login reply. */
    private static JSONObject customer(String name) throws Exception {
        // Registers, logs in for the id, sets pharmacy and address, and logs in again so the
        // returned user carries the new profile.
        String mobile = TestSupport.newMobile();
        TestSupport.post("Account/register.php", "full_name", name, "mobile", mobile, "password", "pw");
        String id = id(TestSupport.post("Account/login.php", "mobile", mobile, "password", "pw").getJSONObject("user"));
        TestSupport.post("Account/update_user_info.php", "user_id", id, "pharmacy_name", name + " Pharmacy",
                "custom_area", "Road 1", "thana", "Mirpur", "district", "Dhaka");
        return TestSupport.post("Account/login.php", "mobile", mobile, "password", "pw").getJSONObject("user");
    }

    private static String id(JSONObject user) {
        // optInt gives 0 when user_id is absent, so this returns "0" then.
        return String.valueOf(user.optInt("user_id"));
    }

    private static JSONObject cartWithOneProduct(JSONObject u) throws Exception {
        // Category and manufacturer 999999 are sent as given; the first product of the admin list
        // is taken as the one just added and put in the cart once.
        TestSupport.post("Product/add_product.php", "name", "Med " + TestSupport.newMobile(), "category_id", "999999",
                "manufacturer_id", "999999", "mrp", "200", "selling_price", "200", "stock_quantity", "50");
        int product = TestSupport.post("Product/get_admin_products.php").getJSONArray("products").getJSONObject(0).getInt("id");
        TestSupport.post("Cart/sync_cart_pro.php", "user_id", id(u), "product_id", "" + product, "quantity", "1");
        return u;
    }

    /** An order of the customer, placed as checkout does, then set to the status as the admin's order screen does. */
    private static void order(JSONObject u, String status) throws Exception {
        cartWithOneProduct(u);
        // The first address in the list is used for the order, which is then set straight to the
        // given status.
        TestSupport.post("Address/insert_user_address.php", "user_id", id(u), "receiver_name", "R", "receiver_phone", "01",
                "division", "Dhaka", "district", "Dhaka", "thana", "Mirpur");
        int address = TestSupport.post("Address/get_user_all_addresses.php", "user_id", id(u))
                .getJSONArray("addresses").getJSONObject(0).getInt("id");
        int order = TestSupport.post("Order/place_order.php", "user_id", id(u), "address_id", "" + address).getInt("order_id");
        TestSupport.post("Order/update_order_status_admin.php", "order_id", "" + order, "order_status", status);
    }

    /** The admin finds the user by mobile in the users screen and opens the details. */
    private static Activity details(JSONObject u) throws Exception {
        // Searching by mobile narrows the list so the row with that mobile can be opened.
        Activity users = open(dashboard(), R.id.cardUsers).get();
        RecyclerView rv = users.findViewById(R.id.rvUsers);
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        ((TextView) users.findViewById(R.id.etSearchUsers)).setText(u.getString("mobile"));
        return open(users, row(rv, u.getString("mobile"))).get();
    }

    private static void note(Activity details, int button, String note) {
        // Opens the note dialog from the status button, submits the note and waits for the details
        // screen to finish.
        details.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etAdminNoteInput)).setText(note);
        d.findViewById(R.id.btnSubmitNote).performClick();
        TestSupport.idleUntil(details::isFinishing);
    }

    private static Dialog restricted() {
        // Returns the first shown dialog with the restricted title view, or null.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.tvRestrictedTitle) != null) return d;
        return null;
    }

    private static void fill(Activity add, String code, String reward, String minOrder) {
        ((TextView) add.findViewById(R.id.etPromoCode)).setText(code);
        ((TextView) add.findViewById(R.id.etRewardValue)).setText(reward);
        ((TextView) add.findViewById(R.id.etMinOrder)).setText(minOrder);
    }

    private static boolean pushed(int userId, String code) {
        // Matches one user id and a title holding the code; 0 is the id pushes for all customers
        // carry.
        for (JSONObject n : stubs.Db.all("notifications")) {
            if (n.optInt("user_id") == userId && n.optString("title").contains(code)) return true;
        }
        return false;
    }

    /** The customer's My promo codes list, once loaded. */
    private static RecyclerView myPromos(JSONObject u) throws Exception {
        Activity promos = fromProfile(u, R.id.menuPromo);
        RecyclerView rv = promos.findViewById(R.id.rvPromos);
        // Loaded means at least one row or the empty layout shown; either ends the wait.
        TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() > 0
                || promos.findViewById(R.id.layoutEmpty).getVisibility() == View.VISIBLE);
        return rv;
    }

    /** The WhatsApp link the customer's Support screen opens. */
    private static String supportWhatsapp(JSONObject u) throws Exception {
        Activity support = fromProfile(u, R.id.menuHelpSupport);
        View chat = support.findViewById(R.id.WhatsappChat);
        // The link is known only once the contact loads and the click listener is set; the started
        // intent's data is the link.
        TestSupport.idleUntil(chat::hasOnClickListeners);
        chat.performClick();
        return shadowOf(support).getNextStartedActivity().getDataString();
    }

    private static Activity fromProfile(JSONObject u, int menu) throws Exception {
        Activity main = home(u);
        // Profile tab, then the menu item; returns the activity it started.
        main.findViewById(R.id.navProfile).performClick();
        main.findViewById(menu).performClick();
        return TestSupport.next(main);
    }

    /** Flips the contact's switch and waits for the server's answer. */
    private static void toggle(RecyclerView rv, String number) {
        // Toasts are cleared first so the wait ends only on the answer to this flip.
        ShadowToast.reset();
        row(rv, number).findViewById(R.id.switchSupportStatus).performClick();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
    }

    /** Lays the whole list out and returns the first row showing the text, or null. */
    private static View row(RecyclerView rv, String text) {
        // An exact 480 × 100000 size lays every row out as a child, so rows a phone screen would
        // not show are searched too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 100000);
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), text)) return rv.getChildAt(i);
        return null;
    }

    private static String names(RecyclerView rv) {
        // The empty text only lays the list out; the returned row is ignored.
        row(rv, "");
        StringBuilder s = new StringBuilder();
        // Names are joined in list order into a bracketed list, e.g. [A, B], or [] when empty.
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(i == 0 ? "" : ", ").append(((TextView) rv.getChildAt(i).findViewById(R.id.tvUserName)).getText());
        }
        return "[" + s + "]";
    }
}
