/*
 * Robolectric tests drive the profile tab of the main activity and the screens it opens, and check
 * what they show or send against data set up through TestSupport.post calls to the backend's
 * endpoints. Most tests first call customer() to register a user with a completed profile, then
 * start() to log in, launch the app and open the profile tab. The fields mobile and userId carry
 * that user between these helpers and the test body, so customer() must run before start() or any
 * endpoint call that needs the user. Small static helpers open dialogs or screens, wait for
 * background replies with TestSupport.idleUntil, and read intents and list rows.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.choose;
import static com.brivodor.app.TestSupport.click;
import static com.brivodor.app.TestSupport.lastId;
import static com.brivodor.app.TestSupport.pickImage;
import static com.brivodor.app.TestSupport.text;
import static com.brivodor.app.TestSupport.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.volley.RequestQueue;
import com.brivodor.app.Account.EditProfileActivity;
import com.brivodor.app.Account.LoginActivity;
import com.brivodor.app.Account.UserInfoInseartActivity;
import com.brivodor.app.utils.SessionManager;
import com.brivodor.app.utils.VolleySingleton;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile tab and the screens it opens, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * One password for every user these tests register. start(), the delete-account checks and the
     * closing login attempt all reuse it.
     */
    private static final String PW = "pw123";
    /**
     * Set by customer() or directly in a test. start() logs in with it, and assertions compare the
     * shown phone and the saved profile against it.
     */
    private String mobile;
    /**
     * The registered user's id as a string, ready to pass as a form value in endpoint posts. Only
     * customer() sets it.
     */
    private String userId;

    @Test
    public void profileTabShowsTheStandInsProfileAddressAndOrderCounters() throws Exception {
        customer();
        // The address is saved as the default so get_default_address.php returns it, and its id is
        // then used to place the orders below.
        TestSupport.post("Address/insert_user_address.php", "user_id", userId, "address_type", "Home", "receiver_name", "Rahim",
                "receiver_phone", mobile, "division", "Dhaka Division", "district", "Dhaka", "thana", "Savar",
                "custom_area", "Road 7", "google_location_route", "", "is_default", "1");
        String address = "" + TestSupport.post("Address/get_default_address.php", "user_id", userId)
                .getJSONObject("address").getInt("id");
        int product = product();
        // Six orders end up as 1 pending, 2 delivered and 3 cancelled. Each order is placed right
        // after one unit of the product is synced into the cart, then moved to its status through
        // the admin endpoint.
        for (String status : new String[] {"pending", "delivered", "delivered", "cancelled", "cancelled", "cancelled"}) {
            TestSupport.post("Cart/sync_cart_pro.php", "user_id", userId, "product_id", "" + product, "quantity", "1");
            int order = TestSupport.post("Order/place_order.php", "user_id", userId, "address_id", address,
                    "payable_amount", "100.0", "payment_method", "COD").getInt("order_id");
            TestSupport.post("Order/update_order_status_admin.php", "order_id", "" + order, "order_status", status);
        }
        TestSupport.post("Account/update_user_profile.php", "user_id", userId, "full_name", "Karim Uddin", "email", "k@mail.example");

        Activity main = start();
        assertEquals("Karim Uddin", text(main, R.id.tvUserName));
        assertEquals(mobile, text(main, R.id.tvCustomerPhone));
        assertEquals("k@mail.example", text(main, R.id.tvCustomerEmail));
        // The expected line joins custom_area, thana, district and division in that order, from
        // the address posted above.
        assertEquals("Road 7, Savar, Dhaka, Dhaka Division", text(main, R.id.Address));
        // The asserted values 3, 1 and 2 equal the cancelled, pending and delivered order counts,
        // whatever the tile ids suggest. The third tile's label must be profile_stat_success.
        assertEquals("3", text(main.findViewById(R.id.statWishlist), R.id.tvStatValue));
        assertEquals("1", text(main.findViewById(R.id.statOrders), R.id.tvStatValue));
        assertEquals("2", text(main.findViewById(R.id.statPrescriptions), R.id.tvStatValue));
        assertEquals(main.getString(R.string.profile_stat_success), text(main.findViewById(R.id.statPrescriptions), R.id.tvStatLabel));
    }

    @Test
    public void avatarOpensTheFilledFormWhichSavesFieldsPlaceAndImage() throws Exception {
        customer();
        Activity main = start();
        Activity form = click(main, R.id.ProfileChange);
        assertTrue(form instanceof EditProfileActivity);
        // The form arrives filled with the values customer() posted, including the pharmacy name
        // and thana.
        assertEquals("Shifa Pharmacy", text(form, R.id.etPharmacyName));
        assertEquals("Savar", text(form, R.id.spinnerThana));

        // With the full name emptied, saving must stop at validation with a toast and send
        // nothing.
        type(form, R.id.etFullName, "");
        form.findViewById(R.id.btnSaveProfile).performClick();
        assertEquals(form.getString(R.string.toast_edit_validation), ShadowToast.getTextOfLatestToast());

        type(form, R.id.etFullName, "Karim Uddin");
        type(form, R.id.etEmail, "karim@mail.example");
        choose(form, R.id.spinnerDivision, "Sylhet Division");
        // Choosing another division must clear the thana chosen before, so the old Savar cannot be
        // saved with Sylhet.
        assertEquals("", text(form, R.id.spinnerThana));
        choose(form, R.id.spinnerDistrict, "Sylhet");
        choose(form, R.id.spinnerThana, "Sylhet Sadar");
        pickImage(form, R.id.btnSelectImage);
        form.findViewById(R.id.btnSaveProfile).performClick();
        // Saving is asynchronous, so the test waits until the form finishes before reading the
        // profile back.
        TestSupport.idleUntil(form::isFinishing);

        JSONObject p = TestSupport.post("Profile/get_profile_details.php", "user_id", userId).getJSONObject("user_profile");
        // All fields are joined into one string so a single assertion shows every mismatch. The
        // mobile is not edited here and must come back unchanged.
        assertEquals("Karim Uddin|karim@mail.example|Sylhet Division|Sylhet|Sylhet Sadar|" + mobile, p.getString("full_name")
                + "|" + p.getString("email") + "|" + p.getString("division") + "|" + p.getString("district")
                + "|" + p.getString("thana") + "|" + p.getString("mobile"));
        assertTrue(p.getString("profile_image"), p.getString("profile_image").endsWith(".jpg"));

        // Opened without the place extras and saved without choosing a place, the form still saves.
        Activity bare = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent().putExtra("FULL_NAME", "Karim").putExtra("MOBILE", mobile)).setup().get();
        // Passes as long as the form finishes. If saving failed here, idleUntil would keep waiting
        // on isFinishing.
        bare.findViewById(R.id.btnSaveProfile).performClick();
        TestSupport.idleUntil(bare::isFinishing);
    }

    @Test
    public void languageChoiceRestartsMainInThatLanguageAndNamesFollow() throws Exception {
        customer();
        // The manufacturer gets a name in each language, with the mobile appended so it is unique
        // to this run. That lets the list check below tell which language is in use.
        TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", "Maker " + mobile, "name_bn", "কোম্পানি " + mobile);
        Activity main = start();
        // Before any choice the app shows Bangla text, so the promo screen must contain its Bangla
        // title.
        assertTrue(TestSupport.has(click(main, R.id.menuPromo).getWindow().getDecorView(), "আমার প্রোমো কোড"));
        Activity en = language(main, R.id.layoutEnglish);
        assertEquals("Profile", text(en, R.id.tvNavProfile));
        // The restarted activity is opened on the profile tab again here, because the promo menu
        // lives on that tab.
        en.findViewById(R.id.navProfile).performClick();
        assertTrue(TestSupport.has(click(en, R.id.menuPromo).getWindow().getDecorView(), "My promo codes"));
        assertShowsManufacturer(en, "Maker " + mobile);
        Activity bn = language(en, R.id.layoutBangla);
        assertEquals("প্রোফাইল", text(bn, R.id.tvNavProfile));
        assertShowsManufacturer(bn, "কোম্পানি " + mobile);
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() throws Exception {
        customer();
        Activity main = start();
        main.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.next(main) instanceof LoginActivity);
        assertFalse(new SessionManager(main).isLoggedIn());
    }

    @Test
    public void deleteAccountWarnsThenNeedsTheRightPassword() throws Exception {
        customer();
        Activity main = start();
        Dialog password = deleteDialog(main);
        // With the password left empty, the dialog must stay open and show a field error instead
        // of sending anything.
        password.findViewById(R.id.btnConfirmDelete).performClick();
        assertTrue(password.isShowing());
        assertNotNull(((TextView) password.findViewById(R.id.etDeleteAccountPassword)).getError());

        ((TextView) password.findViewById(R.id.etDeleteAccountPassword)).setText("wrong");
        password.findViewById(R.id.btnConfirmDelete).performClick();
        // The toast count is taken after the click because the server's reply arrives later. The
        // wait ends only when a newer toast appears.
        int toasts = ShadowToast.shownToastCount();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(new SessionManager(main).isLoggedIn());
        // A wrong password must leave the session in place and must not open any screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The reply comes after the profile tab is gone (the app's queue is held meanwhile): its message still shows.
        AppCompatActivity other = (AppCompatActivity) start();
        Dialog late = deleteDialog(other);
        ((TextView) late.findViewById(R.id.etDeleteAccountPassword)).setText("wrong");
        RequestQueue queue = VolleySingleton.getInstance(other).getRequestQueue();
        // Stopping the shared Volley queue holds the request, so the fragment can be removed
        // before the reply is delivered.
        queue.stop();
        late.findViewById(R.id.btnConfirmDelete).performClick();
        FragmentManager fm = other.getSupportFragmentManager();
        // commitNow removes the fragment synchronously, so it is already gone when the queue
        // restarts.
        fm.beginTransaction().remove(fm.findFragmentByTag("5")).commitNow();
        int before = ShadowToast.shownToastCount();
        queue.start();
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > before);

        // The first main activity is still alive, so the correct password is tried from it.
        // Success must open login, finish main and clear the session.
        password = deleteDialog(main);
        ((TextView) password.findViewById(R.id.etDeleteAccountPassword)).setText(PW);
        password.findViewById(R.id.btnConfirmDelete).performClick();
        assertTrue(TestSupport.next(main) instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertFalse(new SessionManager(main).isLoggedIn());
        // The account is gone on the server too, so logging in with the same credentials now
        // fails.
        assertFalse(TestSupport.post("Account/login.php", "mobile", mobile, "password", PW).getBoolean("success"));
    }

    @Test
    public void supportOpensTheStandInsContactsOrTheDefaults() throws Exception {
        customer();
        Activity main = start();
        // The expected values come from the same endpoint the support screen reads. This keeps the
        // test in step with whatever contact is currently active.
        JSONObject c = TestSupport.post("Support/get_support_contact.php").getJSONObject("contact");
        Activity support = support(main);
        support.findViewById(R.id.WhatsappChat).performClick();
        // The expected link is built from the contact's WhatsApp number plus the URL-encoded
        // default message from resources.
        assertEquals("https://api.whatsapp.com/send?phone=" + c.getString("whatsapp_number") + "&text="
                + Uri.encode(support.getString(R.string.whatsapp_default_msg)), started(support).getDataString());
        support.findViewById(R.id.Facebook).performClick();
        assertEquals(c.getString("facebook_url"), started(support).getDataString());
        support.findViewById(R.id.Email).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does. The
        // checks therefore look at the wrapped intent.
        Intent mail = started(support).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {c.getString("email")}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        String id = "" + c.getInt("id");
        // With the contact made inactive, the screen must fall back to its own default Facebook
        // address.
        TestSupport.post("Support/update_support_admin.php", "id", id, "status", "inactive");
        try {
            Activity fallback = support(main);
            fallback.findViewById(R.id.Facebook).performClick();
            assertEquals("https://facebook.example/support", started(fallback).getDataString());
        } finally {
            // The contact is made active again even if the assertion fails, so later runs still
            // find it.
            TestSupport.post("Support/update_support_admin.php", "id", id, "status", "active");
        }
    }

    @Test
    public void privacyPolicyShowsTextVersionAndOpensWhatsApp() throws Exception {
        customer();
        Activity privacy = click(start(), R.id.menuPrivacyTerms);
        // The expected text is the HTML resource rendered in legacy mode, so the check compares
        // plain text and ignores markup.
        assertEquals(Html.fromHtml(privacy.getString(R.string.policy_content_html), Html.FROM_HTML_MODE_LEGACY).toString(),
                text(privacy, R.id.tvPrivacyPolicyContent));
        // The footer formats the version name and version code. Here they are expected to be "1.0"
        // and 1, formatted with Locale.US.
        assertEquals(String.format(Locale.US, privacy.getString(R.string.format_app_version_clean), "1.0", 1L),
                text(privacy, R.id.tvAppVersionDisplay));
        privacy.findViewById(R.id.layoutVersionFooter).performClick();
        Intent wa = started(privacy);
        assertEquals("https://api.whatsapp.com/send?phone=15550100000", wa.getDataString());
        // A NEW_TASK flag must be set on the WhatsApp intent, which the assertion checks with a
        // bitwise test.
        assertTrue((wa.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the bubbles' mixed corners hang the legacy (java.awt) Path.op
    public void prescriptionChatSendsNotesAndImagesAndShowsBothSides() throws Exception {
        customer();
        // An admin message is posted first, so the chat list's first row must be an admin bubble.
        TestSupport.post("Prescription/send_chat_message.php", "user_id", userId, "sender_type", "admin",
                "message_text", "Please send the prescription");
        Activity chat = click(start(), R.id.menuPrescriptions);
        try {
            RecyclerView rv = chat.findViewById(R.id.rvPrescriptions);
            TestSupport.idleUntil(() -> row(rv, 0) != null);
            assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.cardAdminBubble).getVisibility());

            pickImage(chat, R.id.btnAttachImage);
            // The picked image is removed again, leaving neither note nor image. Sending must then
            // only show the empty-message toast.
            chat.findViewById(R.id.btnRemoveImage).performClick();
            chat.findViewById(R.id.btnSendPrescription).performClick();
            assertEquals(chat.getString(R.string.toast_message_empty), ShadowToast.getTextOfLatestToast());

            type(chat, R.id.etNote, "Napa 500, 2 boxes");
            chat.findViewById(R.id.btnSendPrescription).performClick();
            TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 2);
            // After a successful send, the note field must be cleared and the list must grow to
            // two rows, the new one on the user's side.
            assertEquals("", text(chat, R.id.etNote));
            assertEquals("Napa 500, 2 boxes", text(row(rv, 1), R.id.tvUserText));
            assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.cardUserBubble).getVisibility());

            pickImage(chat, R.id.btnAttachImage);
            chat.findViewById(R.id.btnSendPrescription).performClick();
            TestSupport.idleUntil(() -> rv.getAdapter().getItemCount() == 3);
            assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.ivUserImage).getVisibility());
            // An image sent without a note shows the image in the user bubble and hides its text
            // view.
            assertEquals(View.GONE, row(rv, 2).findViewById(R.id.tvUserText).getVisibility());
        } finally {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        }
    }

    @Test
    public void locationButtonsReportRefusedPermissionAndGpsOff() throws Exception {
        // The user is registered but its profile is never completed. Starting the app after login
        // must therefore land on the info form, which the next assertion checks.
        mobile = TestSupport.newMobile();
        TestSupport.registerUser(mobile, PW);
        TestSupport.logIn(TestSupport.post("Account/login.php", "mobile", mobile, "password", PW).getJSONObject("user"));
        Activity info = TestSupport.start();
        assertTrue(info instanceof UserInfoInseartActivity);
        assertLocationChecks(info, R.string.toast_permission_rejected, R.string.toast_gps_off);

        // customer() now creates a second user with a completed profile, so start() reaches the
        // main activity.
        customer();
        Activity main = start();
        // The profile-update screen uses different toast strings from the info form and the
        // add-address screen. Each screen is checked against its own pair.
        assertLocationChecks(click(main, R.id.btnProfileUpdate), R.string.toast_permission_denied, R.string.toast_gps_disabled);
        assertLocationChecks(click(click(main, R.id.menuAddresses), R.id.fabAddNewAddress),
                R.string.toast_permission_rejected, R.string.toast_gps_off);
    }

    // ---- the customer and the way in ----

    /** Registers a customer and completes the profile as UserInfoInseartActivity sends it. */
    private void customer() throws Exception {
        // A fresh mobile for each call, so tests never share a user.
        mobile = TestSupport.newMobile();
        userId = "" + TestSupport.registerUser(mobile, PW).getInt("user_id");
        // The pharmacy name posted here is what start() waits for in the session and what the edit
        // form shows.
        TestSupport.post("Account/update_user_info.php", "user_id", userId, "pharmacy_name", "Shifa Pharmacy",
                "drug_license_number", "DL-77", "division", "Dhaka Division", "district", "Dhaka", "thana", "Savar",
                "custom_area", "Road 7", "google_location_route", "");
    }

    /** Logs in again, starts the app at the splash and opens the profile tab once the stand-in's profile is in. */
    private Activity start() throws Exception {
        // Logging in through the endpoint gives the user JSON that TestSupport.logIn stores, so
        // the app starts as this user.
        TestSupport.logIn(TestSupport.post("Account/login.php", "mobile", mobile, "password", PW).getJSONObject("user"));
        Activity main = TestSupport.start();
        main.findViewById(R.id.navProfile).performClick();
        // The wait ends once the session holds the pharmacy name set by customer(). This shows the
        // profile has been fetched and saved before the test reads any view.
        TestSupport.idleUntil(() -> new SessionManager(main).getPharmacyName().equals("Shifa Pharmacy"));
        return main;
    }

    private static Activity support(Activity main) {
        Activity support = click(main, R.id.menuHelpSupport);
        // The support screen loads its contacts in the background. A hidden progress bar is the
        // sign that the links are ready.
        TestSupport.idleUntil(() -> support.findViewById(R.id.progressBarSupport).getVisibility() == View.GONE);
        return support;
    }

    /**
     * Selecting a language restarts main, so the activity that follows is returned and the old one
     * should no longer be used.
     */
    private static Activity language(Activity main, int choice) {
        main.findViewById(R.id.navProfile).performClick();
        main.findViewById(R.id.menuLangSwitch).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return TestSupport.next(main);
    }

    private static void assertShowsManufacturer(Activity main, String name) {
        main.findViewById(R.id.navManufacturers).performClick();
        RecyclerView rv = main.findViewById(R.id.rvManufacturers);
        // Waits until some row of the manufacturer list shows the name. A null adapter counts as
        // not yet loaded, and so does a row that row() cannot lay out.
        TestSupport.idleUntil(() -> {
            for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
                if (text(row(rv, i), R.id.tvCompanyName).equals(name)) return true;
            }
            return false;
        });
    }

    /** Opens the delete warning, goes on, and returns the password dialog. */
    private static Dialog deleteDialog(Activity main) {
        // The warning and the password dialog both use the id btnConfirmDelete. The first click
        // here goes on from the warning, which must then close.
        main.findViewById(R.id.btnDeleteAccount).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btnConfirmDelete).performClick();
        assertFalse(warning.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the two failure paths in order. First the permission is refused and the refused toast
     * must show. Then the permission is granted but GPS is off, so the GPS toast must show and the
     * location settings screen must open.
     */
    private static void assertLocationChecks(Activity a, int refused, int gpsOff) {
        ShadowApplication app = shadowOf(a.getApplication());
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.findViewById(R.id.btnFetchLocation).performClick();
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The test reads it to confirm a request was made.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(a).getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The denial is fed back by hand through onRequestPermissionsResult, using the recorded
        // request code, since no permission dialog answers in the test.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(refused), ShadowToast.getTextOfLatestToast());

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.findViewById(R.id.btnFetchLocation).performClick();
        assertEquals(a.getString(gpsOff), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(a).getAction());
    }

    /** A product at the stand-in, made through the admin catalogue's endpoints. */
    private int product() throws Exception {
        // The mobile in the product name makes it unique, so the lookup below finds this run's
        // product.
        String name = "Napa " + mobile;
        TestSupport.post("Category/insert_category.php", "name_en", "Tablets", "name_bn", "ট্যাবলেট");
        TestSupport.post("Manufacturer/insert_manufacturer.php", "name_en", "Demo Labs", "name_bn", "ডেমো ল্যাব");
        // The category and manufacturer ids are taken with lastId from the admin lists, expecting
        // the entries just inserted to be the ones it returns.
        TestSupport.post("Product/add_product.php", "name", name, "generic_name", "Paracetamol", "pack_size", "10 pcs",
                "category_id", "" + lastId(TestSupport.post("Category/get_admin_categories.php").getJSONArray("categories")),
                "manufacturer_id", "" + lastId(TestSupport.post("Manufacturer/get_admin_manufacturers.php").getJSONArray("manufacturers")),
                "mrp", "100", "selling_price", "90", "purchase_price", "80", "stock_quantity", "100", "status", "active");
        JSONArray all = TestSupport.post("Product/get_admin_products.php").getJSONArray("products");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("id");
        }
        // If no product has the name, the test fails with that name as the message.
        throw new AssertionError(name);
    }

    // ---- small view steps ----

    private static Intent started(Activity a) {
        // getNextStartedActivity takes the intent off the recorded list. Two calls therefore check
        // two different starts, and a missing start fails here.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** The laid-out list row at the position, or null. */
    private static View row(RecyclerView rv, int position) {
        // Returns null when there is no adapter or the position is past the end. Callers polling
        // with idleUntil can then keep waiting.
        if (rv.getAdapter() == null || position >= rv.getAdapter().getItemCount()) return null;
        rv.scrollToPosition(position);
        // Robolectric does not lay out views by itself. A measure and layout at a fixed 480 by 800
        // make the RecyclerView bind a holder for the scrolled-to position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }
}
