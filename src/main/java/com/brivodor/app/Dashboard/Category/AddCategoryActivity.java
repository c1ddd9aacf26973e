/*
 * Lets an admin create a category, or edit one, from an English name, a Bengali name and an
 * optional gallery image, all posted to the backend as form fields. onCreate binds the views, pads
 * the scroll view for system bars and keyboard, and reads the launching intent through
 * checkIntentData, which switches on edit mode and prefills the form. Save goes through
 * validateAndProcess to sendDataToServer, which picks the insert or update endpoint from
 * isEditMode. The button stays disabled until Volley answers, and the screen closes only when the
 * reply reports success.
 */
package com.brivodor.app.Dashboard.Category;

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

public class AddCategoryActivity extends AppCompatActivity {

    private ImageView ivCategorySelectImage;
    private MaterialCardView btnPickImage, btnBack;
    private TextInputEditText etCategoryNameEn, etCategoryNameBn;
    private MaterialButton btnSaveCategory;
    private LinearProgressIndicator uploadProgress;
    private NestedScrollView contentScrollView; // NestedScrollView রেফারেন্স

    /**
     * Stays null until a pick decodes; getParams reads it when Volley builds the body, so an image
     * chosen before saving is what gets sent.
     */
    private Bitmap bitmapSelected = null;
    private ActivityResultLauncher<Intent> galleryLauncher;

    /**
     * These three are set only by checkIntentData; categoryId stays -1 if an edit intent has no
     * category_id, and that -1 is still sent.
     */
    private boolean isEditMode = false;
    private int categoryId = -1;
    private String existingImageUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_category);

        // ভিউগুলো Bind করা
        btnBack = findViewById(R.id.btnBack);
        ivCategorySelectImage = findViewById(R.id.ivCategorySelectImage);
        btnPickImage = findViewById(R.id.btnPickImage);
        etCategoryNameEn = findViewById(R.id.etCategoryNameEn);
        etCategoryNameBn = findViewById(R.id.etCategoryNameBn);
        btnSaveCategory = findViewById(R.id.btnSaveCategory);
        uploadProgress = findViewById(R.id.uploadProgress);
        contentScrollView = findViewById(R.id.contentScrollView);

        // মেইন root লেআউটের ইনসেট লিসেনার সেট করা
        View rootView = findViewById(R.id.main);
        if (rootView != null && contentScrollView != null) {
            // Top and sides follow the system bars, while the bottom takes the larger of nav bar
            // and keyboard: with a 48px bar and an 800px keyboard the padding is 800, so the lower
            // fields can scroll above the keyboard.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                // সর্বোচ্চ প্যাডিংটি ব্যবহার করা (নেভিগেশন বার অথবা কিবোর্ড যেটাই বড় হোক)
                int bottomPadding = Math.max(systemBars.bottom, ime.bottom);

                contentScrollView.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                // Returned unconsumed so child views still receive the insets.
                return windowInsets;
            });
        }

        // Must follow the findViewById calls, because it writes into the name fields, the button
        // and the image view.
        checkIntentData();

        if (btnBack != null) btnBack.setOnClickListener(v -> onBackPressed());

        // Registered inside onCreate, as the activity result API requires registration before the
        // activity starts.
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or an empty result leaves any earlier selection in place.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imagePath = result.getData().getData();
                        try {
                            // Decodes the picked image sampled down. If it fails, bitmapSelected
                            // keeps its earlier value.
                            bitmapSelected = PickedImage.decodeSampled(getContentResolver(), imagePath);
                            ivCategorySelectImage.setImageBitmap(bitmapSelected);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "ছবি লোড করতে সমস্যা হয়েছে!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        btnPickImage.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryLauncher.launch(intent);
        });

        btnSaveCategory.setOnClickListener(v -> validateAndProcess());
    }

    /**
     * Edit mode needs is_edit_mode set to true; otherwise every field keeps its add-mode default.
     * Missing name extras come back null and leave the fields empty.
     */
    private void checkIntentData() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("is_edit_mode", false)) {
            isEditMode = true;
            categoryId = intent.getIntExtra("category_id", -1);
            String nameEn = intent.getStringExtra("name_en");
            String nameBn = intent.getStringExtra("name_bn");
            existingImageUrl = intent.getStringExtra("image_url");

            etCategoryNameEn.setText(nameEn);
            etCategoryNameBn.setText(nameBn);
            btnSaveCategory.setText("ক্যাটাগরি আপডেট করুন");

            // existingImageUrl is only shown as a preview; it is never sent, so an edit without a
            // new pick carries no image field.
            if (existingImageUrl != null && !existingImageUrl.isEmpty()) {
                String fullUrl = "https://backend.example/app/php/" + existingImageUrl;
                Glide.with(this).load(fullUrl).placeholder(R.mipmap.ic_launcher).into(ivCategorySelectImage);
            }
        }
    }

    private void validateAndProcess() {
        String en = etCategoryNameEn.getText().toString().trim();
        String bn = etCategoryNameBn.getText().toString().trim();

        // The trimmed values are checked, so a name made only of spaces counts as empty.
        if (en.isEmpty() || bn.isEmpty()) {
            Toast.makeText(this, "ইংরেজি এবং বাংলা দুটি নামই পূরণ করুন", Toast.LENGTH_SHORT).show();
            return;
        }
        sendDataToServer(en, bn);
    }

    private void sendDataToServer(String nameEn, String nameBn) {
        // Disabling prevents a second submit while one is in flight; both the response and error
        // callbacks enable it again.
        btnSaveCategory.setEnabled(false);
        uploadProgress.setVisibility(View.VISIBLE);

        String endPoint = isEditMode ? "Category/update_category.php" : "Category/insert_category.php";
        String url = "https://backend.example/app/php/" + endPoint;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    btnSaveCategory.setEnabled(true);
                    uploadProgress.setVisibility(View.GONE);
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A reply with no success key throws here and lands in the server-error
                        // toast. The message key is optional and falls back to a failure text.
                        boolean success = obj.getBoolean("success");
                        Toast.makeText(this, obj.optString("message", "অপারেশন ব্যর্থ!"), Toast.LENGTH_SHORT).show();
                        // On failure the activity stays open with the form intact, so the user can
                        // correct it and retry.
                        if (success) finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
                    }
                },
                volleyError -> {
                    btnSaveCategory.setEnabled(true);
                    uploadProgress.setVisibility(View.GONE);
                    Toast.makeText(this, "নেটওয়ার্ক কানেকশন ফেইল!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("name_en", nameEn);
                params.put("name_bn", nameBn);
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // The update endpoint gets the id; an insert sends none.
                if (isEditMode) {
                    params.put("category_id", String.valueOf(categoryId));
                }
                // The image field is added only when a new bitmap was picked, so saving without a
                // pick sends names alone.
                if (bitmapSelected != null) {
                    params.put("image", convertBitmapToBase64(bitmapSelected));
                }
                return params;
            }
        };
        VolleySingleton.getInstance(this).getRequestQueue().add(stringRequest);
    }

    /**
     * JPEG at quality 80 keeps the upload smaller than lossless PNG; Base64.DEFAULT wraps lines
     * every 76 characters, so the receiver must tolerate newlines.
     */
    private String convertBitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
