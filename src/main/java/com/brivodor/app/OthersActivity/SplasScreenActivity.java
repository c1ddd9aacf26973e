/*
 * Routes the user at app launch while the logo fades in over 1.5 seconds. Logged-out users go to
 * WelcomeActivity. A stored role other than "user" goes to DashboardActivity. A regular user with
 * an incomplete profile goes to UserInfoInseartActivity. A complete profile with a network
 * connection first prefetches home products through the shared Volley queue and passes the raw
 * response to MainActivity as an extra. Offline devices and failed requests open MainActivity
 * without that extra. Every branch ends in navigateTo, which finishes the splash so Back never
 * returns to it.
 */
package com.brivodor.app.OthersActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.Account.UserInfoInseartActivity;
import com.brivodor.app.Account.WelcomeActivity;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.MainActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.brivodor.app.utils.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class SplasScreenActivity extends AppCompatActivity {

    private static final String TAG = "SmartDev_Log";

    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private LinearLayout logoContainer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // এই অ্যাক্টিভিটির ভাষা লোকেল ম্যানেজার থেকে সেট করা হচ্ছে।
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splas_screen);

        sessionManager = new SessionManager(this);
        // The queue must exist before routing, because fetchHomeDataBeforeLaunch uses it in the
        // same onCreate.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // ১. ভিউ ইনিশিয়ালাইজ এবং স্প্ল্যাশ অ্যানিমেশন চালু করা
        logoContainer = findViewById(R.id.logoContainer);
        // In the branches that navigate at once, finish() is called inside this same onCreate, so
        // the fade is mainly visible while the prefetch request is pending.
        runSplashAnimation();

        // ২. লগইন স্ট্যাটাস চেক করে রাউটিং লজিক
        if (sessionManager.isLoggedIn()) {
            SharedPreferences prefs = getSharedPreferences("EssentialPrefs", MODE_PRIVATE);
            // The role is read from the "EssentialPrefs" file, not from SessionManager. A missing
            // key defaults to "user", so sessions without a stored role follow the regular-user
            // path.
            String userRole = prefs.getString("user_role", "user");

            // The match ignores case, so "USER" counts as a regular user, while any other value,
            // such as "admin" or an empty string, goes to the dashboard. The return skips the
            // profile checks below.
            if (!"user".equalsIgnoreCase(userRole)) {
                Log.d(TAG, "Admin/Staff session detected. Redirecting to DashboardActivity.");
                navigateTo(DashboardActivity.class, null);
                return;
            }

            if (sessionManager.isProfileInfoCompleted()) {
                if (isNetworkAvailable()) {
                    fetchHomeDataBeforeLaunch();
                } else {
                    // Offline users still reach MainActivity, just without preloaded data.
                    Toast.makeText(this, getString(R.string.toast_splash_no_internet), Toast.LENGTH_SHORT).show();
                    navigateTo(MainActivity.class, null);
                }
            } else {
                navigateTo(UserInfoInseartActivity.class, null);
            }
        } else {
            Log.d(TAG, "User not logged in. Redirecting to WelcomeActivity.");
            navigateTo(WelcomeActivity.class, null);
        }
    }

    /**
     * স্প্ল্যাশ স্ক্রিন অ্যানিমেশন এবং স্মুথ ইন্ট্রো ইফেক্ট লোড করা
     */
    private void runSplashAnimation() {
        if (logoContainer != null) {
            // অ্যান্ড্রয়েড সিস্টেম বিল্ট-ইন ফেইড-ইন অ্যানিমেশন ব্যবহার করা হয়েছে
            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            // This overrides the system fade's default duration with 1500 ms.
            fadeIn.setDuration(1500); // ১.৫ সেকেন্ড ড্যুরেশন সেট করা হয়েছে
            logoContainer.startAnimation(fadeIn);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline here.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so the request can still fail.
        // The error callback below covers that case by opening MainActivity anyway.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void fetchHomeDataBeforeLaunch() {
        String url = "https://backend.example/api/Product/get_home_products.php";
        Log.d(TAG, "Splash Preloader Fired. URL: " + url);

        // Both callbacks run on the main thread. Success or failure, exactly one navigateTo call
        // ends the splash.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, "Splash Preloader Success!");
                    navigateTo(MainActivity.class, response);
                },
                error -> {
                    Log.e(TAG, "Splash Preloader Volley Error: " + error.toString());
                    navigateTo(MainActivity.class, null);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams supplies the POST body as form fields: the token, page=1 and limit=30.
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("page", "1");
                params.put("limit", "30");
                return params;
            }
        };

        // The first attempt times out after 5000 ms, and Volley's default retry count and backoff
        // follow. A slow server therefore delays launch until the retries are used up, after which
        // the error branch opens MainActivity.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void navigateTo(Class<?> activityClass, String preLoadedHomeData) {
        Intent intent = new Intent(this, activityClass);
        if (preLoadedHomeData != null) {
            // The extra is added only when there is data. The receiving activity must handle a
            // missing PRE_LOADED_HOME_DATA key on the offline and error paths.
            intent.putExtra("PRE_LOADED_HOME_DATA", preLoadedHomeData);
        }
        startActivity(intent);
        // Finishing here removes the splash from the back stack for every destination.
        finish();
    }
}
