/*
 * Runs the checkout screen. Cart totals arrive in the launching intent, and the delivery address
 * comes from a private preferences cache or, when nothing is cached, from the server.
 * calculateFinalBillingInvoice is the one place that turns the shared fields (cart amounts,
 * division/district/thana, weight, promo discount and payment method) into deliveryCharge,
 * codAndRiskCharge and finalPayableAmount, and it runs again after each address, promo or payment
 * change. Promo checks, order placement and notifications are Volley POST requests. Placement
 * sends whatever those computed fields last held, and on success it clears the cart and address
 * cache, sends two notifications and opens the invoice screen.
 */
package com.brivodor.app.Order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.Address.AddressListActivity;
import com.brivodor.app.Cart.CartManager;
import com.brivodor.app.Invoice.InvoiceViewerActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all checkout state in instance fields that the request callbacks and getParams overrides
 * read and write. Every callback runs on the main thread, so they do not overlap with each other.
 */
public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = "CheckoutActivity_Log";
    /**
     * Names the private preferences file that remembers the chosen address between visits; a
     * successful order clears it, so the next visit asks the server again.
     */
    private static final String PREFS_NAME = "CheckoutAddressCache";
    /**
     * Every request URL is this prefix joined with a relative script path.
     */
    private static final String BASE_URL = "https://shop.example/app_php/";
    /**
     * Sent as the secure_token parameter in every request this screen makes.
     */
    private static final String SECURE_TOKEN = "YOUR_SECURE_TOKEN";

    private TextView tvReceiverName, tvReceiverPhone, tvFullAddress, tvChangeAddress;
    private EditText etPromoCode;
    private MaterialButton btnApplyPromo, btnPlaceOrder;
    private TextView tvPromoStatus;

    private TextView tvSubtotal, tvProductDiscount, tvPromoDiscount, tvDeliveryCharge, tvDeliveryLabel, tvPayableAmount;
    private View layoutPromoRow;
    private LottieAnimationView lottieLoading;

    private RadioGroup rgPaymentMethods;
    private RadioButton rbPaymentCOD;

    SessionManager sessionManager;
    private RequestQueue requestQueue;
    private SharedPreferences addressPrefs;

    /**
     * Filled from intent extras in unpackIntentSummaryData; each stays 0 when its extra is absent.
     */
    private double cartSubtotalMrp = 0, cartProductDiscount = 0, estimatedWeightKg = 0;
    /**
     * This starting value is replaced by calculateFinalBillingInvoice before any amount is shown
     * or sent.
     */
    private double deliveryCharge = 70.0;
    private double codAndRiskCharge = 0.0;

    /**
     * Promo state set only by verifyPromoCodeFromServer; a rejected code resets both fields so an
     * older discount does not stay in the bill.
     */
    private double promoDiscountAmount = 0.0;
    private double finalPayableAmount = 0.0;
    private String appliedPromoCode = "";

    /**
     * Stays "COD", because choosing the online option is reverted at once in the radio group
     * listener.
     */
    private String selectedPaymentMethod = "COD";

    /**
     * These defaults are used until an address is loaded and are also the fallbacks when cached or
     * server values are missing.
     */
    private String userDivision = "Dhaka";
    private String userDistrict = "Dhaka";
    private String userThana = "Singair";

    /**
     * A value of 0 means no address is known, and the place-order button refuses to proceed in
     * that state.
     */
    private int selectedAddressId = 0;
    private int currentUserId = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before any view is inflated, so string
        // resources follow the app's chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * ঠিকানা নির্বাচনের স্ক্রিন থেকে ফেরত আসা ঠিকানা প্রিভিউ স্ক্রিন ও SharedPreferences-এ আপডেট করে
     * এবং বিলিং পুনরায় হিসাব করে।
     */
    private final ActivityResultLauncher<Intent> addressSelectorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Only an OK result with data changes anything; a cancelled selection keeps the
                // previous address and bill.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();

                    // A missing id extra falls back to 0, which blocks order placement.
                    selectedAddressId = data.getIntExtra("SELECTED_ADDRESS_ID", 0);
                    String name = data.getStringExtra("RECEIVER_NAME");
                    String phone = data.getStringExtra("RECEIVER_PHONE");
                    String fullAddr = data.getStringExtra("FULL_ADDRESS");

                    // ইন্টেন্ট থেকে বিভাগ, জেলা ও থানা নেওয়া হয়
                    userDivision = data.getStringExtra("DIVISION");
                    userDistrict = data.getStringExtra("DISTRICT");
                    userThana = data.getStringExtra("THANA");

                    tvReceiverName.setText(name);
                    tvReceiverPhone.setText(phone);
                    tvFullAddress.setText(fullAddr);

                    // SharedPreferences ক্যাশ আপডেট করা হয়
                    SharedPreferences.Editor editor = addressPrefs.edit();
                    editor.putInt("address_id", selectedAddressId);
                    editor.putString("receiver_name", name);
                    editor.putString("receiver_phone", phone);
                    editor.putString("full_address", fullAddr);
                    editor.putString("cached_division", userDivision);
                    editor.putString("cached_district", userDistrict);
                    editor.putString("cached_thana", userThana);
                    editor.apply();

                    // ঠিকানা পরিবর্তন হওয়ার সাথে সাথে ডেলিভারি চার্জ ও বিলিং ইনভয়েস পুনরায় ক্যালকুলেট করা হয়
                    calculateFinalBillingInvoice();

                    Toast.makeText(this, getString(R.string.toast_address_updated_success), Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars; the insets listener then pads the root view
        // so content stays clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_checkout);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        addressPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Narrows the session user id to int; Math.toIntExact throws ArithmeticException instead
        // of wrapping if the value is outside int range.
        currentUserId = Math.toIntExact(sessionManager.getUserId());

        // Cart totals must be in place before address loading, because a cached address triggers
        // the bill calculation right away.
        unpackIntentSummaryData();
        checkAndLoadShippingAddress();

        // Selecting online payment shows a notice and re-checks COD. That re-check fires this
        // listener again with the COD id, so the bill is recalculated through that branch too.
        rgPaymentMethods.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rbPaymentCOD) {
                selectedPaymentMethod = "COD";
                calculateFinalBillingInvoice();
            } else if (checkedId == R.id.rbPaymentOnline) {
                Toast.makeText(this, getString(R.string.toast_online_payment_maintenance), Toast.LENGTH_LONG).show();
                rbPaymentCOD.setChecked(true);
                selectedPaymentMethod = "COD";
                calculateFinalBillingInvoice();
            }
        });

        findViewById(R.id.ivCheckoutBack).setOnClickListener(v -> finish());

        // A code that is empty after trimming is never sent to the server.
        btnApplyPromo.setOnClickListener(v -> {
            String code = etPromoCode.getText().toString().trim();
            if (!code.isEmpty()) {
                verifyPromoCodeFromServer(code);
            } else {
                Toast.makeText(CheckoutActivity.this, getString(R.string.toast_enter_valid_promo), Toast.LENGTH_SHORT).show();
            }
        });

        // Blocks placement until an address id is known from the cache, the selector or the
        // server.
        btnPlaceOrder.setOnClickListener(v -> {
            if (selectedAddressId == 0) {
                Toast.makeText(this, getString(R.string.toast_set_delivery_address), Toast.LENGTH_SHORT).show();
                return;
            }
            executeFinalOrderPlacement();
        });

        tvChangeAddress.setOnClickListener(v -> {
            Intent intent = new Intent(CheckoutActivity.this, AddressListActivity.class);
            // SELECT_MODE asks the address list to return a choice; addressSelectorLauncher
            // handles what comes back.
            intent.putExtra("SELECT_MODE", true);
            addressSelectorLauncher.launch(intent);
        });
    }

    private void initViews() {
        // Besides binding views, this creates the SessionManager that onCreate reads right after
        // this call.
        sessionManager = new SessionManager(this);
        tvReceiverName = findViewById(R.id.tvCheckoutReceiverName);
        tvReceiverPhone = findViewById(R.id.tvCheckoutReceiverPhone);
        tvFullAddress = findViewById(R.id.tvCheckoutFullAddress);
        tvChangeAddress = findViewById(R.id.btnCheckoutChangeAddress);
        etPromoCode = findViewById(R.id.etCheckoutPromo);
        btnApplyPromo = findViewById(R.id.btnCheckoutApplyPromo);
        btnPlaceOrder = findViewById(R.id.btnCheckoutPlaceOrder);
        tvPromoStatus = findViewById(R.id.tvCheckoutPromoStatus);

        tvSubtotal = findViewById(R.id.tvSummarySubtotal);
        tvProductDiscount = findViewById(R.id.tvSummaryProductDiscount);
        tvPromoDiscount = findViewById(R.id.tvSummaryPromoDiscount);
        tvDeliveryCharge = findViewById(R.id.tvSummaryDeliveryCharge);
        tvDeliveryLabel = findViewById(R.id.tvSummaryDeliveryLabel);
        tvPayableAmount = findViewById(R.id.tvCheckoutPayableAmount);
        layoutPromoRow = findViewById(R.id.layoutSummaryPromoRow);
        lottieLoading = findViewById(R.id.lottieCheckoutLoading);

        rgPaymentMethods = findViewById(R.id.rgPaymentMethods);
        rbPaymentCOD = findViewById(R.id.rbPaymentCOD);
    }

    private void unpackIntentSummaryData() {
        // Missing extras leave the totals at 0, which gives a bill made of delivery charge only.
        if (getIntent() != null) {
            cartSubtotalMrp = getIntent().getDoubleExtra("CART_SUBTOTAL_MRP", 0);
            cartProductDiscount = getIntent().getDoubleExtra("CART_PRODUCT_DISCOUNT", 0);
            estimatedWeightKg = getIntent().getDoubleExtra("CART_WEIGHT_KG", 0);
        }
    }

    /**
     * বিভাগ, জেলা, থানা ও কার্টের ওজনের ভিত্তিতে ডেলিভারি চার্জ, COD চার্জ ও মোট প্রদেয় হিসাব করে
     * ইনভয়েসে দেখায়।
     */
    private void calculateFinalBillingInvoice() {
        // Trimmed, lower-cased copies let the contains checks match regardless of spacing or
        // capitalisation in stored names.
        String safeDivision = userDivision.trim().toLowerCase();
        String safeDistrict = userDistrict.trim().toLowerCase();
        String safeThana = userThana.trim().toLowerCase();

        // Any division whose name does not contain "dhaka" keeps this 130 base.
        double baseDeliveryCharge = 130.0; // ঢাকা বিভাগের বাইরে ডিফল্ট চার্জ

        if (safeDivision.contains("dhaka")) {
            // ঢাকা জেলার কেন্দ্রীয় থানাগুলো
            boolean isInsideDhakaMain = safeDistrict.equals("dhaka") &&
                    (safeThana.contains("dhanmondi") || safeThana.contains("mohammadpur") ||
                            safeThana.contains("gulshan") || safeThana.contains("banani") ||
                            safeThana.contains("uttara") || safeThana.contains("mirpur") ||
                            safeThana.contains("pallabi") || safeThana.contains("rampura") ||
                            safeThana.contains("badda") || safeThana.contains("mogbazar") ||
                            safeThana.contains("malibag") || safeThana.contains("khilgaon") ||
                            safeThana.contains("motijheel") || safeThana.contains("paltan") ||
                            safeThana.contains("shantinagar") || safeThana.contains("kakrail") ||
                            safeThana.contains("lalbagh") || safeThana.contains("wari") ||
                            safeThana.contains("shahbagh") || safeThana.contains("tejgaon") ||
                            safeThana.contains("jatrabari") || safeThana.contains("puran dhaka"));

            if (isInsideDhakaMain) {
                // ঢাকা শহরের কেন্দ্রীয় থানাগুলো — ৭০ টাকা
                baseDeliveryCharge = 70.0;
            } else if (safeDistrict.contains("savar") || safeDistrict.contains("keraniganj") ||
                    safeDistrict.contains("gajipur") || safeDistrict.contains("gazipur") || safeDistrict.contains("manikganj") ||
                    safeDistrict.contains("singair") || safeDistrict.contains("narayanganj") ||
                    safeThana.contains("ashulia") || safeThana.contains("tongi") || safeThana.contains("dhamrai") ||
                    safeThana.contains("rupganj"))  {
                // ঢাকা শহরের আশেপাশের এলাকা — ১০০ টাকা
                baseDeliveryCharge = 100.0;
            } else {
                // ঢাকা বিভাগের অন্যান্য এলাকা — ১০০ টাকা
                baseDeliveryCharge = 100.0;
            }
        }

        // ১ কেজির বেশি ওজনের প্রতি (আংশিক) কেজিতে অতিরিক্ত চার্জ
        double commonExtraChargePerKg = 20.0;
        double extraWeightCharge = 0.0;
        if (estimatedWeightKg > 1.0) {
            // Partial kilograms round up. For example, 2.3 kg gives ceil(1.3) = 2 extra kg, so 40
            // is added, while exactly 1.0 kg adds nothing.
            double extraKgs = Math.ceil(estimatedWeightKg - 1.0);
            extraWeightCharge = extraKgs * commonExtraChargePerKg;
        }

        deliveryCharge = baseDeliveryCharge + extraWeightCharge;

        // ঢাকা বিভাগের ভেতর চার্জ সর্বনিম্ন ৮০ টাকা
        if (deliveryCharge < 80.0 && safeDivision.contains("dhaka")) {
            deliveryCharge = 80.0;
        }

        // The promo discount is taken off after the product discount. No floor at zero is applied.
        double subtotalAfterProductDiscount = cartSubtotalMrp - cartProductDiscount;
        double totalAfterDiscounts = subtotalAfterProductDiscount - promoDiscountAmount;

        // COD-তে ডিসকাউন্টের পরের মূল্যের ১% চার্জ
        if (selectedPaymentMethod.equals("COD")) {
            // For example, subtotal 1000 minus product discount 100 minus promo 50 gives 850, so
            // the COD charge is 8.50. With an 80 delivery charge, the payable amount becomes
            // 938.50.
            codAndRiskCharge = totalAfterDiscounts * 1.0 / 100.0;
        } else {
            codAndRiskCharge = 0.0;
        }

        finalPayableAmount = totalAfterDiscounts + deliveryCharge + codAndRiskCharge;

        // Locale.US keeps a dot as the decimal separator and Latin digits whatever the app
        // language. The promo row is filled in by verifyPromoCodeFromServer, not here.
        tvSubtotal.setText(String.format(Locale.US, "৳%.2f", cartSubtotalMrp));
        tvProductDiscount.setText(String.format(Locale.US, "-৳%.2f", cartProductDiscount));

        if (codAndRiskCharge > 0) {
            // The COD charge is shown inside the delivery line rather than on a row of its own.
            tvDeliveryCharge.setText(String.format(Locale.US, "৳%.2f (+৳%.2f COD)", deliveryCharge, codAndRiskCharge));
        } else {
            tvDeliveryCharge.setText(String.format(Locale.US, "৳%.2f", deliveryCharge));
        }

        tvPayableAmount.setText(String.format(Locale.US, "৳%.2f", finalPayableAmount));

        // The label shows the weight with two decimals using a fixed text, not a string resource.
        tvDeliveryLabel.setText(String.format(Locale.US, "ডেলিভারি চার্জ (ওজন: %.2f কেজি)", estimatedWeightKg));
    }

    private void checkAndLoadShippingAddress() {
        // The presence of address_id decides whether the cache counts as valid. Cached names fall
        // back to the same defaults as the fields.
        if (addressPrefs.contains("address_id")) {
            selectedAddressId = addressPrefs.getInt("address_id", 0);
            tvReceiverName.setText(addressPrefs.getString("receiver_name", ""));
            tvReceiverPhone.setText(addressPrefs.getString("receiver_phone", ""));
            tvFullAddress.setText(addressPrefs.getString("full_address", ""));

            userDivision = addressPrefs.getString("cached_division", "Dhaka");
            userDistrict = addressPrefs.getString("cached_district", "Dhaka");
            userThana = addressPrefs.getString("cached_thana", "Singair");

            calculateFinalBillingInvoice();
        } else {
            // On this path nothing fills the bill summary until the server replies with success.
            fetchDefaultShippingAddressFromServer();
        }
    }

    /**
     * সার্ভার থেকে ইউজারের ডিফল্ট ঠিকানা (বিভাগ, জেলা ও থানা সহ) এনে প্রিভিউ স্ক্রিন ও ক্যাশ আপডেট করে
     * এবং ডেলিভারি চার্জ পুনরায় হিসাব করে।
     */
    private void fetchDefaultShippingAddressFromServer() {
        // The loading animation is optional; each show and hide is guarded by a null check.
        if (lottieLoading != null) {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }

        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "Address/get_default_address.php",
                response -> {
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // When success is false, the preview shows the no-address message and
                        // selectedAddressId stays 0, so placement remains blocked.
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject addressObj = jsonResponse.getJSONObject("address");
                            // id and the receiver fields use get methods, so a missing key throws
                            // JSONException. The catch block below then logs it, and the spinner
                            // is already hidden.
                            selectedAddressId = addressObj.getInt("id");
                            String rName = addressObj.getString("receiver_name");
                            String rPhone = addressObj.getString("receiver_phone");

                            // ডিফল্ট ঠিকানা থেকে বিভাগ, জেলা ও থানা নেওয়া হয়; না থাকলে ডিফল্ট মান
                            userDivision = addressObj.optString("division", "Dhaka");
                            userDistrict = addressObj.optString("district", "Dhaka");
                            userThana = addressObj.optString("thana", "Singair");

                            String customArea = addressObj.optString("custom_area", "ঠিকানা যুক্ত করুন");

                            // বিভাগ, জেলা ও থানা প্রিভিউতে একত্রে প্রদর্শন করা হয়
                            String fullAddr = customArea + ", " + userThana + ", " + userDistrict + ", " + userDivision + " \u09ac\u09bf\u09ad\u09be\u0997\u3002";

                            tvReceiverName.setText(rName);
                            tvReceiverPhone.setText(rPhone);
                            tvFullAddress.setText(fullAddr);

                            // The fetched address is cached under the same keys the selector
                            // result uses, so later visits skip this request.
                            SharedPreferences.Editor editor = addressPrefs.edit();
                            editor.putInt("address_id", selectedAddressId);
                            editor.putString("receiver_name", rName);
                            editor.putString("receiver_phone", rPhone);
                            editor.putString("full_address", fullAddr);
                            editor.putString("cached_division", userDivision);
                            editor.putString("cached_district", userDistrict);
                            editor.putString("cached_thana", userThana);
                            editor.apply();

                            // ঠিকানা ক্যাশ করার পর ডেলিভারি চার্জ আপডেট করা হয়
                            calculateFinalBillingInvoice();
                        } else {
                            tvFullAddress.setText(getString(R.string.msg_no_address_saved));
                        }
                    } catch (JSONException e) {
                        // A malformed reply leaves the preview and the bill as they were, and
                        // nothing is shown to the user.
                        e.printStackTrace();
                        Log.e(TAG, "Address JSON Exception: " + e.getMessage());
                    }
                },
                error -> {
                    // A network failure shows a toast and leaves selectedAddressId unchanged.
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    Toast.makeText(CheckoutActivity.this, getString(R.string.toast_address_load_network_err), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Network/Server Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, after this method has returned,
                // so the preview text is read at that later moment.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", SECURE_TOKEN);
                params.put("user_id", String.valueOf(currentUserId));
                // প্রিভিউতে "ঠিকানা নেই" বার্তা বা তৈরি করা পূর্ণ ঠিকানা থাকলে custom_area খালি পাঠানো হয়
                String visibleText = tvFullAddress.getText().toString();
                // The two fixed markers tested here must match the no-address message and the
                // suffix appended above; if either text changes, this test stops recognising it.
                if (visibleText.contains("\u0995\u09cb\u09a8\u09cb \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09bf\u09a4 \u09a0\u09bf\u0995\u09be\u09a8\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf")
                        || visibleText.contains("\u09ac\u09bf\u09ad\u09be\u0997\u3002")) {
                    params.put("custom_area", "");
                } else {
                    params.put("custom_area", visibleText.trim());
                }
                return params;
            }
        };
        // Every request goes to the shared queue from VolleySingleton.
        requestQueue.add(request);
    }

    /**
     * প্রোমো কোড সার্ভারে যাচাই করে ডিসকাউন্ট প্রয়োগ বা বাতিল করে এবং বিলিং পুনরায় হিসাব করে।
     */
    private void verifyPromoCodeFromServer(String code) {
        if (lottieLoading != null) {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }

        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "Promo/apply_promo.php",
                response -> {
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject res = new JSONObject(response);
                        // The status line is made visible on both outcomes, so a rejection message
                        // is shown too.
                        tvPromoStatus.setVisibility(View.VISIBLE);

                        if (res.getBoolean("success")) {
                            // The server decides the discount amount; the client only shows it and
                            // subtracts it.
                            promoDiscountAmount = res.getDouble("discount_amount");
                            appliedPromoCode = code;

                            tvPromoStatus.setText(res.getString("message"));
                            tvPromoStatus.setTextColor(Color.parseColor("#2E7D32"));

                            layoutPromoRow.setVisibility(View.VISIBLE);
                            tvPromoDiscount.setText(String.format(Locale.US, "-৳%.2f", promoDiscountAmount));
                        } else {
                            // A rejection clears the promo state and hides the promo row, so a
                            // code that worked earlier no longer lowers the bill.
                            promoDiscountAmount = 0.0;
                            appliedPromoCode = "";
                            layoutPromoRow.setVisibility(View.GONE);

                            tvPromoStatus.setText(res.getString("message"));
                            tvPromoStatus.setTextColor(Color.parseColor("#C62828"));
                        }
                        // The bill is recalculated after either branch so the payable amount
                        // matches the new promo state.
                        calculateFinalBillingInvoice();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Promo JSON Exception: " + e.getMessage());
                    }
                },
                error -> {
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    Toast.makeText(CheckoutActivity.this, getString(R.string.toast_promo_server_not_responding), Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "Promo Network Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", SECURE_TOKEN);
                params.put("user_id", String.valueOf(currentUserId));
                params.put("promo_code", code);
                // current_bill is the subtotal after product discount, the same amount the promo
                // is later subtracted from.
                params.put("current_bill", String.valueOf((cartSubtotalMrp - cartProductDiscount)));
                return params;
            }
        };
        requestQueue.add(request);
    }

    /**
     * ক্লায়েন্টের বর্তমান সময় (order_placed_at) সহ সার্ভারে অর্ডার প্লেস করে; সফল হলে কার্ট ও ঠিকানার ক্যাশ মুছে
     * নোটিফিকেশন পাঠায় এবং ইনভয়েস খোলে।
     */
    private void executeFinalOrderPlacement() {
        if (lottieLoading != null) {
            lottieLoading.setVisibility(View.VISIBLE);
            lottieLoading.playAnimation();
        }
        // The button stays disabled while the request is in flight to stop repeat taps. Both the
        // response and error handlers enable it again.
        btnPlaceOrder.setEnabled(false);

        // The timestamp comes from the device clock when the button is tapped, formatted with
        // Locale.US so the digits are Latin.
        String currentClientTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

        StringRequest request = new StringRequest(Request.Method.POST, BASE_URL + "Order/place_order.php",
                response -> {
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    // The button is enabled again before parsing, so it is usable even when the
                    // reply cannot be parsed.
                    btnPlaceOrder.setEnabled(true);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            // Clearing the address cache as well means the next checkout loads the
                            // default address from the server again.
                            CartManager.getInstance().clearLocalCartOnSuccess(CheckoutActivity.this, currentUserId);
                            addressPrefs.edit().clear().apply();

                            // A reply without order_id yields 0, which is still passed to the
                            // notifications and the invoice screen.
                            int createdOrderId = jsonResponse.optInt("order_id", 0);
                            Toast.makeText(CheckoutActivity.this, getString(R.string.toast_order_success), Toast.LENGTH_LONG).show();

                            // ইউজার ও অ্যাডমিনকে নোটিফিকেশন পাঠানো হয়
                            sendOrderPlacedNotificationToUser(createdOrderId);
                            sendNewOrderNotificationToAdmins(createdOrderId, finalPayableAmount);

                            Intent intent = new Intent(CheckoutActivity.this, InvoiceViewerActivity.class);
                            intent.putExtra("ORDER_ID", createdOrderId);
                            // IS_PAID is always false here.
                            intent.putExtra("IS_PAID", false);
                            startActivity(intent);

                            // Finishing removes checkout from the back stack, so pressing back
                            // from the invoice does not return to a cleared cart.
                            finish();
                        } else {
                            // Shows the server's message when present, otherwise a generic retry
                            // text.
                            Toast.makeText(CheckoutActivity.this, jsonResponse.optString("message", getString(R.string.toast_network_error_retry)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Parsing Order JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    if (lottieLoading != null) lottieLoading.setVisibility(View.GONE);
                    btnPlaceOrder.setEnabled(true);
                    // On a network error the button works again, so the user can retry with the
                    // same computed amounts.
                    Log.e(TAG, "Order Network Silent Error: " + (error != null ? error.toString() : "Unknown"));
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The amounts sent are the fields last set by calculateFinalBillingInvoice.
                // String.valueOf prints a double such as 938.5 without fixed decimals.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", SECURE_TOKEN);
                params.put("user_id", String.valueOf(currentUserId));
                params.put("address_id", String.valueOf(selectedAddressId));
                params.put("subtotal_mrp", String.valueOf(cartSubtotalMrp));
                params.put("product_discount", String.valueOf(cartProductDiscount));
                params.put("promo_code", appliedPromoCode);
                params.put("promo_discount", String.valueOf(promoDiscountAmount));
                params.put("delivery_charge", String.valueOf(deliveryCharge));
                params.put("cod_charge", String.valueOf(codAndRiskCharge));
                params.put("payable_amount", String.valueOf(finalPayableAmount));
                params.put("payment_method", selectedPaymentMethod);
                params.put("total_weight", String.valueOf(estimatedWeightKg));
                params.put("order_placed_at", currentClientTime);
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void sendOrderPlacedNotificationToUser(int orderId) {
        // The title includes the order id, which is 0 when the reply lacked one.
        String notifTitle = "অর্ডার সফলভাবে গৃহীত হয়েছে! (#" + orderId + ")";
        StringRequest notifRequest = new StringRequest(Request.Method.POST, BASE_URL + "Firebase/send_custom_notification.php",
                response -> Log.d(TAG, "Order Success Notification Sent to User Successfully"),
                error -> Log.e(TAG, "Order Success Notification Error: " + error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", SECURE_TOKEN);
                // The notification is addressed by the current user id rather than by the order.
                params.put("user_id", String.valueOf(currentUserId));
                params.put("title", notifTitle);
                params.put("message", "আপনার অর্ডারটি সফলভাবে প্লেস করা হয়েছে এবং বর্তমানে পেন্ডিং (Pending) রয়েছে। খুব শীঘ্রই এটি প্রসেসিং ও কনফার্ম করা হবে। সাথে থাকুন!");
                return params;
            }
        };
        requestQueue.add(notifRequest);
    }

    private void sendNewOrderNotificationToAdmins(int orderId, double payable) {
        // The payable amount is passed in by the caller at call time instead of being read from
        // the field when the body is built.
        StringRequest adminNotifRequest = new StringRequest(Request.Method.POST, BASE_URL + "Firebase/send_admin_order_alert.php",
                response -> Log.d(TAG, "Admin Order Alert Sent Successfully"),
                error -> Log.e(TAG, "Admin Order Alert Error: " + error.getMessage())) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", SECURE_TOKEN);
                params.put("order_id", String.valueOf(orderId));
                params.put("payable_amount", String.valueOf(payable));
                return params;
            }
        };
        requestQueue.add(adminNotifRequest);
    }
}
