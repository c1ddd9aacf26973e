/*
 * Binds each CategoryModel of a shared list to an admin row showing both names, an image loaded
 * from the backend, and two switches for active status and featured flag. Flipping a switch posts
 * that one column to the backend. The model is written only when the server answers success; on
 * any failure the switch is reset from the still-unchanged model. The options icon opens a bottom
 * sheet that either starts AddCategoryActivity with the category's fields or, after a confirmation
 * dialog, posts a delete and drops the row once the server agrees. The list is the caller's own
 * object, so removals here change it for the caller too.
 */
package com.brivodor.app.Dashboard.Category;

import android.content.Context;
import android.content.Intent;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminCategoryAdapter extends RecyclerView.Adapter<AdminCategoryAdapter.ViewHolder> {

    private final Context context;
    /**
     * Stored by reference exactly as passed in; the delete path removes entries from this same
     * list object.
     */
    private final List<CategoryModel> categoryList;

    public AdminCategoryAdapter(Context context, List<CategoryModel> categoryList) {
        this.context = context;
        this.categoryList = categoryList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryModel category = categoryList.get(position);

        holder.tvAdminCatNameEn.setText(category.getNameEn());
        holder.tvAdminCatNameBn.setText(category.getNameBn());

        // The model's image value is appended to the backend base address, so it must be a path
        // relative to that folder. Glide shows the launcher icon until the load completes.
        String fullImageUrl = "https://shop.example/backend/" + category.getImage();
        Glide.with(context)
                .load(fullImageUrl)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.ivAdminCatImage);

        // ট্র্যাপ ১: অ্যাক্টিভ/ইনঅ্যাক্টিভ সুইচের সঠিক স্টেট লোড করা
        holder.switchStatus.setChecked("active".equalsIgnoreCase(category.getStatus()));

        // ট্র্যাপ ২: ফিচার সুইচের সঠিক স্টেট লোড করা
        holder.switchFeatured.setChecked(category.getIsFeatured() == 1);

        // ট্র্যাপ ৩: একটিভ স্ট্যাটাস সুইচে যখন ক্লিক করবে (ডাটাবেস আপডেটের জন্য)
        holder.switchStatus.setOnClickListener(v -> {
            // The switch has already flipped when its click listener runs, so isChecked gives the
            // new state: turning an active row off sends "inactive". Setting the switch from code
            // during binding does not fire click listeners, so binding a row never sends a
            // request.
            String newStatus = holder.switchStatus.isChecked() ? "active" : "inactive";
            // The response callback updates this category itself, wherever its row is by then.
            updateFieldOnServer(category.getId(), "status", newStatus, category, holder);
        });

        // ট্র্যাপ ৪: ফিচার সুইচে যখন ক্লিক করবে (ডাটাবেস আপডেটের জন্য)
        holder.switchFeatured.setOnClickListener(v -> {
            // Featured travels as the text "1" or "0"; the success branch parses it back into the
            // model's int.
            String val = holder.switchFeatured.isChecked() ? "1" : "0";
            updateFieldOnServer(category.getId(), "is_featured", val, category, holder);
        });

        // --- থ্রি-ডট মেনুতে ক্লিক করলে এডিট/ডিলিট বটম শিট উঠবে ---
        holder.ivAdminCatOptions.setOnClickListener(v -> {
            // The bound model is captured here, so the sheet acts on this row's category rather
            // than on a position.
            showActionBottomSheet(category);
        });
    }

    // --- সুইচ আপডেট করার কমন ফাংশন ---
    private void updateFieldOnServer(int categoryId, String columnName, String columnValue, CategoryModel cat, ViewHolder holder) {
        // Posts one column change for one category. columnName is either "status" or
        // "is_featured", and it selects both the model setter on success and the switch restored
        // on failure.
        String url = "https://shop.example/backend/Category/toggle_category_fields.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // getBoolean throws when "success" is missing or not a boolean, which lands in the
                // catch below and restores the switch just like a refusal.
                if (json.getBoolean("success")) {
                    // লোকাল মডেল ডাটা আপডেট করা
                    if ("status".equals(columnName)) {
                        cat.setStatus(columnValue);
                    } else if ("is_featured".equals(columnName)) {
                        // columnValue comes from the featured switch as "1" or "0", so this parse
                        // gets only those two values.
                        cat.setIsFeatured(Integer.parseInt(columnValue));
                    }
                    Toast.makeText(context, "সফলভাবে আপডেট করা হয়েছে", Toast.LENGTH_SHORT).show();
                } else {
                    // Shows the server's message when the reply has one, otherwise the generic
                    // failure text.
                    Toast.makeText(context, json.optString("message", "আপডেট করা যায়নি!"), Toast.LENGTH_SHORT).show();
                    // ব্যর্থ হলে আগের অবস্থায় ফিরিয়ে নেওয়া
                    revertSwitchState(columnName, holder, cat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                revertSwitchState(columnName, holder, cat);
            }
        }, error -> {
            // Any Volley error, including timeouts and error status codes, shows the network toast
            // and puts the switch back.
            Toast.makeText(context, "নেটওয়ার্ক কানেকশন ফেইল!", Toast.LENGTH_SHORT).show();
            revertSwitchState(columnName, holder, cat);
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body, with the numeric id converted to text.
                Map<String, String> params = new HashMap<>();
                params.put("category_id", String.valueOf(categoryId));
                params.put("column_name", columnName);
                params.put("column_value", columnValue);
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        // The request runs asynchronously on the shared queue, so the row may have been scrolled
        // or rebound before either callback runs.
        VolleySingleton.getInstance(context).getRequestQueue().add(stringRequest);
    }

    // আপডেট ফেইল করলে সুইচটি অফ বা অন করে দেওয়ার নিরাপদ ফাংশন
    private void revertSwitchState(String columnName, ViewHolder holder, CategoryModel cat) {
        // Because the model changes only on success, it still holds the value from before the
        // click. For example, a featured row switched off and then refused still has isFeatured 1,
        // so the switch goes back on.
        if ("status".equals(columnName)) {
            holder.switchStatus.setChecked("active".equalsIgnoreCase(cat.getStatus()));
        } else if ("is_featured".equals(columnName)) {
            holder.switchFeatured.setChecked(cat.getIsFeatured() == 1);
        }
    }

    // =========================================================================
    // --- BottomSheetDialog দিয়ে অ্যাকশন মেনু ---
    // =========================================================================
    private void showActionBottomSheet(CategoryModel category) {
        // A new sheet and view are built on every tap; nothing is reused between openings.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View sheetView = inflater.inflate(R.layout.layout_category_actions, null);

        bottomSheetDialog.setContentView(sheetView);

        TextView tvSheetTitle = sheetView.findViewById(R.id.tvSheetTitle);
        View btnEdit = sheetView.findViewById(R.id.btnEditCategory);
        View btnDelete = sheetView.findViewById(R.id.btnDeleteCategory);

        tvSheetTitle.setText(category.getNameEn() + " - পরিচালনা করুন");

        // ট্র্যাপ ১: এডিট অপশনে ক্লিক করলে এডিট মোডে AddCategoryActivity-তে নিয়ে যাবে
        btnEdit.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // The extras carry the current values for edit mode; image_url is the raw image value
            // from the model, not the full address built for Glide.
            Intent intent = new Intent(context, AddCategoryActivity.class);
            intent.putExtra("is_edit_mode", true);
            intent.putExtra("category_id", category.getId());
            intent.putExtra("name_en", category.getNameEn());
            intent.putExtra("name_bn", category.getNameBn());
            intent.putExtra("image_url", category.getImage());
            context.startActivity(intent);
        });

        // ট্র্যাপ ২: ডিলিট অপশনে ক্লিক করলে ডিলিট ডায়ালগ ওপেন হবে
        btnDelete.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // The sheet is dismissed first so the confirmation dialog never stacks on top of it.
            showDeleteConfirmationDialog(category);
        });

        bottomSheetDialog.show();
    }

    // =========================================================================
    // --- MaterialAlertDialog দিয়ে সেফ ডিলিট কনফার্মেশন ---
    // =========================================================================
    private void showDeleteConfirmationDialog(CategoryModel category) {
        // With setCancelable(false), back presses and outside taps do not close this dialog; only
        // its two buttons do.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("ক্যাটাগরি ডিলিট ট্র্যাপ")
                .setMessage("আপনি কি নিশ্চিতভাবে '" + category.getNameEn() + "' ক্যাটাগরিটি ডিলিট করতে চান? এর ভেতরের সব প্রোডাক্ট কিন্তু হাইড হয়ে যেতে পারে!")
                .setCancelable(false)
                .setPositiveButton("হ্যাঁ, মুছে ফেলুন", (dialog, which) -> {
                    // Only queues the request; the row stays in the list until the server answers.
                    deleteCategoryFromServer(category.getId(), category);
                    dialog.dismiss();
                })
                .setNegativeButton("না, থাক", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    // --- ডিলিট এপিআই কল করার ফাংশন ---
    private void deleteCategoryFromServer(int categoryId, CategoryModel category) {
        // Deletion is server-first: nothing changes locally until a reply arrives, and a network
        // error only shows a toast.
        String url = "https://shop.example/backend/Category/delete_category.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // The row is removed locally only after the server reports success. On failure the
                // list is left unchanged.
                // The row is looked up now, since an earlier delete or a reload may have moved it.
                int position = categoryList.indexOf(category);
                // indexOf compares with equals, which CategoryModel does not override, so only the
                // very same instance matches. After a reload has filled the list with fresh
                // objects the lookup gives -1 and nothing is removed. A success with no match
                // falls to the else branch and only shows the message.
                if (json.getBoolean("success") && position >= 0) {
                    // সফল হলে লিস্ট থেকে ডিলিট করে এবং অ্যানিমেশনসহ রিফ্রেশ করে দেওয়া
                    categoryList.remove(position);
                    // This rebinds every row after the removed one.
                    notifyItemRemoved(position);
                    // The second argument is an item count. Passing the new size starts at the
                    // removed position and covers every shifted row; for example, deleting index 2
                    // of five items leaves four.
                    notifyItemRangeChanged(position, categoryList.size());
                    Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, json.optString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply is only logged: the list is untouched and the user sees no
                // message.
                e.printStackTrace();
            }
        }, error -> Toast.makeText(context, "নেটওয়ার্ক প্রবলেম!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category_id", String.valueOf(categoryId));
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };

        VolleySingleton.getInstance(context).getRequestQueue().add(stringRequest);
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null list, so an adapter built without data shows no rows instead of
        // throwing.
        return categoryList != null ? categoryList.size() : 0;
    }

    /**
     * Looks up each row's views once when the holder is created, so binding only assigns values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAdminCatImage, ivAdminCatOptions;
        TextView tvAdminCatNameEn, tvAdminCatNameBn;
        SwitchCompat switchStatus, switchFeatured;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAdminCatImage = itemView.findViewById(R.id.ivAdminCatImage);
            ivAdminCatOptions = itemView.findViewById(R.id.ivAdminCatOptions);
            tvAdminCatNameEn = itemView.findViewById(R.id.tvAdminCatNameEn);
            tvAdminCatNameBn = itemView.findViewById(R.id.tvAdminCatNameBn);
            switchStatus = itemView.findViewById(R.id.switchStatus);
            switchFeatured = itemView.findViewById(R.id.switchFeatured);
        }
    }
}
