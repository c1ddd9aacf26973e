/*
 * Drives the account flows end to end under Robolectric. Server state is prepared through
 * TestSupport.post, and the replies give the exact texts to expect. Most tests then start the app
 * with start(), click real views, and wait on asynchronous replies with idleUntil. customer()
 * builds a registered user whose profile is complete. role() reads the stored role, and shown()
 * finds a dialog by a view it contains.
 */
package com.brivodor.app;

import static com.brivodor.app.TestSupport.choose;
import static com.brivodor.app.TestSupport.pickImage;
import static com.brivodor.app.TestSupport.text;
import static com.brivodor.app.TestSupport.click;
import static com.brivodor.app.TestSupport.start;
import static com.brivodor.app.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import com.android.volley.RequestQueue;
import com.brivodor.app.Account.LoginActivity;
import com.brivodor.app.Account.UserInfoInseartActivity;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.Firebase.MyFirebaseMessagingService;
import com.brivodor.app.OthersActivity.SplasScreenActivity;
import com.brivodor.app.OthersActivity.SupportActivity;
import com.brivodor.app.utils.SessionManager;
import com.brivodor.app.utils.VolleySingleton;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: register, log in, first profile, main shell, status, notice, push, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Registers a mobile, then captures the server's refusal of a second registration with the
     * same number, so the final check matches whatever wording the backend uses. The form checks
     * are hit in order. Only once the box is ticked does a request go out, and the refusal must
     * leave the form open with no activity started.
     */
    @Test
    public void registerFormChecksEachFieldAndTakenMobileIsRefused() throws Exception {
        String taken = TestSupport.newMobile();
        TestSupport.registerUser(taken, "pw1234");
        String refusal = TestSupport.post("Account/register.php", "full_name", "B", "mobile", taken, "password", "x")
                .getString("message");
        // Sign-up is reached by clicking from the first screen the app opens, rather than by
        // building RegisterActivity directly.
        Activity reg = click(start(), R.id.btnSignUp);
        signUp(reg, R.string.error_empty_fields);
        type(reg, R.id.etName, "Second Owner");
        type(reg, R.id.etMobileNumber, taken);
        type(reg, R.id.etPassword, "pw1234");
        type(reg, R.id.etConfirmPassword, "pw9999");
        signUp(reg, R.string.error_password_mismatch);
        type(reg, R.id.etConfirmPassword, "pw1234");
        signUp(reg, R.string.error_terms_unchecked);
        reg.findViewById(R.id.checkboxAgree).performClick();
        reg.findViewById(R.id.btnSignUp).performClick();
        // The refusal arrives asynchronously, so the test waits for the toast instead of asserting
        // at once.
        TestSupport.idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    /**
     * A wrong password must show the server's refusal and leave no session. With the role set to
     * sales_admin on the server, the next login must open DashboardActivity and store that role.
     * After the role is set back to user, a login from a fresh LoginActivity must open
     * MainActivity and overwrite the stored value.
     */
    @Test
    public void loginRefusedThenRoleRoutesAndIsRewrittenOnEveryLogin() throws Exception {
        JSONObject user = customer();
        String mobile = user.getString("mobile"), id = user.getString("user_id");
        String refusal = TestSupport.post("Account/login.php", "mobile", mobile, "password", "wrong").getString("message");
        // The role changes on the server before any login in the app, so the login reply itself
        // carries sales_admin.
        TestSupport.post("Admin/update_user_role.php", "user_id", id, "new_role", "sales_admin");
        Activity login = click(start(), R.id.btnGetStarted);
        type(login, R.id.etMobile, mobile);
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnSignIn).performClick();
        TestSupport.idleUntil(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new SessionManager(login).isLoggedIn());

        assertTrue(AppStartTest.logIn(login, mobile, "pw1234") instanceof DashboardActivity);
        assertEquals("sales_admin", role(login));
        TestSupport.post("Admin/update_user_role.php", "user_id", id, "new_role", "user");
        // Built directly because the first LoginActivity finished when the dashboard replaced the
        // task.
        Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(AppStartTest.logIn(again, mobile, "pw1234") instanceof MainActivity);
        assertEquals("user", role(again));
    }

    /**
     * A new account has no completed profile, so start() must open UserInfoInseartActivity. Saving
     * with only the pharmacy name and licence must show the missing-fields toast. With locations
     * and an image set, a save with the server unreachable must show the retry toast and keep the
     * form. A confirmed second save must open MainActivity, mark the session complete and store
     * every field on the server.
     */
    @Test
    public void firstProfileWithImageIsSavedAndOpensMain() throws Exception {
        JSONObject user = TestSupport.registerUser(TestSupport.newMobile(), "pw1234");
        TestSupport.logIn(user);
        Activity form = start();
        assertTrue(form instanceof UserInfoInseartActivity);
        type(form, R.id.etPharmacyName, "Shapla Pharmacy");
        type(form, R.id.etDrugLicense, "DL-77");
        form.findViewById(R.id.btnSaveProfile).performClick();
        // Checked right after the click, so this validation must run without waiting for any
        // request.
        assertEquals(form.getString(R.string.validation_missing_fields), ShadowToast.getTextOfLatestToast());
        choose(form, R.id.spinnerDivision, "Dhaka Division");
        choose(form, R.id.spinnerDistrict, "Gazipur");
        choose(form, R.id.spinnerThana, "Kapasia");
        pickImage(form, R.id.btnSelectImage);
        // The server cannot be reached: the save says so, and the form stays.
        TestSupport.unreachable(() -> {
            // Each save asks for confirmation in an AlertDialog; pressing its positive button
            // sends the request.
            form.findViewById(R.id.btnSaveProfile).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.idleUntil(() -> form.getString(R.string.toast_network_error_retry).equals(ShadowToast.getTextOfLatestToast()));
        });
        form.findViewById(R.id.btnSaveProfile).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity main = TestSupport.next(form);
        assertTrue(main instanceof MainActivity);
        assertTrue(new SessionManager(main).isProfileInfoCompleted());
        JSONObject p = TestSupport.post("Profile/get_profile_details.php", "user_id", user.getString("user_id"))
                .getJSONObject("user_profile");
        // Joining the five fields into one string makes a failure show every stored value at once.
        assertEquals("Shapla Pharmacy|DL-77|Dhaka Division|Gazipur|Kapasia", p.getString("pharmacy_name") + "|"
                + p.getString("drug_license_number") + "|" + p.getString("division") + "|" + p.getString("district")
                + "|" + p.getString("thana"));
        // Only the extension is checked, because the server picks the stored file name.
        assertTrue(p.getString("profile_image").endsWith(".jpg"));
    }

    /**
     * Starting from the splash as a logged-in customer, the intent to MainActivity must carry the
     * fetched home data in PRE_LOADED_HOME_DATA. The tabs are clicked from last to first.
     */
    @Test
    public void userStartOpensMainWithPreloadedHomeAndFiveTabsSwitch() throws Exception {
        TestSupport.logIn(customer());
        SplasScreenActivity splash = Robolectric.buildActivity(SplasScreenActivity.class).setup().get();
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        String preloaded = shadowOf(splash).peekNextStartedActivity().getStringExtra("PRE_LOADED_HOME_DATA");
        assertTrue(new JSONObject(preloaded).getBoolean("success"));
        MainActivity main = (MainActivity) TestSupport.next(splash);
        FragmentManager fm = main.getSupportFragmentManager();
        int[] tabs = {R.id.navHome, R.id.navCategories, R.id.navManufacturers, R.id.navCart, R.id.navProfile};
        for (int i = 4; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            // Example: clicking navCart (i = 3) must leave fragment "4" shown and "1", "2", "3"
            // and "5" hidden. A null from findFragmentByTag throws here, so all five fragments
            // must already exist.
            for (int t = 0; t < 5; t++) assertEquals(t == i, !fm.findFragmentByTag(String.valueOf(t + 1)).isHidden());
        }
    }

    /**
     * The account is suspended with an admin note on the server before login. MainActivity must
     * then show a dialog that cannot be cancelled, is at least 288 dp wide, has the suspended
     * title and shows the note. The support button must start SupportActivity while the dialog
     * stays open.
     */
    @Test
    public void suspendedAccountGetsStickyDialogWithNoteAndSupportLink() throws Exception {
        JSONObject user = customer();
        TestSupport.post("Admin/update_user_status_admin.php", "user_id", user.getString("user_id"),
                "status", "suspended", "admin_note", "Licence expired");
        TestSupport.logIn(user);
        Activity main = start();
        TestSupport.idleUntil(() -> shown(R.id.tvRestrictedTitle) != null);
        Dialog d = shown(R.id.tvRestrictedTitle);
        assertFalse(shadowOf(d).isCancelable());
        // 288 dp is converted to pixels with the display density, because the decor view's width
        // is measured in pixels.
        assertTrue(d.getWindow().getDecorView().getWidth() >= 288 * main.getResources().getDisplayMetrics().density);
        assertEquals(main.getString(R.string.title_status_suspended), text(d, R.id.tvRestrictedTitle));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutAdminNote).getVisibility());
        assertEquals("Licence expired", text(d, R.id.tvAdminNoteValue));
        d.findViewById(R.id.btnContactSupport).performClick();
        assertTrue(TestSupport.next(main) instanceof SupportActivity);
        assertTrue(d.isShowing());
    }

    /**
     * Sends a notice to user_id 0, with a title made unique from a fresh mobile number, and
     * rewrites the stored notice's image URL. After login, the Main screen that the splash started
     * is recreated while the queue is stopped. The dialog found must show the notice's title and
     * message.
     */
    @Test
    public void activeNoticeIsShownInMain() throws Exception {
        String title = "Notice " + TestSupport.newMobile();
        TestSupport.post("Firebase/send_push_notification.php", "title", title, "message", "Stock arrives Monday",
                "user_id", "0");
        // The newest stored notice is taken as the one just sent, since it is last in the list.
        List<JSONObject> notices = stubs.Db.all("notices");
        notices.get(notices.size() - 1).put("image_url", "https://backend.example/uploads/notices/none.jpg");
        TestSupport.logIn(customer());
        // Main is recreated, as on a rotation, before the notice comes (the app's queue is held meanwhile): the
        // destroyed screen drops its reply.
        SplasScreenActivity splash = Robolectric.buildActivity(SplasScreenActivity.class).setup().get();
        TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        RequestQueue queue = VolleySingleton.getInstance(splash).getRequestQueue();
        queue.stop();
        TestSupport.nextController(splash).recreate();
        queue.start();
        // The check waits until a shown dialog carries this test's exact title, not merely any
        // notice dialog.
        TestSupport.idleUntil(() -> shown(R.id.tvNoticeTitle) != null && title.equals(text(shown(R.id.tvNoticeTitle), R.id.tvNoticeTitle)));
        assertEquals("Stock arrives Monday", text(shown(R.id.tvNoticeTitle), R.id.tvNoticeMessage));
    }

    /**
     * The FCM token fetch must fail with only a log line under MainActivity_Log. A new token given
     * to the service must reach the user's stored record. A data message must post a notification
     * with its title and body, and tapping it must open MainActivity.
     */
    @Test
    public void pushTokenFailsQuietlyNewTokenIsStoredAndDataMessageNotifies() throws Exception {
        JSONObject user = customer();
        int id = user.getInt("user_id");
        TestSupport.logIn(user);
        assertTrue(start() instanceof MainActivity);
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("MainActivity_Log").stream()
                .anyMatch(l -> l.msg.startsWith("Fetching FCM registration token failed")));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("token-" + id);
        // The token is saved through a request, so the test waits on the stored record instead of
        // checking at once.
        TestSupport.idleUntil(() -> ("token-" + id).equals(stubs.Db.get("users", id).optString("fcm_token")));
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("title", "Offer")
                .addData("body", "Ten percent off").build());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) assumes this is the only notification posted during the test.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Offer", shadowOf(n).getContentTitle());
        assertEquals("Ten percent off", shadowOf(n).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Logging out from the profile tab asks for confirmation; accepting must open LoginActivity
     * and leave no session.
     */
    @Test
    public void profileTabLogoutConfirmedLandsOnLoginLoggedOut() throws Exception {
        TestSupport.logIn(customer());
        Activity main = start();
        main.findViewById(R.id.navProfile).performClick();
        main.findViewById(R.id.btnLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.next(main) instanceof LoginActivity);
        assertFalse(new SessionManager(main).isLoggedIn());
    }

    /** A registered customer whose first profile is done, as its login reply would now give it. */
    private static JSONObject customer() throws Exception {
        JSONObject user = TestSupport.registerUser(TestSupport.newMobile(), "pw1234");
        TestSupport.post("Account/update_user_info.php", "user_id", user.getString("user_id"), "pharmacy_name", "P",
                "division", "Sylhet Division", "district", "Sylhet", "thana", "Sylhet Sadar");
        // put returns the same object, so the registration reply comes back with the completed
        // flag added.
        return user.put("is_info_completed", true);
    }

    /**
     * Expects the given toast immediately after the click, since these checks run before any
     * request.
     */
    private static void signUp(Activity reg, int toast) {
        reg.findViewById(R.id.btnSignUp).performClick();
        assertEquals(reg.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns null rather than "user" when nothing is stored, so an assertion can tell a missing
     * role from a stored one.
     */
    private static String role(Activity a) {
        return a.getSharedPreferences("EssentialPrefs", Context.MODE_PRIVATE).getString("user_role", null);
    }

    /** The latest shown dialog holding the view, or null. */
    private static Dialog shown(int id) {
        // Each match overwrites found, so the last dialog in shown order wins.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(id) != null) found = d;
        return found;
    }
}
