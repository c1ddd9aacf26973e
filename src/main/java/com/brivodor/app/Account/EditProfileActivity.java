/*
 * Lets a signed-in user edit their profile and send it to the backend as a form-encoded POST.
 * onCreate wires things in a fixed order: it looks up the views, registers the gallery picker,
 * fills the two location maps, and builds the division dropdown. Only then does it pre-fill the
 * form from the launching intent's extras, because the pre-fill reads those maps. The cascading
 * Division, District and Thana dropdowns share the selectedDivision, selectedDistrict and
 * selectedThana fields with the save step, which also reads the text fields, the session user id
 * and any newly picked bitmap. The location button runs a permission check, then a GPS-provider
 * check, then reads the last fused location, and finally does a background Geocoder lookup that
 * writes an address or raw coordinates into the route field.
 */
package com.brivodor.app.Account;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All form state lives in the instance fields below, set up in onCreate. Later methods assume
 * those fields are already populated and do not re-check them.
 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Used only by the two Log.e calls in the save request's response and error handlers.
     */
    private static final String TAG = "EditProfileActivity_Log";
    /**
     * An arbitrary code that is passed to requestPermissions and compared in
     * onRequestPermissionsResult, so results for any other request code are ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // UI Components
    private MaterialCardView btnBack, btnSelectImage;
    private ShapeableImageView ivProfileImage;
    private TextInputEditText etFullName, etPharmacyName, etDrugLicense, etPhone, etEmail, etCustomArea, etGoogleLocation;
    private AutoCompleteTextView spinnerDivision, spinnerDistrict, spinnerThana;
    private ImageView btnFetchLocation;
    private MaterialButton btnSaveProfile;
    /**
     * Made visible and played when a save starts, and hidden again by both the success and the
     * error handler of that request.
     */
    private LottieAnimationView lottieUpdateLoading;

    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    /**
     * Registered inside onCreate because registerForActivityResult throws if it is called after
     * the activity has started. The click listener only launches it.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    /**
     * Stays null until a gallery image decodes successfully. Only a non-null bitmap adds the
     * profile_image parameter, so saving without a new pick sends no image at all.
     */
    private Bitmap bitmapProfile = null;
    /**
     * Stays 0 until onCreate reads it from the session. The cast narrows whatever getUserId
     * returns to an int before it is sent as user_id.
     */
    private int currentUserId = 0;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * These start as empty strings, but the intent pre-fill can set them to null when an extra is
     * absent. getParams maps null back to an empty string before sending.
     */
    private String selectedDivision = "";
    private String selectedDistrict = "";
    private String selectedThana = "";

    // HashMaps to store the location hierarchy
    private final HashMap<String, List<String>> districtMap = new HashMap<>();
    /**
     * Together with districtMap above, this forms a two-level lookup: division label to district
     * names, then district name to thana names. Lookups use the exact displayed text, so an
     * unknown or misspelled name returns null and the update methods then do nothing.
     */
    private final HashMap<String, List<String>> thanaMap = new HashMap<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleManager.setLocale becomes this activity's base. Every
        // later resource lookup, including each getString toast, resolves through it.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, or every findViewById call returns null.
        setContentView(R.layout.activity_edit_profile);

        // Initialize Session Manager and Volley Request Queue
        sessionManager = new SessionManager(this);
        // Saves go onto the request queue supplied by VolleySingleton, not one owned by this
        // activity.
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        currentUserId = (int) sessionManager.getUserId();

        // Created once here and reused by every tap on the fetch-location button.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Must run before any listener or setText call below, since all of them dereference the
        // looked-up views.
        initViews();

        // Back button behavior
        if (btnBack != null) {
            // Closes the screen without saving; nothing typed or picked is sent.
            btnBack.setOnClickListener(v -> finish());
        }

        // Setup Activity Result Launcher for fetching gallery image
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick returns a code other than RESULT_OK, so the current bitmap
                    // and preview stay as they were.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        try {
                            // Decodes the chosen image into memory at its stored size. This is the
                            // bitmap that convertBitmapToBase64 later JPEG-compresses for upload.
                            bitmapProfile = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            ivProfileImage.setImageBitmap(bitmapProfile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When decoding fails, bitmapProfile keeps its previous value, so an
                            // image from an earlier successful pick would still be sent on save.
                            Toast.makeText(this, getString(R.string.toast_image_load_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        // Event listener for select image
        if (btnSelectImage != null) {
            btnSelectImage.setOnClickListener(v -> {
                // ACTION_PICK on the external images collection. The chosen item comes back as the
                // data Uri that the launcher callback above decodes.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imagePickerLauncher.launch(galleryIntent);
            });
        }

        // The maps must be filled before the division adapter and the intent pre-fill read them.
        // With these calls swapped, the division list would be empty and every lookup would return
        // null.
        initializeLocationData();
        setupDivisionSpinner();

        // Load and display initial profile passed via intent
        loadAndDisplayIncomingProfileData();

        // Starts the location flow. The button only ever writes the route field and never touches
        // the division, district or thana selections.
        btnFetchLocation.setOnClickListener(v -> checkLocationPermissionAndFetch());
        // Save button behavior
        btnSaveProfile.setOnClickListener(v -> validateAndUpdateProfileToServer());
    }

    /**
     * Initialize all layout view references.
     */
    private void initViews() {
        // findViewById returns null for any id missing from the layout. Of these views, only
        // btnBack and btnSelectImage are null-checked by their callers.
        btnBack = findViewById(R.id.btnBack);
        ivProfileImage = findViewById(R.id.ivProfileImage);
        btnSelectImage = findViewById(R.id.btnSelectImage);

        etFullName = findViewById(R.id.etFullName);
        etPharmacyName = findViewById(R.id.etPharmacyName);
        etDrugLicense = findViewById(R.id.etDrugLicense);
        etPhone = findViewById(R.id.etPhone);
        etEmail = findViewById(R.id.etEmail);
        spinnerDivision = findViewById(R.id.spinnerDivision);
        spinnerDistrict = findViewById(R.id.spinnerDistrict);
        spinnerThana = findViewById(R.id.spinnerThana);
        etCustomArea = findViewById(R.id.etCustomArea);
        etGoogleLocation = findViewById(R.id.etGoogleLocation);
        btnFetchLocation = findViewById(R.id.btnFetchLocation);

        btnSaveProfile = findViewById(R.id.btnSaveProfile);
        lottieUpdateLoading = findViewById(R.id.lottieUpdateLoading);
    }

    /**
     * Parse and render incoming profile data from the launching intent.
     */
    private void loadAndDisplayIncomingProfileData() {
        // A text extra that is absent comes back null, and setText(null) leaves that field empty
        // rather than failing.
        if (getIntent() != null) {
            etFullName.setText(getIntent().getStringExtra("FULL_NAME"));
            etPharmacyName.setText(getIntent().getStringExtra("PHARMACY_NAME"));
            etDrugLicense.setText(getIntent().getStringExtra("DRUG_LICENSE"));
            etPhone.setText(getIntent().getStringExtra("MOBILE"));
            etEmail.setText(getIntent().getStringExtra("EMAIL"));
            etCustomArea.setText(getIntent().getStringExtra("CUSTOM_AREA"));
            etGoogleLocation.setText(getIntent().getStringExtra("GOOGLE_ROUTE"));

            // These overwrite the empty defaults and can become null when the launching intent
            // omits the extra.
            this.selectedDivision = getIntent().getStringExtra("DIVISION");
            this.selectedDistrict = getIntent().getStringExtra("DISTRICT");
            this.selectedThana = getIntent().getStringExtra("THANA");

            // Visually set selected values and load filtered sub-datasets
            if (selectedDivision != null && !selectedDivision.isEmpty()) {
                // Passing false sets the text without running the adapter filter, so no dropdown
                // pops open while pre-filling.
                spinnerDivision.setText(selectedDivision, false);
                // The extra must match a districtMap key exactly, for example "Dhaka Division". A
                // value like "Dhaka" returns null, updateDistrictSpinner returns early, and the
                // district dropdown gets no items.
                updateDistrictSpinner(districtMap.get(selectedDivision));
            }

            if (selectedDistrict != null && !selectedDistrict.isEmpty()) {
                spinnerDistrict.setText(selectedDistrict, false);
                // This lookup is independent of the division, so a district extra fills the thana
                // list even when it does not belong to the pre-filled division.
                updateThanaSpinner(thanaMap.get(selectedDistrict));
            }

            if (selectedThana != null && !selectedThana.isEmpty()) {
                // The thana is only displayed; it is not checked against the thana list loaded
                // above.
                spinnerThana.setText(selectedThana, false);
            }

            // Display incoming Profile Image utilizing Glide library
            String existingImageUrl = getIntent().getStringExtra("PROFILE_IMAGE");
            // A value starting with "http" (which also covers "https") is used as is. Anything
            // else, for example "uploads/u7.jpg", is treated as a path relative to the backend
            // base and appended to it.
            if (existingImageUrl != null && !existingImageUrl.isEmpty()) {
                // If it's an absolute external URL (starts with http), use it directly.
                // Otherwise, prefix it with the base server path.
                String fullUrl = existingImageUrl.startsWith("http") ?
                        existingImageUrl : "https://app-server.example/backend/" + existingImageUrl;

                // Shows the launcher icon until the download finishes, then crops the result to a
                // circle. A later gallery pick replaces it through setImageBitmap.
                Glide.with(this)
                        .load(fullUrl)
                        .placeholder(R.mipmap.ic_launcher) // placeholder graphic
                        .circleCrop()
                        .into(ivProfileImage);
            }
        }
    }
    /**
     * Populate the Bangladesh state hierarchy structures with Thana definitions (Divisions & Districts).
     */
    private void initializeLocationData(){
        // --- ১. বরিশাল বিভাগ (Barisal Division) ---
        List<String> barisal_Districts = new ArrayList<>();
        // Each division block builds its district list, registers it under the division label,
        // then adds one thana list per district keyed by that district's exact name. Within a
        // list, the insertion order is the dropdown order.
        barisal_Districts.add("Barguna");
        barisal_Districts.add("Barisal");
        barisal_Districts.add("Bhola");
        barisal_Districts.add("Jhalokathi");
        barisal_Districts.add("Patuakhali");
        barisal_Districts.add("Pirojpur");
        // This key is both the text shown in the division dropdown and the value compared against
        // the DIVISION extra, so the " Division" suffix is part of what gets saved.
        districtMap.put("Barisal Division", barisal_Districts);

        List<String> barguna_Thanas = new ArrayList<>();
        barguna_Thanas.add("Amtali");
        barguna_Thanas.add("Bamna");
        barguna_Thanas.add("Barguna Sadar");
        barguna_Thanas.add("Betagi");
        barguna_Thanas.add("Patharghata");
        barguna_Thanas.add("Taltali");
        // Keyed by the district string exactly as it appears in barisal_Districts. A spelling
        // mismatch between the two would make that district's thana dropdown stay empty.
        thanaMap.put("Barguna", barguna_Thanas);

        List<String> barisal_Thanas = new ArrayList<>();
        barisal_Thanas.add("Agailjhara");
        barisal_Thanas.add("Babuganj");
        barisal_Thanas.add("Bakerganj");
        barisal_Thanas.add("Banaripara");
        barisal_Thanas.add("Barisal Sadar");
        barisal_Thanas.add("Gournadi");
        barisal_Thanas.add("Hizla");
        barisal_Thanas.add("Mehendiganj");
        barisal_Thanas.add("Muladi");
        barisal_Thanas.add("Wazirpur");
        thanaMap.put("Barisal", barisal_Thanas);

        List<String> bhola_Thanas = new ArrayList<>();
        bhola_Thanas.add("Bhola Sadar");
        bhola_Thanas.add("Burhanuddin");
        bhola_Thanas.add("Char Fasson");
        bhola_Thanas.add("Daulatkhan");
        bhola_Thanas.add("Lalmohan");
        bhola_Thanas.add("Manpura");
        bhola_Thanas.add("Tazumuddin");
        thanaMap.put("Bhola", bhola_Thanas);

        List<String> jhalokathi_Thanas = new ArrayList<>();
        jhalokathi_Thanas.add("Jhalokathi Sadar");
        jhalokathi_Thanas.add("Kathalia");
        jhalokathi_Thanas.add("Nalchity");
        jhalokathi_Thanas.add("Rajapur");
        thanaMap.put("Jhalokathi", jhalokathi_Thanas);

        List<String> patuakhali_Thanas = new ArrayList<>();
        patuakhali_Thanas.add("Bauphal");
        patuakhali_Thanas.add("Dashmina");
        patuakhali_Thanas.add("Dumki");
        patuakhali_Thanas.add("Galachipa");
        patuakhali_Thanas.add("Kalapara");
        patuakhali_Thanas.add("Mirzaganj");
        patuakhali_Thanas.add("Patuakhali Sadar");
        patuakhali_Thanas.add("Rangabali");
        thanaMap.put("Patuakhali", patuakhali_Thanas);

        List<String> pirojpur_Thanas = new ArrayList<>();
        pirojpur_Thanas.add("Bhandaria");
        pirojpur_Thanas.add("Kawkhali");
        pirojpur_Thanas.add("Mathbaria");
        pirojpur_Thanas.add("Nazirpur");
        pirojpur_Thanas.add("Nesarabad");
        pirojpur_Thanas.add("Pirojpur Sadar");
        thanaMap.put("Pirojpur", pirojpur_Thanas);

        // --- ২. চট্টগ্রাম বিভাগ (Chattogram Division) ---
        List<String> chattogram_Districts = new ArrayList<>();
        chattogram_Districts.add("Bandarban");
        chattogram_Districts.add("Brahmanbaria");
        chattogram_Districts.add("Chandpur");
        // The district name and the division label differ only by the suffix, which keeps
        // "Chattogram" and "Chattogram Division" apart as lookup keys.
        chattogram_Districts.add("Chattogram");
        chattogram_Districts.add("Cumilla");
        chattogram_Districts.add("Cox's Bazar");
        chattogram_Districts.add("Feni");
        chattogram_Districts.add("Khagrachhari");
        chattogram_Districts.add("Lakshmipur");
        chattogram_Districts.add("Noakhali");
        chattogram_Districts.add("Rangamati");
        districtMap.put("Chattogram Division", chattogram_Districts);

        List<String> bandarban_Thanas = new ArrayList<>();
        bandarban_Thanas.add("Alikadam");
        bandarban_Thanas.add("Bandarban Sadar");
        bandarban_Thanas.add("Lama");
        bandarban_Thanas.add("Naikhongchhari");
        bandarban_Thanas.add("Rowangchhari");
        bandarban_Thanas.add("Ruma");
        bandarban_Thanas.add("Thanchi");
        thanaMap.put("Bandarban", bandarban_Thanas);

        List<String> brahmanbaria_Thanas = new ArrayList<>();
        brahmanbaria_Thanas.add("Akhaura");
        brahmanbaria_Thanas.add("Bancharampur");
        brahmanbaria_Thanas.add("Brahmanbaria Sadar");
        brahmanbaria_Thanas.add("Kasba");
        brahmanbaria_Thanas.add("Nabinagar");
        brahmanbaria_Thanas.add("Nasirnagar");
        brahmanbaria_Thanas.add("Sarail");
        brahmanbaria_Thanas.add("Ashuganj");
        brahmanbaria_Thanas.add("Bijoynagar");
        thanaMap.put("Brahmanbaria", brahmanbaria_Thanas);

        List<String> chandpur_Thanas = new ArrayList<>();
        chandpur_Thanas.add("Chandpur Sadar");
        chandpur_Thanas.add("Faridganj");
        chandpur_Thanas.add("Haimchar");
        chandpur_Thanas.add("Haziganj");
        chandpur_Thanas.add("Kachua");
        chandpur_Thanas.add("Matlab Dakshin");
        chandpur_Thanas.add("Matlab Uttar");
        chandpur_Thanas.add("Shahrasti");
        thanaMap.put("Chandpur", chandpur_Thanas);

        List<String> chattogram_Thanas = new ArrayList<>();
        chattogram_Thanas.add("Anwara");
        chattogram_Thanas.add("Banshkhali");
        chattogram_Thanas.add("Boalkhali");
        chattogram_Thanas.add("Chandanaish");
        chattogram_Thanas.add("Fatikchhari");
        chattogram_Thanas.add("Hathazari");
        chattogram_Thanas.add("Lohagara");
        chattogram_Thanas.add("Mirsharai");
        chattogram_Thanas.add("Patiya");
        chattogram_Thanas.add("Rangunia");
        chattogram_Thanas.add("Raozan");
        chattogram_Thanas.add("Sandwip");
        chattogram_Thanas.add("Satkania");
        chattogram_Thanas.add("Sitakunda");
        chattogram_Thanas.add("Karnaphuli");
        thanaMap.put("Chattogram", chattogram_Thanas);

        List<String> cumilla_Thanas = new ArrayList<>();
        cumilla_Thanas.add("Barura");
        cumilla_Thanas.add("Brahmanpara");
        cumilla_Thanas.add("Burichang");
        cumilla_Thanas.add("Chandina");
        cumilla_Thanas.add("Chauddagram");
        cumilla_Thanas.add("Cumilla Sadar");
        cumilla_Thanas.add("Daudkandi");
        cumilla_Thanas.add("Debidwar");
        cumilla_Thanas.add("Homna");
        cumilla_Thanas.add("Laksam");
        cumilla_Thanas.add("Monohorgonj");
        cumilla_Thanas.add("Muradnagar");
        cumilla_Thanas.add("Nangalkot");
        cumilla_Thanas.add("Cumilla Dakshin");
        cumilla_Thanas.add("Titas");
        cumilla_Thanas.add("Meghna");
        cumilla_Thanas.add("Cumilla Adarsha Sadar");
        thanaMap.put("Cumilla", cumilla_Thanas);

        List<String> coxs_bazar_Thanas = new ArrayList<>();
        coxs_bazar_Thanas.add("Chakaria");
        coxs_bazar_Thanas.add("Cox's Bazar Sadar");
        coxs_bazar_Thanas.add("Kutubdia");
        coxs_bazar_Thanas.add("Maheshkhali");
        coxs_bazar_Thanas.add("Ramu");
        coxs_bazar_Thanas.add("Teknaf");
        coxs_bazar_Thanas.add("Ukhia");
        coxs_bazar_Thanas.add("Pekua");
        // The apostrophe is part of the key and must match the district list entry character for
        // character.
        thanaMap.put("Cox's Bazar", coxs_bazar_Thanas);

        List<String> feni_Thanas = new ArrayList<>();
        feni_Thanas.add("Chhagalnaiya");
        feni_Thanas.add("Daganbhuiyan");
        feni_Thanas.add("Feni Sadar");
        feni_Thanas.add("Parshuram");
        feni_Thanas.add("Sonagazi");
        feni_Thanas.add("Fulgazi");
        thanaMap.put("Feni", feni_Thanas);

        List<String> khagrachhari_Thanas = new ArrayList<>();
        khagrachhari_Thanas.add("Dighinala");
        khagrachhari_Thanas.add("Khagrachhari Sadar");
        khagrachhari_Thanas.add("Lakshmichhari");
        khagrachhari_Thanas.add("Mahalchhari");
        khagrachhari_Thanas.add("Manikchhari");
        khagrachhari_Thanas.add("Matiranga");
        khagrachhari_Thanas.add("Panchhari");
        khagrachhari_Thanas.add("Ramgarh");
        thanaMap.put("Khagrachhari", khagrachhari_Thanas);

        List<String> lakshmipur_Thanas = new ArrayList<>();
        lakshmipur_Thanas.add("Kamalnagar");
        lakshmipur_Thanas.add("Lakshmipur Sadar");
        lakshmipur_Thanas.add("Raipur");
        lakshmipur_Thanas.add("Ramganj");
        lakshmipur_Thanas.add("Ramgati");
        thanaMap.put("Lakshmipur", lakshmipur_Thanas);

        List<String> noakhali_Thanas = new ArrayList<>();
        noakhali_Thanas.add("Begumganj");
        noakhali_Thanas.add("Chatkhil");
        noakhali_Thanas.add("Companiganj");
        noakhali_Thanas.add("Hatiya");
        noakhali_Thanas.add("Noakhali Sadar");
        noakhali_Thanas.add("Senbagh");
        noakhali_Thanas.add("Sonaimuri");
        noakhali_Thanas.add("Subarnachar");
        noakhali_Thanas.add("Kabirhat");
        thanaMap.put("Noakhali", noakhali_Thanas);

        List<String> rangamati_Thanas = new ArrayList<>();
        rangamati_Thanas.add("Bagaichhari");
        rangamati_Thanas.add("Barkal");
        rangamati_Thanas.add("Juraichhari");
        rangamati_Thanas.add("Langadu");
        rangamati_Thanas.add("Naniarchar");
        rangamati_Thanas.add("Rajasthali");
        rangamati_Thanas.add("Rangamati Sadar");
        rangamati_Thanas.add("Kaptai");
        rangamati_Thanas.add("Kawkhali");
        rangamati_Thanas.add("Belai Chhari");
        // Kawkhali also appears under Pirojpur. Thana lists are separate values, so a repeated
        // name causes no clash; the saved district tells them apart.
        thanaMap.put("Rangamati", rangamati_Thanas);

// --- ৩. ঢাকা বিভাগ (Dhaka Division) ---
        List<String> dhaka_Districts = new ArrayList<>();
        dhaka_Districts.add("Dhaka");
        dhaka_Districts.add("Faridpur");
        dhaka_Districts.add("Gazipur");
        dhaka_Districts.add("Gopalganj");
        dhaka_Districts.add("Kishoreganj");
        dhaka_Districts.add("Madaripur");
        dhaka_Districts.add("Manikganj");
        dhaka_Districts.add("Munshiganj");
        dhaka_Districts.add("Narayanganj");
        dhaka_Districts.add("Narsingdi");
        dhaka_Districts.add("Rajbari");
        dhaka_Districts.add("Shariatpur");
        dhaka_Districts.add("Tangail");
        districtMap.put("Dhaka Division", dhaka_Districts);

        List<String> dhaka_Thanas_City = new ArrayList<>();
        dhaka_Thanas_City.add("Savar");
        dhaka_Thanas_City.add("Dhamrai");
        dhaka_Thanas_City.add("Keraniganj");
        dhaka_Thanas_City.add("Nawabganj");
        // The Dhaka district's thana list includes an entry named "Dhaka" itself, so the district
        // and thana can be saved with the same text.
        dhaka_Thanas_City.add("Dhaka");
        thanaMap.put("Dhaka", dhaka_Thanas_City);

        List<String> faridpur_Thanas = new ArrayList<>();
        faridpur_Thanas.add("Alfadanga");
        faridpur_Thanas.add("Bhanga");
        faridpur_Thanas.add("Boalmari");
        faridpur_Thanas.add("Charbhadrasan");
        faridpur_Thanas.add("Faridpur Sadar");
        faridpur_Thanas.add("Madhukhali");
        faridpur_Thanas.add("Nagarkanda");
        faridpur_Thanas.add("Sadarpur");
        faridpur_Thanas.add("Saltha");
        // Faridpur is a district key here and also a thana name under Pabna. thanaMap holds only
        // district names as keys, so the two never collide.
        thanaMap.put("Faridpur", faridpur_Thanas);

        List<String> gazipur_Thanas = new ArrayList<>();
        gazipur_Thanas.add("Gazipur Sadar");
        gazipur_Thanas.add("Kaliakair");
        gazipur_Thanas.add("Kapasia");
        gazipur_Thanas.add("Sreepur");
        gazipur_Thanas.add("Kaliganj");
        gazipur_Thanas.add("Tongi");

        // Tongi is appended after Kaliganj rather than in alphabetical order, and the dropdown
        // shows it in that same position.
        thanaMap.put("Gazipur", gazipur_Thanas);

        List<String> gopalganj_Thanas = new ArrayList<>();
        gopalganj_Thanas.add("Gopalganj Sadar");
        gopalganj_Thanas.add("Kashiani");
        gopalganj_Thanas.add("Kotalipara");
        gopalganj_Thanas.add("Muksudpur");
        gopalganj_Thanas.add("Tungipara");
        thanaMap.put("Gopalganj", gopalganj_Thanas);

        List<String> kishoreganj_Thanas = new ArrayList<>();
        kishoreganj_Thanas.add("Austagram");
        kishoreganj_Thanas.add("Bajitpur");
        kishoreganj_Thanas.add("Bhairab");
        kishoreganj_Thanas.add("Hossainpur");
        kishoreganj_Thanas.add("Itna");
        kishoreganj_Thanas.add("Karimganj");
        kishoreganj_Thanas.add("Katiadi");
        kishoreganj_Thanas.add("Kishoreganj Sadar");
        kishoreganj_Thanas.add("Kuliarchar");
        kishoreganj_Thanas.add("Mithamain");
        kishoreganj_Thanas.add("Nikli");
        kishoreganj_Thanas.add("Pakundia");
        kishoreganj_Thanas.add("Tarail");
        // Kishoreganj is both a district key here and a thana under Nilphamari; only the district
        // use becomes a thanaMap key.
        thanaMap.put("Kishoreganj", kishoreganj_Thanas);

        List<String> madaripur_Thanas = new ArrayList<>();
        madaripur_Thanas.add("Kalkini");
        madaripur_Thanas.add("Madaripur Sadar");
        madaripur_Thanas.add("Rajoir");
        madaripur_Thanas.add("Shibchar");
        thanaMap.put("Madaripur", madaripur_Thanas);

        List<String> manikganj_Thanas = new ArrayList<>();
        manikganj_Thanas.add("Daulatpur");
        manikganj_Thanas.add("Ghior");
        manikganj_Thanas.add("Harirampur");
        manikganj_Thanas.add("Manikganj Sadar");
        manikganj_Thanas.add("Saturia");
        manikganj_Thanas.add("Shivalaya");
        manikganj_Thanas.add("Singair");
        thanaMap.put("Manikganj", manikganj_Thanas);

        List<String> munshiganj_Thanas = new ArrayList<>();
        munshiganj_Thanas.add("Gazaria");
        munshiganj_Thanas.add("Lohajang");
        munshiganj_Thanas.add("Munshiganj Sadar");
        munshiganj_Thanas.add("Sirajdikhan");
        munshiganj_Thanas.add("Sreenagar");
        munshiganj_Thanas.add("Tongibari");
        thanaMap.put("Munshiganj", munshiganj_Thanas);

        List<String> narayanganj_Thanas = new ArrayList<>();
        narayanganj_Thanas.add("Araihazar");
        narayanganj_Thanas.add("Bandar");
        narayanganj_Thanas.add("Narayanganj Sadar");
        narayanganj_Thanas.add("Rupganj");
        narayanganj_Thanas.add("Sonargaon");
        thanaMap.put("Narayanganj", narayanganj_Thanas);

        List<String> narsingdi_Thanas = new ArrayList<>();
        narsingdi_Thanas.add("Belabo");
        narsingdi_Thanas.add("Monohardi");
        narsingdi_Thanas.add("Narsingdi Sadar");
        narsingdi_Thanas.add("Palash");
        narsingdi_Thanas.add("Raipura");
        narsingdi_Thanas.add("Shibpur");
        thanaMap.put("Narsingdi", narsingdi_Thanas);

        List<String> rajbari_Thanas = new ArrayList<>();
        rajbari_Thanas.add("Baliakandi");
        rajbari_Thanas.add("Goalandaghat");
        rajbari_Thanas.add("Pangsha");
        rajbari_Thanas.add("Rajbari Sadar");
        rajbari_Thanas.add("Kalukhali");
        thanaMap.put("Rajbari", rajbari_Thanas);

        List<String> shariatpur_Thanas = new ArrayList<>();
        shariatpur_Thanas.add("Bhedarganj");
        shariatpur_Thanas.add("Damudya");
        shariatpur_Thanas.add("Gosairhat");
        shariatpur_Thanas.add("Naria");
        shariatpur_Thanas.add("Shariatpur Sadar");
        shariatpur_Thanas.add("Zajira");
        thanaMap.put("Shariatpur", shariatpur_Thanas);

        List<String> tangail_Thanas = new ArrayList<>();
        tangail_Thanas.add("Basail");
        tangail_Thanas.add("Bhuapur");
        tangail_Thanas.add("Delduar");
        tangail_Thanas.add("Ghatail");
        tangail_Thanas.add("Gopalpur");
        tangail_Thanas.add("Kalihati");
        tangail_Thanas.add("Madhupur");
        tangail_Thanas.add("Mirzapur");
        tangail_Thanas.add("Nagarpur");
        tangail_Thanas.add("Sakhipur");
        tangail_Thanas.add("Tangail Sadar");
        tangail_Thanas.add("Dhanbari");
        thanaMap.put("Tangail", tangail_Thanas);

        // --- ৪. খুলনা বিভাগ (Khulna Division) ---
        List<String> khulna_Districts = new ArrayList<>();
        khulna_Districts.add("Bagerhat");
        khulna_Districts.add("Chuadanga");
        khulna_Districts.add("Jashore");
        khulna_Districts.add("Jhenaidah");
        khulna_Districts.add("Khulna");
        khulna_Districts.add("Kushtia");
        khulna_Districts.add("Magura");
        khulna_Districts.add("Meherpur");
        khulna_Districts.add("Narail");
        khulna_Districts.add("Satkhira");
        // Khulna's districts are registered under "Khulna Division", while "Khulna" alone is
        // reserved for the district's own thana list below.
        districtMap.put("Khulna Division", khulna_Districts);

        List<String> bagerhat_Thanas = new ArrayList<>();
        bagerhat_Thanas.add("Bagerhat Sadar");
        bagerhat_Thanas.add("Chitalmari");
        bagerhat_Thanas.add("Fakirhat");
        bagerhat_Thanas.add("Kachua");
        bagerhat_Thanas.add("Mollahat");
        bagerhat_Thanas.add("Mongla");
        bagerhat_Thanas.add("Morrelganj");
        bagerhat_Thanas.add("Rampal");
        bagerhat_Thanas.add("Sarankhola");
        thanaMap.put("Bagerhat", bagerhat_Thanas);

        List<String> chuadanga_Thanas = new ArrayList<>();
        chuadanga_Thanas.add("Alamdanga");
        chuadanga_Thanas.add("Chuadanga Sadar");
        chuadanga_Thanas.add("Damurhuda");
        chuadanga_Thanas.add("Jibannagar");
        thanaMap.put("Chuadanga", chuadanga_Thanas);

        List<String> jashore_Thanas = new ArrayList<>();
        jashore_Thanas.add("Abhaynagar");
        jashore_Thanas.add("Bagherpara");
        jashore_Thanas.add("Chaugachha");
        jashore_Thanas.add("Jashore Sadar");
        jashore_Thanas.add("Jhikargachha");
        jashore_Thanas.add("Keshabpur");
        jashore_Thanas.add("Manirampur");
        jashore_Thanas.add("Sharsha");
        thanaMap.put("Jashore", jashore_Thanas);

        List<String> jhenaidah_Thanas = new ArrayList<>();
        jhenaidah_Thanas.add("Harinakunda");
        jhenaidah_Thanas.add("Jhenaidah Sadar");
        // Kaliganj also appears under Gazipur, Satkhira and Lalmonirhat. The thana is sent as a
        // bare name next to the district, so the district is what identifies which one is meant.
        jhenaidah_Thanas.add("Kaliganj");
        jhenaidah_Thanas.add("Kotchandpur");
        jhenaidah_Thanas.add("Maheshpur");
        jhenaidah_Thanas.add("Shailkupa");
        thanaMap.put("Jhenaidah", jhenaidah_Thanas);

        List<String> khulna_Thanas_City = new ArrayList<>();
        khulna_Thanas_City.add("Batiaghata");
        khulna_Thanas_City.add("Dacope");
        khulna_Thanas_City.add("Dumuria");
        khulna_Thanas_City.add("Koyra");
        khulna_Thanas_City.add("Paikgachha");
        khulna_Thanas_City.add("Phultala");
        khulna_Thanas_City.add("Rupsha");
        khulna_Thanas_City.add("Terokhada");
        khulna_Thanas_City.add("Khulna Sadar");
        thanaMap.put("Khulna", khulna_Thanas_City);

        List<String> kushtia_Thanas = new ArrayList<>();
        kushtia_Thanas.add("Bheramara");
        kushtia_Thanas.add("Daulatpur");
        kushtia_Thanas.add("Khoksa");
        kushtia_Thanas.add("Kumarkhali");
        kushtia_Thanas.add("Kushtia Sadar");
        kushtia_Thanas.add("Mirpur");
        thanaMap.put("Kushtia", kushtia_Thanas);

        List<String> magura_Thanas = new ArrayList<>();
        magura_Thanas.add("Magura Sadar");
        magura_Thanas.add("Mohammadpur");
        magura_Thanas.add("Shalikha");
        magura_Thanas.add("Sreepur");
        thanaMap.put("Magura", magura_Thanas);

        List<String> meherpur_Thanas = new ArrayList<>();
        meherpur_Thanas.add("Gangni");
        meherpur_Thanas.add("Meherpur Sadar");
        meherpur_Thanas.add("Mujibnagar");
        thanaMap.put("Meherpur", meherpur_Thanas);

        List<String> narail_Thanas = new ArrayList<>();
        narail_Thanas.add("Kalia");
        narail_Thanas.add("Lohagara");
        narail_Thanas.add("Narail Sadar");
        thanaMap.put("Narail", narail_Thanas);

        List<String> satkhira_Thanas = new ArrayList<>();
        satkhira_Thanas.add("Assasuni");
        satkhira_Thanas.add("Debhata");
        satkhira_Thanas.add("Kalaroa");
        satkhira_Thanas.add("Kaliganj");
        satkhira_Thanas.add("Satkhira Sadar");
        satkhira_Thanas.add("Shyamnagar");
        satkhira_Thanas.add("Tala");
        thanaMap.put("Satkhira", satkhira_Thanas);

// --- ৫. ময়মনসিংহ বিভাগ (Mymensingh Division) ---
        List<String> mym_Districts = new ArrayList<>();
        mym_Districts.add("Jamalpur");
        mym_Districts.add("Mymensingh");
        mym_Districts.add("Netrokona");
        mym_Districts.add("Sherpur");
        // Mymensingh has the fewest districts, with only four entries in this list.
        districtMap.put("Mymensingh Division", mym_Districts);

        List<String> jamalpur_Thanas = new ArrayList<>();
        jamalpur_Thanas.add("Baksiganj");
        jamalpur_Thanas.add("Dewanganj");
        jamalpur_Thanas.add("Islampur");
        jamalpur_Thanas.add("Jamalpur Sadar");
        jamalpur_Thanas.add("Madarganj");
        jamalpur_Thanas.add("Melandaha");
        jamalpur_Thanas.add("Sarishabari");
        thanaMap.put("Jamalpur", jamalpur_Thanas);

        List<String> mymensingh_Thanas = new ArrayList<>();
        mymensingh_Thanas.add("Bhaluka");
        mymensingh_Thanas.add("Dhobaura");
        mymensingh_Thanas.add("Fulbaria");
        mymensingh_Thanas.add("Gaffargaon");
        mymensingh_Thanas.add("Gauripur");
        mymensingh_Thanas.add("Haluaghat");
        mymensingh_Thanas.add("Ishwarganj");
        mymensingh_Thanas.add("Mymensingh Sadar");
        mymensingh_Thanas.add("Muktagachha");
        mymensingh_Thanas.add("Nandail");
        mymensingh_Thanas.add("Phulpur");
        mymensingh_Thanas.add("Trishal");
        thanaMap.put("Mymensingh", mymensingh_Thanas);

        List<String> netrokona_Thanas = new ArrayList<>();
        netrokona_Thanas.add("Atpara");
        netrokona_Thanas.add("Barhatta");
        netrokona_Thanas.add("Durgapur");
        netrokona_Thanas.add("Kalmakanda");
        netrokona_Thanas.add("Kendua");
        netrokona_Thanas.add("Khaliajuri");
        netrokona_Thanas.add("Madan");
        netrokona_Thanas.add("Mohanganj");
        netrokona_Thanas.add("Netrokona Sadar");
        netrokona_Thanas.add("Purbadhala");
        thanaMap.put("Netrokona", netrokona_Thanas);

        List<String> sherpur_Thanas = new ArrayList<>();
        sherpur_Thanas.add("Jhenaigati");
        sherpur_Thanas.add("Nakla");
        sherpur_Thanas.add("Nalitabari");
        sherpur_Thanas.add("Sherpur Sadar");
        sherpur_Thanas.add("Sreebardi");
        // Sherpur is a district key here, while Bogura's list has a thana with the same name; the
        // two live in different places in the maps.
        thanaMap.put("Sherpur", sherpur_Thanas);

// --- ৬. রাজশাহী বিভাগ (Rajshahi Division) ---
        List<String> rajshahi_Districts = new ArrayList<>();
        rajshahi_Districts.add("Bogura");
        rajshahi_Districts.add("Joypurhat");
        rajshahi_Districts.add("Naogaon");
        rajshahi_Districts.add("Natore");
        rajshahi_Districts.add("Chapai Nawabganj");
        rajshahi_Districts.add("Pabna");
        rajshahi_Districts.add("Rajshahi");
        rajshahi_Districts.add("Sirajganj");
        // Chapai Nawabganj is inserted after Natore, breaking the alphabetical order, and the
        // district dropdown shows that order.
        districtMap.put("Rajshahi Division", rajshahi_Districts);

        List<String> bogura_Thanas = new ArrayList<>();
        bogura_Thanas.add("Adamdighi");
        bogura_Thanas.add("Bogura Sadar");
        bogura_Thanas.add("Dhunat");
        bogura_Thanas.add("Dhupchanchia");
        bogura_Thanas.add("Gabtali");
        bogura_Thanas.add("Kahaloo");
        bogura_Thanas.add("Nandigram");
        bogura_Thanas.add("Sariakandi");
        bogura_Thanas.add("Shajahanpur");
        bogura_Thanas.add("Sherpur");
        bogura_Thanas.add("Shibganj");
        bogura_Thanas.add("Sonatala");
        thanaMap.put("Bogura", bogura_Thanas);

        List<String> joypurhat_Thanas = new ArrayList<>();
        joypurhat_Thanas.add("Akkelpur");
        joypurhat_Thanas.add("Joypurhat Sadar");
        joypurhat_Thanas.add("Kalai");
        joypurhat_Thanas.add("Khetlal");
        joypurhat_Thanas.add("Panchbibi");
        thanaMap.put("Joypurhat", joypurhat_Thanas);

        List<String> naogaon_Thanas = new ArrayList<>();
        naogaon_Thanas.add("Atrai");
        naogaon_Thanas.add("Badalgachhi");
        naogaon_Thanas.add("Dhamoirhat");
        naogaon_Thanas.add("Manda");
        naogaon_Thanas.add("Mohadevpur");
        naogaon_Thanas.add("Naogaon Sadar");
        naogaon_Thanas.add("Niamatpur");
        naogaon_Thanas.add("Patnitala");
        naogaon_Thanas.add("Porsha");
        naogaon_Thanas.add("Raninagar");
        naogaon_Thanas.add("Sapahar");
        thanaMap.put("Naogaon", naogaon_Thanas);

        List<String> natore_Thanas = new ArrayList<>();
        natore_Thanas.add("Bagatipara");
        natore_Thanas.add("Baraigram");
        natore_Thanas.add("Gurudaspur");
        natore_Thanas.add("Lalpur");
        natore_Thanas.add("Natore Sadar");
        natore_Thanas.add("Singra");
        natore_Thanas.add("Naldanga");
        thanaMap.put("Natore", natore_Thanas);

        List<String> chapainawabganj_Thanas = new ArrayList<>();
        chapainawabganj_Thanas.add("Bholahat");
        chapainawabganj_Thanas.add("Chapai Nawabganj Sadar");
        chapainawabganj_Thanas.add("Gomastapur");
        chapainawabganj_Thanas.add("Nachol");
        chapainawabganj_Thanas.add("Shibganj");
        // The key contains a space and must match the "Chapai Nawabganj" entry in
        // rajshahi_Districts exactly.
        thanaMap.put("Chapai Nawabganj", chapainawabganj_Thanas);

        List<String> pabna_Thanas = new ArrayList<>();
        pabna_Thanas.add("Atgharia");
        pabna_Thanas.add("Bera");
        pabna_Thanas.add("Bhangura");
        pabna_Thanas.add("Chatmohar");
        pabna_Thanas.add("Faridpur");
        pabna_Thanas.add("Ishwardi");
        pabna_Thanas.add("Pabna Sadar");
        pabna_Thanas.add("Santhia");
        pabna_Thanas.add("Sujanagar");
        thanaMap.put("Pabna", pabna_Thanas);

        List<String> rajshahi_Thanas_City = new ArrayList<>();
        rajshahi_Thanas_City.add("Bagha");
        rajshahi_Thanas_City.add("Bagmara");
        rajshahi_Thanas_City.add("Charghat");
        rajshahi_Thanas_City.add("Durgapur");
        rajshahi_Thanas_City.add("Godagari");
        rajshahi_Thanas_City.add("Mohanpur");
        rajshahi_Thanas_City.add("Paba");
        rajshahi_Thanas_City.add("Puthia");
        rajshahi_Thanas_City.add("Tanore");
        thanaMap.put("Rajshahi", rajshahi_Thanas_City);

        List<String> sirajganj_Thanas = new ArrayList<>();
        sirajganj_Thanas.add("Belkuchi");
        sirajganj_Thanas.add("Chauhali");
        sirajganj_Thanas.add("Kamarkhanda");
        sirajganj_Thanas.add("Kazipur");
        sirajganj_Thanas.add("Raiganj");
        sirajganj_Thanas.add("Shahjadpur");
        sirajganj_Thanas.add("Sirajganj Sadar");
        sirajganj_Thanas.add("Tarash");
        sirajganj_Thanas.add("Ullahpara");
        thanaMap.put("Sirajganj", sirajganj_Thanas);

// --- ৭. রংপুর বিভাগ (Rangpur Division) ---
        List<String> rangpur_Districts = new ArrayList<>();
        rangpur_Districts.add("Dinajpur");
        rangpur_Districts.add("Gaibandha");
        rangpur_Districts.add("Kurigram");
        rangpur_Districts.add("Lalmonirhat");
        rangpur_Districts.add("Nilphamari");
        rangpur_Districts.add("Panchagarh");
        rangpur_Districts.add("Rangpur");
        rangpur_Districts.add("Thakurgaon");
        // Rangpur's eight districts go under "Rangpur Division"; the district named Rangpur gets
        // its own thana list further down.
        districtMap.put("Rangpur Division", rangpur_Districts);

        List<String> dinajpur_Thanas = new ArrayList<>();
        dinajpur_Thanas.add("Birampur");
        dinajpur_Thanas.add("Birganj");
        dinajpur_Thanas.add("Biral");
        dinajpur_Thanas.add("Bochaganj");
        dinajpur_Thanas.add("Chirirbandar");
        dinajpur_Thanas.add("Dinajpur Sadar");
        dinajpur_Thanas.add("Ghoraghat");
        dinajpur_Thanas.add("Hakimpur");
        dinajpur_Thanas.add("Kaharol");
        dinajpur_Thanas.add("Khansama");
        dinajpur_Thanas.add("Nawabganj");
        dinajpur_Thanas.add("Parbatipur");
        dinajpur_Thanas.add("Phulbari");
        thanaMap.put("Dinajpur", dinajpur_Thanas);

        List<String> gaibandha_Thanas = new ArrayList<>();
        gaibandha_Thanas.add("Fulchhari");
        gaibandha_Thanas.add("Gaibandha Sadar");
        gaibandha_Thanas.add("Gobindaganj");
        gaibandha_Thanas.add("Palashbari");
        gaibandha_Thanas.add("Sadullapur");
        gaibandha_Thanas.add("Saghata");
        gaibandha_Thanas.add("Sundarganj");
        thanaMap.put("Gaibandha", gaibandha_Thanas);

        List<String> kurigram_Thanas = new ArrayList<>();
        kurigram_Thanas.add("Bhurungamari");
        kurigram_Thanas.add("Char Rajibpur");
        kurigram_Thanas.add("Chilmari");
        kurigram_Thanas.add("Kurigram Sadar");
        kurigram_Thanas.add("Nageshwari");
        kurigram_Thanas.add("Phulbari");
        kurigram_Thanas.add("Rajarhat");
        kurigram_Thanas.add("Raomari");
        kurigram_Thanas.add("Ulipur");
        thanaMap.put("Kurigram", kurigram_Thanas);

        List<String> lalmonirhat_Thanas = new ArrayList<>();
        lalmonirhat_Thanas.add("Aditmari");
        lalmonirhat_Thanas.add("Hatibandha");
        lalmonirhat_Thanas.add("Kaliganj");
        lalmonirhat_Thanas.add("Lalmonirhat Sadar");
        lalmonirhat_Thanas.add("Patgram");
        thanaMap.put("Lalmonirhat", lalmonirhat_Thanas);

        List<String> nilphamari_Thanas = new ArrayList<>();
        nilphamari_Thanas.add("Dimla");
        nilphamari_Thanas.add("Domar");
        nilphamari_Thanas.add("Jaldhaka");
        nilphamari_Thanas.add("Kishoreganj");
        nilphamari_Thanas.add("Nilphamari Sadar");
        nilphamari_Thanas.add("Saidpur");
        // Nilphamari's list reuses the name Kishoreganj as a thana, which is unrelated to the
        // Kishoreganj district key.
        thanaMap.put("Nilphamari", nilphamari_Thanas);

        List<String> panchagarh_Thanas = new ArrayList<>();
        panchagarh_Thanas.add("Atwari");
        panchagarh_Thanas.add("Boda");
        panchagarh_Thanas.add("Debiganj");
        panchagarh_Thanas.add("Panchagarh Sadar");
        panchagarh_Thanas.add("Tetulia");
        thanaMap.put("Panchagarh", panchagarh_Thanas);

        List<String> rangpur_Thanas_City = new ArrayList<>();
        rangpur_Thanas_City.add("Badarganj");
        rangpur_Thanas_City.add("Gangachara");
        rangpur_Thanas_City.add("Kaunia");
        rangpur_Thanas_City.add("Mithapukur");
        rangpur_Thanas_City.add("Pirgachha");
        rangpur_Thanas_City.add("Pirganj");
        rangpur_Thanas_City.add("Rangpur Sadar");
        rangpur_Thanas_City.add("Taraganj");
        thanaMap.put("Rangpur", rangpur_Thanas_City);

        List<String> thakurgaon_Thanas = new ArrayList<>();
        thakurgaon_Thanas.add("Baliadangi");
        thakurgaon_Thanas.add("Haripur");
        thakurgaon_Thanas.add("Pirganj");
        thakurgaon_Thanas.add("Ranisankail");
        thakurgaon_Thanas.add("Thakurgaon Sadar");
        thanaMap.put("Thakurgaon", thakurgaon_Thanas);

// --- ৮. সিলেট বিভাগ (Sylhet Division) ---
        List<String> sylhet_Districts = new ArrayList<>();
        sylhet_Districts.add("Habiganj");
        sylhet_Districts.add("Moulvibazar");
        sylhet_Districts.add("Sunamganj");
        sylhet_Districts.add("Sylhet");
        // Sylhet is the last division block, and it is added the same way as the ones before it.
        districtMap.put("Sylhet Division", sylhet_Districts);

        List<String> habiganj_Thanas = new ArrayList<>();
        habiganj_Thanas.add("Ajmiriganj");
        habiganj_Thanas.add("Bahubal");
        habiganj_Thanas.add("Baniachong");
        habiganj_Thanas.add("Chunarughat");
        habiganj_Thanas.add("Habiganj Sadar");
        habiganj_Thanas.add("Lakhai");
        habiganj_Thanas.add("Madhabpur");
        habiganj_Thanas.add("Nabiganj");
        thanaMap.put("Habiganj", habiganj_Thanas);

        List<String> moulvibazar_Thanas = new ArrayList<>();
        moulvibazar_Thanas.add("Barlekha");
        moulvibazar_Thanas.add("Juri");
        moulvibazar_Thanas.add("Kamalganj");
        moulvibazar_Thanas.add("Kulaura");
        moulvibazar_Thanas.add("Moulvibazar Sadar");
        moulvibazar_Thanas.add("Rajnagar");
        moulvibazar_Thanas.add("Sreemangal");
        thanaMap.put("Moulvibazar", moulvibazar_Thanas);

        List<String> sunamganj_Thanas = new ArrayList<>();
        sunamganj_Thanas.add("Bishwamvarpur");
        sunamganj_Thanas.add("Chhatak");
        sunamganj_Thanas.add("Dakshin Sunamganj");
        sunamganj_Thanas.add("Derai");
        sunamganj_Thanas.add("Dharampasha");
        sunamganj_Thanas.add("Dowarabazar");
        sunamganj_Thanas.add("Jagannathpur");
        sunamganj_Thanas.add("Jamalganj");
        sunamganj_Thanas.add("Shalla");
        sunamganj_Thanas.add("Sunamganj Sadar");
        sunamganj_Thanas.add("Tahirpur");
        thanaMap.put("Sunamganj", sunamganj_Thanas);

        List<String> sylhet_Thanas_City = new ArrayList<>();
        sylhet_Thanas_City.add("Balaganj");
        sylhet_Thanas_City.add("Beanibazar");
        sylhet_Thanas_City.add("Bishwanath");
        sylhet_Thanas_City.add("Companiganj");
        sylhet_Thanas_City.add("Dakshin Surma");
        sylhet_Thanas_City.add("Fenchuganj");
        sylhet_Thanas_City.add("Golapganj");
        sylhet_Thanas_City.add("Gowainghat");
        sylhet_Thanas_City.add("Jaintiapur");
        sylhet_Thanas_City.add("Kanaighat");
        sylhet_Thanas_City.add("Osmani Nagar");
        sylhet_Thanas_City.add("Sylhet Sadar");
        sylhet_Thanas_City.add("Zakiganj");
        // After this runs, districtMap holds 8 division keys with 64 district names in all, and
        // each of those 64 names has its own thanaMap entry. A pick from the district dropdown
        // therefore always finds a thana list.
        thanaMap.put("Sylhet", sylhet_Thanas_City);
    }

    /**
     * Configure the cascaded AutoCompleteTextViews (Division, District, Thana).
     */
    private void setupDivisionSpinner(){
        // Division dropdown
        ArrayList<String> divisionList = new ArrayList<>(districtMap.keySet());
        // districtMap is a HashMap, so the division order follows hash iteration order, not the
        // order the blocks were added. The key set is copied into a new list for the adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, divisionList);
        spinnerDivision.setAdapter(adapter);

        // Fires only when an item is chosen from the list. Text typed without picking an item
        // leaves selectedDivision unchanged.
        spinnerDivision.setOnItemClickListener((parent, view, position, id) -> {
            selectedDivision = (String) parent.getItemAtPosition(position);
            // Clearing both lower levels stops a district or thana from an earlier division being
            // saved together with the new one.
            selectedDistrict = ""; // Reset sub-selection
            selectedThana = "";
            spinnerDistrict.setText("", false);
            spinnerThana.setText("", false);

            // The picked item always comes from districtMap's own keys, so this lookup returns a
            // list here.
            updateDistrictSpinner(districtMap.get(selectedDivision));
        });
    }

    /**
     * Each call replaces both the district adapter and its click listener. The listener records
     * the pick and cascades to the thana dropdown.
     */
    private void updateDistrictSpinner(List<String> districts){
        // A null list returns before touching the dropdown, so any adapter set by an earlier call
        // stays in place.
        if(districts == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, districts);
        spinnerDistrict.setAdapter(adapter);

        spinnerDistrict.setOnItemClickListener((parent, view, position, id) -> {
            selectedDistrict = (String) parent.getItemAtPosition(position);
            // Clearing the thana when the district changes stops a thana from another district
            // being sent alongside this one.
            selectedThana = "";
            spinnerThana.setText("", false);

            // Each district in any division list has a thanaMap entry, so a district picked from
            // the list always finds thanas here.
            updateThanaSpinner(thanaMap.get(selectedDistrict));
        });
    }

    /**
     * Like updateDistrictSpinner, this swaps the adapter and listener on every call; it is reached
     * from both the pre-fill and the district listener.
     */
    private void updateThanaSpinner(List<String> thanas){
        // A null list leaves the thana dropdown with whatever adapter it had before.
        if(thanas == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, thanas);
        spinnerThana.setAdapter(adapter);

        // This is the only place a picked thana is recorded; the text shown from the pre-fill does
        // not pass through here.
        spinnerThana.setOnItemClickListener((parent, view, position, id) -> selectedThana = (String) parent.getItemAtPosition(position));
    }

    /**
     * Triggers the location permission check and retrieval sequence.
     */
    private void checkLocationPermissionAndFetch() {

        // Android এর ক্লাসিক Permission চেক করা
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // যদি পারমিশন না থাকে, তবে ইউজারের কাছ থেকে পারমিশন চাওয়া
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // ইতিমধ্যেই পারমিশন থাকলে GPS ফাংশনটি কল করা
            fetchCurrentGPSLocation();
        }
    }

    /**
     * Reached either straight from the button when permission is already held, or from
     * onRequestPermissionsResult after the user allows it.
     */
    private void fetchCurrentGPSLocation() {

        // GPS অন আছে কি না তা চেক করা
        android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
        // A null LocationManager skips this check and carries on. When the GPS provider is off,
        // the settings screen opens and the method returns, so the user has to tap the button
        // again afterwards.
        if (locationManager != null && !locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            // The toast explains why the settings screen is about to open.
            Toast.makeText(this, getString(R.string.toast_gps_disabled), Toast.LENGTH_SHORT).show();
            startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }

        // Shows "..." in the route field while the lookup runs. Each later branch replaces it with
        // an address, coordinates, or empty text.
        etGoogleLocation.setText("...");

        // Re-checked at the call site because getLastLocation requires the permission. If it is
        // missing, the request is skipped.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // getLastLocation returns the most recent cached fix and can be null, for example just
            // after GPS is switched on. Passing the activity scopes the listener so it is removed
            // when the activity stops.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    // Only a non-null fix reaches the address lookup; the latitude and longitude
                    // are passed as plain doubles.
                    convertToReadableAddress(location.getLatitude(), location.getLongitude());
                } else {
                    // Clears the "..." so the field does not keep showing a pending state.
                    etGoogleLocation.setText("");
                    Toast.makeText(this, getString(R.string.toast_location_weak), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void convertToReadableAddress(double latitude, double longitude) {
        // Uses the device's default locale, so the returned address line is in that locale's
        // language where available.
        android.location.Geocoder geocoder = new android.location.Geocoder(this, java.util.Locale.getDefault());
        // The lookup may use the network, so it runs off the main thread and posts the text back.
        new Thread(() -> {
            // Only IOException is caught. Each result is posted back with runOnUiThread because
            // the EditText must be changed on the main thread.
            try {
                // অ্যাড্রেস খুঁজে ছাড়ার চেষ্টা করা
                List<android.location.Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                // When no address comes back, the coordinates are written with six decimals using
                // Locale.US, so the separator is always a dot. For example, 12.5 and 45.25 become
                // "12.500000, 45.250000". An IOException from the lookup falls back to the same
                // format.
                if (addresses != null && !addresses.isEmpty()) {
                    // At most one result was requested, so the first entry is the only candidate;
                    // its first address line is what gets shown.
                    android.location.Address address = addresses.get(0);
                    // সুন্দর, পড়ার উপযোগী অ্যাড্রেসটি সেট করা
                    runOnUiThread(() -> etGoogleLocation.setText(address.getAddressLine(0)));
                } else {
                    // অ্যাড্রেস না পাওয়া গেলে কাঁচা কোঅর্ডিনেট দেখানো
                    runOnUiThread(() -> etGoogleLocation.setText(String.format(java.util.Locale.US, "%.6f, %.6f", latitude, longitude)));
                }
            } catch (IOException e) {
                // নেটওয়ার্ক এরর হলেও কাঁচা কোঅর্ডিনেট দেখানো
                runOnUiThread(() -> etGoogleLocation.setText(String.format(java.util.Locale.US, "%.6f, %.6f", latitude, longitude)));
            }
        }).start();
    }

    /**
     * Called after the user answers the dialog opened by checkLocationPermissionAndFetch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The superclass call comes first so results can still be passed on to fragments hosted by
        // this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code falls through with no action.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only one permission was requested, so only the first entry is checked. An empty
            // array, as happens when the dialog is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ইউজার 'Allow' করলে GPS ফাংশন কল করা
                fetchCurrentGPSLocation();
            } else {
                // ইউজার 'Deny' করলে সতর্কবার্তা
                Toast.makeText(this, getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads every field at tap time and rejects the save when the name or mobile is blank.
     * Otherwise it posts the form, and the activity closes only when the server answers with
     * success set to true.
     */
    private void validateAndUpdateProfileToServer() {
        // Trimming means a field holding only spaces counts as empty in the check below and is
        // sent as an empty string.
        String fullName = etFullName.getText().toString().trim();
        String pharmacyName = etPharmacyName.getText().toString().trim();
        String drugLicense = etDrugLicense.getText().toString().trim();
        String mobile = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String customArea = etCustomArea.getText().toString().trim();
        String googleLocationRoute = etGoogleLocation.getText().toString().trim();

        // Name and mobile are the only required fields; pharmacy, licence, email, area and route
        // may all be sent empty.
        if (fullName.isEmpty() || mobile.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_edit_validation), Toast.LENGTH_SHORT).show();
            return;
        }

        lottieUpdateLoading.setVisibility(View.VISIBLE);
        lottieUpdateLoading.playAnimation();
        // Disabling the button stops a second tap from queuing another request while one is
        // pending. Both handlers below turn it back on.
        btnSaveProfile.setEnabled(false);

        // Endpoint on the same backend base that the profile image path is resolved against.
        String secureUpdateUrl = "https://app-server.example/backend/Account/update_user_profile.php";

        StringRequest updateProfileRequest = new StringRequest(
                Request.Method.POST,
                secureUpdateUrl,
                response -> {
                    // The loader and button are reset before parsing, so they recover even when
                    // the response turns out not to be valid JSON.
                    lottieUpdateLoading.setVisibility(View.GONE);
                    btnSaveProfile.setEnabled(true);
                    try {
                        // A non-JSON body throws JSONException here; it is only logged, so the
                        // user sees no toast and stays on the form.
                        JSONObject jsonResponse = new JSONObject(response);
                        // optString falls back to an empty string when there is no message, and
                        // then no toast appears.
                        String serverMessage = jsonResponse.optString("message", "");

                        if (!serverMessage.isEmpty()) {
                            // The message is shown before success is checked, so it appears for
                            // failures as well as successes.
                            Toast.makeText(this, serverMessage, Toast.LENGTH_SHORT).show();
                        }

                        // getBoolean throws when the key is missing or not a boolean-like value. A
                        // string such as "true" is accepted.
                        boolean success = jsonResponse.getBoolean("success");

                        // সফল হলে Activity বন্ধ করা
                        if (success) {
                            // Closing is the only sign of success the caller gets, because no
                            // result intent is set.
                            finish();
                        }
                    } catch (JSONException e) {
                        // Reached for both malformed JSON and a missing success key.
                        Log.e(TAG, "Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    lottieUpdateLoading.setVisibility(View.GONE);
                    btnSaveProfile.setEnabled(true);
                    // The user gets no message on network or server errors; the details go only to
                    // the log.
                    String errorTypeDetail = (error != null) ? error.toString() : "Unknown";
                    Log.e(TAG, "Network/Server Silent Error: " + errorTypeDetail);
                }
        ) {
            // Volley calls this when it builds the request body. The local strings are fixed at
            // tap time, but the selected division, district, thana and the bitmap are fields read
            // at that later moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A fixed secure_token value is sent with every request, alongside the session
                // user id.
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // Sent as decimal text, so an id of 42 becomes "42".
                params.put("user_id", String.valueOf(currentUserId));

                params.put("full_name", fullName);
                params.put("pharmacy_name", pharmacyName);
                params.put("drug_license_number", drugLicense);
                params.put("mobile", mobile);
                params.put("email", email);
                // A null left by a missing intent extra is sent as an empty string rather than the
                // word "null".
                params.put("division", selectedDivision != null ? selectedDivision : "");
                params.put("district", selectedDistrict != null ? selectedDistrict : "");
                params.put("thana", selectedThana != null ? selectedThana : "");
                params.put("custom_area", customArea);
                params.put("google_location_route", googleLocationRoute);

                // Send the newly picked profile image as a Base64 string
                if (bitmapProfile != null) {
                    // Added only after a successful gallery pick; otherwise the request has no
                    // profile_image key at all.
                    params.put("profile_image", convertBitmapToBase64(bitmapProfile));
                }
                return params;
            }
        };

        // Queued asynchronously, so this method returns at once. Volley delivers the response and
        // error callbacks on the main thread.
        requestQueue.add(updateProfileRequest);
    }

    /**
     * Encode Bitmap to Base-64 string for backend uploads.
     */
    private String convertBitmapToBase64(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 80, so any transparency in the picked image is lost. The byte size
        // depends on the image content.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64 grows the data by about a third, so 60,000 bytes become 80,000 characters.
        // DEFAULT also inserts line breaks, which the form encoding then escapes.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
