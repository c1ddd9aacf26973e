/*
 * Binds manufacturer rows for an admin list and sends each row's edits to the server.
 * onBindViewHolder fills a row from the caller's list and marks the current search text in both
 * names. It also wires two switches that post a single column change through updateFieldOnServer.
 * The options icon opens a sheet that leads either to the edit screen or to a delete confirmation,
 * which calls deleteManufacturerFromServer. Requests go through the shared Volley queue, and their
 * callbacks update the row, the model and the shared list in place.
 */
package com.brivodor.app.Dashboard.Manufacturer;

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
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminManufacturerAdapter extends RecyclerView.Adapter<AdminManufacturerAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list, held by reference, so a removal in the delete handler also changes the
     * caller's list.
     */
    private final List<ManufacturerModel> manufacturerList;
    /**
     * Always lowercased with Locale.ROOT by setSearchQuery; an empty value means no highlighting.
     */
    private String searchQuery = "";

    public AdminManufacturerAdapter(Context context, List<ManufacturerModel> manufacturerList) {
        this.context = context;
        this.manufacturerList = manufacturerList;
    }

    /**
     * Stores the query lowercased so getHighlightedText can compare it with lowercased names; null
     * becomes empty, which turns highlighting off. It redraws every row, since any row's highlight
     * may change.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query != null ? query.toLowerCase(Locale.ROOT) : "";
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but does not attach, as RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_manufacturer, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The listeners below hand their requests this item, not its position, since the list may
        // change before the requests answer.
        ManufacturerModel item = manufacturerList.get(position);

        // ট্রেডমার্ক নাম হাইলাইট সার্চ বাইন্ডিং
        holder.tvAdminCompNameEn.setText(getHighlightedText(item.getNameEn(), searchQuery));
        holder.tvAdminCompNameBn.setText(getHighlightedText(item.getNameBn(), searchQuery));
        holder.tvAdminCompCountry.setText(item.getOriginCountry());

        // প্রোডাক্ট কাউন্ট চিপ সেটআপ
        String statsText = String.format(Locale.getDefault(),
                "টোটাল: %d | অ্যাক্টিভ: %d | ইনেক্টিভ: %d | স্টক: %d",
                item.getTotalProducts(),
                item.getActiveProducts(),
                item.getInactiveProducts(),
                item.getInStockProducts());
        // Four counts from the server, each zero when the payload lacked it; the default locale
        // decides how the digits are formatted.
        holder.tvProductStats.setText(statsText);

        // The stored image value is a path under the backend root; Glide shows the launcher icon
        // until the logo loads.
        String imgUrl = "https://pharma-admin.example/backend/" + item.getImage();
        Glide.with(context).load(imgUrl).placeholder(R.mipmap.ic_launcher).into(holder.ivAdminCompLogo);

        // Bind Toggles
        holder.switchCompStatus.setChecked("active".equalsIgnoreCase(item.getStatus()));
        // The listeners below are click listeners, so these setChecked calls on a recycled row,
        // and those in revertSwitchState, send no request.
        holder.switchCompFeatured.setChecked(item.getIsFeatured() == 1);

        holder.switchCompStatus.setOnClickListener(v -> {
            // By the time a click listener runs, the switch has already toggled, so isChecked is
            // the new value the user chose.
            String newStatus = holder.switchCompStatus.isChecked() ? "active" : "inactive";
            updateFieldOnServer(item.getId(), "status", newStatus, item, holder);
        });

        holder.switchCompFeatured.setOnClickListener(v -> {
            // Sent as the string 1 or 0; on success the callback parses it back to an int for the
            // model.
            String newFeatured = holder.switchCompFeatured.isChecked() ? "1" : "0";
            updateFieldOnServer(item.getId(), "is_featured", newFeatured, item, holder);
        });

        holder.ivAdminCompOptions.setOnClickListener(v -> showActionBottomSheet(item));

        // Opens the product list for this manufacturer, passing its display fields as extras.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ManufacturerProductsActivity.class);
            intent.putExtra("manufacturer_id", item.getId());
            intent.putExtra("manufacturer_name_en", item.getNameEn());
            intent.putExtra("manufacturer_name_bn", item.getNameBn());
            intent.putExtra("manufacturer_logo", item.getImage());
            intent.putExtra("manufacturer_country", item.getOriginCountry());
            intent.putExtra("manufacturer_description", item.getDescription());
            context.startActivity(intent);
        });
    }

    /**
     * Marks every non-overlapping, case-insensitive occurrence of query in text in red. The query
     * must already be lowercased, as setSearchQuery makes it. Matching runs on a lowercased copy
     * while the spans go on the original text, so the original case is kept. Example: text "Acme
     * Acme" with query "acme" gets spans 0–4 and 5–9. In "aaa" the query "aa" marks only 0–2,
     * because the next search starts at the end of the match.
     */
    private CharSequence getHighlightedText(String text, String query) {
        // Null text shows as empty instead of reaching toLowerCase.
        if (text == null) return "";
        if (query == null || query.isEmpty()) return text;
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.ROOT);
        int start = lowerText.indexOf(query);
        while (start >= 0) {
            int end = start + query.length();
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#DC2626")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = lowerText.indexOf(query, end);
        }
        return spannable;
    }

    private void showActionBottomSheet(ManufacturerModel item) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        View sheetView = LayoutInflater.from(context).inflate(R.layout.layout_manufacturer_actions, null);
        bottomSheetDialog.setContentView(sheetView);

        TextView tvTitle = sheetView.findViewById(R.id.tvSheetTitle);
        View btnEdit = sheetView.findViewById(R.id.btnEditCategory);
        View btnDelete = sheetView.findViewById(R.id.btnDeleteCategory);

        tvTitle.setText(item.getNameEn() + " - পরিচালনা করুন");

        btnEdit.setOnClickListener(v -> {
            // Each button closes the sheet first, so it is not left open behind the next screen or
            // dialog.
            bottomSheetDialog.dismiss();
            // Opens the add form in edit mode, passing every editable field as an extra to prefill
            // it, including priority and the image path.
            Intent intent = new Intent(context, AddManufacturerActivity.class);
            intent.putExtra("is_edit_mode", true);
            intent.putExtra("manufacturer_id", item.getId());
            intent.putExtra("name_en", item.getNameEn());
            intent.putExtra("name_bn", item.getNameBn());
            intent.putExtra("origin_country", item.getOriginCountry());
            intent.putExtra("priority", item.getPriority());
            intent.putExtra("description", item.getDescription());
            intent.putExtra("status", item.getStatus());
            intent.putExtra("is_featured", item.getIsFeatured());
            intent.putExtra("image_url", item.getImage());
            context.startActivity(intent);
        });

        btnDelete.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            showDeleteConfirmationDialog(item);
        });

        bottomSheetDialog.show();
    }

    /**
     * Not cancelable, so only the two buttons close it. The positive button starts the delete
     * request and closes the dialog at once, without waiting for the answer.
     */
    private void showDeleteConfirmationDialog(ManufacturerModel item) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("কোম্পানি ডিলিট")
                .setMessage("আপনি কি নিশ্চিতভাবে '" + item.getNameEn() + "' কোম্পানিটি ডিলিট করতে চান?")
                .setCancelable(false)
                .setPositiveButton("হ্যাঁ, মুছে ফেলুন", (dialog, which) -> {
                    deleteManufacturerFromServer(item.getId(), item);
                    dialog.dismiss();
                })
                .setNegativeButton("না, থাক", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Posts the id. On a success answer the row is removed from the shared list and the adapter is
     * notified; otherwise only the server's message is shown. A reply that is not JSON is only
     * logged, and a network failure shows a toast.
     */
    private void deleteManufacturerFromServer(int manufacturerId, ManufacturerModel item) {
        String url = "https://pharma-admin.example/backend/Manufacturer/delete_manufacturer.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // The row is looked up now, since an earlier delete or a reload may have
                        // moved it.
                        int position = manufacturerList.indexOf(item);
                        // A position of -1 means the item has already left the list, so nothing is
                        // removed even when the server reports success.
                        if (jsonObject.getBoolean("success") && position >= 0) {
                            manufacturerList.remove(position);
                            notifyItemRemoved(position);
                            // Rebinds the rows after the removed one.
                            notifyItemRangeChanged(position, manufacturerList.size());
                            Toast.makeText(context, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(context, "নেটওয়ার্ক প্রবলেম!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley sends these entries as form fields in the POST body.
                params.put("manufacturer_id", String.valueOf(manufacturerId));
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        VolleySingleton.getInstance(context).getRequestQueue().add(stringRequest);
    }

    /**
     * Posts one column name and its new value for a manufacturer. The model is written only after
     * the server reports success, so until then it still holds the old value. revertSwitchState
     * reads that old value to undo the switch on a false success flag, an unparsable reply or a
     * network error. Example: turning status on sends status=active; if the server answers success
     * false, the switch goes back to off because the model still says inactive.
     */
    private void updateFieldOnServer(int manufacturerId, String columnName, String columnValue, ManufacturerModel updatedItem, ViewHolder holder) {
        String url = "https://pharma-admin.example/backend/Manufacturer/toggle_manufacturer_fields.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("success")) {
                            // Keeps the model in step with the switch, so a later rebind of this
                            // row shows the new value.
                            if ("status".equals(columnName)) updatedItem.setStatus(columnValue);
                            else if ("is_featured".equals(columnName)) updatedItem.setIsFeatured(Integer.parseInt(columnValue));
                            Toast.makeText(context, "সফলভাবে আপডেট হয়েছে", Toast.LENGTH_SHORT).show();
                        } else revertSwitchState(columnName, holder, updatedItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        revertSwitchState(columnName, holder, updatedItem);
                    }
                },
                error -> revertSwitchState(columnName, holder, updatedItem)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("manufacturer_id", String.valueOf(manufacturerId));
                params.put("column_name", columnName);
                params.put("column_value", columnValue);
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        VolleySingleton.getInstance(context).getRequestQueue().add(stringRequest);
    }

    /**
     * Sets the switch from the model instead of flipping it, so it lands on the last confirmed
     * value whatever the switch shows now.
     */
    private void revertSwitchState(String columnName, ViewHolder holder, ManufacturerModel item) {
        Toast.makeText(context, "আপডেট ব্যর্থ হয়েছে!", Toast.LENGTH_SHORT).show();
        if ("status".equals(columnName)) holder.switchCompStatus.setChecked("active".equalsIgnoreCase(item.getStatus()));
        else if ("is_featured".equals(columnName)) holder.switchCompFeatured.setChecked(item.getIsFeatured() == 1);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return manufacturerList != null ? manufacturerList.size() : 0;
    }

    /**
     * Looks up the row's views once, when the row is created, so each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAdminCompLogo, ivAdminCompOptions;
        TextView tvAdminCompNameEn, tvAdminCompNameBn, tvAdminCompCountry, tvProductStats;
        SwitchCompat switchCompStatus, switchCompFeatured;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAdminCompLogo = itemView.findViewById(R.id.ivAdminCompLogo);
            ivAdminCompOptions = itemView.findViewById(R.id.ivAdminCompOptions);
            tvAdminCompNameEn = itemView.findViewById(R.id.tvAdminCompNameEn);
            tvAdminCompNameBn = itemView.findViewById(R.id.tvAdminCompNameBn);
            tvAdminCompCountry = itemView.findViewById(R.id.tvAdminCompCountry);
            tvProductStats = itemView.findViewById(R.id.tvProductStats);
            switchCompStatus = itemView.findViewById(R.id.switchCompStatus);
            switchCompFeatured = itemView.findViewById(R.id.switchCompFeatured);
        }
    }
}
