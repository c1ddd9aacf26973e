/*
 * Collects a pharmacy's profile during account setup and sends it to a server. The user enters a
 * name and license, picks a division, then a district, then an upazila/thana from chained
 * dropdowns fed by two in-memory maps, and can attach a gallery image. The route field can be
 * filled from the device's last known location, turned into an address line on a background
 * thread. The three chosen place names live in the selected* fields, which only dropdown item
 * clicks set, and both validation and the request body read them. Saving first shows a preview
 * dialog; confirming sends a form-encoded POST and, when the reply has a true success flag, marks
 * the session complete and opens the main screen.
 */
package com.brivodor.app.Account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoInseartActivity extends AppCompatActivity {

    /**
     * Log tag for the JSON parsing and network error messages written while saving.
     */
    private static final String TAG = "UserInfoInseart_Log";
    /**
     * onRequestPermissionsResult compares against this code, so only the answer to the location
     * request can start a fetch.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Supplies the user id sent with the request and records completion after a successful save.
     */
    private SessionManager sessionManager;
    /**
     * The picked image at its full decoded size. Null means none was chosen: the request then
     * carries no profile_image key and the preview shows Not Selected.
     */
    private Bitmap bitmapProfile = null;

    // ভিউ বাইন্ডিং
    private MaterialCardView btnBack, btnSelectImage;
    private ImageView ivProfileImage, btnFetchLocation;
    /**
     * etGoogleLocation shows the GPS lookup result and can also be edited by hand. Whatever text
     * it holds when Save is tapped is sent as google_location_route.
     */
    private TextInputEditText etPharmacyName, etDrugLicense, etCustomArea, etGoogleLocation;
    /**
     * Typing into these dropdowns does not change selectedDivision, selectedDistrict or
     * selectedThana. Only clicking a list item does, so typed text alone fails validation.
     */
    private AutoCompleteTextView spinnerDivision, spinnerDistrict, spinnerThana;
    private MaterialButton btnSaveProfile;
    private NestedScrollView contentScrollView; // কী-বোর্ড এবং ফাঁকা অংশ হ্যান্ডেল করার জন্য

    // লোকেশন ক্লায়েন্ট
    private FusedLocationProviderClient fusedLocationClient;

    // স্পিনার ডেটা
    private final HashMap<String, List<String>> districtMap = new HashMap<>();
    /**
     * Keyed by district name alone, so each district string in districtMap must match a key here
     * exactly for its thana list to load.
     */
    private final HashMap<String, List<String>> thanaMap = new HashMap<>();

    /**
     * An empty string means "not chosen". Choosing a higher level resets the lower ones to empty,
     * and validation rejects any that are still empty.
     */
    private String selectedDivision = "", selectedDistrict = "", selectedThana = "";
    /**
     * Gallery launcher. It is registered during onCreate because activity result registration must
     * happen before the activity is started.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Builds the activity on the context returned by LocaleManager.setLocale, so the strings
        // loaded through getString here come from that context.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Every view ID looked up below must exist in this layout; findViewById returns null for
        // an ID it cannot find.
        setContentView(R.layout.activity_user_info_inseart);

        // Created before any listener that reads the user id or writes the completion flag.
        sessionManager = new SessionManager(this);

        // কম্পোনেন্ট বাইন্ডিং (XML এর ID অনুযায়ী নিশ্চিত করুন)
        btnBack = findViewById(R.id.btnBack);
        ivProfileImage = findViewById(R.id.ivProfileImage);
        btnSelectImage = findViewById(R.id.btnSelectImage);

        contentScrollView = findViewById(R.id.contentScrollView);

        etPharmacyName = findViewById(R.id.etPharmacyName);
        etDrugLicense = findViewById(R.id.etDrugLicense);
        spinnerDivision = findViewById(R.id.spinnerDivision);
        spinnerDistrict = findViewById(R.id.spinnerDistrict);
        spinnerThana = findViewById(R.id.spinnerThana);
        etCustomArea = findViewById(R.id.etCustomArea);
        etGoogleLocation = findViewById(R.id.etGoogleLocation);
        btnFetchLocation = findViewById(R.id.btnFetchLocation);
        btnSaveProfile = findViewById(R.id.btnSaveProfile);

        // লোকেশন ক্লায়েন্ট ইনিশিয়ালাইজ করা
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // কী-বোর্ড খোলা থাকলে স্ক্রল ভিউয়ের নিচে জায়গা রাখার জন্য Insets Listener
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // System bar insets cover the status and navigation bars; ime is the on-screen
            // keyboard's inset, which is zero while it is hidden.
            androidx.core.graphics.Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            androidx.core.graphics.Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The root takes the top and side insets but no bottom padding, because the scroll
            // view below handles the bottom.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);

            // কী-বোর্ড যতটুকু বড় হবে ঠিক ততটুকুই স্ক্রল ভিউয়ের বটম প্যাডিং যোগ হবে
            int bottomInset = Math.max(systemBars.bottom, ime.bottom);
            contentScrollView.setPadding(0, 0, 0, bottomInset);

            // Returning CONSUMED stops the insets from reaching child views, so nothing nested
            // pads for the bars or keyboard a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        // কী-বোর্ডে থাকাকালীন টাইপ করলে অটো-স্ক্রলিং এর জন্য OnFocusChangeListener লাগানো
        setupAutoScrollOnFocus(etCustomArea);
        setupAutoScrollOnFocus(etGoogleLocation); // ফাঁকা থাকানো বা সাজেশন বক্স উপরে ওঠানোর জন্য

        if (btnBack != null) {
            // The on-screen back card goes through the same back handling as the system back
            // button.
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        // ইমেজ পিকার সেটআপ
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick returns a non-OK code or no data. The callback then does
                    // nothing, and any earlier image stays selected.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        try {
                            // If decoding throws, the assignment never happens. The previous
                            // bitmap, or null, stays in place while the toast reports the error.
                            bitmapProfile = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            ivProfileImage.setImageBitmap(bitmapProfile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.toast_image_load_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        if (btnSelectImage != null) {
            btnSelectImage.setOnClickListener(v -> {
                // ACTION_PICK on the external images collection asks a gallery app to return one
                // content Uri, which the launcher callback above reads.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imagePickerLauncher.launch(intent);
            });
        }

        // Must run before setupDivisionSpinner, which builds its list from districtMap's keys.
        initializeLocationData(); // লোকেশন ডেটা লোড করা
        setupDivisionSpinner();

        // জিপিএস বাটন ক্লিক ইভেন্ট
        btnFetchLocation.setOnClickListener(v -> checkLocationPermissionAndFetch());

        // সেভ বাটন ক্লিক
        btnSaveProfile.setOnClickListener(v -> validateAndShowPreview());
    }

    /**
     * কী-বোর্ড ওপেন থাকাকালীন স্ক্রলিং নিশ্চিত করার জন্য ফোকাস চেঞ্জ লিসেনার
     */
    private void setupAutoScrollOnFocus(View inputField) {
        // A null view simply gets no listener instead of crashing.
        if (inputField != null) {
            inputField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    // ফোকাস পেলে বক্সের নিচ পর্যন্ত (আরও ১৫০ পিক্সেল) স্ক্রল করা
                    contentScrollView.postDelayed(() -> {
                        // getBottom is measured in the field's parent's coordinates. A field whose
                        // bottom is at 1200 scrolls toward 1350, and smoothScrollTo clamps that to
                        // the scrollable range.
                        contentScrollView.smoothScrollTo(0, inputField.getBottom() + 150);
                    }, 200); // কী-বোর্ড অ্যানিমেশন শেষ হবার জন্য সামান্য ডিলে
                }
            });
        }
    }

    /**
     * বিভাগ → জেলা এবং জেলা → উপজেলা/থানা ম্যাপ তৈরি করা
     */
    private void initializeLocationData() {
        // ১. ৮ টি বিভাগ
        List<String> barisalDistricts = new ArrayList<>(); barisalDistricts.add("Barguna"); barisalDistricts.add("Barisal"); barisalDistricts.add("Bhola"); barisalDistricts.add("Jhalokathi"); barisalDistricts.add("Patuakhali"); barisalDistricts.add("Pirojpur");
        // Eight divisions are registered. Each maps to its district names, and each of those names
        // is looked up again as a key in thanaMap.
        districtMap.put("Barisal Division", barisalDistricts);

        List<String> cttgDistricts = new ArrayList<>(); cttgDistricts.add("Bandarban"); cttgDistricts.add("Brahmanbaria"); cttgDistricts.add("Chandpur"); cttgDistricts.add("Chattogram"); cttgDistricts.add("Cumilla"); cttgDistricts.add("Cox's Bazar"); cttgDistricts.add("Feni"); cttgDistricts.add("Khagrachhari"); cttgDistricts.add("Lakshmipur"); cttgDistricts.add("Noakhali"); cttgDistricts.add("Rangamati");
        districtMap.put("Chattogram Division", cttgDistricts);

        List<String> dhakaDistricts = new ArrayList<>(); dhakaDistricts.add("Dhaka"); dhakaDistricts.add("Faridpur"); dhakaDistricts.add("Gazipur"); dhakaDistricts.add("Gopalganj"); dhakaDistricts.add("Kishoreganj"); dhakaDistricts.add("Madaripur"); dhakaDistricts.add("Manikganj"); dhakaDistricts.add("Munshiganj"); dhakaDistricts.add("Narayanganj"); dhakaDistricts.add("Narsingdi"); dhakaDistricts.add("Rajbari"); dhakaDistricts.add("Shariatpur"); dhakaDistricts.add("Tangail");
        districtMap.put("Dhaka Division", dhakaDistricts);

        List<String> khulnaDistricts = new ArrayList<>(); khulnaDistricts.add("Bagerhat"); khulnaDistricts.add("Chuadanga"); khulnaDistricts.add("Jashore"); khulnaDistricts.add("Jhenaidah"); khulnaDistricts.add("Khulna"); khulnaDistricts.add("Kushtia"); khulnaDistricts.add("Magura"); khulnaDistricts.add("Meherpur"); khulnaDistricts.add("Narail"); khulnaDistricts.add("Satkhira");
        districtMap.put("Khulna Division", khulnaDistricts);

        List<String> mymensinghDistricts = new ArrayList<>(); mymensinghDistricts.add("Jamalpur"); mymensinghDistricts.add("Mymensingh"); mymensinghDistricts.add("Netrokona"); mymensinghDistricts.add("Sherpur");
        districtMap.put("Mymensingh Division", mymensinghDistricts);

        List<String> rajshahiDistricts = new ArrayList<>(); rajshahiDistricts.add("Bogura"); rajshahiDistricts.add("Joypurhat"); rajshahiDistricts.add("Naogaon"); rajshahiDistricts.add("Natore"); rajshahiDistricts.add("Chapai Nawabganj"); rajshahiDistricts.add("Pabna"); rajshahiDistricts.add("Rajshahi"); rajshahiDistricts.add("Sirajganj");
        districtMap.put("Rajshahi Division", rajshahiDistricts);

        List<String> rangpurDistricts = new ArrayList<>(); rangpurDistricts.add("Dinajpur"); rangpurDistricts.add("Gaibandha"); rangpurDistricts.add("Kurigram"); rangpurDistricts.add("Lalmonirhat"); rangpurDistricts.add("Nilphamari"); rangpurDistricts.add("Panchagarh"); rangpurDistricts.add("Rangpur"); rangpurDistricts.add("Thakurgaon");
        districtMap.put("Rangpur Division", rangpurDistricts);

        List<String> sylhetDistricts = new ArrayList<>(); sylhetDistricts.add("Habiganj"); sylhetDistricts.add("Moulvibazar"); sylhetDistricts.add("Sunamganj"); sylhetDistricts.add("Sylhet");
        districtMap.put("Sylhet Division", sylhetDistricts);

        // ==========================================
        // ২. প্রতিটি জেলার উপজেলা/থানা
        // ==========================================

        // --- ঢাকা বিভাগ ---
        thanaMap.put("Dhaka", new ArrayList<>(List.of("Savar", "Dhamrai", "Keraniganj", "Nawabganj", "Dhaka")));
        // Each List.of result is immutable and rejects nulls, so it is copied into an ArrayList to
        // give every district its own mutable list.
        thanaMap.put("Gazipur", new ArrayList<>(List.of("Gazipur Sadar", "Kaliakair", "Kapasia", "Sreepur", "Kaliganj", "Tongi")));
        thanaMap.put("Munshiganj", new ArrayList<>(List.of("Gazaria", "Lohajang", "Munshiganj Sadar", "Sirajdikhan", "Sreenagar", "Tongibari")));
        thanaMap.put("Narsingdi", new ArrayList<>(List.of("Belabo", "Monohardi", "Narsingdi Sadar", "Palash", "Raipura", "Shibpur")));
        thanaMap.put("Narayanganj", new ArrayList<>(List.of("Araihazar", "Bandar", "Narayanganj Sadar", "Rupganj", "Sonargaon")));
        thanaMap.put("Manikganj", new ArrayList<>(List.of("Daulatpur", "Ghior", "Harirampur", "Manikganj Sadar", "Saturia", "Shivalaya", "Singair")));
        thanaMap.put("Faridpur", new ArrayList<>(List.of("Alfadanga", "Bhanga", "Boalmari", "Charbhadrasan", "Faridpur Sadar", "Madhukhali", "Nagarkanda", "Sadarpur", "Saltha")));
        thanaMap.put("Gopalganj", new ArrayList<>(List.of("Gopalganj Sadar", "Kashiani", "Kotalipara", "Muksudpur", "Tungipara")));
        thanaMap.put("Madaripur", new ArrayList<>(List.of("Kalkini", "Madaripur Sadar", "Rajoir", "Shibchar")));
        thanaMap.put("Shariatpur", new ArrayList<>(List.of("Bhedarganj", "Damudya", "Gosairhat", "Naria", "Shariatpur Sadar", "Zajira")));
        thanaMap.put("Rajbari", new ArrayList<>(List.of("Baliakandi", "Goalandaghat", "Pangsha", "Rajbari Sadar", "Kalukhali")));
        thanaMap.put("Kishoreganj", new ArrayList<>(List.of("Austagram", "Bajitpur", "Bhairab", "Hossainpur", "Itna", "Karimganj", "Katiadi", "Kishoreganj Sadar", "Kuliarchar", "Mithamain", "Nikli", "Pakundia", "Tarail")));
        thanaMap.put("Tangail", new ArrayList<>(List.of("Basail", "Bhuapur", "Delduar", "Ghatail", "Gopalpur", "Kalihati", "Madhupur", "Mirzapur", "Nagarpur", "Sakhipur", "Tangail Sadar", "Dhanbari")));


        // --- অন্যান্য বিভাগের জেলা ---
        thanaMap.put("Barguna", new ArrayList<>(List.of("Amtali", "Bamna", "Barguna Sadar", "Betagi", "Patharghata", "Taltali")));
        thanaMap.put("Barisal", new ArrayList<>(List.of("Agailjhara", "Babuganj", "Bakerganj", "Banaripara", "Barisal Sadar", "Gournadi", "Hizla", "Mehendiganj", "Muladi", "Wazirpur")));
        thanaMap.put("Bhola", new ArrayList<>(List.of("Bhola Sadar", "Burhanuddin", "Char Fasson", "Daulatkhan", "Lalmohan", "Manpura", "Tazumuddin")));
        thanaMap.put("Jhalokathi", new ArrayList<>(List.of("Jhalokathi Sadar", "Kathalia", "Nalchity", "Rajapur")));
        thanaMap.put("Patuakhali", new ArrayList<>(List.of("Bauphal", "Dashmina", "Dumki", "Galachipa", "Kalapara", "Mirzaganj", "Patuakhali Sadar", "Rangabali")));
        thanaMap.put("Pirojpur", new ArrayList<>(List.of("Bhandaria", "Kawkhali", "Mathbaria", "Nazirpur", "Nesarabad", "Pirojpur Sadar")));

        thanaMap.put("Bandarban", new ArrayList<>(List.of("Alikadam", "Bandarban Sadar", "Lama", "Naikhongchhari", "Rowangchhari", "Ruma", "Thanchi")));
        thanaMap.put("Brahmanbaria", new ArrayList<>(List.of("Akhaura", "Bancharampur", "Brahmanbaria Sadar", "Kasba", "Nabinagar", "Nasirnagar", "Sarail", "Ashuganj", "Bijoynagar")));
        thanaMap.put("Chandpur", new ArrayList<>(List.of("Chandpur Sadar", "Faridganj", "Haimchar", "Haziganj", "Kachua", "Matlab Dakshin", "Matlab Uttar", "Shahrasti")));
        thanaMap.put("Chattogram", new ArrayList<>(List.of("Anwara", "Banshkhali", "Boalkhali", "Chandanaish", "Fatikchhari", "Hathazari", "Lohagara", "Mirsharai", "Patiya", "Rangunia", "Raozan", "Sandwip", "Satkania", "Sitakunda", "Karnaphuli")));
        thanaMap.put("Cumilla", new ArrayList<>(List.of("Barura", "Brahmanpara", "Burichang", "Chandina", "Chauddagram", "Cumilla Sadar", "Daudkandi", "Debidwar", "Homna", "Laksam", "Monohorgonj", "Muradnagar", "Nangalkot", "Cumilla Dakshin", "Titas", "Meghna", "Cumilla Adarsha Sadar")));
        thanaMap.put("Cox's Bazar", new ArrayList<>(List.of("Chakaria", "Cox's Bazar Sadar", "Kutubdia", "Maheshkhali", "Ramu", "Teknaf", "Ukhia", "Pekua")));
        thanaMap.put("Feni", new ArrayList<>(List.of("Chhagalnaiya", "Daganbhuiyan", "Feni Sadar", "Parshuram", "Sonagazi", "Fulgazi")));
        thanaMap.put("Khagrachhari", new ArrayList<>(List.of("Dighinala", "Khagrachhari Sadar", "Lakshmichhari", "Mahalchhari", "Manikchhari", "Matiranga", "Panchhari", "Ramgarh")));
        thanaMap.put("Lakshmipur", new ArrayList<>(List.of("Kamalnagar", "Lakshmipur Sadar", "Raipur", "Ramganj", "Ramgati")));
        thanaMap.put("Noakhali", new ArrayList<>(List.of("Begumganj", "Chatkhil", "Companiganj", "Hatiya", "Noakhali Sadar", "Senbagh", "Sonaimuri", "Subarnachar", "Kabirhat")));
        thanaMap.put("Rangamati", new ArrayList<>(List.of("Bagaichhari", "Barkal", "Juraichhari", "Langadu", "Naniarchar", "Rajasthali", "Rangamati Sadar", "Kaptai", "Kawkhali", "Belai Chhari")));

        thanaMap.put("Bagerhat", new ArrayList<>(List.of("Bagerhat Sadar", "Chitalmari", "Fakirhat", "Kachua", "Mollahat", "Mongla", "Morrelganj", "Rampal", "Sarankhola")));
        thanaMap.put("Chuadanga", new ArrayList<>(List.of("Alamdanga", "Chuadanga Sadar", "Damurhuda", "Jibannagar")));
        thanaMap.put("Jashore", new ArrayList<>(List.of("Abhaynagar", "Bagherpara", "Chaugachha", "Jashore Sadar", "Jhikargachha", "Keshabpur", "Manirampur", "Sharsha")));
        thanaMap.put("Jhenaidah", new ArrayList<>(List.of("Harinakunda", "Jhenaidah Sadar", "Kaliganj", "Kotchandpur", "Maheshpur", "Shailkupa")));
        thanaMap.put("Khulna", new ArrayList<>(List.of("Batiaghata", "Dacope", "Dumuria", "Koyra", "Paikgachha", "Phultala", "Rupsha", "Terokhada", "Khulna Sadar")));
        thanaMap.put("Kushtia", new ArrayList<>(List.of("Bheramara", "Daulatpur", "Khoksa", "Kumarkhali", "Kushtia Sadar", "Mirpur")));
        thanaMap.put("Magura", new ArrayList<>(List.of("Magura Sadar", "Mohammadpur", "Shalikha", "Sreepur")));
        thanaMap.put("Meherpur", new ArrayList<>(List.of("Gangni", "Meherpur Sadar", "Mujibnagar")));
        thanaMap.put("Narail", new ArrayList<>(List.of("Kalia", "Lohagara", "Narail Sadar")));
        thanaMap.put("Satkhira", new ArrayList<>(List.of("Assasuni", "Debhata", "Kalaroa", "Kaliganj", "Satkhira Sadar", "Shyamnagar", "Tala")));

        thanaMap.put("Jamalpur", new ArrayList<>(List.of("Baksiganj", "Dewanganj", "Islampur", "Jamalpur Sadar", "Madarganj", "Melandaha", "Sarishabari")));
        thanaMap.put("Mymensingh", new ArrayList<>(List.of("Bhaluka", "Dhobaura", "Fulbaria", "Gaffargaon", "Gauripur", "Haluaghat", "Ishwarganj", "Mymensingh Sadar", "Muktagachha", "Nandail", "Phulpur", "Trishal")));
        thanaMap.put("Netrokona", new ArrayList<>(List.of("Atpara", "Barhatta", "Durgapur", "Kalmakanda", "Kendua", "Khaliajuri", "Madan", "Mohanganj", "Netrokona Sadar", "Purbadhala")));
        thanaMap.put("Sherpur", new ArrayList<>(List.of("Jhenaigati", "Nakla", "Nalitabari", "Sherpur Sadar", "Sreebardi")));

        // Bogura's list contains Sherpur, and Pabna's contains Faridpur, which are also district
        // keys. Thana values are never looked up in thanaMap, so the overlap does not disturb the
        // chain.
        thanaMap.put("Bogura", new ArrayList<>(List.of("Adamdighi", "Bogura Sadar", "Dhunat", "Dhupchanchia", "Gabtali", "Kahaloo", "Nandigram", "Sariakandi", "Shajahanpur", "Sherpur", "Shibganj", "Sonatala")));
        thanaMap.put("Joypurhat", new ArrayList<>(List.of("Akkelpur", "Joypurhat Sadar", "Kalai", "Khetlal", "Panchbibi")));
        thanaMap.put("Naogaon", new ArrayList<>(List.of("Atrai", "Badalgachhi", "Dhamoirhat", "Manda", "Mohadevpur", "Naogaon Sadar", "Niamatpur", "Patnitala", "Porsha", "Raninagar", "Sapahar")));
        thanaMap.put("Natore", new ArrayList<>(List.of("Bagatipara", "Baraigram", "Gurudaspur", "Lalpur", "Natore Sadar", "Singra", "Naldanga")));
        thanaMap.put("Chapai Nawabganj", new ArrayList<>(List.of("Bholahat", "Chapai Nawabganj Sadar", "Gomastapur", "Nachol", "Shibganj")));
        thanaMap.put("Pabna", new ArrayList<>(List.of("Atgharia", "Bera", "Bhangura", "Chatmohar", "Faridpur", "Ishwardi", "Pabna Sadar", "Santhia", "Sujanagar")));
        thanaMap.put("Rajshahi", new ArrayList<>(List.of("Bagha", "Bagmara", "Charghat", "Durgapur", "Godagari", "Mohanpur", "Paba", "Puthia", "Tanore")));
        thanaMap.put("Sirajganj", new ArrayList<>(List.of("Belkuchi", "Chauhali", "Kamarkhanda", "Kazipur", "Raiganj", "Shahjadpur", "Sirajganj Sadar", "Tarash", "Ullahpara")));

        thanaMap.put("Dinajpur", new ArrayList<>(List.of("Birampur", "Birganj", "Biral", "Bochaganj", "Chirirbandar", "Dinajpur Sadar", "Ghoraghat", "Hakimpur", "Kaharol", "Khansama", "Nawabganj", "Parbatipur", "Phulbari")));
        thanaMap.put("Gaibandha", new ArrayList<>(List.of("Fulchhari", "Gaibandha Sadar", "Gobindaganj", "Palashbari", "Sadullapur", "Saghata", "Sundarganj")));
        thanaMap.put("Kurigram", new ArrayList<>(List.of("Bhurungamari", "Char Rajibpur", "Chilmari", "Kurigram Sadar", "Nageshwari", "Phulbari", "Rajarhat", "Raomari", "Ulipur")));
        thanaMap.put("Lalmonirhat", new ArrayList<>(List.of("Aditmari", "Hatibandha", "Kaliganj", "Lalmonirhat Sadar", "Patgram")));
        thanaMap.put("Nilphamari", new ArrayList<>(List.of("Dimla", "Domar", "Jaldhaka", "Kishoreganj", "Nilphamari Sadar", "Saidpur")));
        thanaMap.put("Panchagarh", new ArrayList<>(List.of("Atwari", "Boda", "Debiganj", "Panchagarh Sadar", "Tetulia")));
        thanaMap.put("Rangpur", new ArrayList<>(List.of("Badarganj", "Gangachara", "Kaunia", "Mithapukur", "Pirgachha", "Pirganj", "Rangpur Sadar", "Taraganj")));
        thanaMap.put("Thakurgaon", new ArrayList<>(List.of("Baliadangi", "Haripur", "Pirganj", "Ranisankail", "Thakurgaon Sadar")));

        thanaMap.put("Habiganj", new ArrayList<>(List.of("Ajmiriganj", "Bahubal", "Baniachong", "Chunarughat", "Habiganj Sadar", "Lakhai", "Madhabpur", "Nabiganj")));
        thanaMap.put("Moulvibazar", new ArrayList<>(List.of("Barlekha", "Juri", "Kamalganj", "Kulaura", "Moulvibazar Sadar", "Rajnagar", "Sreemangal")));
        thanaMap.put("Sunamganj", new ArrayList<>(List.of("Bishwamvarpur", "Chhatak", "Dakshin Sunamganj", "Derai", "Dharampasha", "Dowarabazar", "Jagannathpur", "Jamalganj", "Shalla", "Sunamganj Sadar", "Tahirpur")));
        thanaMap.put("Sylhet", new ArrayList<>(List.of("Balaganj", "Beanibazar", "Bishwanath", "Companiganj", "Dakshin Surma", "Fenchuganj", "Golapganj", "Gowainghat", "Jaintiapur", "Kanaighat", "Osmani Nagar", "Sylhet Sadar", "Zakiganj")));
    }

    private void setupDivisionSpinner() {
        // The order follows the HashMap's iteration, not the order of the put calls above, so the
        // division dropdown is not guaranteed to be alphabetical.
        ArrayList<String> divList = new ArrayList<>(districtMap.keySet());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, divList);
        spinnerDivision.setAdapter(adapter);

        // Clears the district and thana text and selections, so a district from a previously
        // chosen division cannot stay selected.
        spinnerDivision.setOnItemClickListener((parent, view, position, id) -> {
            selectedDivision = (String) parent.getItemAtPosition(position);
            selectedDistrict = "";
            selectedThana = "";
            spinnerDistrict.setText("");
            spinnerThana.setText("");
            // The name comes from this map's own key set, so the lookup finds a list.
            updateDistrictSpinner(districtMap.get(selectedDivision));
        });
    }

    private void updateDistrictSpinner(List<String> districts) {
        // A null list (a name with no entry) returns early, leaving the previous adapter and click
        // listener on the district dropdown.
        if (districts == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, districts);
        spinnerDistrict.setAdapter(adapter);

        // Each division choice installs a new listener that replaces the previous one. Picking a
        // district resets only the thana level below it.
        spinnerDistrict.setOnItemClickListener((parent, view, position, id) -> {
            selectedDistrict = (String) parent.getItemAtPosition(position);
            selectedThana = "";
            spinnerThana.setText("");
            // The district's name is the key into thanaMap; a name with no key reaches the null
            // check in updateThanaSpinner.
            updateThanaSpinner(thanaMap.get(selectedDistrict));
        });
    }

    private void updateThanaSpinner(List<String> thanas) {
        // As with districts, a missing list keeps the previous thana adapter.
        if (thanas == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, thanas);
        spinnerThana.setAdapter(adapter);

        // Only this click sets selectedThana, the last of the three fields that validation
        // requires.
        spinnerThana.setOnItemClickListener((parent, view, position, id) -> selectedThana = (String) parent.getItemAtPosition(position));
    }

    // ==========================================
    // 🛰️ GPS লোকেশন ফেচিং এবং পারমিশন লজিক
    // ==========================================
    private void checkLocationPermissionAndFetch() {
        // requestPermissions returns at once. The user's answer arrives later in
        // onRequestPermissionsResult, which calls fetchCurrentGPSLocation when permission is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            fetchCurrentGPSLocation();
        }
    }

    private void fetchCurrentGPSLocation() {
        android.location.LocationManager locationManager = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, the system location settings screen
        // opens and the method returns, so the user has to tap the button again after enabling it.
        // A null LocationManager skips this check.
        if (locationManager != null && !locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, getString(R.string.toast_gps_off), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }

        // The placeholder is replaced by an address, by coordinates, or by empty text if no fix is
        // available.
        etGoogleLocation.setText("..."); // লোডিং ইন্ডিকেটর বোঝানোর জন্য

        // getLastLocation needs this permission, and this method is also reached from the
        // permission callback, so it checks again before calling.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation returns a cached fix that can be null when the device has none yet.
            // Binding the listener to this activity removes it when the activity stops.
            fusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    convertToReadableAddress(location.getLatitude(), location.getLongitude());
                } else {
                    etGoogleLocation.setText("");
                    Toast.makeText(this, getString(R.string.toast_gps_weak), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void convertToReadableAddress(double lat, double lon) {
        // The default locale decides the language of the returned address line.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // The lookup may use the network, so it runs off the main thread and posts the text back.
        new Thread(() -> {
            try {
                // Asks for at most one result and shows only its first address line.
                List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    String fullAddress = addresses.get(0).getAddressLine(0);
                    runOnUiThread(() -> etGoogleLocation.setText(fullAddress));
                } else {
                    // With no address found, the raw coordinates are shown instead; for example,
                    // 23.8 and 90.4 become "Lat: 23.8, Lon: 90.4".
                    runOnUiThread(() -> etGoogleLocation.setText("Lat: " + lat + ", Lon: " + lon));
                }
            } catch (IOException e) {
                // An IOException, such as an unavailable geocoding service or no network, falls
                // back to the same coordinate text.
                runOnUiThread(() -> etGoogleLocation.setText("Lat: " + lat + ", Lon: " + lon));
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are passed only to super and otherwise ignored here.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchCurrentGPSLocation();
            } else {
                Toast.makeText(this, getString(R.string.toast_permission_rejected), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void validateAndShowPreview() {
        // Trimming means a name made only of spaces counts as empty and fails validation.
        String name = etPharmacyName.getText().toString().trim();
        String drug = etDrugLicense.getText().toString().trim();
        String customArea = etCustomArea.getText().toString().trim();
        String route = etGoogleLocation.getText().toString().trim();

        // Name and all three place levels are required. The license, custom area and route are
        // optional and appear as N/A in the preview.
        if (name.isEmpty() || selectedDivision.isEmpty() || selectedDistrict.isEmpty() || selectedThana.isEmpty()) {
            Toast.makeText(this, getString(R.string.validation_missing_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The labels are fixed English text, unlike the dialog title and buttons, which come from
        // string resources.
        String preview = "Pharmacy Name: " + name +
                "\nDrug License: " + (drug.isEmpty() ? "N/A" : drug) +
                "\nDivision: " + selectedDivision +
                "\nDistrict: " + selectedDistrict +
                "\nUpazila/Thana: " + selectedThana +
                "\nCustom Area: " + (customArea.isEmpty() ? "N/A" : customArea) +
                "\nGoogle Route: " + (route.isEmpty() ? "N/A" : route) +
                "\nProfile Image: " + (bitmapProfile != null ? "Selected" : "Not Selected");

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.dialog_preview_title))
                .setMessage(preview)
                .setPositiveButton(getString(R.string.dialog_btn_save), (dialog, which) -> {
                    // The text values are passed as they were when Save was tapped. The place
                    // selections and the image are read from the activity's fields later, when the
                    // request body is built.
                    saveProfileInfoToServer(name, drug, customArea, route);
                    dialog.dismiss();
                })
                .setNegativeButton(getString(R.string.dialog_btn_edit), (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void saveProfileInfoToServer(String name, String drug, String custom, String route) {
        // String.valueOf turns whatever getUserId returns into the text sent as user_id.
        String currentUserId = String.valueOf(sessionManager.getUserId());
        String url = "https://pharmacy-portal.example/api/Account/update_user_info.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws if success is missing or not a boolean. That lands in
                        // the catch below, which only logs and shows the user nothing.
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            // The completion flag is set before navigating. finish removes this
                            // screen, so back from the main screen does not return here.
                            sessionManager.setInfoCompleted(true);
                            Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(UserInfoInseartActivity.this, com.brivodor.app.MainActivity.class));
                            finish();
                        } else {
                            // Shows the server's message; optString yields an empty string when
                            // the key is missing.
                            Toast.makeText(this, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    // Volley calls this for timeouts, connection failures and non-success HTTP
                    // statuses, and the user gets a generic retry toast.
                    Log.e(TAG, "Network/Server Error: " + (error != null ? error.toString() : "Unknown"));
                    Toast.makeText(this, getString(R.string.toast_network_error_retry), Toast.LENGTH_SHORT).show();
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", currentUserId);
                params.put("pharmacy_name", name);
                params.put("drug_license_number", drug);
                params.put("division", selectedDivision);
                params.put("district", selectedDistrict);
                params.put("thana", selectedThana);
                params.put("custom_area", custom);
                params.put("google_location_route", route);

                // With no image chosen the key is omitted entirely rather than sent empty.
                if (bitmapProfile != null) {
                    params.put("profile_image", convertBitmapToBase64(bitmapProfile));
                }

                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        // Each Save tap sends another request.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private String convertBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Re-encodes as JPEG at quality 80 whatever the source format was. This runs each time the
        // body is built, inside getParams.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output. The form encoding then URL-escapes
        // those breaks along with the other Base64 characters.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
