/*
 * Sends a one-way POST asking the server to push a titled message to one user. The method is
 * static, so any caller can use it with just a Context. Success and failure are both only logged,
 * and nothing is returned to the caller.
 */
package com.brivodor.app.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelper {

    private static final String TAG = "NotificationHelper";

    // মেথডটি static করা হয়েছে যাতে অবজেক্ট তৈরি না করেই সরাসরি কল করা যায়
    public static void sendPushNotification(Context context, int userId, String title, String message) {

        // This URL is a full literal rather than being built from ApiConfig.BASE_URL, so it does
        // not follow a change to the base address.
        String url = "https://pharmacy-shop.example/shop/shop_php/Firebase/send_custom_notification.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    Log.d(TAG, "Push Notification Request Success: " + response);
                },
                error -> {
                    // When the server replied, its body is decoded with the platform default
                    // charset. Otherwise the Volley message is used, and that can be null.
                    String errorMsg = (error.networkResponse != null) ? new String(error.networkResponse.data) : error.getMessage();
                    Log.e(TAG, "Push Notification Request Error: " + errorMsg);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userId));
                params.put("title", title);
                params.put("message", message);
                return params;
            }
        };
        // The request is only queued on the shared queue, so this method returns before it runs.
        VolleySingleton.getInstance(context).getRequestQueue().add(request);

    }



}
