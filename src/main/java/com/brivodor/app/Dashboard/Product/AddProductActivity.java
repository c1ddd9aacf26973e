/*
 * Screen for creating a new product or editing an existing one, chosen by an intent flag, with
 * text fields, category and manufacturer spinners, two switches and an optional gallery image.
 * onCreate binds the views, attaches the discount watcher, copies intent extras into the form when
 * editing, and then asks the server for the category and manufacturer lists. The server reply
 * fills both spinners and preselects the ids carried by the intent. Spinner listeners keep the
 * selected ids in step with the parallel model lists. Submitting validates the form and posts it,
 * as a plain form request for an edit without a new image and as multipart otherwise; a success
 * reply triggers a push notification and closes the screen.
 */
package com.brivodor.app.Dashboard.Product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.Dashboard.Category.CategoryModel;
import com.brivodor.app.Dashboard.Manufacturer.ManufacturerModel;
import com.brivodor.app.R;
import com.brivodor.app.utils.NotificationHelper;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductActivity extends AppCompatActivity {

    private static final String TAG = "SmartDev_Log";

    /**
     * ProdDiscount is a read-only label that calculateDiscount rewrites whenever the MRP or
     * selling price changes; the user never types into it.
     */
    private TextView tvHeaderTitle, ProdDiscount;
    private EditText etProdName, etProdPackSize, etProdGeneric, etProdProductType, etProdMrp, etProdPurchasePrice,
            etProdSellingPrice, etProdStock, etProdLowStockLimit;
    private MaterialSwitch switchStatus, switchFeatured;
    private Spinner spinnerCategory, spinnerManufacturer;
    private ImageView ivSelectedProduct;
    private Button btnSelectImage, btnSubmitProduct;
    private LottieAnimationView lottieLoading;

    private RequestQueue requestQueue;
    private String currentLang;

    /**
     * Filled from the server reply in the same order as the spinner's name list, so a spinner
     * position indexes straight into this list to find the id.
     */
    private final List<CategoryModel> categoryList = new ArrayList<>();
    private final List<ManufacturerModel> manufacturerList = new ArrayList<>();

    /**
     * Zero means nothing chosen yet; validateAndUploadProduct rejects a submit while either id is
     * still zero.
     */
    private int selectedCategoryId = 0, selectedManufacturerId = 0;
    private Uri selectedImageUri = null;

    private boolean isUpdateMode = false;
    /**
     * previousStockQuantity is set only in update mode, from the PROD_STOCK extra, and is compared
     * with the submitted stock to pick the notification text; incomingManufacturerId is read in
     * both modes so a new product can start with a manufacturer preselected.
     */
    private int incomingProductId = 0, incomingManufacturerId = 0, previousStockQuantity = 0;

    /**
     * Registered as a field initializer because an activity-result launcher has to be registered
     * before the activity reaches STARTED. A cancelled pick or empty result leaves any earlier
     * image choice unchanged.
     */
    private final ActivityResultLauncher<Intent> galleryLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    selectedImageUri = result.getData().getData();
                    ivSelectedProduct.setImageURI(selectedImageUri);
                    ivSelectedProduct.setVisibility(View.VISIBLE);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        // Only the language code is kept; "bn" switches spinner names and the discount label to
        // their Bengali forms.
        currentLang = Locale.getDefault().getLanguage();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // initViews must run first, since every later step uses the bound views.
        initViews();
        // The watcher is attached before the intent data is injected, so the MRP and selling-price
        // setText calls in update mode already recalculate the discount.
        setupDiscountAutoCalculator();
        // Runs before the fetch so that isUpdateMode and incomingManufacturerId are already set
        // when the asynchronous reply calls syncSpinnerSelections.
        checkAndIntentDataInject();
        fetchSpinnerDataFromServer();

        btnSelectImage.setOnClickListener(v -> openGallery());
        btnSubmitProduct.setOnClickListener(v -> validateAndUploadProduct());
    }

    private void initViews() {
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
        etProdName = findViewById(R.id.etProdName);
        etProdPackSize = findViewById(R.id.etProdPackSize);
        etProdGeneric = findViewById(R.id.etProdGeneric);
        etProdProductType = findViewById(R.id.etProdProductType);
        etProdMrp = findViewById(R.id.etProdMrp);
        etProdPurchasePrice = findViewById(R.id.etProdPurchasePrice);
        etProdSellingPrice = findViewById(R.id.etProdSellingPrice);
        ProdDiscount = findViewById(R.id.ProdDiscount);
        etProdStock = findViewById(R.id.etProdStock);
        etProdLowStockLimit = findViewById(R.id.etProdLowStockLimit);

        switchStatus = findViewById(R.id.switchStatus);
        switchFeatured = findViewById(R.id.switchFeatured);

        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerManufacturer = findViewById(R.id.spinnerManufacturer);

        ivSelectedProduct = findViewById(R.id.ivSelectedProduct);
        btnSelectImage = findViewById(R.id.btnSelectImage);
        btnSubmitProduct = findViewById(R.id.btnSubmitProduct);

        lottieLoading = findViewById(R.id.lottieLoading);
    }

    /**
     * A single watcher is shared by both price fields; after any edit it recomputes the discount
     * from the current contents of both.
     */
    private void setupDiscountAutoCalculator() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                calculateDiscount();
            }
        };

        etProdMrp.addTextChangedListener(watcher);
        etProdSellingPrice.addTextChangedListener(watcher);
    }

    /**
     * Discount is (MRP − selling) / MRP × 100. For example, MRP 100 and selling 80 give "20.00%
     * Discount". An MRP of zero or less, a selling price above MRP, or unparsable text shows
     * "0.00%". An empty field clears the label.
     */
    private void calculateDiscount() {
        String mrpStr = etProdMrp.getText().toString().trim();
        String sellingStr = etProdSellingPrice.getText().toString().trim();

        if (mrpStr.isEmpty() || sellingStr.isEmpty()) {
            ProdDiscount.setText("");
            return;
        }

        try {
            double mrp = Double.parseDouble(mrpStr);
            double selling = Double.parseDouble(sellingStr);

            // The mrp > 0 test prevents a division by zero, and mrp >= selling keeps the result
            // from going negative.
            if (mrp > 0 && mrp >= selling) {
                double discountPercentage = ((mrp - selling) / mrp) * 100;

                if ("bn".equals(currentLang)) {
                    // Locale.US keeps a dot as the decimal separator whatever the device locale
                    // is; only the suffix word depends on the language.
                    ProdDiscount.setText(String.format(Locale.US, "%.2f%% ডিসকাউন্ট", discountPercentage));
                } else {
                    ProdDiscount.setText(String.format(Locale.US, "%.2f%% Discount", discountPercentage));
                }
            } else {
                ProdDiscount.setText("0.00%");
            }
        } catch (NumberFormatException e) {
            ProdDiscount.setText("0.00%");
        }
    }

    /**
     * In create mode only MAN_ID is read. In update mode every form field, both switches and the
     * remote image are filled from extras, and the header and button captions are replaced.
     */
    private void checkAndIntentDataInject() {
        isUpdateMode = getIntent().getBooleanExtra("IS_UPDATE_MODE", false);
        incomingManufacturerId = getIntent().getIntExtra("MAN_ID", 0);

        if (isUpdateMode) {
            incomingProductId = getIntent().getIntExtra("PRODUCT_ID", 0);
            tvHeaderTitle.setText("ঔষধের তথ্য পরিবর্তন করুন");

            etProdName.setText(getIntent().getStringExtra("PROD_NAME"));
            etProdGeneric.setText(getIntent().getStringExtra("PROD_GENERIC"));
            etProdPackSize.setText(getIntent().getStringExtra("PROD_PACK"));
            etProdProductType.setText(getIntent().getStringExtra("PROD_TYPE"));
            etProdMrp.setText(getIntent().getStringExtra("PROD_MRP"));
            etProdPurchasePrice.setText(getIntent().getStringExtra("PROD_PURCHASE"));
            etProdSellingPrice.setText(getIntent().getStringExtra("PROD_SELLING"));

            // The stock text is shown as given. previousStockQuantity is parsed from it, falls
            // back to 0 when parsing fails, and stays 0 when the extra is missing or empty.
            String stockStr = getIntent().getStringExtra("PROD_STOCK");
            etProdStock.setText(stockStr);
            if (stockStr != null && !stockStr.isEmpty()) {
                try {
                    previousStockQuantity = Integer.parseInt(stockStr);
                } catch (NumberFormatException e) {
                    previousStockQuantity = 0;
                }
            }

            etProdLowStockLimit.setText(getIntent().getStringExtra("PROD_ALERT_LIMIT"));

            String status = getIntent().getStringExtra("PROD_STATUS");
            // equalsIgnoreCase on a string literal copes with a missing extra, leaving the switch
            // off.
            switchStatus.setChecked("active".equalsIgnoreCase(status));
            // Unlike the other extras, the featured flag arrives as an int, and 1 means featured.
            switchFeatured.setChecked(getIntent().getIntExtra("PROD_FEATURED", 0) == 1);

            btnSubmitProduct.setText("তথ্য আপডেট করুন");

            String prodImage = getIntent().getStringExtra("PROD_IMAGE");
            if (prodImage != null && !prodImage.isEmpty()) {
                ivSelectedProduct.setVisibility(View.VISIBLE);
                // The extra holds only the file name, which is appended to the server's product
                // upload directory path.
                String imgUrl = "https://pharma.example/api/uploads/products/" + prodImage;
                Glide.with(this).load(imgUrl).placeholder(R.mipmap.ic_launcher).into(ivSelectedProduct);
            }

            // Recomputed explicitly once all prices are in place, so the label reflects the final
            // pair of values.
            calculateDiscount();
        }
    }

    /**
     * A single POST returns both lists. The loader shows until the reply or an error arrives, and
     * a reply whose success flag is false changes nothing.
     */
    private void fetchSpinnerDataFromServer() {
        lottieLoading.setVisibility(View.VISIBLE);
        lottieLoading.playAnimation();

        String url = "https://pharma.example/api/Product/get_home_products.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    lottieLoading.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            JSONArray categoryArray = jsonObject.getJSONArray("categories");
                            List<String> catNames = new ArrayList<>();
                            categoryList.clear();
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject obj = categoryArray.getJSONObject(i);
                                // id, names, slug and image are required and raise JSONException
                                // when absent, which abandons parsing and leaves the spinners
                                // unfilled. Status and the featured flag have defaults.
                                categoryList.add(new CategoryModel(
                                        obj.getInt("id"), obj.getString("name_en"), obj.getString("name_bn"),
                                        obj.getString("slug"), obj.getString("image"), obj.optString("status", "active"),
                                        obj.optInt("is_featured", 0)
                                ));
                                // The label shown matches the device language; the model keeps
                                // both names.
                                catNames.add("bn".equals(currentLang) ? obj.getString("name_bn") : obj.getString("name_en"));
                            }
                            setupCategorySpinner(catNames);

                            JSONArray manArray = jsonObject.getJSONArray("manufacturers");
                            List<String> manNames = new ArrayList<>();
                            manufacturerList.clear();
                            for (int i = 0; i < manArray.length(); i++) {
                                JSONObject obj = manArray.getJSONObject(i);
                                // Same as the category loop, with defaults also supplied for
                                // origin country and description.
                                manufacturerList.add(new ManufacturerModel(
                                        obj.getInt("id"), obj.getString("name_en"), obj.getString("name_bn"),
                                        obj.getString("slug"), obj.getString("image"), obj.optString("origin_country", "Bangladesh"),
                                        obj.optString("description", ""), obj.optString("status", "active"),
                                        obj.optInt("is_featured", 0)
                                ));
                                manNames.add("bn".equals(currentLang) ? obj.getString("name_bn") : obj.getString("name_en"));
                            }
                            setupManufacturerSpinner(manNames);

                            // Runs only after both adapters are set, because it searches the
                            // freshly filled model lists for the incoming ids.
                            syncSpinnerSelections();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Spinner Parsing JSONException: " + e.getMessage());
                    }
                },
                error -> {
                    lottieLoading.setVisibility(View.GONE);
                    Log.e(TAG, "Spinner Volley Error: " + error.toString());
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * Update mode preselects both the category and the manufacturer from the CAT_ID and MAN_ID
     * extras. Create mode preselects only the manufacturer, from the id captured at start-up. An
     * id of zero, or one not present in the list, leaves the spinner on its default position.
     */
    private void syncSpinnerSelections() {
        int targetManId;
        if (isUpdateMode) {
            int incomingCatId = getIntent().getIntExtra("CAT_ID", 0);
            if (incomingCatId > 0) {
                for (int i = 0; i < categoryList.size(); i++) {
                    if (categoryList.get(i).getId() == incomingCatId) {
                        final int selectionIndex = i;
                        // Posting defers the selection until the spinner has handled its new
                        // adapter. The lambda also stores the id directly, so the form holds the
                        // intended id even when no selection callback follows.
                        spinnerCategory.post(() -> {
                            spinnerCategory.setSelection(selectionIndex, false);
                            selectedCategoryId = incomingCatId;
                        });
                        // Only the first matching id is used.
                        break;
                    }
                }
            }

            targetManId = getIntent().getIntExtra("MAN_ID", 0);
        } else {
            targetManId = incomingManufacturerId;
        }

        if (targetManId > 0) {
            for (int j = 0; j < manufacturerList.size(); j++) {
                if (manufacturerList.get(j).getId() == targetManId) {
                    final int targetIndex = j;
                    final int finalManId = targetManId;
                    spinnerManufacturer.post(() -> {
                        spinnerManufacturer.setSelection(targetIndex, false);
                        selectedManufacturerId = finalManId;
                    });
                    break;
                }
            }
        }
    }

    private void setupCategorySpinner(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(adapter);
        // Selecting position n stores categoryList[n]'s id, which relies on the names list and the
        // model list being built in the same order.
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The empty check avoids an index error if a selection event fires while the model
                // list has nothing in it.
                if (categoryList != null && !categoryList.isEmpty()) {
                    selectedCategoryId = categoryList.get(position).getId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupManufacturerSpinner(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerManufacturer.setAdapter(adapter);
        spinnerManufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same position-to-id mapping as for categories, using manufacturerList.
                if (manufacturerList != null && !manufacturerList.isEmpty()) {
                    selectedManufacturerId = manufacturerList.get(position).getId();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lets the user choose an image from external media storage; the result is handled by
     * galleryLauncher.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryLauncher.launch(intent);
    }

    /**
     * Name, generic name, product type, the three prices and both spinner ids are required. Pack
     * size, stock and alert limit may be left empty. The stock is parsed here only so it can be
     * compared for the notification; the raw text is what gets sent.
     */
    private void validateAndUploadProduct() {
        String name = etProdName.getText().toString().trim();
        String packSize = etProdPackSize.getText().toString().trim();
        String generic = etProdGeneric.getText().toString().trim();
        String prodType = etProdProductType.getText().toString().trim();
        String mrp = etProdMrp.getText().toString().trim();
        String purchase = etProdPurchasePrice.getText().toString().trim();
        String selling = etProdSellingPrice.getText().toString().trim();
        String stock = etProdStock.getText().toString().trim();
        String alertLimit = etProdLowStockLimit.getText().toString().trim();

        if (name.isEmpty() || generic.isEmpty() || prodType.isEmpty() || mrp.isEmpty() || purchase.isEmpty() || selling.isEmpty()
                || selectedCategoryId == 0 || selectedManufacturerId == 0) {
            Toast.makeText(this, "দয়া করে সব আবশ্যিক ফিল্ড পূরণ করুন!", Toast.LENGTH_SHORT).show();
            return;
        }

        int currentStockQuantity;
        try {
            // Empty stock counts as 0, and non-integer text aborts the submit before any request
            // is made.
            currentStockQuantity = stock.isEmpty() ? 0 : Integer.parseInt(stock);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "স্টকে সঠিক পূর্ণ সংখ্যা দিন!", Toast.LENGTH_SHORT).show();
            return;
        }

        lottieLoading.setVisibility(View.VISIBLE);
        lottieLoading.playAnimation();

        // The mode selects the endpoint, while the request type depends on whether a new image was
        // picked.
        String endpoint = isUpdateMode ? "Product/update_product.php" : "Product/add_product.php";
        String url = "https://pharma.example/api/" + endpoint;

        // Only an edit without a new image uses a plain form post; a new product always goes
        // multipart, with an empty file map when no image was chosen.
        if (selectedImageUri == null && isUpdateMode) {
            // Standard String Request (Update without image)
            StringRequest textRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        lottieLoading.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(response);
                            Toast.makeText(AddProductActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                            if (json.getBoolean("success")) {
                                // Compares the stock carried in from the intent with the submitted
                                // stock to choose the message. name and currentStockQuantity are
                                // captured by the lambda from the enclosing method.
                                sendSmartProductNotification(name, isUpdateMode, previousStockQuantity, currentStockQuantity);
                                // The screen closes only on a success flag. On failure the server
                                // message is still toasted and the form stays open for correction.
                                finish();
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "JSON Exception in TextRequest: " + ex.getMessage());
                        }
                    },
                    error -> {
                        lottieLoading.setVisibility(View.GONE);
                        // Network or HTTP errors show a generic Bengali failure toast, and the
                        // form is kept.
                        Toast.makeText(AddProductActivity.this, "আপডেট ব্যর্থ!", Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return buildUploadParams(name, packSize, generic, prodType, mrp, purchase, selling, stock, alertLimit);
                }
            };
            requestQueue.add(textRequest);
        } else {
            // Multipart Request (Upload with new image)
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                    response -> {
                        lottieLoading.setVisibility(View.GONE);
                        // The body is raw bytes in the multipart response, so it is turned into a
                        // string before JSON parsing.
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject json = new JSONObject(resultResponse);
                            Toast.makeText(AddProductActivity.this, json.getString("message"), Toast.LENGTH_LONG).show();

                            if (json.getBoolean("success")) {
                                sendSmartProductNotification(name, isUpdateMode, previousStockQuantity, currentStockQuantity);
                                finish();
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "JSON Exception in MultipartRequest: " + ex.getMessage());
                        }
                    },
                    error -> {
                        lottieLoading.setVisibility(View.GONE);
                        Toast.makeText(AddProductActivity.this, "আপলোড ব্যর্থ!", Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return buildUploadParams(name, packSize, generic, prodType, mrp, purchase, selling, stock, alertLimit);
                }

                @Override
                protected Map<String, DataPart> getByteData() {
                    // If the image cannot be read or compressed, the part is left out and the
                    // request still sends the text fields.
                    Map<String, DataPart> params = new HashMap<>();
                    if (selectedImageUri != null) {
                        byte[] imageBytes = getFileDataFromUri(selectedImageUri);
                        if (imageBytes != null) {
                            // The file name is made unique by the current time in milliseconds and
                            // given a .jpg extension, matching the JPEG encoding done in
                            // getFileDataFromUri.
                            params.put("image", new DataPart(System.currentTimeMillis() + ".jpg", imageBytes));
                        }
                    }
                    return params;
                }
            };
            requestQueue.add(multipartRequest);
        }
    }

    /**
     * A new product always gets the "added" message. An update in which stock rose reports the
     * increase; for example, old 20 and new 50 reports 30 pieces added. Any other update,
     * including a stock decrease, sends the generic "details updated" message.
     */
    private void sendSmartProductNotification(String productName, boolean isUpdate, int oldStock, int newStock) {
        String notifTitle, notifBody;

        if (!isUpdate) {
            notifTitle = "নতুন পণ্য যুক্ত হয়েছে!";
            notifBody = "আমাদের স্টক-এ নতুন যুক্ত হয়েছে '" + productName + "'। আজই অ্যাপ থেকে দেখে নিন!";
        } else {
            if (newStock > oldStock) {
                notifTitle = "স্টক আপডেট হয়েছে!";
                int restockedAmount = newStock - oldStock;
                notifBody = "'" + productName + "' প্রোডাক্টের নতুন স্টক এসে পৌঁছেছে (" + restockedAmount + " পিস যুক্ত হয়েছে)।";
            } else {
                notifTitle = "পণ্যের তথ্য আপডেট!";
                notifBody = "'" + productName + "' প্রোডাক্টের তথ্য ও বিবরণী সম্পাদন (Update) করা হয়েছে।";
            }
        }

        NotificationHelper.sendPushNotification(this, 0, notifTitle, notifBody);
    }

    /**
     * The switches are read when the request asks for its parameters, not when the method is
     * called. product_id is sent only in update mode. An empty stock is sent as "0" and an empty
     * alert limit as "10".
     */
    private Map<String, String> buildUploadParams(String name, String packSize, String generic, String type, String mrp, String purc, String sell, String stock, String limit) {
        Map<String, String> params = new HashMap<>();
        params.put("secure_token", "YOUR_SECURE_TOKEN");
        if (isUpdateMode) {
            params.put("product_id", String.valueOf(incomingProductId));
        }
        params.put("category_id", String.valueOf(selectedCategoryId));
        params.put("manufacturer_id", String.valueOf(selectedManufacturerId));
        params.put("name", name);
        params.put("pack_size", packSize);
        params.put("generic_name", generic);
        params.put("product_type", type);
        params.put("mrp", mrp);
        params.put("purchase_price", purc);
        params.put("selling_price", sell);
        params.put("stock_quantity", stock.isEmpty() ? "0" : stock);
        params.put("low_stock_alert_limit", limit.isEmpty() ? "10" : limit);
        params.put("status", switchStatus.isChecked() ? "active" : "inactive");
        params.put("is_featured", switchFeatured.isChecked() ? "1" : "0");
        return params;
    }

    /**
     * Decodes the picked image, scales it to 800 pixels wide when it is wider, and encodes it as
     * JPEG at quality 50. For example, 1600×1200 gives a ratio of 0.5 and becomes 800×600, while
     * images 800 or fewer pixels wide keep their size. Any exception during opening, decoding or
     * scaling returns null.
     */
    private byte[] getFileDataFromUri(Uri uri) {
        try {
            Bitmap original = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
            int width = original.getWidth();
            int height = original.getHeight();
            if (width > 800) {
                float ratio = (float) 800 / width;
                // The height is scaled by the same ratio, so the aspect ratio is kept, apart from
                // truncation of the fractional pixel.
                int newHeight = (int) (height * ratio);
                original = Bitmap.createScaledBitmap(original, 800, newHeight, true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            original.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Image Compression Error: " + e.getMessage());
            return null;
        }
    }
}
