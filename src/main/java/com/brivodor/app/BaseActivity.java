/*
 * Applies the saved app locale to every activity that extends this class and, for a logged-in
 * user, checks the account status on the server in the background each time one is created. The
 * POST is queued on the shared Volley queue and its reply arrives later, so the activity stays
 * usable until then. A reply whose status is anything other than "active" opens a dialog that
 * cannot be cancelled, picks its text from the status, may show an admin note and offers a way
 * into SupportActivity. Network and JSON errors are only logged and never block the screen.
 */
package com.brivodor.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.OthersActivity.SupportActivity;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity_SecurityLog";
    /**
     * Both fields are set in onCreate before the status check reads them, so a subclass must call
     * super.onCreate before it relies on this check.
     */
    private RequestQueue baseRequestQueue;
    private SessionManager baseSessionManager;

    /**
     * attachBaseContext runs before onCreate, so every getString call later in this class,
     * including the dialog texts, resolves against the wrapped locale.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // সব একটিভিটিতে ভাষা অ্যাপ্লাই হওয়ার ট্রিগার
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taking the queue from the singleton means every activity adds its requests to one shared
        // queue instead of building its own.
        baseRequestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        baseSessionManager = new SessionManager(this);

        // যদি ইউজার লগইন করা থাকে, তবেই ব্যাকগ্রাউন্ডে স্ট্যাটাস চেক করবে
        if (baseSessionManager.isLoggedIn()) {
            checkUserAccountStatusSecurity();
        }
    }

    private void checkUserAccountStatusSecurity() {
        // Math.toIntExact throws ArithmeticException when the stored long id does not fit in an
        // int, and that would abort onCreate; an id of 42L becomes 42.
        int userId = Math.toIntExact(baseSessionManager.getUserId());

        String url = "https://pharma-backend.example/api/app_php/Account/check_user_status.php";

        Log.d(TAG, "Checking account status security for User ID: " + userId + " | URL: " + url);

        // Volley builds the POST body from getParams and calls both lambdas on the main thread, so
        // the handler may show a dialog directly.
        StringRequest statusRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, "Status API Raw Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getBoolean throws JSONException when "success" is missing or not a
                        // boolean, and the catch below handles it, so nothing is shown.
                        boolean success = jsonResponse.getBoolean("success");

                        if (success) {
                            // Lowercasing lets "Active" or "SUSPENDED" match the literals here and
                            // in the dialog's switch; a missing "status" throws and is caught.
                            String status = jsonResponse.getString("status").toLowerCase();
                            // A missing note becomes the empty string, which the dialog treats as
                            // "no note" and hides.
                            String adminNote = jsonResponse.optString("admin_note", "");

                            Log.d(TAG, "Parsed Account Status: " + status + " | Admin Note: " + adminNote);

                            // যদি স্ট্যাটাস active না হয়, তবে পপ-আপ তুলবে
                            if (!status.equals("active")) {
                                showRestrictedPopupDialog(status, adminNote);
                            } else {
                                Log.d(TAG, "Account is active. Access granted.");
                            }
                        } else {
                            Log.w(TAG, "Status API returned success: false | Message: " + jsonResponse.optString("message"));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Status JSON Parsing Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                },
                error -> Log.e(TAG, "Status API Volley Network Error: " + (error != null ? error.toString() : "Unknown"))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userId));
                return params;
            }
        };
        baseRequestQueue.add(statusRequest);
    }

    /**
     * Called only for a non-active status, with the status already lowercased by the response
     * handler.
     */
    private void showRestrictedPopupDialog(String status, String adminNote) {
        // অ্যাক্টিভিটি বন্ধ হতে থাকলে পপ-আপ দেখাবে না
        if (isFinishing()) {
            return;
        }

        Log.w(TAG, "Restricting app access! Showing restriction dialog for status: " + status);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_account_restricted);
        // Back presses and outside touches cannot close the dialog, and nothing in this class
        // dismisses it, so it stays over the activity while the activity lives.
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            // ব্যাকগ্রাউন্ড স্বচ্ছ করা
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // ভিউ কম্পোনেন্ট ম্যাপিং
        TextView tvTitle = dialog.findViewById(R.id.tvRestrictedTitle);
        TextView tvDesc = dialog.findViewById(R.id.tvRestrictedDesc);
        LinearLayout layoutAdminNote = dialog.findViewById(R.id.layoutAdminNote);
        TextView tvAdminNoteValue = dialog.findViewById(R.id.tvAdminNoteValue);
        ImageView ivIcon = dialog.findViewById(R.id.ivRestrictedIcon);
        // These views are used below without null checks, so dialog_account_restricted must define
        // every one of these ids.
        MaterialButton btnSupport = dialog.findViewById(R.id.btnContactSupport);

        // ১. স্ট্যাটাস অনুযায়ী টাইটেল ও বিবরণ সেট করা
        switch (status) {
            // Any status without its own case, for example "blocked", gets the default title and
            // description.
            case "pending":
                tvTitle.setText(getString(R.string.title_status_pending));
                tvDesc.setText(getString(R.string.desc_status_pending));
                break;
            case "suspended":
                tvTitle.setText(getString(R.string.title_status_suspended));
                tvDesc.setText(getString(R.string.desc_status_suspended));
                break;
            case "rejected":
                tvTitle.setText(getString(R.string.title_status_rejected));
                tvDesc.setText(getString(R.string.desc_status_rejected));
                break;
            default:
                tvTitle.setText(getString(R.string.title_status_default));
                tvDesc.setText(getString(R.string.desc_status_default));
                break;
        }

        // ২. অ্যাডমিন নোট ভিউ ভিজিবিলিটি ম্যানেজ করা
        if (adminNote != null && !adminNote.isEmpty() && !adminNote.equals("কোনো কারণ উল্লেখ করা হয়নি।")) {
            // A note is shown only when it is non-empty and differs from the fixed Bengali
            // sentence, which counts as "no reason given"; "" or that sentence hides the block.
            layoutAdminNote.setVisibility(View.VISIBLE);
            tvAdminNoteValue.setText(adminNote);
        } else {
            layoutAdminNote.setVisibility(View.GONE);
        }

        // ৩. সাপোর্ট বাটনে ক্লিক করলে SupportActivity খুলবে
        btnSupport.setOnClickListener(v -> {
            // The restriction dialog stays open underneath, so it is still there when the user
            // comes back from SupportActivity.
            Intent intent = new Intent(BaseActivity.this, SupportActivity.class);
            startActivity(intent);
        });

        // ডায়ালগটি সুরক্ষিতভাবে ট্রাই-ক্যাচ ব্লকে শো করা হলো
        try {
            // show() can throw, for example a WindowManager.BadTokenException if the window goes
            // away between the isFinishing check and now; the error is logged so the app does not
            // crash.
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Dialog Show Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
