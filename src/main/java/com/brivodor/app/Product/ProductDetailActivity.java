/*
 * Shows one product's details from the Intent extras it receives and lets the user add it to the
 * cart one unit at a time. onCreate sets up views and the session, reads the user id, unpacks the
 * extras into fields and fills the views, in that order because each step uses what the one before
 * set. Category and manufacturer names are picked by language with fixed fallback labels and are
 * forwarded when the tag buttons open the matching product lists.
 */
package com.brivodor.app.Product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.brivodor.app.BaseActivity;
import com.brivodor.app.Cart.CartManager;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.Locale;

/**
 * Every field is set in onCreate and none is saved to or restored from savedInstanceState; after
 * recreation the values are read again from the same Intent.
 */
public class ProductDetailActivity extends BaseActivity {

    private ImageView ivDetailBack, ivDetailProductImage;
    private TextView tvDetailProductName, tvProductType, tvDetailGenericName, tvDetailPackSize, tvDetailStockStatus, tvDetailSellingPrice, tvDetailMrpPrice, tvDetailDiscountBadge, tvDetailDescription, tvDetailCategoryName, tvDetailManufacturerName;
    private LinearLayout btnDetailCategoryTag, btnDetailManufacturerTag;
    private MaterialCardView cardDetailStockBadge;
    private MaterialButton btnDetailAddToCart;

    /**
     * Ids default to 0 when their extras are absent, which the tag click handlers treat as no
     * target; a stockQuantity of 0 also switches off the stock limit in the cart button.
     */
    private int productId, categoryId, manufacturerId, stockQuantity, stockStatusCode;
    /**
     * Stays 0 until onCreate reads the session's user id.
     */
    private int currentUserId = 0;
    private String productName, productType, packSize, genericName, stockStatus, imagePath;
    private String displayCategoryName, displayManufacturerName;
    private double mrpPrice, sellingPrice, discountPercentage;

    /**
     * Raw names in both languages; displayCategoryName and displayManufacturerName hold the one
     * chosen for the current language.
     */
    private String categoryNameEn, categoryNameBn, manufacturerNameEn, manufacturerNameBn;

    /**
     * Created in initViews, which must run before onCreate reads the user id from it.
     */
    SessionManager sessionManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleManager before the activity uses it, so resource
        // lookups follow that locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_product_detail);
        // Pads the root view by the system bar insets, since edge-to-edge drawing otherwise puts
        // content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Order matters: initViews creates sessionManager, and populateProductDetailsToUi reads
        // fields that unpackIncomingIntentData sets.
        initViews();
        // Math.toIntExact throws ArithmeticException when the stored id does not fit in an int,
        // rather than truncating it.
        currentUserId = Math.toIntExact(sessionManager.getUserId());
        unpackIncomingIntentData();
        populateProductDetailsToUi();

        ivDetailBack.setOnClickListener(v -> finish());

        // Cart action: adds one unit at a time, within known stock
        btnDetailAddToCart.setOnClickListener(v -> {
            // The cart count is read at tap time, so each tap builds on the current total,
            // including changes made elsewhere.
            int currentQuantity = CartManager.getInstance().getProductQuantity(productId);
            int nextQuantity = currentQuantity + 1;

            // Stock is checked only when a positive stock was passed; e.g. stock 5 and cart 5 give
            // next 6, which is refused with a toast, while stock 0 or a missing extra skips the
            // check.
            if (stockQuantity > 0 && nextQuantity > stockQuantity) {
                Toast.makeText(this, getString(R.string.toast_stock_insufficient), Toast.LENGTH_SHORT).show();
                return;
            }

            // Sends the full new quantity, not the increment; the success toast waits for
            // CartManager's callback.
            CartManager.getInstance().updateCartLocally(this, currentUserId, productId, nextQuantity, () -> {
                // The format_added_to_cart resource takes the product name as its one argument.
                Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.format_added_to_cart), productName), Toast.LENGTH_SHORT).show();
            });
        });

        btnDetailCategoryTag.setOnClickListener(v -> {
            // An id of 0, the default when the extra was missing, makes the tag do nothing.
            if (categoryId > 0) {
                Intent intent = new Intent(this, CategoryProductsActivity.class);
                intent.putExtra("CATEGORY_ID", categoryId);
                // The language-chosen display name goes along so the list screen can show it.
                intent.putExtra("CATEGORY_NAME", displayCategoryName);
                startActivity(intent);
            }
        });

        btnDetailManufacturerTag.setOnClickListener(v -> {
            if (manufacturerId > 0) {
                Intent intent = new Intent(this, ManufacturerProductsActivity.class);
                intent.putExtra("MANUFACTURER_ID", manufacturerId);
                intent.putExtra("MANUFACTURER_NAME", displayManufacturerName);
                startActivity(intent);
            }
        });
    }

    private void initViews() {
        // Needs this activity's context; created here so onCreate can read the user id right after
        // initViews.
        sessionManager = new SessionManager(this);
        ivDetailBack = findViewById(R.id.ivDetailBack);
        ivDetailProductImage = findViewById(R.id.ivDetailProductImage);
        tvDetailProductName = findViewById(R.id.tvDetailProductName);
        tvProductType = findViewById(R.id.tvProductType);
        tvDetailGenericName = findViewById(R.id.tvDetailGenericName);
        tvDetailPackSize = findViewById(R.id.tvDetailPackSize);
        tvDetailStockStatus = findViewById(R.id.tvDetailStockStatus);
        tvDetailSellingPrice = findViewById(R.id.tvDetailSellingPrice);
        tvDetailMrpPrice = findViewById(R.id.tvDetailMrpPrice);
        tvDetailDiscountBadge = findViewById(R.id.tvDetailDiscountBadge);
        tvDetailDescription = findViewById(R.id.tvDetailDescription);
        tvDetailCategoryName = findViewById(R.id.tvDetailCategoryName);
        tvDetailManufacturerName = findViewById(R.id.tvDetailManufacturerName);
        btnDetailCategoryTag = findViewById(R.id.btnDetailCategoryTag);
        btnDetailManufacturerTag = findViewById(R.id.btnDetailManufacturerTag);
        cardDetailStockBadge = findViewById(R.id.cardDetailStockBadge);
        btnDetailAddToCart = findViewById(R.id.btnDetailAddToCart);
    }

    private void unpackIncomingIntentData() {
        // Every field keeps its Java default if there is no Intent, so the screen would show empty
        // text and zero prices.
        if (getIntent() != null) {
            productId = getIntent().getIntExtra("PRODUCT_ID", 0);
            categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
            manufacturerId = getIntent().getIntExtra("MANUFACTURER_ID", 0);

            productName = getIntent().getStringExtra("PRODUCT_NAME");
            productType = getIntent().getStringExtra("PRODUCT_TYPE");
            packSize = getIntent().getStringExtra("PRODUCT_PACK");
            genericName = getIntent().getStringExtra("PRODUCT_GENERIC");

            mrpPrice = getIntent().getDoubleExtra("PRODUCT_MRP", 0.0);
            sellingPrice = getIntent().getDoubleExtra("PRODUCT_SELLING", 0.0);
            discountPercentage = getIntent().getDoubleExtra("PRODUCT_DISCOUNT", 0.0);

            stockQuantity = getIntent().getIntExtra("PRODUCT_STOCK", 0);
            stockStatus = getIntent().getStringExtra("PRODUCT_STOCK_STATUS");
            // Defaults to 1, so an Intent without a status code is styled as available and keeps
            // the cart button enabled.
            stockStatusCode = getIntent().getIntExtra("PRODUCT_STOCK_STATUS_CODE", 1);
            imagePath = getIntent().getStringExtra("PRODUCT_IMAGE");

            this.categoryNameEn = getIntent().getStringExtra("CATEGORY_NAME_EN");
            this.categoryNameBn = getIntent().getStringExtra("CATEGORY_NAME_BN");
            this.manufacturerNameEn = getIntent().getStringExtra("MANUFACTURER_NAME_EN");
            this.manufacturerNameBn = getIntent().getStringExtra("MANUFACTURER_NAME_BN");

            // Falls back to the single-language CATEGORY_NAME extra when the English key is
            // missing; the Bengali name then copies the English one, so both stay null only if
            // neither key was sent.
            if (this.categoryNameEn == null) {
                this.categoryNameEn = getIntent().getStringExtra("CATEGORY_NAME");
            }
            if (this.categoryNameBn == null) this.categoryNameBn = this.categoryNameEn;

            // Same fallback as for the category, using MANUFACTURER_NAME.
            if (this.manufacturerNameEn == null) {
                this.manufacturerNameEn = getIntent().getStringExtra("MANUFACTURER_NAME");
            }
            if (this.manufacturerNameBn == null) this.manufacturerNameBn = this.manufacturerNameEn;

            // "bn" selects the Bengali names and labels; any other language code selects the
            // English ones.
            String currentLang = Locale.getDefault().getLanguage();

            // Fixed labels per language, used only when the chosen name is null or empty.
            String labelCategory = "bn".equals(currentLang) ? "ঔষধের গ্রুপ" : "Product Category";
            String labelManufacturer = "bn".equals(currentLang) ? "ফার্মাসিউটিক্যালস" : "Pharmaceuticals";

            // Pick display names by language, falling back to the default labels
            if ("bn".equals(currentLang)) {
                // E.g. with "bn", a null or empty Bengali category name shows the Bengali label;
                // the English name is not tried here.
                displayCategoryName = (categoryNameBn != null && !categoryNameBn.isEmpty()) ? categoryNameBn : labelCategory;
                displayManufacturerName = (manufacturerNameBn != null && !manufacturerNameBn.isEmpty()) ? manufacturerNameBn : labelManufacturer;
            } else {
                displayCategoryName = (categoryNameEn != null && !categoryNameEn.isEmpty()) ? categoryNameEn : labelCategory;
                displayManufacturerName = (manufacturerNameEn != null && !manufacturerNameEn.isEmpty()) ? manufacturerNameEn : labelManufacturer;
            }
        }
    }

    /**
     * Reads only fields that unpackIncomingIntentData set; null strings show as empty text, except
     * the pack size, which is concatenated and shows "null" after its prefix.
     */
    private void populateProductDetailsToUi() {
        tvDetailProductName.setText(productName);
        tvProductType.setText(productType);
        tvDetailGenericName.setText(genericName);
        tvDetailPackSize.setText(getString(R.string.label_pack_size_prefix) + packSize);

        // The taka sign sits inside the format; Locale.US keeps the dot separator, e.g. 99.5 shows
        // as ৳99.50.
        tvDetailSellingPrice.setText(String.format(Locale.US, "৳%.2f", sellingPrice));
        tvDetailCategoryName.setText(displayCategoryName);
        tvDetailManufacturerName.setText(displayManufacturerName);

        // The format_mrp_price resource must hold one floating-point conversion for mrpPrice.
        tvDetailMrpPrice.setText(String.format(Locale.US, getString(R.string.format_mrp_price), mrpPrice));
        tvDetailMrpPrice.setPaintFlags(tvDetailMrpPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);

        if (discountPercentage > 0) {
            tvDetailDiscountBadge.setVisibility(View.VISIBLE);
            // %.0f rounds to a whole percent, e.g. 12.5 shows as "13% OFF"; %% prints a literal
            // percent sign.
            tvDetailDiscountBadge.setText(String.format(Locale.US, "%.0f%% OFF", discountPercentage));
        } else {
            tvDetailDiscountBadge.setVisibility(View.GONE);
        }

        tvDetailStockStatus.setText(stockStatus);

        // Only code 3 changes the button text; a code outside 1 to 3 leaves the badge and button
        // as the layout defines them.
        switch (stockStatusCode) {
            case 1: // Available
                cardDetailStockBadge.setCardBackgroundColor(Color.parseColor("#E8F5E9"));
                tvDetailStockStatus.setTextColor(Color.parseColor("#2E7D32"));
                btnDetailAddToCart.setEnabled(true);
                btnDetailAddToCart.setAlpha(1.0f);
                break;
            case 2: // Limited Stock
                cardDetailStockBadge.setCardBackgroundColor(Color.parseColor("#FFF3E0"));
                tvDetailStockStatus.setTextColor(Color.parseColor("#E65100"));
                btnDetailAddToCart.setEnabled(true);
                btnDetailAddToCart.setAlpha(1.0f);
                break;
            case 3: // Out of stock
                cardDetailStockBadge.setCardBackgroundColor(Color.parseColor("#FFEBEE"));
                tvDetailStockStatus.setTextColor(Color.parseColor("#C62828"));
                btnDetailAddToCart.setText(getString(R.string.btn_stock_out));
                btnDetailAddToCart.setEnabled(false);
                btnDetailAddToCart.setAlpha(0.5f);
                break;
        }

        // The description is built from the format_default_description resource with the generic
        // name and pack size as its arguments.
        tvDetailDescription.setText(String.format(Locale.getDefault(), getString(R.string.format_default_description), genericName, packSize));

        // Same media base as the list item; fitCenter scales the whole image into the view, and
        // the launcher icon shows while the image loads.
        String finalImageUrl = "https://pharmacy.example/media/" + imagePath;
        Glide.with(this)
                .load(finalImageUrl)
                .fitCenter()
                .placeholder(R.mipmap.ic_launcher)
                .into(ivDetailProductImage);
    }
}
