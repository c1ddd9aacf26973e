/*
 * Shows admin product rows in a RecyclerView and lets an admin change each product from bottom
 * sheets. Binding fills each row from the product list, colours any part of the name and generic
 * name that matches the current search text, and wires two taps: the row opens a detail sheet and
 * the menu icon opens an edit/delete sheet. The detail sheet flips status or featured through a
 * POST, and the delete sheet removes a product after confirmation through another POST. Server
 * answers change the shared product list in place and notify only the affected row, while the
 * search text is read on every bind.
 */
package com.brivodor.app.Dashboard.Product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the caller's list and changes that same list when toggle or delete requests succeed, so
 * the caller sees those changes too.
 */
public class AdminProductAdapter extends RecyclerView.Adapter<AdminProductAdapter.ViewHolder> {

    /**
     * Used to inflate rows and sheets, load images, show dialogs and Toasts, reach the Volley
     * queue and start the edit screen.
     */
    private final Context context;
    /**
     * Stored as given, not copied, so set and remove calls on it below also change the caller's
     * list.
     */
    private final List<AdminProductModel> productList;
    /**
     * Read once in the constructor, so a later change of the device language only takes effect in
     * a new adapter.
     */
    private final String currentLang;
    /**
     * Held lowercased and trimmed; an empty value turns highlighting off.
     */
    private String searchText = "";

    public AdminProductAdapter(Context context, List<AdminProductModel> productList) {
        this.context = context;
        this.productList = productList;
        this.currentLang = Locale.getDefault().getLanguage();
    }

    // সার্চ কোয়েরি আপডেট করে হাইলাইট সিঙ্ক করার ট্র্যাপ
    public void updateSearchQuery(String query) {
        // Lowercases with the same default locale that highlightText uses on names, so matching
        // ignores case; for example, " PA " becomes "pa".
        this.searchText = query.toLowerCase(Locale.getDefault()).trim();
        // Rebinds every row so all highlights follow the new query.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_product, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The lambdas below capture this model as it was at bind time, not whatever the list holds
        // when they run.
        AdminProductModel model = productList.get(position);

        // ১. টেক্সট হাইলাইট করার ট্র্যাপ (সার্চ বক্স থেকে টাইপ করা অংশ কালার করে দিবে)
        highlightText(holder.tvAdminProdName, model.getName());
        highlightText(holder.tvAdminGeneric, model.getGenericName());

        // ২. টেবিল কলামগুলো ডাইনামিক বাইন্ডিং
        if ("bn".equals(currentLang)) {
            // Only the label prefix changes with the language; the type value is shown as stored.
            holder.tvAdminProductType.setText("ধরণ: " + model.getProductType());
        } else {
            holder.tvAdminProductType.setText("Type: " + model.getProductType());
        }

        // ৩. ফিন্যান্সিয়াল মেট্রিক্স বাইন্ডিং
        holder.tvAdminProfit.setText(String.format(Locale.US, "Profit: %.2f%%", model.getProfitMarginPercentage()));
        // Locale.US keeps ASCII digits. The low-stock branch below may replace this text.
        holder.tvAdminStock.setText(String.format(Locale.US, "Stock: %d Pcs", model.getStockQuantity()));

        // লো স্টক ওয়ার্নার ট্র্যাপ (কেমিস্ট মালের সংকট হলে রঞ্জিন হাইলাইট করবে)
        if (model.getStockQuantity() <= model.getLowStockAlertLimit()) {
            // The colour is set in both branches because holders are reused, and a red colour left
            // over from another product would otherwise stay. The limit counts as low: stock 5
            // with limit 5 shows "Low Stock: 5 Pcs".
            holder.tvAdminStock.setTextColor(Color.RED);
            holder.tvAdminStock.setText(String.format(Locale.US, "Low Stock: %d Pcs ⚠️", model.getStockQuantity()));
        } else {
            holder.tvAdminStock.setTextColor(Color.parseColor("#424242"));
        }

        // ৪. ডাইনামিক ব্যাজ কালারের ট্র্যাপ (Active = সবুজ, Inactive = লাল)
        if ("active".equalsIgnoreCase(model.getStatus())) {
            holder.tvAdminStatusBadge.setText("Active");
            holder.tvAdminStatusBadge.setBackgroundColor(Color.parseColor("#2E7D32")); // ডার্ক সবুজ
        } else {
            // Reached for any status other than "active" ignoring case, including null, because
            // the literal is the receiver of equalsIgnoreCase.
            holder.tvAdminStatusBadge.setText("Inactive");
            holder.tvAdminStatusBadge.setBackgroundColor(Color.parseColor("#C62828")); // কড়া লাল
        }

        // ৫. ছবির ট্র্যাপ
        String absoluteImagePath = "https://api.shop-admin.example/app/php/" + model.getImage();
        // The stored image name is appended to a fixed server base path, and the launcher icon is
        // shown while the image loads.
        Glide.with(context)
                .load(absoluteImagePath)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.ivAdminProdImg);

        // ৬. আইটেমে ক্লিক করলে আধুনিক বটম শীট ওপেন হওয়ার ট্র্যাপ
        holder.itemView.setOnClickListener(v -> {
            // Toggle and delete find the product's row by its id when the server answers, since
            // the rows may have moved by then.
            showBottomSheetDetails(model);
        });

        // Opens the edit/delete sheet instead of the detail sheet.
        holder.ivActionMenu.setOnClickListener(v -> {
            showActionBottomSheet(model);
        });

    }

    /**
     * Builds a new dialog on every tap and fills it from the captured model. The status line and
     * the timestamps line are also the two triggers that send toggle requests.
     */
    private void showBottomSheetDetails(AdminProductModel model) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        // Inflated without a parent because the dialog takes the view as its content below.
        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_admin_product_bottom_sheet, null);

        // বটম শীটের ফিল্ডগুলোর টেক্সট বাইন্ডিং ট্র্যাপ
        TextView bsProdName = sheetView.findViewById(R.id.bsProdName);
        TextView bsStatus = sheetView.findViewById(R.id.bsStatus);
        TextView bsPurchasePrice = sheetView.findViewById(R.id.bsPurchasePrice);
        TextView bsSellingPrice = sheetView.findViewById(R.id.bsSellingPrice);
        TextView bsMrp = sheetView.findViewById(R.id.bsMrp);
        TextView bsGeneric = sheetView.findViewById(R.id.bsGeneric);
        TextView bsPackSize = sheetView.findViewById(R.id.bsPackSize);
        TextView bsCategory = sheetView.findViewById(R.id.bsCategory);
        TextView bsManufacturer = sheetView.findViewById(R.id.bsManufacturer);

        // ফিন্যান্সিয়াল ও স্টক ফিল্ডগুলোর বাইন্ডিং
        TextView bsDiscount = sheetView.findViewById(R.id.bsDiscount);
        TextView bsProfit = sheetView.findViewById(R.id.bsProfit);
        TextView bsStock = sheetView.findViewById(R.id.bsStock);
        TextView bsAlertLimit = sheetView.findViewById(R.id.bsAlertLimit);
        TextView bsStockStatus = sheetView.findViewById(R.id.bsStockStatus);
        TextView bsSlug = sheetView.findViewById(R.id.bsSlug);
        TextView bsTimestamps = sheetView.findViewById(R.id.bsTimestamps);

        // ডাটা ম্যাপিং ট্র্যাপ
        bsProdName.setText(model.getName());
        bsGeneric.setText("Generic: " + model.getGenericName());
        bsPackSize.setText("Pack Size: " + model.getPackSize() + " (" + model.getProductType() + ")");

        // ক্যাটাগরি এবং কম্পানি ডাইনামিকভাবে ম্যাপ করার ট্র্যাপ
        String catName = "bn".equals(currentLang) ? model.getCategoryNameBn() : model.getCategoryNameEn();
        // The Bengali or English category and manufacturer names are chosen by the language read
        // at construction.
        String manName = "bn".equals(currentLang) ? model.getManufacturerNameBn() : model.getManufacturerNameEn();

        // Both the literal text "null" and empty text fall back to a fixed label.
        bsCategory.setText("Category: " + (catName.equals("null") || catName.isEmpty() ? "Unassigned" : catName));
        bsManufacturer.setText("Company: " + (manName.equals("null") || manName.isEmpty() ? "Unknown Brand" : manName));

        // মূল্য এবং ফিন্যান্সিয়াল মেট্রিক্স ম্যাপ করার ট্র্যাপ
        bsPurchasePrice.setText(String.format(Locale.US, "৳%.2f", model.getPurchasePrice()));
        bsSellingPrice.setText(String.format(Locale.US, "৳%.2f", model.getSellingPrice()));
        bsMrp.setText(String.format(Locale.US, "৳%.2f", model.getMrp()));

        bsDiscount.setText(String.format(Locale.US, "Discount Given: %.2f%%", model.getDiscountPercentage()));
        bsProfit.setText(String.format(Locale.US, "Net Profit Margin: %.2f%%", model.getProfitMarginPercentage()));

        // ইনভেন্টরি ও স্টক ম্যাট্রিক্স বাইন্ডিং
        bsStock.setText(String.format(Locale.US, "Current Stock: %d Pcs", model.getStockQuantity()));
        bsAlertLimit.setText(String.format(Locale.US, "Low Stock Alert Limit: %d Pcs", model.getLowStockAlertLimit()));
        bsStockStatus.setText("Stock Engine Status: " + model.getStockStatus());
        bsSlug.setText("Slug: " + model.getSlug());
        // An isFeatured of 1 shows Featured and any other value shows Normal. This line also acts
        // as the featured toggle.
        bsTimestamps.setText("তৈরি: " + formatDateTime(model.getCreatedAt()) + " | আপডেট: " + formatDateTime(model.getUpdatedAt()) + (model.getIsFeatured() == 1 ? " | [Featured]" : " | [Normal]"));

        // স্ট্যাটাস কালার চেঞ্জ করার ট্র্যাপ
        if ("active".equalsIgnoreCase(model.getStatus())) {
            bsStatus.setText("Active (Click to Toggle)");
            bsStatus.setTextColor(Color.parseColor("#2E7D32"));
        } else {
            bsStatus.setText("Inactive (Click to Toggle)");
            bsStatus.setTextColor(Color.parseColor("#C62828"));
        }

        // ==========================================
        // 🔥 ট্রিগার ১: স্ট্যাটাসে ক্লিক করলে দ্রুত একটিভ/ইন্যাক্টিভ স্কাইরকেট ট্র্যাপ
        // ==========================================
        bsStatus.setOnClickListener(v -> {
            // The sheet closes at once; the list row changes only when the server answers.
            bottomSheetDialog.dismiss(); // অপারেশনের জন্য বটম শীট ডিসমিস করবে

            // বর্তমান স্ট্যাটাসের উল্টোটা ভ্যালুটি ট্র্যাক করবে
            String targetValue = "active".equalsIgnoreCase(model.getStatus()) ? "inactive" : "active";
            executeToggleRequest(model.getId(), "status", targetValue);
        });

        // ==========================================
        // 🔥 ট্রিগার ২: ফিচার্ড / নরমালে ক্লিক করলে ট্র্যাপ
        // ==========================================
        bsTimestamps.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // A featured value of 1 becomes "0" and any other value becomes "1", sent as text.
            String targetValue = (model.getIsFeatured() == 1) ? "0" : "1";
            executeToggleRequest(model.getId(), "is_featured", targetValue);
        });

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into a date, a 12-hour time and a Bengali part-of-day word.
     * Null, empty and "Just Now" come back unchanged, and so does text that fails to parse.
     */
    private String formatDateTime(String dateString) {
        if (dateString == null || dateString.isEmpty() || dateString.equalsIgnoreCase("Just Now")) {
            return dateString; // খালি বা "Just Now" হলে আগের মত থাকবে
        }

        // New formatters are made on every call because SimpleDateFormat keeps mutable state and
        // must not be shared between threads.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy 'ইং'", Locale.US);
        // hh gives 12-hour time, so 18:30 prints as 06:30. The part-of-day word added below tells
        // morning and evening apart.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);

        try {
            Date date = inputFormat.parse(dateString);
            if (date != null) {
                String datePart = dateFormat.format(date); // Output: 01-07-2026 ইং
                String timePart = timeFormat.format(date); // Output: 07:30

                // ক্যালেন্ডার দিয়ে ঘণ্টা থেকে দিনের সময় ডিটেক্ট করার ট্র্যাপ
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The Calendar uses the same default time zone as the formatters, so the hour
                // matches the printed time.
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY); // ২৪ ঘণ্টার ফরম্যাটে ঘণ্টা (Output: 7 or 18)

                // Every hour from 0 to 23 falls into exactly one branch below; for example, hour 3
                // goes to the night branch and hour 12 to the noon branch.
                String pahar = "";

                // বাংলা পাহারা লজিক তৈরি করার ট্র্যাপ (নির্দিষ্ট সময় অনুযায়ী)
                if (hourOfDay >= 4 && hourOfDay < 12) {
                    pahar = "সকাল"; // সকাল ৪টা থেকে দুপুর ১২টার আগ পর্যন্ত
                } else if (hourOfDay >= 12 && hourOfDay < 15) {
                    pahar = "দুপুর"; // দুপুর ১২টা থেকে ৩টা পর্যন্ত
                } else if (hourOfDay >= 15 && hourOfDay < 18) {
                    pahar = "বিকাল"; // বিকাল ৩টা থেকে সন্ধ্যার ৬টা পর্যন্ত
                } else if (hourOfDay >= 18 && hourOfDay < 20) {
                    pahar = "সন্ধ্যা"; // ৬টা থেকে ৮টা পর্যন্ত
                } else {
                    pahar = "রাত"; // রাত ৮টা থেকে ভোর ৪টা পর্যন্ত
                }

                // ৪. তারিখ, সময় ও পাহার মিলিয়ে কালার ছাড়াই ফরম্যাট সাজানো
                return datePart + "   - " + timePart + " " + pahar;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached when parsing throws, or when parse returns null.
        return dateString;
    }

    // ডাটাবেস ফেভারিট এবং স্ট্যাটাস লাইভ সেভ করার ট্র্যাপ
    private void executeToggleRequest(int productId, String type, String targetValue) {
        String url = "https://api.shop-admin.example/app/php/Product/toggle_product_meta.php";

        // A form-encoded POST whose fields come from getParams below. Network errors reach an
        // empty handler, so the list stays as it was.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonRoot = new JSONObject(response);
                        // Only a true "success" leads to any change. A missing key throws
                        // JSONException, which is caught, so no Toast is shown.
                        if (jsonRoot.getBoolean("success")) {
                            Toast.makeText(context, jsonRoot.getString("message"), Toast.LENGTH_SHORT).show();

                            // লোকাল লিস্টের ডাটা ইনিউটবেল ভাবে আপডেট করে দেওয়ার ট্র্যাপ
                            int holderPosition = positionOf(productId);
                            // The Toast has already been shown, but if the product was removed in
                            // the meantime there is no row left to update.
                            if (holderPosition < 0) return;
                            AdminProductModel oldModel = productList.get(holderPosition);
                            // Starts from the list's current entry, not the captured model, so an
                            // earlier toggle of the other field is kept.
                            int newFeatured = oldModel.getIsFeatured();
                            String newStatus = oldModel.getStatus();

                            if ("status".equals(type)) {
                                newStatus = targetValue;
                            } else {
                                // targetValue is "0" or "1" here, as set by the featured trigger.
                                newFeatured = Integer.parseInt(targetValue);
                            }

                            // লাইভ ডাটা ম্যাপিং করে নতুন মডেল ক্রিয়েট করার ট্র্যাপ
                            String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());

                            // Every field is copied except featured, status and updatedAt.
                            // updatedAt is stamped with the device clock in the input pattern so
                            // formatDateTime can parse it.
                            AdminProductModel updatedModel;

                            // The arguments are positional and must follow the constructor's
                            // parameter order exactly.
                            updatedModel = new AdminProductModel(
                                    oldModel.getId(), oldModel.getCategoryId(), oldModel.getManufacturerId(),
                                    oldModel.getName(), oldModel.getPackSize(), oldModel.getGenericName(),
                                    oldModel.getProductType(), oldModel.getMrp(), oldModel.getPurchasePrice(),
                                    oldModel.getSellingPrice(), oldModel.getDiscountPercentage(),
                                    oldModel.getProfitMarginPercentage(), oldModel.getStockQuantity(),
                                    oldModel.getLowStockAlertLimit(), oldModel.getStockStatus(),
                                    oldModel.getStockStatusCode(), oldModel.getSlug(), oldModel.getImage()
                                    , newFeatured, newStatus, oldModel.getCreatedAt(), currentTimestamp,
                                    oldModel.getCategoryNameEn(), oldModel.getCategoryNameBn(),
                                    oldModel.getManufacturerNameEn(), oldModel.getManufacturerNameBn()
                            );

                            // The row is replaced, not the model changed in place, and only that
                            // row is rebound.
                            productList.set(holderPosition, updatedModel);
                            notifyItemChanged(holderPosition);
                        }
                    } catch (JSONException e) {
                    }
                },
                error -> {
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as the POST body; new_value carries the target status text or "0"/"1".
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("product_id", String.valueOf(productId));
                params.put("toggle_type", type);
                params.put("new_value", targetValue);
                return params;
            }
        };

        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * Offers edit and delete for one product; each option closes the sheet first.
     */
    private void showActionBottomSheet(AdminProductModel model) {
        BottomSheetDialog actionSheetDialog = new BottomSheetDialog(context);
        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_admin_product_actions, null);

        TextView tvActionTitle = sheetView.findViewById(R.id.tvActionTitle);
        View btnActionEdit = sheetView.findViewById(R.id.cardActionEdit);
        View btnActionDelete = sheetView.findViewById(R.id.cardActionDelete);
        tvActionTitle.setText(model.getName() + " - পরিচালনা করুন");

        // ১. এডিট / সম্পাদনা করার অপশন
        btnActionEdit.setOnClickListener(v -> {
            actionSheetDialog.dismiss();
            // Opens the product form in update mode with the current values. Prices, stock and
            // alert limit are sent as text, so a price of 12.5 arrives as "12.5", while the ids
            // and the featured flag go as numbers.
            Intent intent = new Intent(context, AddProductActivity.class);

            // অ্যাক্টিভিটিকে এডিট মোডে ওপেন করার সিগন্যাল ট্র্যাপ
            intent.putExtra("IS_UPDATE_MODE", true);
            intent.putExtra("PRODUCT_ID", model.getId());
            intent.putExtra("PROD_NAME", model.getName());
            intent.putExtra("PROD_GENERIC", model.getGenericName());
            intent.putExtra("PROD_PACK", model.getPackSize());
            intent.putExtra("PROD_TYPE", model.getProductType());
            intent.putExtra("PROD_MRP", String.valueOf(model.getMrp()));
            intent.putExtra("PROD_PURCHASE", String.valueOf(model.getPurchasePrice()));
            intent.putExtra("PROD_SELLING", String.valueOf(model.getSellingPrice()));
            intent.putExtra("PROD_STOCK", String.valueOf(model.getStockQuantity()));
            intent.putExtra("PROD_ALERT_LIMIT", String.valueOf(model.getLowStockAlertLimit()));
            intent.putExtra("PROD_STATUS", model.getStatus());
            intent.putExtra("PROD_FEATURED", model.getIsFeatured());
            intent.putExtra("CAT_ID", model.getCategoryId());
            intent.putExtra("MAN_ID", model.getManufacturerId());

            // Nothing in the list changes here.
            context.startActivity(intent);
        });

        // ২. ডিলিট / ডিলিট করার অপশন
        btnActionDelete.setOnClickListener(v -> {
            actionSheetDialog.dismiss();
            // Deletion always goes through the confirmation dialog first.
            showDeleteConfirmDialog(model); // মেইন ডিলিট ডায়ালগ ট্রিগার করবে
        });

        actionSheetDialog.setContentView(sheetView);
        actionSheetDialog.show();
    }

    private void showDeleteConfirmDialog(AdminProductModel model) {
        // The negative button has no listener, so it only closes the dialog.
        new android.app.AlertDialog.Builder(context)
                .setTitle("ওষধ মুছে ফেলার সতর্কতা!")
                .setMessage("আপনি কি নিশ্চিতভাবে '" + model.getName() + "' চিরতরে ডিলিট করতে চান?")
                .setPositiveButton("হ্যাঁ, ডিলিট করুন", (dialog, which) -> {
                    executeDeleteRequestOnServer(model.getId());
                })
                .setNegativeButton("না, থাক", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void executeDeleteRequestOnServer(int productId) {
        String url = "https://api.shop-admin.example/app/php/Product/delete_product.php";

        // Same POST pattern as the toggle request; errors and unreadable answers change nothing.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonRoot = new JSONObject(response);
                        // The position is looked up when the answer arrives, because earlier
                        // removals may have moved the row.
                        int holderPosition = positionOf(productId);
                        // Both a true "success" and a row still present are needed before anything
                        // is removed.
                        if (jsonRoot.getBoolean("success") && holderPosition >= 0) {

                            // আইটেম লিস্ট থেকে বাদ দিয়ে অ্যাডাপ্টার ফ্রেশ করে দেবে
                            productList.remove(holderPosition);
                            notifyItemRemoved(holderPosition);
                            // Rebinds the rows after the removed one so they show their new
                            // positions.
                            notifyItemRangeChanged(holderPosition, productList.size());

                        }
                    } catch (JSONException e) {
                    }
                },
                error -> {
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("product_id", String.valueOf(productId));
                return params;
            }
        };

        VolleySingleton.getInstance(context).getRequestQueue().add(request);
    }

    /**
     * The row that shows the product now, or -1 when it is no longer listed.
     */
    private int positionOf(int productId) {
        // A linear scan that returns the first row with a matching id.
        for (int i = 0; i < productList.size(); i++) if (productList.get(i).getId() == productId) return i;
        return -1;
    }

    /**
     * সার্চ বক্সে টাইপ করা অক্ষরগুলো টেক্সটে লাল রঙে হাইলাইট করে দিবে
     */
    private void highlightText(TextView textView, String originalText) {
        // A null text returns before anything is set on the view.
        if (originalText == null) return;

        // With no query the plain text is set, which also clears highlights left in a reused view.
        if (searchText.isEmpty()) {
            textView.setText(originalText);
            return;
        }

        // Matches are searched in a lowercased copy, while the spans go on the original text so
        // its case is kept.
        String lowerCaseOriginal = originalText.toLowerCase(Locale.getDefault());
        SpannableString spannableString = new SpannableString(originalText);
        int indexOf = lowerCaseOriginal.indexOf(searchText);

        while (indexOf != -1) {
            int endIndex = indexOf + searchText.length();
            // সুপ্রিম এন্ড্রয়েড কালার রেডওয়ার্ড ট্র্যাপ (Red color, flag 33 means exclusive)
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    indexOf,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            // The search resumes at the end of the previous match, so matches never overlap:
            // "Napa" with query "ap" colours positions 1 to 3 and then finds nothing more, and
            // "aaa" with query "aa" colours only the first two letters.
            indexOf = lowerCaseOriginal.indexOf(searchText, endIndex);
        }
        textView.setText(spannableString);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return productList != null ? productList.size() : 0;
    }

    /**
     * Looks up each row's views once so binding does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAdminProdImg,ivActionMenu;
        TextView tvAdminProdName, tvAdminProductType, tvAdminGeneric, tvAdminStock, tvAdminProfit, tvAdminStatusBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAdminProdImg = itemView.findViewById(R.id.ivAdminProdImg);
            // The action menu icon, which opens the edit/delete sheet.
            ivActionMenu=itemView.findViewById(R.id.Action);
            tvAdminProdName = itemView.findViewById(R.id.tvAdminProdName);
            tvAdminGeneric = itemView.findViewById(R.id.tvAdminGeneric);
            tvAdminProductType = itemView.findViewById(R.id.tvAdminProductType);
            tvAdminStock = itemView.findViewById(R.id.tvAdminStock);
            tvAdminProfit = itemView.findViewById(R.id.tvAdminProfit);
            tvAdminStatusBadge = itemView.findViewById(R.id.tvAdminStatusBadge);
        }
    }
}
