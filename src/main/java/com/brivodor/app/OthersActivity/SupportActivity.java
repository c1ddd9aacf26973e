/*
 * Shows the support screen, whose WhatsApp, Facebook and email targets come from the server.
 * onCreate binds the views and posts the token to the support endpoint, showing a progress bar
 * meanwhile. A successful response fills the three contact fields from its "contact" object. A
 * false success flag, malformed JSON or a network error loads hard-coded defaults instead. Both
 * paths end in initSupportChannels, which attaches the click listeners. Until a response arrives,
 * the three channel views have no listeners and taps do nothing. Because the listeners read the
 * fields at click time, they always use the latest values.
 */
package com.brivodor.app.OthersActivity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {

    private static final String TAG = "SUPPORT_ACT_LOG";

    // সার্ভার থেকে ডাইনামিক্যালি আসা কন্টাক্ট ভেরিয়েবলসমূহ
    private String dynamicWhatsappNumber = "";
    /**
     * These stay empty until the response or the defaults fill them, and they are read only inside
     * listeners attached after that.
     */
    private String dynamicEmailAddress = "";
    private String dynamicFacebookUrl = "";

    private View btnBack;
    private View whatsappChat;
    private View facebook;
    private View email;

    // কানেকশন এবং লোডিং স্টেট ইন্ডিকেটর
    private ProgressBar progressBarSupport;
    /**
     * This is the process-wide queue from VolleySingleton, not one owned by this activity.
     */
    private RequestQueue requestQueue;

    @Override
    protected void attachBaseContext(Context newBase) {
        // লোকেল অনুযায়ী ল্যাংগুয়েজ সচল করা হয়েছে
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_support);

        // সরাসরি ভলি রিকোয়েস্ট কিউ তৈরি করা
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // ইউজার ইন্টারফেস প্যাডিং/মার্জিন অটো-এডজাস্টমেন্ট
        View mainView = findViewById(R.id.main);
        // Guarded because findViewById returns null if the layout lacks the main id, and attaching
        // the listener would then throw.
        if (mainView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // ভিউ বাইন্ডিং
        initViews();

        // ১. আগে সার্ভার থেকে এক্টিভ সাপোর্ট তথ্য খোঁজা হবে
        fetchActiveSupportContactFromServer();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        whatsappChat = findViewById(R.id.WhatsappChat);
        facebook = findViewById(R.id.Facebook);
        email = findViewById(R.id.Email);
        progressBarSupport = findViewById(R.id.progressBarSupport);

        if (btnBack != null) {
            // onBackPressed gives the same result as the system back gesture.
            btnBack.setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * ২. সার্ভার থেকে সাপোর্ট কন্টাক্ট তথ্য এক্সট্র্যাক্ট করা
     */
    private void fetchActiveSupportContactFromServer() {
        String url = "https://backend.example/api/Support/get_support_contact.php";

        // The bar stays visible until one of the two callbacks hides it.
        if (progressBarSupport != null) progressBarSupport.setVisibility(View.VISIBLE);

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    if (progressBarSupport != null) progressBarSupport.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        // getBoolean and getJSONObject throw JSONException when the key is missing
                        // or has the wrong type. That sends the response to the catch block, which
                        // loads the defaults.
                        if (json.getBoolean("success")) {
                            JSONObject contact = json.getJSONObject("contact");

                            // ম্যাপিং করে নেওয়া হলো ডাইনামিক ভেরিয়েবলে
                            dynamicWhatsappNumber = contact.optString("whatsapp_number", "+15550100001");
                            // optString falls back per key. For example, a contact holding only an
                            // email keeps the server email but gets the default WhatsApp number
                            // and Facebook URL.
                            dynamicEmailAddress = contact.optString("email", "support@mail.example");
                            dynamicFacebookUrl = contact.optString("facebook_url", "https://facebook.example/support");

                            // ডাইনামিক ডেটা লোড হওয়ার পর বাটন ক্লিক লিসেনার সচল করা হবে
                            initSupportChannels();

                        } else {
                            // A server reply with success false shows a built-in message and then
                            // uses the same defaults as a failed request.
                            Toast.makeText(this, "\u09b8\u09be\u09aa\u09cb\u09b0\u09cd\u099f \u09a4\u09a5\u09cd\u09af \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf!", Toast.LENGTH_SHORT).show();
                            setDefaultSupportValues();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The screen stays usable when parsing fails, because the defaults still
                        // attach the channel listeners.
                        setDefaultSupportValues();
                    }
                },
                error -> {
                    // On a network failure the bar is hidden first, so it never stays visible.
                    if (progressBarSupport != null) progressBarSupport.setVisibility(View.GONE);
                    Toast.makeText(this, "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u0995\u09be\u09a8\u09c7\u0995\u0634\u0646 \u098f\u09b0\u09b0!", Toast.LENGTH_SHORT).show();
                    setDefaultSupportValues(); // নেটওয়ার্ক ফেল করলে ডিফল্ট হার্ডকোডেড সাপোর্ট ভ্যালু লোড হবে
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        requestQueue.add(request);
    }

    // সার্ভার থেকে তথ্য না পেলে ডিফল্ট কন্টাক্ট লোড করার জন্য ব্যাকআপ কনফিগ
    private void setDefaultSupportValues() {
        // These values match the optString fallbacks above, so every failure path ends with the
        // same contacts.
        dynamicWhatsappNumber = "+15550100001";
        dynamicEmailAddress = "support@mail.example";
        dynamicFacebookUrl = "https://facebook.example/support";
        // setOnClickListener replaces any earlier listener, so calling this again only rebinds the
        // channels.
        initSupportChannels();
    }

    /**
     * ৩. ডাইনামিক ভেরিয়েবলকে ব্যবহার করে ক্লিক ইভেন্ট অ্যাসাইন করা
     */
    private void initSupportChannels() {
        // 1. ওয়াট্সঅ্যাপ হটলাইন
        if (whatsappChat != null) {
            whatsappChat.setOnClickListener(v -> {
                try {
                    String greetingMessage = getString(R.string.whatsapp_default_msg);
                    // Only the greeting is URL-encoded. For example, "Hi there" becomes
                    // "Hi%20there". The number is inserted as stored.
                    String uri = "https://api.whatsapp.com/send?phone=" + dynamicWhatsappNumber + "&text=" + Uri.encode(greetingMessage);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    // Any launch failure, including having no app to handle the link, ends in this
                    // toast.
                    Toast.makeText(this, getString(R.string.toast_whatsapp_not_installed), Toast.LENGTH_LONG).show();
                }
            });
        }

        // 2. ফেসবুক প্রোফাইল
        if (facebook != null) {
            facebook.setOnClickListener(v -> {
                try {
                    // The URL is used exactly as the server or the defaults supplied it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dynamicFacebookUrl)));
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.toast_link_open_error), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 3. ইমেইল গেটওয়ে
        if (email != null) {
            email.setOnClickListener(v -> {
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a bare mailto: URI limits handlers to email apps, and the
                    // recipient goes in the EXTRA_EMAIL array.
                    emailIntent.setData(Uri.parse("mailto:"));
                    // ডাইনামিক ইমেইল ভেরিয়েবল মেইল ইনটেন্টে পাস করে দেওয়া হলো
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{dynamicEmailAddress});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_text));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body_text));

                    // The chooser uses a localized title. If launching it throws, the user is told
                    // that no email app was found.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.toast_email_chooser_title)));
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.toast_email_app_not_found), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
