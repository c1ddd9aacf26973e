/*
 * Shows each AdminPromoModel as a row with its code, a detail line and an expiry/status line, and
 * turns taps on the edit and delete icons into calls on the owning activity's listener. The list
 * is the caller's own object, so the caller changes it and then notifies this adapter.
 */
package com.brivodor.app.Dashboard.Promo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;

import java.util.List;

public class AdminPromoAdapter extends RecyclerView.Adapter<AdminPromoAdapter.ViewHolder> {
    private final Context context;
    private final List<AdminPromoModel> list;
    private final OnPromoActionListener listener;

    /**
     * The activity implements both actions; the adapter only forwards the tapped row's model.
     */
    public interface OnPromoActionListener {
        void onEditPromo(AdminPromoModel promo);
        void onDeletePromo(AdminPromoModel promo);
    }

    public AdminPromoAdapter(Context context, List<AdminPromoModel> list, OnPromoActionListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_promo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AdminPromoModel promo = list.get(position);
        holder.tvCode.setText(promo.getCode());

        // The usage part shows used count over total limit, so 3 uses of a limit of 10 read
        // "3/10".
        String details = "টাইপ: " + promo.getType() + " | রিওয়ার্ড: " + promo.getRewardValue() +
                "\nন্যূনতম অর্ডার: ৳" + promo.getMinOrderAmount() +
                " | ব্যবহৃত: " + promo.getUsedCount() + "/" + promo.getTotalUsageLimit();
        holder.tvDetails.setText(details);

        // Status is upper-cased for display only, so "active" shows as "ACTIVE" in brackets after
        // the date.
        holder.tvExpiry.setText("মেয়াদ: " + promo.getExpiryDate() + " [" + promo.getStatus().toUpperCase() + "]");

        // এডিট বাটনে ক্লিক করলে
        holder.ivEdit.setOnClickListener(v -> listener.onEditPromo(promo));

        // ডিলিট বাটনে ক্লিক করলে
        holder.ivDelete.setOnClickListener(v -> listener.onDeletePromo(promo));
    }

    @Override
    public int getItemCount() { return list.size(); }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCode, tvDetails, tvExpiry;
        ImageView ivEdit, ivDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCode = itemView.findViewById(R.id.tvAdminPromoCode);
            tvDetails = itemView.findViewById(R.id.tvAdminPromoDetails);
            tvExpiry = itemView.findViewById(R.id.tvAdminPromoExpiry);
            ivEdit = itemView.findViewById(R.id.ivEditPromo);
            ivDelete = itemView.findViewById(R.id.ivDeletePromo);
        }
    }
}
