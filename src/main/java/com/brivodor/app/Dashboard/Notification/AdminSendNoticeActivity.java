/*
 * Lets an admin write a push notice with a required title and message, an optional target user ID
 * and an optional picture, then posts it to the server as a multipart request. Picking an image
 * goes through onActivityResult, which decodes it, shows a preview and keeps JPEG bytes in
 * imageBytes. The send button reads those bytes when it validates the form and passes them to
 * sendNoticeToServer. The button stays disabled while a request is running, and the screen closes
 * only when the server's JSON reports no error.
 */
package com.brivodor.app.Dashboard.Notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.brivodor.app.Dashboard.Product.VolleyMultipartRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminSendNoticeActivity extends AppCompatActivity {

    private TextInputEditText etTargetUserId, etNoticeTitle, etNoticeMessage;
    private ImageView ivSelectedImage;
    private LinearLayout layoutPlaceholder;
    private MaterialCardView cardSelectImage;
    private MaterialButton btnSendNotice;

    private Uri imageUri;
    /**
     * Stays null until a picked image decodes. If a later pick fails to decode, the bytes from the
     * earlier image are kept and will be sent.
     */
    private byte[] imageBytes = null;
    /**
     * Lets onActivityResult tell this gallery result apart from any other activity result.
     */
    private static final int PICK_IMAGE_REQUEST = 100;

    private static final String TAG = "AdminSendNotice_Log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_send_notice);

        etTargetUserId = findViewById(R.id.etTargetUserId);
        etNoticeTitle = findViewById(R.id.etNoticeTitle);
        etNoticeMessage = findViewById(R.id.etNoticeMessage);
        cardSelectImage = findViewById(R.id.cardSelectImage);
        ivSelectedImage = findViewById(R.id.ivSelectedImage);
        layoutPlaceholder = findViewById(R.id.layoutPlaceholder);
        btnSendNotice = findViewById(R.id.btnSendNotice);

        cardSelectImage.setOnClickListener(v -> openGallery());
        btnSendNotice.setOnClickListener(v -> validateAndSendNotice());
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result with no URI fails this check and leaves the preview and
        // imageBytes unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                ivSelectedImage.setVisibility(View.VISIBLE);
                layoutPlaceholder.setVisibility(View.GONE);
                ivSelectedImage.setImageBitmap(bitmap);

                // Re-encodes the image as JPEG whatever its source format, which matches the
                // "notice_img.jpg" part name used in getByteData.
                imageBytes = getFileDataFromDrawable(bitmap);
                Log.d(TAG, "Image selected successfully. Size in bytes: " + (imageBytes != null ? imageBytes.length : 0));
            } catch (IOException e) {
                Log.e(TAG, "Image conversion error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality is on a 0–100 scale. The whole encoded image is held in memory before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private void validateAndSendNotice() {
        String title = etNoticeTitle.getText().toString().trim();
        String message = etNoticeMessage.getText().toString().trim();
        String userIdStr = etTargetUserId.getText().toString().trim();

        // Only title and message are required. A blank user ID is allowed and falls through to the
        // default below.
        if (title.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, "টাইটেল এবং মেসেজ অবশ্যই দিতে হবে!", Toast.LENGTH_SHORT).show();
            return;
        }

        // 0 means the notice goes to all users
        int targetUserId = 0;
        // For example, "42" gives 42, and blank keeps 0. "abc" shows a toast and returns, so
        // nothing is sent.
        if (!userIdStr.isEmpty()) {
            try {
                targetUserId = Integer.parseInt(userIdStr);
            } catch (NumberFormatException e) {
                Toast.makeText(this, "সঠিক ইউজার আইডি দিন!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Log.d(TAG, "Sending Notice -> Title: " + title + ", Target User ID: " + (targetUserId == 0 ? "Global (All Users)" : targetUserId));

        sendNoticeToServer(targetUserId, title, message, imageBytes);
    }

    private void sendNoticeToServer(final int userId, final String title, final String message, final byte[] imageByteArray) {
        String url = "https://backend.example/Firebase/send_push_notification.php";

        Log.d(TAG, "API Endpoint: " + url);

        // Disabling the button stops a second tap from sending the notice twice. The success and
        // error callbacks both restore the button.
        btnSendNotice.setEnabled(false);
        btnSendNotice.setText("পাঠানো হচ্ছে...");

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(
                Request.Method.POST,
                url,
                response -> {
                    btnSendNotice.setEnabled(true);
                    btnSendNotice.setText("নোটিফিকেশন পাঠান");
                    try {
                        // Decodes the body with the platform default charset.
                        String responseStr = new String(response.data);
                        Log.d(TAG, "Server Response: " + responseStr);

                        JSONObject jsonObject = new JSONObject(responseStr);
                        // A missing "error" or "message" key throws JSONException. That path only
                        // logs, so the admin sees no toast, though the button is already
                        // re-enabled.
                        boolean error = jsonObject.getBoolean("error");
                        String msg = jsonObject.getString("message");

                        Toast.makeText(AdminSendNoticeActivity.this, msg, Toast.LENGTH_LONG).show();
                        // On a server-reported error the screen stays open, so the admin can edit
                        // the fields and send again.
                        if (!error) {
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
                        e.printStackTrace();
                    }
                },
                error -> {
                    btnSendNotice.setEnabled(true);
                    btnSendNotice.setText("নোটিফিকেশন পাঠান");
                    // Uses the server's response body when one exists. Failures such as timeouts
                    // have no networkResponse and fall back to Volley's message.
                    String errMsg = error.networkResponse != null ? new String(error.networkResponse.data) : error.getMessage();
                    Log.e(TAG, "Volley Server Error: " + errMsg);
                    Toast.makeText(AdminSendNoticeActivity.this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("title", title);
                params.put("message", message);
                params.put("user_id", String.valueOf(userId));
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // When no image was picked, no image part is added and the request carries text
                // only.
                if (imageByteArray != null) {
                    params.put("image", new DataPart("notice_img.jpg", imageByteArray));
                }
                return params;
            }
        };

        // Queues the request on the shared app-wide queue. Volley runs both callbacks on the main
        // thread, so they can update the button directly.
        VolleySingleton.getInstance(this).getRequestQueue().add(multipartRequest);
    }
}
