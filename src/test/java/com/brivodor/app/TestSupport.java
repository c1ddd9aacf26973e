package com.brivodor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import com.brivodor.app.OthersActivity.SplasScreenActivity;
import com.brivodor.app.utils.SessionManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: the backend stand-in, waiting for Volley's replies, and test data. */
public final class TestSupport {
    private static long lastMobile;
    static {
        stubs.StubServer.start();
    }

    private TestSupport() {}

    /**
     * Runs the main looper until the condition holds (Volley answers there), failing after about 10 s. A condition
     * that throws, because the views it reads are not filled yet, counts as not holding.
     */
    public static void idleUntil(BooleanSupplier done) {
        RuntimeException last = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (done.getAsBoolean()) return;
            } catch (RuntimeException e) {
                last = e;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached", last);
    }

    /** Runs the main looper for this many of idleUntil's turns (about 20 ms each), so that replies still in flight arrive. */
    public static void idleTurns(int turns) {
        int[] done = {0};
        idleUntil(() -> ++done[0] > turns);
    }

    /** Runs the step with the stand-in out of reach: the app's HTTPS requests go to a closed proxy port. */
    public static void unreachable(Runnable step) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            step.run();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /**
     * Waits for the activity to start another of the app's activities, and starts that one as the system would. Robolectric does
     * not start the manifest's content providers, so the FirebaseInitProvider is started here, as at app start.
     */
    public static Activity next(Activity from) {
        return nextController(from).get();
    }

    /** As next, but hands back the started activity's controller, to pause or resume it later. */
    public static ActivityController<? extends Activity> nextController(Activity from) {
        if (FirebaseApp.getApps(from).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.brivodor.app.firebaseinitprovider");
        }
        Intent[] started = new Intent[1];
        // Intents for other apps (pickers, permission requests) are passed over: they start none of ours.
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
        try {
            Class<? extends Activity> cls =
                    Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, started[0]).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher activity and returns the screen it routes to. */
    public static Activity start() {
        return next(Robolectric.buildActivity(SplasScreenActivity.class).setup().get());
    }

    /** Taps the view and returns the app's screen that the tap opens. */
    public static Activity click(Activity a, int id) {
        return open(a, id).get();
    }

    /** As click, but hands back the opened screen's controller. */
    public static ActivityController<? extends Activity> open(Activity from, int viewId) {
        return open(from, from.findViewById(viewId));
    }

    public static ActivityController<? extends Activity> open(Activity from, View click) {
        click.performClick();
        return nextController(from);
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The text of the view with this id in an activity, a dialog or a view. */
    public static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Picks the entry in a dropdown as a tap on it would. */
    public static void choose(Activity a, int id, String entry) {
        AutoCompleteTextView dropdown = a.findViewById(id);
        ListView list = new ListView(a);
        list.setAdapter(dropdown.getAdapter());
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            if (entry.equals(dropdown.getAdapter().getItem(i))) {
                dropdown.setText(entry, false);
                dropdown.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Taps the picker and answers the gallery with a small JPEG, as the user picking an image would. */
    public static void pickImage(Activity a, int picker) {
        a.findViewById(picker).performClick();
        Uri uri = Uri.parse("android.resource://com.brivodor.app/" + R.mipmap.ic_launcher);
        byte[] bytes = jpeg();
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The highest id among the rows. */
    public static int lastId(JSONArray rows) throws Exception {
        int id = 0;
        for (int i = 0; i < rows.length(); i++) id = Math.max(id, rows.getJSONObject(i).getInt("id"));
        return id;
    }

    /** Whether the view, or a view inside it, shows the text. */
    public static boolean has(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Posts form fields to the stand-in, as the admin screens or another device would. */
    public static JSONObject post(String tail, String... fields) throws Exception {
        StringBuilder body = new StringBuilder("secure_token=YOUR_SECURE_TOKEN");
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://shop.example/app/api/" + tail).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** A mobile number no other test has used: from the clock, since each Robolectric sandbox has its own copy. */
    public static synchronized String newMobile() {
        lastMobile = Math.max(lastMobile + 1, System.nanoTime() / 1000);
        return String.format(Locale.ROOT, "018%08d", lastMobile % 100_000_000);
    }

    /** Registers a customer at the stand-in and returns its login reply's user. */
    public static JSONObject registerUser(String mobile, String password) throws Exception {
        post("Account/register.php", "full_name", "Test " + mobile, "mobile", mobile, "password", password);
        return post("Account/login.php", "mobile", mobile, "password", password).getJSONObject("user");
    }

    /** A value of the seeded admin account, stubs/admin.properties. */
    public static String admin(String key) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/admin.properties")) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** Logs the seeded admin in at the stand-in and writes the session, as LoginActivity does. */
    public static void logInAdmin() throws Exception {
        logIn(post("Account/login.php", "mobile", admin("mobile"), "password", admin("password")).getJSONObject("user"));
    }

    /** Writes the session as LoginActivity does after a successful login. */
    public static void logIn(JSONObject user) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new SessionManager(ctx).createLoginSession(user.getLong("user_id"), user.getString("full_name"),
                user.getString("mobile"), user.getBoolean("is_info_completed"));
        ctx.getSharedPreferences("EssentialPrefs", Context.MODE_PRIVATE).edit()
                .putString("user_role", user.getString("role")).apply();
    }
}
