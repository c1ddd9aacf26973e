/*
 * An Android screen where the signed-in user enters a delivery address, either a new one or an
 * existing one passed in through intent extras, and posts it to a server. onCreate first fills two
 * in-memory lookup tables, division to districts and district to thanas, and only then wires the
 * three cascading dropdowns and applies any edit-mode extras, because both of those steps read the
 * tables. Picking a level resets the levels below it and loads the next list, and the chosen names
 * are kept in fields that validation and the request read. A location button asks for permission,
 * reads the last known fix and reverse-geocodes it on a worker thread into a text field. Saving
 * checks the required fields, posts form parameters to an insert or update endpoint chosen by edit
 * mode, and closes the screen when the server reports success.
 */
package com.brivodor.app.Address;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends AppCompatActivity {

    /**
     * Log tag for the two failure paths of the save request: a reply that cannot be read as the
     * expected JSON, and a network or server error.
     */
    private static final String TAG = "AddAddressActivity_Log";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so only the
     * answer to this activity's own location request starts the fetch.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    private View btnBack;
    private TextView txtToolbarTitle;
    private RadioGroup rgAddressType;

    private TextInputEditText etReceiverName, etReceiverPhone;
    /**
     * AutoCompleteTextView fields used as dropdowns. Their text is set with filtering turned off,
     * and the actual selections live in the selectedDivision, selectedDistrict and selectedThana
     * fields, not in the visible text.
     */
    private AutoCompleteTextView spinnerDivision, spinnerDistrict, spinnerThana;
    private TextInputEditText etCustomArea, etGoogleLocation;

    private MaterialSwitch switchDefaultAddress;
    private ImageView btnFetchLocation;
    private MaterialButton btnSaveAddress;
    private LottieAnimationView lottieSaveLoading;

    private FusedLocationProviderClient fusedLocationClient;
    private RequestQueue requestQueue;
    private SessionManager sessionManager;

    /**
     * Read once in onCreate from SessionManager and sent as user_id with every save; it stays 0
     * until then.
     */
    private int currentUserId = 0;
    /**
     * Address type sent to the server. It starts as Home and changes only through the radio group
     * listener, which edit mode also triggers through RadioGroup.check.
     */
    private String selectedAddressType = "Home";
    /**
     * These three place names are what validation and the request use. Each is reset to empty when
     * a higher level is picked again, and an empty value blocks saving.
     */
    private String selectedDivision = "";
    private String selectedDistrict = "";
    private String selectedThana = "";

    /**
     * Set only by checkAndInjectIncomingIntentData when IS_EDIT_MODE is true. It switches the
     * endpoint to the update script and adds address_id to the parameters.
     */
    private boolean isEditMode = false;
    private int incomingAddressId = 0;

    /**
     * Maps a division name to its district names. Because this is a HashMap, the division dropdown
     * lists its keys in hash order, not in the order they were added.
     */
    private final HashMap<String, List<String>> districtMap = new HashMap<>();
    /**
     * Maps a district name to its thana names. It is keyed by the district name alone, so two
     * districts in different divisions could not share a name without one list replacing the
     * other.
     */
    private final HashMap<String, List<String>> thanaMap = new HashMap<>();

    /**
     * The context returned by LocaleManager replaces the one the system passes in, so resources
     * this activity loads, such as the title and toast strings, are resolved through it. This has
     * to happen here because attachBaseContext runs before onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_add_address);

        // EdgeToEdge lets content draw behind the status and navigation bars, so the root view is
        // padded by the bar sizes each time insets are applied. The insets are returned unconsumed
        // so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The session must exist before the user id is read from it. The request queue is the
        // shared Volley queue, so the save request runs alongside the app's other network traffic.
        sessionManager = new SessionManager(this);
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        // Narrowed with an int cast; this is the value later sent as user_id.
        currentUserId = (int) sessionManager.getUserId();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Views are looked up before any listener is attached, because every later step
        // dereferences these fields. Only the back button and, in edit mode, the title and save
        // button are null-checked.
        initViews();
        // finish closes the screen without saving, and nothing typed is kept.
        if (btnBack != null) btnBack.setOnClickListener(v -> finish());

        // Maps the checked radio button id to the type string. An id that matches none of the
        // three leaves the previous value in place.
        rgAddressType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbHome) selectedAddressType = "Home";
            else if (checkedId == R.id.rbOffice) selectedAddressType = "Office";
            else if (checkedId == R.id.rbOther) selectedAddressType = "Other";
        });

        // Order matters. The tables must be filled before the division adapter is built from
        // districtMap's keys, and before edit mode looks up the stored division and district in
        // both tables. Edit mode also runs after the radio listener is set, so its
        // rgAddressType.check call updates selectedAddressType.
        initializeLocationData();
        setupDivisionSpinner();
        checkAndInjectIncomingIntentData();

        // Both buttons are wired last, after any edit-mode data has been applied, so a tap always
        // acts on the filled form.
        btnFetchLocation.setOnClickListener(v -> checkLocationPermissionAndFetch());
        btnSaveAddress.setOnClickListener(v -> validateAndSaveAddressToServer());
    }

    private void initViews() {
        btnBack = findViewById(R.id.btnBack);
        txtToolbarTitle = findViewById(R.id.txtToolbarTitle);
        rgAddressType = findViewById(R.id.rgAddressType);
        etReceiverName = findViewById(R.id.etReceiverName);
        etReceiverPhone = findViewById(R.id.etReceiverPhone);
        spinnerDivision = findViewById(R.id.spinnerDivision);
        spinnerDistrict = findViewById(R.id.spinnerDistrict);
        spinnerThana = findViewById(R.id.spinnerThana);
        etCustomArea = findViewById(R.id.etCustomArea);
        etGoogleLocation = findViewById(R.id.etGoogleLocation);
        switchDefaultAddress = findViewById(R.id.switchDefaultAddress);
        btnFetchLocation = findViewById(R.id.btnFetchLocation);
        btnSaveAddress = findViewById(R.id.btnSaveAddress);
        lottieSaveLoading = findViewById(R.id.lottieSaveLoading);
    }

    /**
     * When the launching intent carries IS_EDIT_MODE as true, this copies the stored address from
     * the extras into the form and the selection fields and relabels the screen for updating.
     * Otherwise the form stays blank and the screen stays in insert mode. ADDRESS_ID falls back to
     * 0 when it is absent.
     */
    private void checkAndInjectIncomingIntentData() {
        if (getIntent() != null && getIntent().getBooleanExtra("IS_EDIT_MODE", false)) {
            isEditMode = true;
            incomingAddressId = getIntent().getIntExtra("ADDRESS_ID", 0);

            if (txtToolbarTitle != null) txtToolbarTitle.setText(getString(R.string.title_edit_address));
            if (btnSaveAddress != null) btnSaveAddress.setText(getString(R.string.btn_update_address));

            etReceiverName.setText(getIntent().getStringExtra("RECEIVER_NAME"));
            etReceiverPhone.setText(getIntent().getStringExtra("RECEIVER_PHONE"));

            // The selection fields are set directly from the extras because setting dropdown text
            // in code does not fire the item click listeners that normally fill them.
            selectedDivision = getIntent().getStringExtra("DIVISION");
            selectedDistrict = getIntent().getStringExtra("DISTRICT");
            selectedThana = getIntent().getStringExtra("THANA");

            // Each level is restored top-down: the division text, then the district adapter from
            // districtMap, then the district text, then the thana adapter from thanaMap, then the
            // thana text. The false argument turns off filtering so no suggestion list pops up. If
            // a stored name is not a key in the tables, the update call returns early; the text is
            // still shown, but that dropdown gets no list.
            spinnerDivision.setText(selectedDivision, false);
            updateDistrictSpinner(districtMap.get(selectedDivision));
            spinnerDistrict.setText(selectedDistrict, false);
            updateThanaSpinner(thanaMap.get(selectedDistrict));
            spinnerThana.setText(selectedThana, false);

            etCustomArea.setText(getIntent().getStringExtra("CUSTOM_AREA"));
            etGoogleLocation.setText(getIntent().getStringExtra("GPS_ROUTE"));

            // Matched ignoring case, so home or HOME also select Home. Any other value, including
            // a missing extra, selects Other. check fires the radio group listener set in
            // onCreate, which updates selectedAddressType.
            String incomingType = getIntent().getStringExtra("ADDRESS_TYPE");
            if ("Home".equalsIgnoreCase(incomingType)) {
                rgAddressType.check(R.id.rbHome);
            } else if ("Office".equalsIgnoreCase(incomingType)) {
                rgAddressType.check(R.id.rbOffice);
            } else {
                rgAddressType.check(R.id.rbOther);
            }
            // IS_DEFAULT is an int flag. Only 1 turns the switch on, and a missing extra counts as
            // 0.
            switchDefaultAddress.setChecked(getIntent().getIntExtra("IS_DEFAULT", 0) == 1);
        }
    }

    /**
     * Fills districtMap with 8 divisions and thanaMap with a thana list for each of the 64
     * districts named in them. Each district string must equal its thanaMap key exactly, because
     * the district listener looks up thanas by the picked text; for example, picking Cox's Bazar
     * fetches the list stored under Cox's Bazar.
     */
    private void initializeLocationData() {
        // ৮টি বিভাগের জেলা ও থানা তালিকা
        List<String> barisalDivisionDistricts = new ArrayList<>();
        barisalDivisionDistricts.add("Barguna");
        barisalDivisionDistricts.add("Barisal");
        barisalDivisionDistricts.add("Bhola");
        barisalDivisionDistricts.add("Jhalokathi");
        barisalDivisionDistricts.add("Patuakhali");
        barisalDivisionDistricts.add("Pirojpur");
        // Division keys carry the Division suffix, so the division key Barisal Division and the
        // district Barisal are different strings, and each map keeps its own entry.
        districtMap.put("Barisal Division", barisalDivisionDistricts);

        List<String> bargunaThanas = new ArrayList<>();
        bargunaThanas.add("Amtali");
        bargunaThanas.add("Bamna");
        bargunaThanas.add("Barguna Sadar");
        bargunaThanas.add("Betagi");
        bargunaThanas.add("Patharghata");
        bargunaThanas.add("Taltali");
        // Each thana list is stored under the same string that appears in its division's district
        // list; Barguna here matches the Barguna entry added above.
        thanaMap.put("Barguna", bargunaThanas);

        List<String> barisalThanas = new ArrayList<>();
        barisalThanas.add("Agailjhara");
        barisalThanas.add("Babuganj");
        barisalThanas.add("Bakerganj");
        barisalThanas.add("Banaripara");
        barisalThanas.add("Barisal Sadar");
        barisalThanas.add("Gournadi");
        barisalThanas.add("Hizla");
        barisalThanas.add("Mehendiganj");
        barisalThanas.add("Muladi");
        barisalThanas.add("Wazirpur");
        thanaMap.put("Barisal", barisalThanas);

        List<String> bholaThanas = new ArrayList<>();
        bholaThanas.add("Bhola Sadar");
        bholaThanas.add("Burhanuddin");
        bholaThanas.add("Char Fasson");
        bholaThanas.add("Daulatkhan");
        bholaThanas.add("Lalmohan");
        bholaThanas.add("Manpura");
        bholaThanas.add("Tazumuddin");
        thanaMap.put("Bhola", bholaThanas);

        List<String> jhalokathiThanas = new ArrayList<>();
        jhalokathiThanas.add("Jhalokathi Sadar");
        jhalokathiThanas.add("Kathalia");
        jhalokathiThanas.add("Nalchity");
        jhalokathiThanas.add("Rajapur");
        thanaMap.put("Jhalokathi", jhalokathiThanas);

        List<String> patuakhaliThanas = new ArrayList<>();
        patuakhaliThanas.add("Bauphal");
        patuakhaliThanas.add("Dashmina");
        patuakhaliThanas.add("Dumki");
        patuakhaliThanas.add("Galachipa");
        patuakhaliThanas.add("Kalapara");
        patuakhaliThanas.add("Mirzaganj");
        patuakhaliThanas.add("Patuakhali Sadar");
        patuakhaliThanas.add("Rangabali");
        thanaMap.put("Patuakhali", patuakhaliThanas);

        List<String> pirojpurThanas = new ArrayList<>();
        pirojpurThanas.add("Bhandaria");
        pirojpurThanas.add("Kawkhali");
        pirojpurThanas.add("Mathbaria");
        pirojpurThanas.add("Nazirpur");
        pirojpurThanas.add("Nesarabad");
        pirojpurThanas.add("Pirojpur Sadar");
        thanaMap.put("Pirojpur", pirojpurThanas);

        List<String> chattogramDivisionDistricts = new ArrayList<>();
        chattogramDivisionDistricts.add("Bandarban");
        chattogramDivisionDistricts.add("Brahmanbaria");
        chattogramDivisionDistricts.add("Chandpur");
        chattogramDivisionDistricts.add("Chattogram");
        chattogramDivisionDistricts.add("Cumilla");
        chattogramDivisionDistricts.add("Cox's Bazar");
        chattogramDivisionDistricts.add("Feni");
        chattogramDivisionDistricts.add("Khagrachhari");
        chattogramDivisionDistricts.add("Lakshmipur");
        chattogramDivisionDistricts.add("Noakhali");
        chattogramDivisionDistricts.add("Rangamati");
        // Eleven districts for this division. The order they are added is the order shown in the
        // district dropdown, since the adapter keeps list order.
        districtMap.put("Chattogram Division", chattogramDivisionDistricts);

        List<String> bandarbanThanas = new ArrayList<>();
        bandarbanThanas.add("Alikadam");
        bandarbanThanas.add("Bandarban Sadar");
        bandarbanThanas.add("Lama");
        bandarbanThanas.add("Naikhongchhari");
        bandarbanThanas.add("Rowangchhari");
        bandarbanThanas.add("Ruma");
        bandarbanThanas.add("Thanchi");
        thanaMap.put("Bandarban", bandarbanThanas);

        List<String> brahmanbariaThanas = new ArrayList<>();
        brahmanbariaThanas.add("Akhaura");
        brahmanbariaThanas.add("Bancharampur");
        brahmanbariaThanas.add("Brahmanbaria Sadar");
        brahmanbariaThanas.add("Kasba");
        brahmanbariaThanas.add("Nabinagar");
        brahmanbariaThanas.add("Nasirnagar");
        brahmanbariaThanas.add("Sarail");
        brahmanbariaThanas.add("Ashuganj");
        brahmanbariaThanas.add("Bijoynagar");
        thanaMap.put("Brahmanbaria", brahmanbariaThanas);

        List<String> chandpurThanas = new ArrayList<>();
        chandpurThanas.add("Chandpur Sadar");
        chandpurThanas.add("Faridganj");
        chandpurThanas.add("Haimchar");
        chandpurThanas.add("Haziganj");
        chandpurThanas.add("Kachua");
        chandpurThanas.add("Matlab Dakshin");
        chandpurThanas.add("Matlab Uttar");
        chandpurThanas.add("Shahrasti");
        thanaMap.put("Chandpur", chandpurThanas);

        List<String> chattogramThanas = new ArrayList<>();
        chattogramThanas.add("Anwara");
        chattogramThanas.add("Banshkhali");
        chattogramThanas.add("Boalkhali");
        chattogramThanas.add("Chandanaish");
        chattogramThanas.add("Fatikchhari");
        chattogramThanas.add("Hathazari");
        chattogramThanas.add("Lohagara");
        chattogramThanas.add("Mirsharai");
        chattogramThanas.add("Patiya");
        chattogramThanas.add("Rangunia");
        chattogramThanas.add("Raozan");
        chattogramThanas.add("Sandwip");
        chattogramThanas.add("Satkania");
        chattogramThanas.add("Sitakunda");
        chattogramThanas.add("Karnaphuli");
        thanaMap.put("Chattogram", chattogramThanas);

        List<String> cumillaThanas = new ArrayList<>();
        cumillaThanas.add("Barura");
        cumillaThanas.add("Brahmanpara");
        cumillaThanas.add("Burichang");
        cumillaThanas.add("Chandina");
        cumillaThanas.add("Chauddagram");
        cumillaThanas.add("Cumilla Sadar");
        cumillaThanas.add("Daudkandi");
        cumillaThanas.add("Debidwar");
        cumillaThanas.add("Homna");
        cumillaThanas.add("Laksam");
        cumillaThanas.add("Monohorgonj");
        cumillaThanas.add("Muradnagar");
        cumillaThanas.add("Nangalkot");
        cumillaThanas.add("Cumilla Dakshin");
        cumillaThanas.add("Titas");
        cumillaThanas.add("Meghna");
        cumillaThanas.add("Cumilla Adarsha Sadar");
        thanaMap.put("Cumilla", cumillaThanas);

        List<String> coxsBazarThanas = new ArrayList<>();
        coxsBazarThanas.add("Chakaria");
        coxsBazarThanas.add("Cox's Bazar Sadar");
        coxsBazarThanas.add("Kutubdia");
        coxsBazarThanas.add("Maheshkhali");
        coxsBazarThanas.add("Ramu");
        coxsBazarThanas.add("Teknaf");
        coxsBazarThanas.add("Ukhia");
        coxsBazarThanas.add("Pekua");
        thanaMap.put("Cox's Bazar", coxsBazarThanas);

        List<String> feniThanas = new ArrayList<>();
        feniThanas.add("Chhagalnaiya");
        feniThanas.add("Daganbhuiyan");
        feniThanas.add("Feni Sadar");
        feniThanas.add("Parshuram");
        feniThanas.add("Sonagazi");
        feniThanas.add("Fulgazi");
        thanaMap.put("Feni", feniThanas);

        List<String> khagrachhariThanas = new ArrayList<>();
        khagrachhariThanas.add("Dighinala");
        khagrachhariThanas.add("Khagrachhari Sadar");
        khagrachhariThanas.add("Lakshmichhari");
        khagrachhariThanas.add("Mahalchhari");
        khagrachhariThanas.add("Manikchhari");
        khagrachhariThanas.add("Matiranga");
        khagrachhariThanas.add("Panchhari");
        khagrachhariThanas.add("Ramgarh");
        thanaMap.put("Khagrachhari", khagrachhariThanas);

        List<String> lakshmipurThanas = new ArrayList<>();
        lakshmipurThanas.add("Kamalnagar");
        lakshmipurThanas.add("Lakshmipur Sadar");
        lakshmipurThanas.add("Raipur");
        lakshmipurThanas.add("Ramganj");
        lakshmipurThanas.add("Ramgati");
        thanaMap.put("Lakshmipur", lakshmipurThanas);

        List<String> noakhaliThanas = new ArrayList<>();
        noakhaliThanas.add("Begumganj");
        noakhaliThanas.add("Chatkhil");
        noakhaliThanas.add("Companiganj");
        noakhaliThanas.add("Hatiya");
        noakhaliThanas.add("Noakhali Sadar");
        noakhaliThanas.add("Senbagh");
        noakhaliThanas.add("Sonaimuri");
        noakhaliThanas.add("Subarnachar");
        noakhaliThanas.add("Kabirhat");
        thanaMap.put("Noakhali", noakhaliThanas);

        List<String> rangamatiThanas = new ArrayList<>();
        rangamatiThanas.add("Bagaichhari");
        rangamatiThanas.add("Barkal");
        rangamatiThanas.add("Juraichhari");
        rangamatiThanas.add("Langadu");
        rangamatiThanas.add("Naniarchar");
        rangamatiThanas.add("Rajasthali");
        rangamatiThanas.add("Rangamati Sadar");
        rangamatiThanas.add("Kaptai");
        rangamatiThanas.add("Kawkhali");
        rangamatiThanas.add("Belai Chhari");
        thanaMap.put("Rangamati", rangamatiThanas);

        List<String> dhakaDivisionDistricts = new ArrayList<>();
        dhakaDivisionDistricts.add("Dhaka");
        dhakaDivisionDistricts.add("Faridpur");
        dhakaDivisionDistricts.add("Gazipur");
        dhakaDivisionDistricts.add("Gopalganj");
        dhakaDivisionDistricts.add("Kishoreganj");
        dhakaDivisionDistricts.add("Madaripur");
        dhakaDivisionDistricts.add("Manikganj");
        dhakaDivisionDistricts.add("Munshiganj");
        dhakaDivisionDistricts.add("Narayanganj");
        dhakaDivisionDistricts.add("Narsingdi");
        dhakaDivisionDistricts.add("Rajbari");
        dhakaDivisionDistricts.add("Shariatpur");
        dhakaDivisionDistricts.add("Tangail");
        districtMap.put("Dhaka Division", dhakaDivisionDistricts);

        // The Dhaka district list includes a thana also named Dhaka. Thana names are only ever
        // values, never keys, so a name that also appears as a district or under other districts
        // causes no clash.
        List<String> dhakaThanas = new ArrayList<>();
        dhakaThanas.add("Savar");
        dhakaThanas.add("Dhamrai");
        dhakaThanas.add("Keraniganj");
        dhakaThanas.add("Nawabganj");
        dhakaThanas.add("Dhaka");
        thanaMap.put("Dhaka", dhakaThanas);

        List<String> faridpurThanas = new ArrayList<>();
        faridpurThanas.add("Alfadanga");
        faridpurThanas.add("Bhanga");
        faridpurThanas.add("Boalmari");
        faridpurThanas.add("Charbhadrasan");
        faridpurThanas.add("Faridpur Sadar");
        faridpurThanas.add("Madhukhali");
        faridpurThanas.add("Nagarkanda");
        faridpurThanas.add("Sadarpur");
        faridpurThanas.add("Saltha");
        thanaMap.put("Faridpur", faridpurThanas);

        List<String> gazipurThanas = new ArrayList<>();
        gazipurThanas.add("Gazipur Sadar");
        gazipurThanas.add("Kaliakair");
        gazipurThanas.add("Kapasia");
        gazipurThanas.add("Sreepur");
        gazipurThanas.add("Kaliganj");
        gazipurThanas.add("Tongi");
        thanaMap.put("Gazipur", gazipurThanas);

        List<String> gopalganjThanas = new ArrayList<>();
        gopalganjThanas.add("Gopalganj Sadar");
        gopalganjThanas.add("Kashiani");
        gopalganjThanas.add("Kotalipara");
        gopalganjThanas.add("Muksudpur");
        gopalganjThanas.add("Tungipara");
        thanaMap.put("Gopalganj", gopalganjThanas);

        List<String> kishoreganjThanas = new ArrayList<>();
        kishoreganjThanas.add("Austagram");
        kishoreganjThanas.add("Bajitpur");
        kishoreganjThanas.add("Bhairab");
        kishoreganjThanas.add("Hossainpur");
        kishoreganjThanas.add("Itna");
        kishoreganjThanas.add("Karimganj");
        kishoreganjThanas.add("Katiadi");
        kishoreganjThanas.add("Kishoreganj Sadar");
        kishoreganjThanas.add("Kuliarchar");
        kishoreganjThanas.add("Mithamain");
        kishoreganjThanas.add("Nikli");
        kishoreganjThanas.add("Pakundia");
        kishoreganjThanas.add("Tarail");
        thanaMap.put("Kishoreganj", kishoreganjThanas);

        List<String> madaripurThanas = new ArrayList<>();
        madaripurThanas.add("Kalkini");
        madaripurThanas.add("Madaripur Sadar");
        madaripurThanas.add("Rajoir");
        madaripurThanas.add("Shibchar");
        thanaMap.put("Madaripur", madaripurThanas);

        List<String> manikganjThanas = new ArrayList<>();
        manikganjThanas.add("Daulatpur");
        manikganjThanas.add("Ghior");
        manikganjThanas.add("Harirampur");
        manikganjThanas.add("Manikganj Sadar");
        manikganjThanas.add("Saturia");
        manikganjThanas.add("Shivalaya");
        manikganjThanas.add("Singair");
        thanaMap.put("Manikganj", manikganjThanas);

        List<String> munshiganjThanas = new ArrayList<>();
        munshiganjThanas.add("Gazaria");
        munshiganjThanas.add("Lohajang");
        munshiganjThanas.add("Munshiganj Sadar");
        munshiganjThanas.add("Sirajdikhan");
        munshiganjThanas.add("Sreenagar");
        munshiganjThanas.add("Tongibari");
        thanaMap.put("Munshiganj", munshiganjThanas);

        List<String> narayanganjThanas = new ArrayList<>();
        narayanganjThanas.add("Araihazar");
        narayanganjThanas.add("Bandar");
        narayanganjThanas.add("Narayanganj Sadar");
        narayanganjThanas.add("Rupganj");
        narayanganjThanas.add("Sonargaon");
        thanaMap.put("Narayanganj", narayanganjThanas);

        List<String> narsingdiThanas = new ArrayList<>();
        narsingdiThanas.add("Belabo");
        narsingdiThanas.add("Monohardi");
        narsingdiThanas.add("Narsingdi Sadar");
        narsingdiThanas.add("Palash");
        narsingdiThanas.add("Raipura");
        narsingdiThanas.add("Shibpur");
        thanaMap.put("Narsingdi", narsingdiThanas);

        List<String> rajbariThanas = new ArrayList<>();
        rajbariThanas.add("Baliakandi");
        rajbariThanas.add("Goalandaghat");
        rajbariThanas.add("Pangsha");
        rajbariThanas.add("Rajbari Sadar");
        rajbariThanas.add("Kalukhali");
        thanaMap.put("Rajbari", rajbariThanas);

        List<String> shariatpurThanas = new ArrayList<>();
        shariatpurThanas.add("Bhedarganj");
        shariatpurThanas.add("Damudya");
        shariatpurThanas.add("Gosairhat");
        shariatpurThanas.add("Naria");
        shariatpurThanas.add("Shariatpur Sadar");
        shariatpurThanas.add("Zajira");
        thanaMap.put("Shariatpur", shariatpurThanas);

        List<String> tangailThanas = new ArrayList<>();
        tangailThanas.add("Basail");
        tangailThanas.add("Bhuapur");
        tangailThanas.add("Delduar");
        tangailThanas.add("Ghatail");
        tangailThanas.add("Gopalpur");
        tangailThanas.add("Kalihati");
        tangailThanas.add("Madhupur");
        tangailThanas.add("Mirzapur");
        tangailThanas.add("Nagarpur");
        tangailThanas.add("Sakhipur");
        tangailThanas.add("Tangail Sadar");
        tangailThanas.add("Dhanbari");
        thanaMap.put("Tangail", tangailThanas);

        List<String> khulnaDivisionDistricts = new ArrayList<>();
        khulnaDivisionDistricts.add("Bagerhat");
        khulnaDivisionDistricts.add("Chuadanga");
        khulnaDivisionDistricts.add("Jashore");
        khulnaDivisionDistricts.add("Jhenaidah");
        khulnaDivisionDistricts.add("Khulna");
        khulnaDivisionDistricts.add("Kushtia");
        khulnaDivisionDistricts.add("Magura");
        khulnaDivisionDistricts.add("Meherpur");
        khulnaDivisionDistricts.add("Narail");
        khulnaDivisionDistricts.add("Satkhira");
        districtMap.put("Khulna Division", khulnaDivisionDistricts);

        List<String> bagerhatThanas = new ArrayList<>();
        bagerhatThanas.add("Bagerhat Sadar");
        bagerhatThanas.add("Chitalmari");
        bagerhatThanas.add("Fakirhat");
        bagerhatThanas.add("Kachua");
        bagerhatThanas.add("Mollahat");
        bagerhatThanas.add("Mongla");
        bagerhatThanas.add("Morrelganj");
        bagerhatThanas.add("Rampal");
        bagerhatThanas.add("Sarankhola");
        thanaMap.put("Bagerhat", bagerhatThanas);

        List<String> chuadangaThanas = new ArrayList<>();
        chuadangaThanas.add("Alamdanga");
        chuadangaThanas.add("Chuadanga Sadar");
        chuadangaThanas.add("Damurhuda");
        chuadangaThanas.add("Jibannagar");
        thanaMap.put("Chuadanga", chuadangaThanas);

        List<String> jashoreThanas = new ArrayList<>();
        jashoreThanas.add("Abhaynagar");
        jashoreThanas.add("Bagherpara");
        jashoreThanas.add("Chaugachha");
        jashoreThanas.add("Jashore Sadar");
        jashoreThanas.add("Jhikargachha");
        jashoreThanas.add("Keshabpur");
        jashoreThanas.add("Manirampur");
        jashoreThanas.add("Sharsha");
        thanaMap.put("Jashore", jashoreThanas);

        List<String> jhenaidahThanas = new ArrayList<>();
        jhenaidahThanas.add("Harinakunda");
        jhenaidahThanas.add("Jhenaidah Sadar");
        jhenaidahThanas.add("Kaliganj");
        jhenaidahThanas.add("Kotchandpur");
        jhenaidahThanas.add("Maheshpur");
        jhenaidahThanas.add("Shailkupa");
        thanaMap.put("Jhenaidah", jhenaidahThanas);

        List<String> khulnaThanas = new ArrayList<>();
        khulnaThanas.add("Batiaghata");
        khulnaThanas.add("Dacope");
        khulnaThanas.add("Dumuria");
        khulnaThanas.add("Koyra");
        khulnaThanas.add("Paikgachha");
        khulnaThanas.add("Phultala");
        khulnaThanas.add("Rupsha");
        khulnaThanas.add("Terokhada");
        khulnaThanas.add("Khulna Sadar");
        thanaMap.put("Khulna", khulnaThanas);

        List<String> kushtiaThanas = new ArrayList<>();
        kushtiaThanas.add("Bheramara");
        kushtiaThanas.add("Daulatpur");
        kushtiaThanas.add("Khoksa");
        kushtiaThanas.add("Kumarkhali");
        kushtiaThanas.add("Kushtia Sadar");
        kushtiaThanas.add("Mirpur");
        thanaMap.put("Kushtia", kushtiaThanas);

        List<String> maguraThanas = new ArrayList<>();
        maguraThanas.add("Magura Sadar");
        maguraThanas.add("Mohammadpur");
        maguraThanas.add("Shalikha");
        maguraThanas.add("Sreepur");
        thanaMap.put("Magura", maguraThanas);

        List<String> meherpurThanas = new ArrayList<>();
        meherpurThanas.add("Gangni");
        meherpurThanas.add("Meherpur Sadar");
        meherpurThanas.add("Mujibnagar");
        thanaMap.put("Meherpur", meherpurThanas);

        List<String> narailThanas = new ArrayList<>();
        narailThanas.add("Kalia");
        narailThanas.add("Lohagara");
        narailThanas.add("Narail Sadar");
        thanaMap.put("Narail", narailThanas);

        List<String> satkhiraThanas = new ArrayList<>();
        satkhiraThanas.add("Assasuni");
        satkhiraThanas.add("Debhata");
        satkhiraThanas.add("Kalaroa");
        satkhiraThanas.add("Kaliganj");
        satkhiraThanas.add("Satkhira Sadar");
        satkhiraThanas.add("Shyamnagar");
        satkhiraThanas.add("Tala");
        thanaMap.put("Satkhira", satkhiraThanas);

        List<String> mymensinghDivisionDistricts = new ArrayList<>();
        mymensinghDivisionDistricts.add("Jamalpur");
        mymensinghDivisionDistricts.add("Mymensingh");
        mymensinghDivisionDistricts.add("Netrokona");
        mymensinghDivisionDistricts.add("Sherpur");
        districtMap.put("Mymensingh Division", mymensinghDivisionDistricts);

        List<String> jamalpurThanas = new ArrayList<>();
        jamalpurThanas.add("Baksiganj");
        jamalpurThanas.add("Dewanganj");
        jamalpurThanas.add("Islampur");
        jamalpurThanas.add("Jamalpur Sadar");
        jamalpurThanas.add("Madarganj");
        jamalpurThanas.add("Melandaha");
        jamalpurThanas.add("Sarishabari");
        thanaMap.put("Jamalpur", jamalpurThanas);

        List<String> mymensinghThanas = new ArrayList<>();
        mymensinghThanas.add("Bhaluka");
        mymensinghThanas.add("Dhobaura");
        mymensinghThanas.add("Fulbaria");
        mymensinghThanas.add("Gaffargaon");
        mymensinghThanas.add("Gauripur");
        mymensinghThanas.add("Haluaghat");
        mymensinghThanas.add("Ishwarganj");
        mymensinghThanas.add("Mymensingh Sadar");
        mymensinghThanas.add("Muktagachha");
        mymensinghThanas.add("Nandail");
        mymensinghThanas.add("Phulpur");
        mymensinghThanas.add("Trishal");
        thanaMap.put("Mymensingh", mymensinghThanas);

        List<String> netrokonaThanas = new ArrayList<>();
        netrokonaThanas.add("Atpara");
        netrokonaThanas.add("Barhatta");
        netrokonaThanas.add("Durgapur");
        netrokonaThanas.add("Kalmakanda");
        netrokonaThanas.add("Kendua");
        netrokonaThanas.add("Khaliajuri");
        netrokonaThanas.add("Madan");
        netrokonaThanas.add("Mohanganj");
        netrokonaThanas.add("Netrokona Sadar");
        netrokonaThanas.add("Purbadhala");
        thanaMap.put("Netrokona", netrokonaThanas);

        List<String> sherpurThanas = new ArrayList<>();
        sherpurThanas.add("Jhenaigati");
        sherpurThanas.add("Nakla");
        sherpurThanas.add("Nalitabari");
        sherpurThanas.add("Sherpur Sadar");
        sherpurThanas.add("Sreebardi");
        thanaMap.put("Sherpur", sherpurThanas);

        List<String> rajshahiDivisionDistricts = new ArrayList<>();
        rajshahiDivisionDistricts.add("Bogura");
        rajshahiDivisionDistricts.add("Joypurhat");
        rajshahiDivisionDistricts.add("Naogaon");
        rajshahiDivisionDistricts.add("Natore");
        rajshahiDivisionDistricts.add("Chapai Nawabganj");
        rajshahiDivisionDistricts.add("Pabna");
        rajshahiDivisionDistricts.add("Rajshahi");
        rajshahiDivisionDistricts.add("Sirajganj");
        districtMap.put("Rajshahi Division", rajshahiDivisionDistricts);

        List<String> boguraThanas = new ArrayList<>();
        boguraThanas.add("Adamdighi");
        boguraThanas.add("Bogura Sadar");
        boguraThanas.add("Dhunat");
        boguraThanas.add("Dhupchanchia");
        boguraThanas.add("Gabtali");
        boguraThanas.add("Kahaloo");
        boguraThanas.add("Nandigram");
        boguraThanas.add("Sariakandi");
        boguraThanas.add("Shajahanpur");
        // Sherpur is both a Mymensingh district key and a thana under Bogura. Thana lists are
        // never used as keys, so picking Bogura and then Sherpur sends thana Sherpur without
        // touching the Sherpur district entry.
        boguraThanas.add("Sherpur");
        boguraThanas.add("Shibganj");
        boguraThanas.add("Sonatala");
        thanaMap.put("Bogura", boguraThanas);

        List<String> joypurhatThanas = new ArrayList<>();
        joypurhatThanas.add("Akkelpur");
        joypurhatThanas.add("Joypurhat Sadar");
        joypurhatThanas.add("Kalai");
        joypurhatThanas.add("Khetlal");
        joypurhatThanas.add("Panchbibi");
        thanaMap.put("Joypurhat", joypurhatThanas);

        List<String> naogaonThanas = new ArrayList<>();
        naogaonThanas.add("Atrai");
        naogaonThanas.add("Badalgachhi");
        naogaonThanas.add("Dhamoirhat");
        naogaonThanas.add("Manda");
        naogaonThanas.add("Mohadevpur");
        naogaonThanas.add("Naogaon Sadar");
        naogaonThanas.add("Niamatpur");
        naogaonThanas.add("Patnitala");
        naogaonThanas.add("Porsha");
        naogaonThanas.add("Raninagar");
        naogaonThanas.add("Sapahar");
        thanaMap.put("Naogaon", naogaonThanas);

        List<String> natoreThanas = new ArrayList<>();
        natoreThanas.add("Bagatipara");
        natoreThanas.add("Baraigram");
        natoreThanas.add("Gurudaspur");
        natoreThanas.add("Lalpur");
        natoreThanas.add("Natore Sadar");
        natoreThanas.add("Singra");
        natoreThanas.add("Naldanga");
        thanaMap.put("Natore", natoreThanas);

        List<String> chapaiNawabganjThanas = new ArrayList<>();
        chapaiNawabganjThanas.add("Bholahat");
        chapaiNawabganjThanas.add("Chapai Nawabganj Sadar");
        chapaiNawabganjThanas.add("Gomastapur");
        chapaiNawabganjThanas.add("Nachol");
        chapaiNawabganjThanas.add("Shibganj");
        thanaMap.put("Chapai Nawabganj", chapaiNawabganjThanas);

        List<String> pabnaThanas = new ArrayList<>();
        pabnaThanas.add("Atgharia");
        pabnaThanas.add("Bera");
        pabnaThanas.add("Bhangura");
        pabnaThanas.add("Chatmohar");
        // Faridpur appears here as a Pabna thana and also as a Dhaka Division district; the same
        // value-only rule keeps the two apart.
        pabnaThanas.add("Faridpur");
        pabnaThanas.add("Ishwardi");
        pabnaThanas.add("Pabna Sadar");
        pabnaThanas.add("Santhia");
        pabnaThanas.add("Sujanagar");
        thanaMap.put("Pabna", pabnaThanas);

        List<String> rajshahiThanas = new ArrayList<>();
        rajshahiThanas.add("Bagha");
        rajshahiThanas.add("Bagmara");
        rajshahiThanas.add("Charghat");
        rajshahiThanas.add("Durgapur");
        rajshahiThanas.add("Godagari");
        rajshahiThanas.add("Mohanpur");
        rajshahiThanas.add("Paba");
        rajshahiThanas.add("Puthia");
        rajshahiThanas.add("Tanore");
        thanaMap.put("Rajshahi", rajshahiThanas);

        List<String> sirajganjThanas = new ArrayList<>();
        sirajganjThanas.add("Belkuchi");
        sirajganjThanas.add("Chauhali");
        sirajganjThanas.add("Kamarkhanda");
        sirajganjThanas.add("Kazipur");
        sirajganjThanas.add("Raiganj");
        sirajganjThanas.add("Shahjadpur");
        sirajganjThanas.add("Sirajganj Sadar");
        sirajganjThanas.add("Tarash");
        sirajganjThanas.add("Ullahpara");
        thanaMap.put("Sirajganj", sirajganjThanas);

        List<String> rangpurDivisionDistricts = new ArrayList<>();
        rangpurDivisionDistricts.add("Dinajpur");
        rangpurDivisionDistricts.add("Gaibandha");
        rangpurDivisionDistricts.add("Kurigram");
        rangpurDivisionDistricts.add("Lalmonirhat");
        rangpurDivisionDistricts.add("Nilphamari");
        rangpurDivisionDistricts.add("Panchagarh");
        rangpurDivisionDistricts.add("Rangpur");
        rangpurDivisionDistricts.add("Thakurgaon");
        districtMap.put("Rangpur Division", rangpurDivisionDistricts);

        List<String> dinajpurThanas = new ArrayList<>();
        dinajpurThanas.add("Birampur");
        dinajpurThanas.add("Birganj");
        dinajpurThanas.add("Biral");
        dinajpurThanas.add("Bochaganj");
        dinajpurThanas.add("Chirirbandar");
        dinajpurThanas.add("Dinajpur Sadar");
        dinajpurThanas.add("Ghoraghat");
        dinajpurThanas.add("Hakimpur");
        dinajpurThanas.add("Kaharol");
        dinajpurThanas.add("Khansama");
        dinajpurThanas.add("Nawabganj");
        dinajpurThanas.add("Parbatipur");
        dinajpurThanas.add("Phulbari");
        thanaMap.put("Dinajpur", dinajpurThanas);

        List<String> gaibandhaThanas = new ArrayList<>();
        gaibandhaThanas.add("Fulchhari");
        gaibandhaThanas.add("Gaibandha Sadar");
        gaibandhaThanas.add("Gobindaganj");
        gaibandhaThanas.add("Palashbari");
        gaibandhaThanas.add("Sadullapur");
        gaibandhaThanas.add("Saghata");
        gaibandhaThanas.add("Sundarganj");
        thanaMap.put("Gaibandha", gaibandhaThanas);

        List<String> kurigramThanas = new ArrayList<>();
        kurigramThanas.add("Bhurungamari");
        kurigramThanas.add("Char Rajibpur");
        kurigramThanas.add("Chilmari");
        kurigramThanas.add("Kurigram Sadar");
        kurigramThanas.add("Nageshwari");
        kurigramThanas.add("Phulbari");
        kurigramThanas.add("Rajarhat");
        kurigramThanas.add("Raomari");
        kurigramThanas.add("Ulipur");
        thanaMap.put("Kurigram", kurigramThanas);

        List<String> lalmonirhatThanas = new ArrayList<>();
        lalmonirhatThanas.add("Aditmari");
        lalmonirhatThanas.add("Hatibandha");
        // Kaliganj also appears under Gazipur, Jhenaidah and Satkhira. The server receives only
        // the thana string, so it is the district parameter that tells these apart.
        lalmonirhatThanas.add("Kaliganj");
        lalmonirhatThanas.add("Lalmonirhat Sadar");
        lalmonirhatThanas.add("Patgram");
        thanaMap.put("Lalmonirhat", lalmonirhatThanas);

        List<String> nilphamariThanas = new ArrayList<>();
        nilphamariThanas.add("Dimla");
        nilphamariThanas.add("Domar");
        nilphamariThanas.add("Jaldhaka");
        nilphamariThanas.add("Kishoreganj");
        nilphamariThanas.add("Nilphamari Sadar");
        nilphamariThanas.add("Saidpur");
        thanaMap.put("Nilphamari", nilphamariThanas);

        List<String> panchagarhThanas = new ArrayList<>();
        panchagarhThanas.add("Atwari");
        panchagarhThanas.add("Boda");
        panchagarhThanas.add("Debiganj");
        panchagarhThanas.add("Panchagarh Sadar");
        panchagarhThanas.add("Tetulia");
        thanaMap.put("Panchagarh", panchagarhThanas);

        List<String> rangpurThanas = new ArrayList<>();
        rangpurThanas.add("Badarganj");
        rangpurThanas.add("Gangachara");
        rangpurThanas.add("Kaunia");
        rangpurThanas.add("Mithapukur");
        rangpurThanas.add("Pirgachha");
        rangpurThanas.add("Pirganj");
        rangpurThanas.add("Rangpur Sadar");
        rangpurThanas.add("Taraganj");
        thanaMap.put("Rangpur", rangpurThanas);

        List<String> thakurgaonThanas = new ArrayList<>();
        thakurgaonThanas.add("Baliadangi");
        thakurgaonThanas.add("Haripur");
        thakurgaonThanas.add("Pirganj");
        thakurgaonThanas.add("Ranisankail");
        thakurgaonThanas.add("Thakurgaon Sadar");
        thanaMap.put("Thakurgaon", thakurgaonThanas);

        List<String> sylhetDivisionDistricts = new ArrayList<>();
        sylhetDivisionDistricts.add("Habiganj");
        sylhetDivisionDistricts.add("Moulvibazar");
        sylhetDivisionDistricts.add("Sunamganj");
        sylhetDivisionDistricts.add("Sylhet");
        districtMap.put("Sylhet Division", sylhetDivisionDistricts);

        List<String> habiganjThanas = new ArrayList<>();
        habiganjThanas.add("Ajmiriganj");
        habiganjThanas.add("Bahubal");
        habiganjThanas.add("Baniachong");
        habiganjThanas.add("Chunarughat");
        habiganjThanas.add("Habiganj Sadar");
        habiganjThanas.add("Lakhai");
        habiganjThanas.add("Madhabpur");
        habiganjThanas.add("Nabiganj");
        thanaMap.put("Habiganj", habiganjThanas);

        List<String> moulvibazarThanas = new ArrayList<>();
        moulvibazarThanas.add("Barlekha");
        moulvibazarThanas.add("Juri");
        moulvibazarThanas.add("Kamalganj");
        moulvibazarThanas.add("Kulaura");
        moulvibazarThanas.add("Moulvibazar Sadar");
        moulvibazarThanas.add("Rajnagar");
        moulvibazarThanas.add("Sreemangal");
        thanaMap.put("Moulvibazar", moulvibazarThanas);

        List<String> sunamganjThanas = new ArrayList<>();
        sunamganjThanas.add("Bishwamvarpur");
        sunamganjThanas.add("Chhatak");
        sunamganjThanas.add("Dakshin Sunamganj");
        sunamganjThanas.add("Derai");
        sunamganjThanas.add("Dharampasha");
        sunamganjThanas.add("Dowarabazar");
        sunamganjThanas.add("Jagannathpur");
        sunamganjThanas.add("Jamalganj");
        sunamganjThanas.add("Shalla");
        sunamganjThanas.add("Sunamganj Sadar");
        sunamganjThanas.add("Tahirpur");
        thanaMap.put("Sunamganj", sunamganjThanas);

        List<String> sylhetThanas = new ArrayList<>();
        sylhetThanas.add("Balaganj");
        sylhetThanas.add("Beanibazar");
        sylhetThanas.add("Bishwanath");
        sylhetThanas.add("Companiganj");
        sylhetThanas.add("Dakshin Surma");
        sylhetThanas.add("Fenchuganj");
        sylhetThanas.add("Golapganj");
        sylhetThanas.add("Gowainghat");
        sylhetThanas.add("Jaintiapur");
        sylhetThanas.add("Kanaighat");
        sylhetThanas.add("Osmani Nagar");
        sylhetThanas.add("Sylhet Sadar");
        sylhetThanas.add("Zakiganj");
        thanaMap.put("Sylhet", sylhetThanas);
    }

    /**
     * Builds the division dropdown from districtMap's keys, so divisions exist only after
     * initializeLocationData has run. Picking a division clears the district and thana, both in
     * the fields and in the visible text, and loads that division's districts. The thana dropdown
     * keeps its old list until a district is picked.
     */
    private void setupDivisionSpinner() {
        ArrayList<String> divisions = new ArrayList<>(districtMap.keySet());
        ArrayAdapter<String> divAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, divisions);
        spinnerDivision.setAdapter(divAdapter);
        spinnerDivision.setOnItemClickListener((parent, view, position, id) -> {
            selectedDivision = parent.getItemAtPosition(position).toString();
            selectedDistrict = "";
            selectedThana = "";
            spinnerDistrict.setText("", false);
            spinnerThana.setText("", false);
            updateDistrictSpinner(districtMap.get(selectedDivision));
        });
    }

    /**
     * Replaces the district adapter and its click listener each time it is called. A null list,
     * from a name with no districtMap entry, returns at once and leaves the previous adapter in
     * place. Picking a district clears the thana and loads that district's thanas from thanaMap.
     */
    private void updateDistrictSpinner(List<String> districts) {
        if (districts == null) return;
        ArrayAdapter<String> distAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, districts);
        spinnerDistrict.setAdapter(distAdapter);
        spinnerDistrict.setOnItemClickListener((parent, view, position, id) -> {
            selectedDistrict = parent.getItemAtPosition(position).toString();
            selectedThana = "";
            spinnerThana.setText("", false);
            updateThanaSpinner(thanaMap.get(selectedDistrict));
        });
    }

    /**
     * The same pattern one level down: a null list returns early; otherwise the thana adapter is
     * replaced and a click stores the picked thana, the last field that validation needs.
     */
    private void updateThanaSpinner(List<String> thanas) {
        if (thanas == null) return;
        ArrayAdapter<String> thanaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, thanas);
        spinnerThana.setAdapter(thanaAdapter);
        spinnerThana.setOnItemClickListener((parent, view, position, id) -> selectedThana = parent.getItemAtPosition(position).toString());
    }

    /**
     * Asks for fine location when it is not yet granted. The answer arrives in
     * onRequestPermissionsResult, which starts the fetch itself, so a first-time grant needs no
     * second tap.
     */
    private void checkLocationPermissionAndFetch() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            fetchCurrentGPSLocation();
        }
    }

    /**
     * If GPS is switched off, shows a hint and opens the system location settings, then stops; the
     * user taps the button again after returning. When getSystemService yields no LocationManager,
     * the GPS check is skipped and the fetch goes ahead.
     */
    private void fetchCurrentGPSLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, getString(R.string.toast_gps_off), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }

        // A placeholder shown while the fix and the address lookup run. It is later replaced by an
        // address line or coordinates, or cleared when no fix exists.
        etGoogleLocation.setText("...");

        // The permission is checked again here because the location call requires it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation gives the most recently cached fix and yields null when the device
            // has none. Binding the listener to this activity detaches it when the activity stops.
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

    /**
     * Turns a coordinate pair into one line of text for etGoogleLocation. The first address line
     * is used when the geocoder finds a match; with no match, or on an IOException, the field
     * shows the raw coordinates instead. Because the work runs on a separate thread, every view
     * update is posted back with runOnUiThread.
     */
    private void convertToReadableAddress(double lat, double lng) {
        // The geocoder follows Locale.getDefault(), so the returned address line uses the device
        // language where the geocoder supports it.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // The lookup may use the network, so it runs off the main thread and posts the text back.
        new Thread(() -> {
            try {
                // Asks for at most one result, so only index 0 is ever read.
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    runOnUiThread(() -> etGoogleLocation.setText(address.getAddressLine(0)));
                } else {
                    // Locale.US keeps a dot as the decimal separator whatever the device language;
                    // for example, 23.8103 and 90.4125 become 23.810300, 90.412500, with six
                    // places each.
                    runOnUiThread(() -> etGoogleLocation.setText(String.format(Locale.US, "%.6f, %.6f", lat, lng)));
                }
            } catch (IOException e) {
                runOnUiThread(() -> etGoogleLocation.setText(String.format(Locale.US, "%.6f, %.6f", lat, lng)));
            }
        }).start();
    }

    /**
     * Reacts only to this activity's own request code. An empty grantResults array, which Android
     * delivers when the request is interrupted, counts as a refusal and shows the rejection toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchCurrentGPSLocation();
            } else {
                Toast.makeText(this, getString(R.string.toast_permission_rejected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads and trims the form, checks that the name, the phone and all three place levels are
     * present, then posts the address. The custom area and the location text are optional and may
     * be sent empty. The trimmed texts are final locals so that getParams can read them later.
     */
    private void validateAndSaveAddressToServer() {
        final String rName = etReceiverName.getText().toString().trim();
        final String rPhone = etReceiverPhone.getText().toString().trim();
        final String rCustom = etCustomArea.getText().toString().trim();
        final String rGps = etGoogleLocation.getText().toString().trim();
        // The default switch goes to the server as 1 or 0.
        final int rIsDefault = switchDefaultAddress.isChecked() ? 1 : 0;

        // Division, district and thana are checked through the selection fields, so text typed
        // into a dropdown without picking an item does not count.
        if (rName.isEmpty() || rPhone.isEmpty() || selectedDivision.isEmpty() || selectedDistrict.isEmpty() || selectedThana.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_fill_all_address_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The loader is shown and the button disabled so a second tap cannot queue a duplicate
        // request; both the response and the error callbacks undo this.
        lottieSaveLoading.setVisibility(View.VISIBLE);
        lottieSaveLoading.playAnimation();
        btnSaveAddress.setEnabled(false);

        // Edit mode selects the update script, otherwise the insert script; both share the same
        // base path.
        final String endpoint = "https://api.example/Essential/Essential_php/Address/" + (isEditMode ? "update_user_address.php" : "insert_user_address.php");

        // On a reply, the loader is hidden and the button re-enabled before parsing, so the form
        // is usable again whatever happens next. Any non-empty message field is shown as a toast.
        // Only a true success closes the screen; a false one keeps the form open for correction,
        // and a reply that has no success field or is not JSON is logged while the screen stays
        // open.
        StringRequest request = new StringRequest(StringRequest.Method.POST, endpoint, response -> {
            lottieSaveLoading.setVisibility(View.GONE);
            btnSaveAddress.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(response);
                String serverMsg = jsonObject.optString("message", "");
                if (!serverMsg.isEmpty()) Toast.makeText(this, serverMsg, Toast.LENGTH_SHORT).show();
                if (jsonObject.getBoolean("success")) finish();
            } catch (JSONException e) {
                Log.e(TAG, "Parsing JSONException: " + e.getMessage());
            }
        }, error -> {
            // Network or HTTP failures re-enable the form and are only logged, so the user sees no
            // toast.
            lottieSaveLoading.setVisibility(View.GONE);
            btnSaveAddress.setEnabled(true);
            Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
        }) {
            // Volley calls getParams when it builds the form-encoded POST body. The trimmed texts
            // were captured at tap time, while selectedAddressType, the three place fields,
            // currentUserId and incomingAddressId are read from the activity at this point.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(currentUserId));
                
                // address_id is sent only in edit mode and tells the update script which stored
                // address to change.
                if (isEditMode) {
                    params.put("address_id", String.valueOf(incomingAddressId));
                }
                
                params.put("address_type", selectedAddressType);
                params.put("receiver_name", rName);
                params.put("receiver_phone", rPhone);
                params.put("division", selectedDivision);
                params.put("district", selectedDistrict);
                params.put("thana", selectedThana);
                params.put("custom_area", rCustom);
                // The location text is sent as shown, which may be a geocoded line, a coordinate
                // pair, or empty.
                params.put("google_location_route", rGps);
                params.put("is_default", String.valueOf(rIsDefault));
                return params;
            }
        };
        // The queue is the app-wide one that onCreate takes from VolleySingleton.
        requestQueue.add(request);
    }
}
