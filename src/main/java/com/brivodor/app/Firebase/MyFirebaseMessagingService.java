/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications and reports
 * refreshed device tokens to the server. onMessageReceived reads title, body and image_url from
 * the data payload and passes them to sendNotification. sendNotification builds a high-priority
 * notification that opens MainActivity, tries to add a downloaded image, makes sure the channel
 * exists and then posts it. onNewToken looks up the logged-in user through SessionManager and, if
 * there is one, sendRegistrationToServer posts the user id and token through the shared Volley
 * queue. The message path and the token path share no state.
 */
package com.brivodor.app.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.MainActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.SessionManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    // ==========================================================
    // ১. ব্যাকগ্রাউন্ড ও ফোরগ্রাউন্ড মেসেজ রিসিভ করা
    // ==========================================================
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // The default title is kept only when the data map is empty. Otherwise a missing "title"
        // key gives null, which sendNotification replaces with the app name.
        String title = "বিশেষ নোটিশ";
        String messageBody = "";
        String imageUrl = "";

        // ডাটা পেলোড (Payload) থাকলে তা থেকে পড়া হবে
        if (remoteMessage.getData().size() > 0) {
            title = remoteMessage.getData().get("title");
            messageBody = remoteMessage.getData().get("body");
            imageUrl = remoteMessage.getData().get("image_url");
        }

        // A message with no data payload, or with a missing or empty "body", produces no
        // notification from this method.
        if (messageBody != null && !messageBody.isEmpty()) {
            // স্ট্যাটাস বারে নোটিফিকেশন তৈরি করা
            sendNotification(title, messageBody, imageUrl);
        }
    }

    // ==========================================================
    // ২. টোকেন রিফ্রেশ হলে সার্ভারে আপডেট করা
    // ==========================================================
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token received");

        // লগইন করা ইউজারের আইডি চেক করা হচ্ছে
        SessionManager sessionManager = new SessionManager(getApplicationContext());
        // This method treats -1 as the value meaning that no user is logged in.
        long userId = sessionManager.getUserId();

        // যদি ইউজার ইতিমধ্যে লগইন করা থাকে, তবেই টোকেন সার্ভারে পাঠানো হবে
        if (userId != -1) {
            // A token refreshed while no user is logged in is not sent from here.
            sendRegistrationToServer(token, String.valueOf(userId));
        }
    }

    // ==========================================================
    // ৩. ইউজার আইডি ও টোকেন সরাসরি PHP স্ক্রিপ্টে পাঠানো
    // ==========================================================
    private void sendRegistrationToServer(final String token, final String uid) {
        String url = "https://api.pharmacy.example/app/Account/update_fcm_token.php";

        // Volley runs both callbacks on the main thread. They only log, so a failed upload is not
        // retried.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> Log.d(TAG, "Token sent to server successfully"),
                error -> Log.e(TAG, "Failed to send token")) {
            // Volley calls getParams when it builds the form-encoded POST body. That is why token
            // and uid are captured as final parameters.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", uid); // ইউজার আইডি
                params.put("fcm_token", token); // জেনারেট হওয়া ফোন টোকেন
                return params;
            }
        };

        VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    // ==========================================================
    // ৪. ইমেজসহ রিচ নোটিফিকেশন (Rich Notification) তৈরি করা
    // ==========================================================
    private void sendNotification(String title, String messageBody, String imageUrl) {
        // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities above
        // it, instead of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_ONE_SHOT
        // lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // মেইন নোটিফিকেশন বিল্ডার
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "fcm_default_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title != null ? title : getString(R.string.app_name))
                        .setContentText(messageBody != null ? messageBody : "")
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // যদি কোনো ইমেজ ইউআরএল থাকে, তবে ইমেজসহ ব্যানার তৈরি করবে
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The image is downloaded synchronously, so the notification is not posted until the
            // download finishes or fails. FirebaseMessagingService calls onMessageReceived off the
            // main thread.
            try {
                java.net.URL url = new java.net.URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the bytes cannot be decoded as an image.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

                // বিগ পিকচার স্টাইল সেট করা
                notificationBuilder.setLargeIcon(myBitmap);
                // Passing null to bigLargeIcon hides the large icon in the expanded view, so only
                // the picture shows there. The summary text carries the body in that view.
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(myBitmap)
                        .bigLargeIcon((Bitmap) null)
                        .setSummaryText(messageBody));
            } catch (Exception e) {
                e.printStackTrace();
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
            }
        } else {
            // শুধুমাত্র টেক্সট কনটেন্ট ফুল-ফরম্যাটে দেখানোর জন্য
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // অ্যান্ড্রয়েড ৮.০ (Oreo) ও তার উপরের ভার্সনের জন্য নোটিফিকেশন চ্যানেল কনফিগার করা
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder. Calling
            // createNotificationChannel with an existing id does not change that channel's
            // importance.
            NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                    "FCM Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("App Notifications");
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Using the current time, cut to an int, as the id gives each message its own notification
        // instead of replacing the previous one. The cast keeps only the low 32 bits, so the id
        // can be negative.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
}
