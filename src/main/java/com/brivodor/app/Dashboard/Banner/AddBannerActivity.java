/*
 * Builds the form for creating a banner or, when launched with edit extras, changing one, then
 * posts it to the server. onCreate wires the views, reads any edit extras, starts the request that
 * fills the category and manufacturer dropdowns, and attaches the locking listeners. The dropdown
 * response then applies the stored target in edit mode. After a user pick, at most one of
 * selectedCategoryId and selectedManufacturerId is nonzero. Saving turns that choice into a banner
 * type and target id, and sends them with the title, the order and, when one was picked, a Base64
 * JPEG of the image.
 */
package com.brivodor.app.Dashboard.Banner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.PickedImage;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBannerActivity extends AppCompatActivity {

    /**
     * Server root shared by the dropdown, save and old-image URLs; each request appends a relative
     * script path, and the edit preview appends the image path taken from the extras.
     */
    private static final String BASE_URL = "https://shop-admin.example/app_php/";

    private ImageView ivAddBannerBack, ivAddBannerPreview;
    private TextView tvHeaderTitle;
    private LinearLayout layoutUploadPlaceholder;
    private MaterialCardView cardSelectBannerImage;
    private TextInputEditText etAddBannerTitle, etAddBannerOrder;
    private TextInputLayout tilCategorySpinner, tilManufacturerSpinner;
    private AutoCompleteTextView spinnerCategory, spinnerManufacturer;
    private MaterialButton btnSaveBannerFromServer;

    private RequestQueue requestQueue;

    /**
     * Set only in onCreate when the launching intent carries the edit flag; it switches the save
     * script, the button labels and whether an image is required.
     */
    private boolean isEditMode = false;
    private int bannerId = 0;
    /**
     * Target from the edit extras, held until the dropdown lists arrive, because the id can only
     * be matched to a row after loading.
     */
    private int preSelectedTargetId = 0;
    private String preSelectedType = "none";

    /**
     * Picked image; null means nothing was chosen, which blocks saving a new banner but lets an
     * edit go through without an image field.
     */
    private Bitmap bitmap = null;

    /**
     * Parallel lists: a name and its id share an index. After each load, index 0 is the no-link
     * entry with id 0, so a pick at position p reads the id at position p.
     */
    private List<String> categoryNames = new ArrayList<>();
    private List<Integer> categoryIds = new ArrayList<>();
    private List<String> manufacturerNames = new ArrayList<>();
    private List<Integer> manufacturerIds = new ArrayList<>();

    /**
     * The current link target, where 0 means none; the listeners zero the other id on a real pick,
     * and saving checks the category first.
     */
    private int selectedCategoryId = 0;
    private int selectedManufacturerId = 0;

    /**
     * Registered as a field initializer because an activity must register result callbacks before
     * it is started; the image card launches it.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick or one without data leaves the previous bitmap and preview
                // untouched.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Uri imageUri = result.getData().getData();
                    try {
                        // This bitmap, sampled down, is what saving uploads. It stays null if
                        // decoding throws.
                        bitmap = PickedImage.decodeSampled(getContentResolver(), imageUri);
                        ivAddBannerPreview.setImageBitmap(bitmap);
                        ivAddBannerPreview.setVisibility(View.VISIBLE);
                        layoutUploadPlaceholder.setVisibility(View.GONE);
                    } catch (IOException e) { e.printStackTrace(); }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_banner);

        tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
        ivAddBannerBack = findViewById(R.id.ivAddBannerBack);
        ivAddBannerPreview = findViewById(R.id.ivAddBannerPreview);
        layoutUploadPlaceholder = findViewById(R.id.layoutUploadPlaceholder);
        cardSelectBannerImage = findViewById(R.id.cardSelectBannerImage);

        etAddBannerTitle = findViewById(R.id.etAddBannerTitle);
        etAddBannerOrder = findViewById(R.id.etAddBannerOrder);

        tilCategorySpinner = findViewById(R.id.tilCategorySpinner);
        tilManufacturerSpinner = findViewById(R.id.tilManufacturerSpinner);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerManufacturer = findViewById(R.id.spinnerManufacturer);

        btnSaveBannerFromServer = findViewById(R.id.btnSaveBannerFromServer);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        ivAddBannerBack.setOnClickListener(v -> finish());

        cardSelectBannerImage.setOnClickListener(v -> {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryLauncher.launch(galleryIntent);
        });

        // ==================================================
        // ⚡️ EDIT MODE CONTENT PRE-FILL LOGIC ⚡️
        // ==================================================
        if (getIntent().hasExtra("IS_EDIT_MODE")) {
            // Only the presence of the edit flag is checked, not its value. Missing id or order
            // extras fall back to 0, so an edit without BANNER_ID sends banner_id 0.
            isEditMode = true;
            bannerId = getIntent().getIntExtra("BANNER_ID", 0);

            etAddBannerTitle.setText(getIntent().getStringExtra("BANNER_TITLE"));
            etAddBannerOrder.setText(String.valueOf(getIntent().getIntExtra("BANNER_ORDER", 0)));

            tvHeaderTitle.setText("ব্যানার পরিবর্তন করুন");
            btnSaveBannerFromServer.setText("ব্যানার আপডেট করুন");

            preSelectedTargetId = getIntent().getIntExtra("BANNER_TARGET_ID", 0);
            // A missing type becomes none, which makes handleEditModePreSelection select nothing.
            preSelectedType = getIntent().getStringExtra("BANNER_TYPE");
            if (preSelectedType == null) preSelectedType = "none";

            // পুরনো ছবিটিও প্রিভিউ ইমেজে দেখানো হবে
            String oldImg = BASE_URL + getIntent().getStringExtra("BANNER_IMAGE");
            // The stored image is only displayed, not loaded into bitmap, so an edit without a new
            // pick sends no image field; the launcher icon shows until Glide finishes loading.
            Glide.with(this).load(oldImg).placeholder(R.mipmap.ic_launcher).into(ivAddBannerPreview);
            ivAddBannerPreview.setVisibility(View.VISIBLE);
            layoutUploadPlaceholder.setVisibility(View.GONE);
        }

        // The listeners are attached at once but read the lists only on a click; pre-selection
        // waits inside the load response, since the ids are unknown before it arrives.
        loadSpinnersDataFromServer();
        setupSpinnerMutualLocking();

        btnSaveBannerFromServer.setOnClickListener(v -> saveOrUpdateBannerData());
    }

    private void setupSpinnerMutualLocking() {
        // Position indexes categoryNames and categoryIds alike. Choosing the no-link entry frees
        // the other dropdown; choosing a real category clears any manufacturer pick and disables
        // that dropdown, so only one target survives.
        spinnerCategory.setOnItemClickListener((parent, view, position, id) -> {
            String selectedText = categoryNames.get(position);

            // যদি ইউজার "কোনো লিংক নেই (None)" সিলেক্ট করে
            if (selectedText.equals("কোনো লিংক নেই (None)")) {
                selectedCategoryId = 0; // আইডি রিসেট করুন
                tilManufacturerSpinner.setEnabled(true);
            } else {
                selectedCategoryId = categoryIds.get(position);
                selectedManufacturerId = 0;
                spinnerManufacturer.setText("", false); // ম্যানুফ্যাকচারার মেনুর টেক্সট খালি করে দিন
                tilManufacturerSpinner.setEnabled(false); // অন্যটা লক করে দিন
            }
        });

        // Mirror of the category listener with the roles swapped.
        spinnerManufacturer.setOnItemClickListener((parent, view, position, id) -> {
            String selectedText = manufacturerNames.get(position);

            if (selectedText.equals("কোনো লিংক নেই (None)")) {
                selectedManufacturerId = 0; // আইডি রিসেট করুন
                tilCategorySpinner.setEnabled(true);
            } else {
                selectedManufacturerId = manufacturerIds.get(position);
                selectedCategoryId = 0;
                spinnerCategory.setText("", false); // ক্যাটাগরির মেনুর টেক্সট খালি করে দিন
                tilCategorySpinner.setEnabled(false); // অন্যটা লক করে দিন
            }
        });
    }

    private void loadSpinnersDataFromServer() {
        String URL = BASE_URL + "Product/get_home_products.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // One request returns both lists; a reply without success true leaves the
                        // dropdowns as they were and skips pre-selection.
                        if (obj.getBoolean("success")) {
                            // ক্যাটাগরি লিস্ট তৈরি এবং "কোনো লিংক নেই (None)" অপশন যুক্ত করা
                            categoryNames.clear(); categoryIds.clear();
                            // Clearing first keeps names and ids aligned when the load runs again;
                            // the placeholder takes index 0 with id 0.
                            categoryNames.add("কোনো লিংক নেই (None)");
                            categoryIds.add(0);

                            JSONArray cats = obj.getJSONArray("categories");
                            for (int i = 0; i < cats.length(); i++) {
                                JSONObject o = cats.getJSONObject(i);
                                // A row missing name_bn or id throws and aborts the whole parse
                                // before any adapter is set.
                                categoryNames.add(o.getString("name_bn"));
                                categoryIds.add(o.getInt("id"));
                            }

                            // ম্যানুফ্যাকচারার লিস্ট তৈরি এবং "কোনো লিংক নেই (None)" অপশন যুক্ত করা
                            manufacturerNames.clear(); manufacturerIds.clear();
                            manufacturerNames.add("কোনো লিংক নেই (None)");
                            manufacturerIds.add(0);

                            JSONArray mans = obj.getJSONArray("manufacturers");
                            for (int i = 0; i < mans.length(); i++) {
                                JSONObject o = mans.getJSONObject(i);
                                manufacturerNames.add(o.getString("name_bn"));
                                manufacturerIds.add(o.getInt("id"));
                            }

                            // Built over the same categoryNames list that the click listener
                            // reads.
                            android.widget.ArrayAdapter<String> catAdapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, categoryNames);
                            spinnerCategory.setAdapter(catAdapter);

                            android.widget.ArrayAdapter<String> manAdapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, manufacturerNames);
                            spinnerManufacturer.setAdapter(manAdapter);

                            // স্পিনার লোড হওয়া শেষ হওয়ার পর এডিট মোডে থাকলে অটো-সিলেক্ট করো
                            handleEditModePreSelection();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ড্রপডাউন লোড এরর!", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    // ⚡️ এডিট মোডের ক্যাটাগরি/ম্যানুফ্যাকচারার অটো-সিলেক্ট লজিক ⚡️
    private void handleEditModePreSelection() {
        // Runs after every successful dropdown load. A target of 0, or a type other than category
        // or manufacturer, preselects nothing. Example: type category and target 12, with 12 at
        // index 3 of categoryIds, shows categoryNames[3], sets selectedCategoryId to 12 and locks
        // the manufacturer dropdown. An id not in the list leaves both at 0, so saving sends type
        // none.
        if (isEditMode && preSelectedTargetId > 0) {
            if (preSelectedType.equalsIgnoreCase("category")) {
                int index = categoryIds.indexOf(preSelectedTargetId);
                if (index != -1) {
                    selectedCategoryId = preSelectedTargetId;
                    spinnerCategory.setText(categoryNames.get(index), false);
                    tilManufacturerSpinner.setEnabled(false); // লকিং অ্যাক্টিভেট করো
                }
            } else if (preSelectedType.equalsIgnoreCase("manufacturer")) {
                int index = manufacturerIds.indexOf(preSelectedTargetId);
                if (index != -1) {
                    selectedManufacturerId = preSelectedTargetId;
                    spinnerManufacturer.setText(manufacturerNames.get(index), false);
                    tilCategorySpinner.setEnabled(false); // লকিং অ্যাক্টিভেট করো
                }
            }
        }
    }

    private void saveOrUpdateBannerData() {
        // The title is required; the order is sent as typed, even if empty, and is not checked to
        // be a number.
        String title = etAddBannerTitle.getText().toString().trim();
        String order = etAddBannerOrder.getText().toString().trim();

        if (title.isEmpty()) { etAddBannerTitle.setError("শিরোনাম দিন!"); return; }
        // An image is mandatory only for a new banner.
        if (!isEditMode && bitmap == null) {
            Toast.makeText(this, "অনুগ্রহ করে একটি ইমেজ সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
            return;
        }

        String finalBannerType = "none";
        int finalTargetId = 0;

        // Example: category 7 picked gives type category and target 7; nothing picked gives none
        // and 0. If both ids were set, the category would win.
        if (selectedCategoryId > 0) {
            finalBannerType = "category";
            finalTargetId = selectedCategoryId;
        } else if (selectedManufacturerId > 0) {
            finalBannerType = "manufacturer";
            finalTargetId = selectedManufacturerId;
        }

        // The button stays disabled until a response arrives, so a second tap cannot send a
        // duplicate request; every response path enables it again.
        btnSaveBannerFromServer.setEnabled(false);
        btnSaveBannerFromServer.setText("প্রোসেসিং হচ্ছে...");

        String SAVE_URL = BASE_URL + (isEditMode ? "Banner/update_banner.php" : "Banner/add_banner.php");
        // Final copies so the getParams override can capture them.
        final String fType = finalBannerType;
        final int fId = finalTargetId;

        StringRequest saveRequest = new StringRequest(Request.Method.POST, SAVE_URL,
                response -> {
                    btnSaveBannerFromServer.setEnabled(true);
                    try {
                        JSONObject res = new JSONObject(response);
                        if (res.getBoolean("success")) {
                            Toast.makeText(this, res.getString("message"), Toast.LENGTH_SHORT).show();
                            // When started from the banner list, that screen's onResume reloads
                            // the banners after this closes.
                            finish();
                        } else {
                            Toast.makeText(this, res.getString("message"), Toast.LENGTH_SHORT).show();
                            btnSaveBannerFromServer.setText(isEditMode ? "ব্যানার আপডেট করুন" : "সার্ভারে ব্যানার আপলোড করুন");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        btnSaveBannerFromServer.setText(isEditMode ? "ব্যানার আপডেট করুন" : "সার্ভারে ব্যানার আপলোড করুন");
                        Toast.makeText(this, "সার্ভার এরর!", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnSaveBannerFromServer.setEnabled(true);
                    btnSaveBannerFromServer.setText(isEditMode ? "ব্যানার আপডেট করুন" : "সার্ভারে ব্যানার আপলোড করুন");
                    Toast.makeText(this, "সার্ভার কানেকশন ত্রুটি!", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley prepares the request body, so it reads bitmap and bannerId at
                // that moment.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("title", title);
                params.put("sort_order", order);
                params.put("banner_type", fType);
                params.put("target_id", String.valueOf(fId));

                // Only edits send banner_id.
                if (isEditMode) { params.put("banner_id", String.valueOf(bannerId)); }

                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 90 drops any transparency, and Base64.DEFAULT inserts line
                    // breaks, which stay in the form field.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    params.put("image", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                }
                return params;
            }
        };
        requestQueue.add(saveRequest);
    }
}
