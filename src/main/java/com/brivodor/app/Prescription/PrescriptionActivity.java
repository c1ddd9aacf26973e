/*
 * Runs a chat screen where the user sends the server a text note, a picked image or both, and sees
 * the replies. While the screen is resumed, a Timer posts a fetch to the main thread every 4
 * seconds. Each fetch that succeeds clears chatList and refills it in place, then notifies the
 * adapter, which holds the same list instance. A send posts form fields, with the image as Base64
 * JPEG. On success it clears the inputs and fetches at once, without waiting for the next poll.
 */
package com.brivodor.app.Prescription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.card.MaterialCardView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionActivity extends AppCompatActivity {

    /**
     * Tag used by the Log.e calls in the fetch error and parse-failure paths.
     */
    private static final String TAG = "PrescriptionActivity_Log";

    private RecyclerView rvPrescriptions;
    private ImageView btnAttachImage, ivSelectedPreview, btnRemoveImage;
    private EditText etNote;
    private MaterialCardView btnSendPrescription, btnBack;
    private LottieAnimationView lottieLoading;

    private PrescriptionAdapter adapter;
    /**
     * The same instance is handed to the adapter in initViews, so every update must mutate this
     * list rather than replace it; final keeps that from changing.
     */
    private final List<PrescriptionChatModel> chatList = new ArrayList<>();

    private RelativeLayout layoutImagePreview;
    /**
     * Null means no image is attached. The picker result sets it, and the remove button or a
     * successful send clears it.
     */
    private Bitmap selectedBitmap = null;
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    /**
     * Filled from the session in onCreate and sent as user_id with every fetch and send.
     */
    private int currentUserId = 0;
    private RequestQueue requestQueue;
    private SessionManager sessionManager;
    /**
     * Non-null only between onResume and onPause, when polling is running.
     */
    private Timer chatTimer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before any resources are resolved, so inflated
        // views use the chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_prescription);
        // EdgeToEdge lets content draw behind the system bars, so the root is padded by their
        // insets to keep controls uncovered.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        // Math.toIntExact throws ArithmeticException if the stored id falls outside the int range,
        // which would stop onCreate here.
        currentUserId = Math.toIntExact(sessionManager.getUserId());
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Must run before the listeners below, which dereference the view fields it assigns.
        initViews();

        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the activity reaches STARTED.
        imagePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or empty result leaves any earlier selection and preview
                // unchanged.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    try {
                        // On IOException, selectedBitmap and the preview keep their previous
                        // state, and the user sees no message.
                        selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        ivSelectedPreview.setImageBitmap(selectedBitmap);
                        layoutImagePreview.setVisibility(View.VISIBLE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        );

        btnAttachImage.setOnClickListener(v -> {
            // ACTION_PICK on the external images URI asks a gallery app for a single image whose
            // content URI returns in the result data.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imagePickerLauncher.launch(intent);
        });

        btnRemoveImage.setOnClickListener(v -> {
            // Only the field and the preview are cleared; ivSelectedPreview keeps the old bitmap
            // until a new pick replaces it.
            selectedBitmap = null;
            layoutImagePreview.setVisibility(View.GONE);
        });

        btnSendPrescription.setOnClickListener(v -> sendMessageToServer());
        btnBack.setOnClickListener(v -> finish());
    }

    private void initViews() {
        rvPrescriptions = findViewById(R.id.rvPrescriptions);
        btnAttachImage = findViewById(R.id.btnAttachImage);
        ivSelectedPreview = findViewById(R.id.ivSelectedPreview);
        btnRemoveImage = findViewById(R.id.btnRemoveImage);
        etNote = findViewById(R.id.etNote);
        btnSendPrescription = findViewById(R.id.btnSendPrescription);
        btnBack = findViewById(R.id.btnBack);
        layoutImagePreview = findViewById(R.id.layoutImagePreview);
        lottieLoading = findViewById(R.id.lottieLoading);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end anchors the list at the bottom, so the newest, last message is in
        // view when the list is short or reloaded.
        layoutManager.setStackFromEnd(true);
        rvPrescriptions.setLayoutManager(layoutManager);

        adapter = new PrescriptionAdapter(this, chatList);
        rvPrescriptions.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLiveChatPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops future runs, but a fetch already posted or in flight still completes.
        // Nulling the field lets onResume build a new Timer, because a cancelled Timer cannot be
        // scheduled again.
        if (chatTimer != null) {
            chatTimer.cancel();
            chatTimer = null;
        }
    }

    // Reloads the chat on the main thread every 4 seconds while the screen is visible
    private void startLiveChatPolling() {
        chatTimer = new Timer();
        // TimerTask.run executes on the Timer's own thread, so the fetch is posted to the main
        // looper to start it on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        chatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> fetchChatMessages());
            }
        }, 0, 4000);
    }

    /**
     * Posts the user id and, when success is true, rebuilds the whole list from messages. A false
     * success leaves the current list as it is.
     */
    private void fetchChatMessages() {
        String url = "https://api.example/app/php/Prescription/get_prescription_chats.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // The clear happens before parsing, so if a message lacks a required
                            // key, the JSONException ends the loop with only the earlier items in
                            // the list and skips the notify.
                            chatList.clear();
                            JSONArray messages = jsonObject.getJSONArray("messages");
                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject obj = messages.getJSONObject(i);
                                // id, sender_type and time are required and throw if missing;
                                // message_text and image_url default to an empty string, which the
                                // adapter treats as absent.
                                chatList.add(new PrescriptionChatModel(
                                        obj.getInt("id"),
                                        obj.getString("sender_type"),
                                        obj.optString("message_text", ""),
                                        obj.optString("image_url", ""),
                                        obj.getString("time")
                                ));
                            }
                            // A full notify rebinds every row on each successful poll, even when
                            // nothing changed.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Chat Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    // Failures are only logged, with no toast, because the next poll retries in at
                    // most 4 seconds.
                    Log.e(TAG, "Chat Fetch Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Checks that there is content, shows the loader, posts the message and handles the reply.
     */
    private void sendMessageToServer() {
        String noteText = etNote.getText().toString().trim();

        // The note is trimmed, so a whitespace-only note with no image counts as empty and nothing
        // is sent.
        if (selectedBitmap == null && noteText.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_message_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // The loader is hidden again in both the response and error callbacks.
        lottieLoading.setVisibility(View.VISIBLE);
        // The image is taken now, as the network thread builds the body later.
        final Bitmap sentBitmap = selectedBitmap;
        String url = "https://api.example/app/php/Prescription/send_chat_message.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    lottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // Inputs are cleared only on success, so after a failure the note and
                            // image remain for another try.
                            selectedBitmap = null;
                            etNote.setText("");
                            layoutImagePreview.setVisibility(View.GONE);

                            fetchChatMessages();
                        } else {
                            // The server's own message is shown when present; otherwise the
                            // generic send-failed string is used.
                            Toast.makeText(PrescriptionActivity.this, jsonObject.optString("message", getString(R.string.toast_message_send_failed)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(PrescriptionActivity.this, getString(R.string.toast_chat_data_error), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    lottieLoading.setVisibility(View.GONE);
                    Toast.makeText(PrescriptionActivity.this, getString(R.string.toast_message_send_failed), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Send Message Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                params.put("sender_type", "user");
                // message_text is always sent, as an empty string for an image-only message.
                params.put("message_text", noteText);

                // The image field is added only when an image was attached when send was pressed.
                if (sentBitmap != null) {
                    params.put("message_image", convertBitmapToBase64(sentBitmap));
                }
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Compresses to JPEG at quality 80 and Base64-encodes the bytes. Base64.DEFAULT inserts a line
     * break every 76 output characters.
     */
    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }
}
