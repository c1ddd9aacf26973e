/*
 * Form screen that creates a manufacturer or, when launched with is_edit_mode, edits one whose
 * fields arrive as intent extras. onCreate binds the views, pre-fills them from the intent,
 * registers the gallery picker and wires the buttons. A picked image is decoded into
 * bitmapSelected and previewed. Saving checks the required fields, then posts the form with Volley
 * to an insert or update endpoint chosen by isEditMode. The manufacturer id is added only when
 * editing, and a Base64 logo only when a new image was picked; a reply with success true closes
 * the screen.
 */
package com.brivodor.app.Dashboard.Manufacturer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.PickedImage;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddManufacturerActivity extends AppCompatActivity {

    private MaterialCardView btnBack, btnPickLogo;
    private ImageView ivCompanySelectLogo;
    private TextInputEditText etCompanyNameEn, etCompanyNameBn, etOriginCountry, etPriority, etDescription;
    private SwitchCompat switchStatus, switchFeatured;
    private MaterialButton btnSaveManufacturer;
    private LinearProgressIndicator uploadProgress;
    private NestedScrollView contentScrollView;

    private ActivityResultLauncher<Intent> galleryLauncher;
    /**
     * Stays null until an image is picked, and only a non-null bitmap is uploaded, so an edit
     * without a new pick sends no image field.
     */
    private Bitmap bitmapSelected = null;

    private boolean isEditMode = false;
    /**
     * Stays -1 in create mode, and also in edit mode when the extra is missing; it is sent only in
     * edit mode.
     */
    private int manufacturerId = -1;
    /**
     * getStringExtra returns null when the extra is absent, which is why the logo load checks for
     * null as well as empty.
     */
    private String existingImageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_manufacturer);

        btnBack = findViewById(R.id.btnBack);
        ivCompanySelectLogo = findViewById(R.id.ivCompanySelectLogo);
        btnPickLogo = findViewById(R.id.btnPickLogo);
        etCompanyNameEn = findViewById(R.id.etCompanyNameEn);
        etCompanyNameBn = findViewById(R.id.etCompanyNameBn);
        etOriginCountry = findViewById(R.id.etOriginCountry);
        etPriority = findViewById(R.id.etPriority);
        etDescription = findViewById(R.id.etDescription);
        switchStatus = findViewById(R.id.switchStatus);
        switchFeatured = findViewById(R.id.switchFeatured);
        btnSaveManufacturer = findViewById(R.id.btnSaveManufacturer);
        uploadProgress = findViewById(R.id.uploadProgress);
        contentScrollView = findViewById(R.id.contentScrollView); // Scroll container bind

        View mainView = findViewById(R.id.main);
        // Insets are applied only when both views exist in the layout.
        if (mainView != null && contentScrollView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets keyboardInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                // Pad the scroll content for the system bars, and for the keyboard when it is taller
                int bottomPadding = Math.max(systemBars.bottom, keyboardInsets.bottom);

                // The bottom padding is the larger of the two insets. Example: a 48px navigation
                // bar with an 800px keyboard gives 800; with the keyboard closed its inset is 0,
                // so 48 is used.
                contentScrollView.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);

                // The insets are returned unconsumed, so child views still receive them.
                return windowInsets;
            });
        }

        // Must run after the views are bound, because it writes into the text fields, switches and
        // save button.
        checkIntentData();

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        // registerForActivityResult must be called before the activity is started, so it stays in
        // onCreate.
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a result without data leaves the previous bitmap and
                    // preview unchanged.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        try {
                            bitmapSelected = PickedImage.decodeSampled(getContentResolver(), uri);
                            ivCompanySelectLogo.setImageBitmap(bitmapSelected);
                        } catch (IOException e) {
                            // On a decode failure the error is only logged, and bitmapSelected
                            // keeps its earlier value because the assignment never happens.
                            e.printStackTrace();
                        }
                    }
                }
        );

        btnPickLogo.setOnClickListener(v -> {
            // Asks for a picker over the shared image collection; the chosen item's URI arrives in
            // the galleryLauncher callback.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryLauncher.launch(intent);
        });

        btnSaveManufacturer.setOnClickListener(v -> validateAndUpload());
    }

    private void checkIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // Without this extra the screen stays in create mode and ignores the other extras.
            isEditMode = intent.getBooleanExtra("is_edit_mode", false);
            if (isEditMode) {
                manufacturerId = intent.getIntExtra("manufacturer_id", -1);
                existingImageUrl = intent.getStringExtra("image_url");

                etCompanyNameEn.setText(intent.getStringExtra("name_en"));
                etCompanyNameBn.setText(intent.getStringExtra("name_bn"));
                etOriginCountry.setText(intent.getStringExtra("origin_country"));
                // Read with getStringExtra, so the caller must put priority as a String; an int
                // extra would read as null.
                etPriority.setText(intent.getStringExtra("priority"));
                etDescription.setText(intent.getStringExtra("description"));
                
                String status = intent.getStringExtra("status");
                // Only "active", in any case, turns the switch on; a missing or different status
                // leaves it off.
                switchStatus.setChecked("active".equalsIgnoreCase(status));
                
                int isFeatured = intent.getIntExtra("is_featured", 0);
                // is_featured arrives as an int, and only 1 turns the switch on.
                switchFeatured.setChecked(isFeatured == 1);

                btnSaveManufacturer.setText("কোম্পানি আপডেট করুন");

                if (existingImageUrl != null && !existingImageUrl.isEmpty()) {
                    // The stored path is appended to the API base, with the launcher icon shown
                    // until the load finishes.
                    Glide.with(this)
                            .load("https://backend.example/app_api/" + existingImageUrl)
                            .placeholder(R.mipmap.ic_launcher)
                            .into(ivCompanySelectLogo);
                }
            }
        }
    }

    private void validateAndUpload() {
        String nameEn = etCompanyNameEn.getText().toString().trim();
        String nameBn = etCompanyNameBn.getText().toString().trim();
        String originCountry = etOriginCountry.getText().toString().trim();
        String priority = etPriority.getText().toString().trim();
        String description = etDescription.getText().toString().trim();

        // Description is optional, and priority is only checked for being non-empty, not for being
        // numeric.
        if (nameEn.isEmpty() || nameBn.isEmpty() || originCountry.isEmpty() || priority.isEmpty()) {
            Toast.makeText(this, "আবশ্যিক ফিল্ডগুলো পূরণ করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        uploadManufacturerToServer(nameEn, nameBn, originCountry, priority, description);
    }

    private void uploadManufacturerToServer(String nameEn, String nameBn, String originCountry, String priority, String description) {
        // The button stays disabled until a response or error arrives, so repeated taps cannot
        // queue duplicate saves.
        btnSaveManufacturer.setEnabled(false);
        uploadProgress.setVisibility(View.VISIBLE);

        String baseUrl = "https://backend.example/app_api/";
        // The same parameter set goes to both endpoints; only edit mode adds the id.
        String url = baseUrl + (isEditMode ? "Manufacturer/update_manufacturer.php" : "Manufacturer/insert_manufacturer.php");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The UI is restored before parsing, so a malformed reply still lets the user
                    // try again, although a JSONException is only logged and shows no message.
                    btnSaveManufacturer.setEnabled(true);
                    uploadProgress.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing success or message key throws JSONException and ends in the
                        // catch below.
                        if (jsonObject.getBoolean("success")) {
                            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            // Closing happens only on success; a failure keeps the form filled and
                            // shows the server's message.
                            finish();
                        } else {
                            Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Network or HTTP failures restore the button and progress bar the same way as
                    // a response does.
                    btnSaveManufacturer.setEnabled(true);
                    uploadProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "\u09a8\u09c7\u099f\u0993\u09af\u09bc\u09be\u09b0\u09cd\u0995 \u0995\u09be\u09a8\u09c7\u0995\u09b6\u09a8 \u09ab\u09c7\u0987\u09b2!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("name_en", nameEn);
                params.put("name_bn", nameBn);
                params.put("origin_country", originCountry);
                params.put("priority", priority);
                params.put("description", description);
                params.put("status", switchStatus.isChecked() ? "active" : "inactive");
                params.put("is_featured", switchFeatured.isChecked() ? "1" : "0");

                if (isEditMode) {
                    params.put("manufacturer_id", String.valueOf(manufacturerId));
                }

                if (bitmapSelected != null) {
                    // The picked bitmap is compressed and encoded here, once per request body.
                    params.put("image", convertBitmapToBase64(bitmapSelected));
                }
                return params;
            }
        };

        // Uses the app-wide request queue from the singleton instead of creating one per screen.
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 80 drops any transparency in the picked image and trades some detail for
        // size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        // Base64.DEFAULT wraps its output with line breaks, so the receiving side must tolerate
        // newlines in the image field.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }
}
