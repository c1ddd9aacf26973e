/*
 * Shows the privacy policy screen in the language chosen through LocaleManager, which wraps the
 * base context before the activity is created. onCreate binds the views, renders the policy as
 * HTML, builds a version line from PackageManager, and makes the footer open a WhatsApp chat. The
 * back button closes the screen. The version lookup and the chat launch each have a fallback: a
 * fixed string when the package lookup fails, and a second link followed by a toast when no app
 * accepts the first link.
 */
package com.brivodor.app.OthersActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;

import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private View btnBack;
    private TextView tvPrivacyPolicyContent;
    private TextView tvAppVersionDisplay;
    private View layoutDeveloperContact;

    /**
     * This runs before onCreate, so the inflated layout and every getString call in this class
     * resolve against the context that LocaleManager returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // লোকেল ম্যানেজারকে অ্যাক্টিভিটি স্টার্ট লেভেলেই ইনজেক্ট করা হচ্ছে
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_privacy_policy);

        // এজ-টু-এজ প্যাডিং এডজাস্টমেন্ট
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // EdgeToEdge lets content draw behind the status and navigation bars, so the root is
            // padded by exactly the bar sizes to keep the content out from under them.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });

        // ভিউ রেফারেন্সিং
        btnBack = findViewById(R.id.btnBack);
        tvPrivacyPolicyContent = findViewById(R.id.tvPrivacyPolicyContent);
        tvAppVersionDisplay = findViewById(R.id.tvAppVersionDisplay);
        // The view with id layoutVersionFooter is stored in this field, so the version footer is
        // the area that opens the developer chat.
        layoutDeveloperContact = findViewById(R.id.layoutVersionFooter);

        // ব্যাক বাটন অপারেশন
        if (btnBack != null) {
            // finish() pops this screen and returns to whichever activity launched it.
            btnBack.setOnClickListener(v -> finish());
        }

        // পলিসি টেক্সট লোড করা
        loadEssentialOfficialPrivacyPolicy();

        // বর্তমান অ্যাপের ভার্সন নাম্বার এবং কোড অটোমেটিক ফেচ করে দেখানো
        loadAppVersionDetails();

        // ডেভেলপার কন্টাক্ট সেকশন ক্লিক করলে ওয়াট্সঅ্যাপ ওপেন হবে
        if (layoutDeveloperContact != null) {
            layoutDeveloperContact.setOnClickListener(v -> redirectToDeveloperWhatsApp());
        }
    }

    /**
     * ১. strings.xml থেকে অফিশিয়াল প্রাইভেসি পলিসি লোড করা
     */
    private void loadEssentialOfficialPrivacyPolicy() {
        // strings.xml থেকে লোকালাইজড কন্টেন্ট ফেচ করবে
        String policyHtmlContent = getString(R.string.policy_content_html);

        // এইচটিএমএল পার্স করে স্ক্রিনে দেখানো
        tvPrivacyPolicyContent.setText(Html.fromHtml(policyHtmlContent, Html.FROM_HTML_MODE_LEGACY));
    }

    /**
     * ২. প্যাকেজ ইনফো থেকে অ্যাপ ভার্সন কোড ও নেম ক্যাপচার করা
     */
    private void loadAppVersionDetails() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersionName = pInfo.versionName;
            // On API 28 and later getLongVersionCode is used. Older releases only have the int
            // versionCode, which is widened to long here, so a build with code 12 prints 12 on
            // either path.
            long currentVersionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pInfo.getLongVersionCode() : pInfo.versionCode;

            // Null-checked because this view may be missing from the layout, in which case the
            // version is computed but never shown.
            if (tvAppVersionDisplay != null) {
                // এই স্ট্রিংটি strings.xml এর format_app_version_clean এ গঠিত।
                tvAppVersionDisplay.setText(String.format(Locale.US, getString(R.string.format_app_version_clean), currentVersionName, currentVersionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup uses this app's own package name. If it still fails, the stack trace is
            // logged and the fallback string replaces the formatted version.
            e.printStackTrace();
            if (tvAppVersionDisplay != null) {
                tvAppVersionDisplay.setText(getString(R.string.format_app_version_fallback_clean));
            }
        }
    }

    /**
     * ৩. ডেভেলপারের ওয়াট্সঅ্যাপ চ্যাট ওপেন করার ফাংশন
     */
    private void redirectToDeveloperWhatsApp() {
        try {
            // The send link opens a chat with the given number in whatever app handles it, usually
            // WhatsApp or a browser.
            String targetWhatsAppUrl = "https://api.whatsapp.com/send?phone=15550100000";

            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(targetWhatsAppUrl));
            // NEW_TASK makes the target app start in its own task rather than on top of this one.
            whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity can handle the intent, startActivity throws, and control moves to the
            // catch block, which tries the shorter wa.me link.
            startActivity(whatsappIntent);

        } catch (Exception e) {
            try {
                // ওয়াট্সঅ্যাপ ইন্সটল না থাকলে ব্রাউজার আল্টারনেট ইউআরএল
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/15550100000")));
            } catch (Exception fallbackException) {
                // Reached only when both links fail to launch.
                Toast.makeText(this, getString(R.string.toast_whatsapp_open_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
