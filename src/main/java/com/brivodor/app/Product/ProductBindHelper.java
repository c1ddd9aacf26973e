/*
 * Binds one product into a list item view holder and wires its two interactions: a quick-add
 * bottom sheet and opening the detail screen. bind fills the name, price, discount and stock
 * views, loads the image with one of two shared Glide option sets chosen by layout, and captures
 * the product in both click listeners. The quick-add sheet keeps its own quantity, starting from
 * the cart's current count, and writes it to CartManager only when one of its two action buttons
 * is tapped. The detail click packs the product's fields into Intent extras whose keys
 * ProductDetailActivity reads back.
 */
package com.brivodor.app.Product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.brivodor.app.Cart.CartManager;
import com.brivodor.app.R;
import com.brivodor.app.utils.SessionManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.Locale;

/**
 * Holds only static state: two fixed Glide option sets that every bind call and every sheet share.
 */
public class ProductBindHelper {

    // Grid layout: 220px
    private static final RequestOptions GRID_IMAGE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(DecodeFormat.PREFER_RGB_565)
            .override(220, 220)
            .placeholder(R.color.light_grey)
            .error(R.color.light_grey);

    // Horizontal layout: 180px
    private static final RequestOptions HORIZONTAL_IMAGE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(DecodeFormat.PREFER_RGB_565)
            .override(180, 180)
            .placeholder(R.color.light_grey)
            .error(R.color.light_grey);

    /**
     * Meant for every bind of a recycled holder, since each call overwrites text, visibility,
     * colours and both click listeners; a null or empty searchQuery means no highlight, and
     * isHorizontal only picks the 180-pixel or 220-pixel image size.
     */
    public static void bind(Context context, ProductViewHolder holder, ProductModel product, String searchQuery, boolean isHorizontal) {
        // Read once per bind so the manufacturer name chosen below matches the language at bind
        // time; a language code of "bn" picks the Bengali name, any other code the English one.
        String currentLang = Locale.getDefault().getLanguage();

        // 1. Search Highlighting
        setHighlightedText(holder.tvProductName, product.getName(), searchQuery);
        // The generic name is matched separately, so the query can be highlighted in both fields
        // at once.
        setHighlightedText(holder.tvGenericName, product.getGenericName(), searchQuery);

        // 2. Text Fields
        String productTypeStr = product.getProductType();
        // A null, blank or literal "null" type is shown as the toast_data_parse_err string
        // instead.
        if (productTypeStr == null || productTypeStr.trim().isEmpty() || productTypeStr.equalsIgnoreCase("null")) {
            productTypeStr = context.getString(R.string.toast_data_parse_err);
        }
        holder.tvProductType.setText(productTypeStr);
        // The pack size is concatenated as it is, so a null value shows as "Pack: null".
        holder.tvPackSize.setText("Pack: " + product.getPackSize());
        // Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. 12.5
        // shows as ৳12.50.
        holder.tvSellingPrice.setText("৳" + String.format(Locale.US, "%.2f", product.getSellingPrice()));
        holder.tvMrpPrice.setText("MRP: ৳" + String.format(Locale.US, "%.2f", product.getMrp()));
        // OR-ing the flag keeps the view's other paint flags; the flag is only ever added, never
        // cleared.
        holder.tvMrpPrice.setPaintFlags(holder.tvMrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // 3. Discount Badge
        if (product.getDiscountPercentage() > 0) {
            holder.cardDiscountBadge.setVisibility(View.VISIBLE);
            // One decimal place, e.g. a discount of 10 shows as "10.0% OFF".
            holder.tvDiscountText.setText(String.format(Locale.US, "%.1f", product.getDiscountPercentage()) + "% OFF");
        } else {
            // GONE rather than INVISIBLE frees the badge's space; this branch is needed so a
            // recycled holder does not keep a badge from an earlier product.
            holder.cardDiscountBadge.setVisibility(View.GONE);
        }

        // 4. Stock Logic
        holder.tvStockStatus.setText(product.getStockStatus());
        // Codes 1 and 2 enable the quick-add button on the dark blue background; code 3 greys and
        // disables it. No case matches any other code, so nothing in this block changes for it.
        switch (product.getStockStatusCode()) {
            case 1: // Available
                holder.cardStockBadge.setCardBackgroundColor(Color.parseColor("#E8F5E9"));
                holder.tvStockStatus.setTextColor(Color.parseColor("#2E7D32"));
                holder.btnQuickAddToCart.setCardBackgroundColor(context.getColor(R.color.blue_dark));
                holder.btnQuickAddToCart.setEnabled(true);
                break;
            case 2: // Limited
                holder.cardStockBadge.setCardBackgroundColor(Color.parseColor("#FFF3E0"));
                holder.tvStockStatus.setTextColor(Color.parseColor("#E65100"));
                holder.btnQuickAddToCart.setCardBackgroundColor(context.getColor(R.color.blue_dark));
                holder.btnQuickAddToCart.setEnabled(true);
                break;
            case 3: // Out of stock
                holder.cardStockBadge.setCardBackgroundColor(Color.parseColor("#FFEBEE"));
                holder.tvStockStatus.setTextColor(Color.parseColor("#C62828"));
                holder.btnQuickAddToCart.setCardBackgroundColor(Color.parseColor("#B0BEC5"));
                // A disabled view does not dispatch clicks, so the quick-add listener set below
                // never opens a sheet for a code-3 product.
                holder.btnQuickAddToCart.setEnabled(false);
                break;
        }

        // 5. Optimized Image Loading
        String finalImageUrl = "https://pharmacy.example/media/" + product.getImage();
        // The product's image path is appended to a fixed media base; Glide ties the request to
        // the context's lifecycle and replaces any earlier request on the same ImageView.
        Glide.with(context)
                .load(finalImageUrl)
                .apply(isHorizontal ? HORIZONTAL_IMAGE_OPTS : GRID_IMAGE_OPTS)
                .into(holder.ivProductImage);

        // 6. Take Names
        // Only the manufacturer name is carried into the quick-add sheet.
        String displayManufacturerName = ("bn".equals(currentLang)) ? product.getManufacturerNameBn() : product.getManufacturerNameEn();

        // 7. Event Listeners
        holder.btnQuickAddToCart.setOnClickListener(v -> {
            // Each tap builds a new sheet from the product and manufacturer name captured in this
            // bind call.
            showAddToCartBottomSheet(context, product, displayManufacturerName);
        });

        // 8. Click Listener to Details Activity
        holder.itemView.setOnClickListener(v -> {
            // Extra keys must match those read in ProductDetailActivity.unpackIncomingIntentData;
            // a key renamed on one side only makes the other side fall back to its default.
            Intent intent = new Intent(context, ProductDetailActivity.class);

            intent.putExtra("PRODUCT_ID", product.getId());
            intent.putExtra("CATEGORY_ID", product.getCategoryId());
            intent.putExtra("MANUFACTURER_ID", product.getManufacturerId());

            intent.putExtra("PRODUCT_NAME", product.getName());
            intent.putExtra("PRODUCT_TYPE", product.getProductType());
            intent.putExtra("PRODUCT_PACK", product.getPackSize());
            intent.putExtra("PRODUCT_GENERIC", product.getGenericName());

            intent.putExtra("PRODUCT_MRP", product.getMrp());
            intent.putExtra("PRODUCT_SELLING", product.getSellingPrice());
            intent.putExtra("PRODUCT_DISCOUNT", product.getDiscountPercentage());
            // Stock quantity is sent only here; the detail screen uses it as the upper limit when
            // adding to the cart.
            intent.putExtra("PRODUCT_STOCK", product.getStockQuantity());
            intent.putExtra("PRODUCT_STOCK_STATUS", product.getStockStatus());
            intent.putExtra("PRODUCT_STOCK_STATUS_CODE", product.getStockStatusCode());
            // Only the raw image path is passed; the detail screen prepends the same media base
            // itself.
            intent.putExtra("PRODUCT_IMAGE", product.getImage());

            // Both language variants are sent so the detail screen can pick by its own locale.
            intent.putExtra("CATEGORY_NAME_EN", product.getCategoryNameEn());
            intent.putExtra("CATEGORY_NAME_BN", product.getCategoryNameBn());
            intent.putExtra("MANUFACTURER_NAME_EN", product.getManufacturerNameEn());
            intent.putExtra("MANUFACTURER_NAME_BN", product.getManufacturerNameBn());

            context.startActivity(intent);
        });
    }

    /**
     * Reusable Elegant BottomSheet for Modifying & Buying
     */
    private static void showAddToCartBottomSheet(Context context, ProductModel product, String manufacturerName) {
        // Each call builds a fresh dialog and inflates a fresh layout, so quantity and listeners
        // never carry over between openings.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        // Inflated with a null parent because setContentView on the next line attaches it to the
        // dialog.
        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_sheet_product, null);
        bottomSheetDialog.setContentView(sheetView);

        // Bind Sheet Elements
        ImageView ivSheetProduct = sheetView.findViewById(R.id.ivSheetProduct);
        ImageView ivCloseSheet = sheetView.findViewById(R.id.ivCloseSheet);

        TextView tvSheetProductName = sheetView.findViewById(R.id.tvSheetProductName);
        TextView tvSheetProductType = sheetView.findViewById(R.id.tvSheetProductType);
        TextView tvSheetManufacturer = sheetView.findViewById(R.id.tvSheetManufacturer);
        TextView tvSheetMrpPrice = sheetView.findViewById(R.id.tvSheetMrpPrice);
        TextView tvSheetDiscountBadge = sheetView.findViewById(R.id.tvSheetDiscountBadge);
        TextView tvSheetNetPrice = sheetView.findViewById(R.id.tvSheetNetPrice);
        TextView tvSheetQtyCounter = sheetView.findViewById(R.id.tvSheetQtyCounter);

        MaterialCardView btnSheetMinus = sheetView.findViewById(R.id.btnSheetMinus);
        MaterialCardView btnSheetPlus = sheetView.findViewById(R.id.btnSheetPlus);
        MaterialButton btnSheetBuyNow = sheetView.findViewById(R.id.btnSheetBuyNow);
        MaterialButton btnSheetAddToOrder = sheetView.findViewById(R.id.btnSheetAddToOrder);

        // Inject Dynamic Values into the BottomSheet
        tvSheetProductName.setText(product.getName());
        // Unlike bind, no fallback is applied to the type here, so a null type shows as empty
        // text.
        tvSheetProductType.setText(product.getProductType());
        tvSheetManufacturer.setText(manufacturerName);
        tvSheetMrpPrice.setText("MRP: ৳" + String.format(Locale.US, "%.2f", product.getMrp()));
        tvSheetMrpPrice.setPaintFlags(tvSheetMrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Same Locale.US two-decimal format as the list price, e.g. 45 shows as "Net Price.
        // ৳45.00".
        tvSheetNetPrice.setText("Net Price. ৳" + String.format(Locale.US, "%.2f", product.getSellingPrice()));

        if (product.getDiscountPercentage() > 0) {
            tvSheetDiscountBadge.setVisibility(View.VISIBLE);
            // Lowercase "off" here, e.g. a discount of 10 shows as "10.0% off".
            tvSheetDiscountBadge.setText(String.format(Locale.US, "%.1f", product.getDiscountPercentage()) + "% off");
        } else {
            tvSheetDiscountBadge.setVisibility(View.GONE);
        }

        String finalImageUrl = "https://pharmacy.example/media/" + product.getImage();
        // Always uses the 180-pixel horizontal options, whichever layout opened the sheet.
        Glide.with(context).load(finalImageUrl).apply(HORIZONTAL_IMAGE_OPTS).into(ivSheetProduct);

        // Embedded Quantity Handler Logic
        final int[] sheetQuantity = {CartManager.getInstance().getProductQuantity(product.getId())};
        // A product not yet in the cart (count 0) or a negative count starts the sheet at 1, and
        // the minus button never goes below 1, so the action buttons never send less than 1.
        if (sheetQuantity[0] <= 0) sheetQuantity[0] = 1;
        // %02d pads to at least two digits: 3 shows as 03, 12 as 12, 100 as 100.
        tvSheetQtyCounter.setText(String.format(Locale.US, "%02d", sheetQuantity[0]));

        // The one-element array lets the lambdas change the count, since captured locals must be
        // effectively final; the minus stops at 1.
        btnSheetMinus.setOnClickListener(v -> {
            if (sheetQuantity[0] > 1) {
                sheetQuantity[0]--;
                tvSheetQtyCounter.setText(String.format(Locale.US, "%02d", sheetQuantity[0]));
            }
        });

        btnSheetPlus.setOnClickListener(v -> {
            // No upper limit is applied to the count here.
            sheetQuantity[0]++;
            tvSheetQtyCounter.setText(String.format(Locale.US, "%02d", sheetQuantity[0]));
        });

        // Closing only dismisses; nothing is written to the cart.
        ivCloseSheet.setOnClickListener(v -> bottomSheetDialog.dismiss());

        // Read once when the sheet opens and narrowed to int by the cast.
        int userId = (int) new SessionManager(context).getUserId();

        // Button Action: Add To Order
        btnSheetAddToOrder.setOnClickListener(v -> {
            // The count passed is the sheet's full total, which began at the cart's current count;
            // e.g. cart holds 2, one plus tap sends 3. The toast and dismiss wait for the callback
            // given to updateCartLocally.
            CartManager.getInstance().updateCartLocally(context, userId, product.getId(), sheetQuantity[0], () -> {
                // Shows the product name and the count sent, followed by a fixed message.
                Toast.makeText(context, product.getName() + " (" + sheetQuantity[0] + " Pcs) \u0995\u09be\u09b0\u09cd\u099f\u09c7 \u0986\u09aa\u09a1\u09c7\u099f \u09b9\u09af\u09bc\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show();
                bottomSheetDialog.dismiss();
            });
        });

        // Button Action: Buy Now
        btnSheetBuyNow.setOnClickListener(v -> {
            // Performs the same cart update as Add To Order; it differs only in dismissing before
            // its toast and in the toast text.
            CartManager.getInstance().updateCartLocally(context, userId, product.getId(), sheetQuantity[0], () -> {
                bottomSheetDialog.dismiss();
                Toast.makeText(context, "অর্ডার প্রসেস করা হচ্ছে...", Toast.LENGTH_SHORT).show();
            });
        });

        // The sheet appears only after every view and listener above is set.
        bottomSheetDialog.show();
    }

    /**
     * Colours the first occurrence of query in fullText red. Only fullText is lowercased (with the
     * default locale) before indexOf, so the query has to be lowercase to match; e.g. text "Napa
     * Extra", query "extra" gives start 5, end 10, and the span covers "Extra" in the original
     * casing. A null or empty query, or null text, sets the text unstyled.
     */
    private static void setHighlightedText(TextView textView, String fullText, String query) {
        if (query == null || query.isEmpty() || fullText == null) {
            textView.setText(fullText);
            return;
        }
        String lowerText = fullText.toLowerCase(Locale.getDefault());
        int startIndex = lowerText.indexOf(query);
        if (startIndex != -1) {
            int endIndex = startIndex + query.length();
            Spannable spannable = new SpannableString(fullText);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#C62828")), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable);
        } else {
            // Setting plain text on no match also clears a highlight left from an earlier bind of
            // a recycled view.
            textView.setText(fullText);
        }
    }
}
