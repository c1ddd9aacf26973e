package com.brivodor.app.Dashboard.Banner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

/**
 * Binds AdminBannerModel rows to item_admin_banner and hands edit, delete and status toggles to
 * the listener. The adapter never removes rows or calls the backend itself.
 */
public class AdminBannerAdapter extends RecyclerView.Adapter<AdminBannerAdapter.ViewHolder> {

    private final Context context;
    private final List<AdminBannerModel> bannerList;
    private final OnBannerActionListener listener;

    /**
     * For onStatusChanged, the listener must run onComplete once the new status is stored. Until
     * it runs or the row is rebound, the switch stays disabled; the model keeps its old status.
     */
    public interface OnBannerActionListener {
        // ব্যাকএন্ডে সফলভাবে সংরক্ষিত হলে UI আপডেটের জন্য callback
        void onStatusChanged(AdminBannerModel banner, boolean isActive, Runnable onComplete);
        void onDeleteClick(AdminBannerModel banner, int position);
        void onEditClick(AdminBannerModel banner);
    }

    public AdminBannerAdapter(Context context, List<AdminBannerModel> bannerList, OnBannerActionListener listener) {
        this.context = context;
        this.bannerList = bannerList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_admin_banner, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Reads the holder's current adapter position and skips binding when the holder has none.
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;

        AdminBannerModel banner = bannerList.get(pos);
        if (banner == null) return;

        // ── টেক্সট বাইন্ডিং ──────────────────────────────────────────────────
        holder.tvAdminBannerTitle.setText(banner.getTitle());
        holder.tvAdminBannerTarget.setText(banner.getTargetDetails());
        // The sort order value is shown as is after the label prefix.
        holder.tvAdminBannerOrder.setText("সিরিয়াল নম্বর: " + banner.getSortOrder());

        // ── ইমেজ লোড ─────────────────────────────────────────────────────────
        Glide.with(context)
                .load("https://backend.example/app/php/" + banner.getImage())
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.ivAdminBanner);

        // ── স্ট্যাটাস সুইচ ও লেবেল ───────────────────────────────────────────
        boolean isActive = banner.getStatus().equalsIgnoreCase("active");
        // Clears the listener before setChecked, so restoring a recycled row's stored state does
        // not send a status change.
        holder.switchBannerStatus.setOnCheckedChangeListener(null);
        holder.switchBannerStatus.setChecked(isActive);
        // A rebind after a failed or finished status request enables the switch again.
        holder.switchBannerStatus.setEnabled(true);
        updateStatusLabel(holder.tvSwitchLabel, isActive);

        holder.switchBannerStatus.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            compoundButton.setEnabled(false); // ব্যাকএন্ড কল চলাকালীন আর ক্লিক কাজ করবে না
            // The model and label are updated only inside onComplete, never straight from the
            // switch.
            listener.onStatusChanged(banner, isChecked, () -> {
                // ব্যাকএন্ড সফল হলে UI এবং লেবেল আপডেট
                // Writes lowercase "active" or "inactive", which the case-insensitive check above
                // reads back when the row is bound again. The banner's row is rebound wherever it
                // is now, since this holder may show another banner by the time the reply comes.
                banner.setStatus(isChecked ? "active" : "inactive");
                int now = bannerList.indexOf(banner);
                if (now >= 0) notifyItemChanged(now);
            });
        });

        // ── এডিট ──────────────────────────────────────────────────────────────
        holder.btnAdminBannerEdit.setOnClickListener(v -> listener.onEditClick(banner));

        // ── ডিলিট – কনফার্মেশন ডায়ালগ সহ ─────────────────────────────────────
        holder.btnAdminBannerDelete.setOnClickListener(v -> {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("ব্যানার মুছে ফেলার কনফার্মেশন")
                    .setMessage("আপনি কি নিশ্চিতভাবে '" + banner.getTitle() + "' ব্যানারটি মুছে ফেলতে চান? এটি সার্ভার থেকে চিরতরে মুছে যাবে।")
                    .setCancelable(false)
                    .setPositiveButton("হ্যাঁ, মুছুন", (dialog, which) -> {
                        // The position is re-read at click time, since earlier deletes shift the rows.
                        listener.onDeleteClick(banner, holder.getBindingAdapterPosition());
                    })
                    .setNegativeButton("না, থাক", (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }

    /**
     * Active / Inactive লেবেল এবং রঙ আপডেট করে।
     */
    private void updateStatusLabel(TextView label, boolean isActive) {
        if (isActive) {
            label.setText("Active");
            label.setTextColor(Color.parseColor("#2E7D32")); // Green
        } else {
            label.setText("Inactive");
            label.setTextColor(Color.parseColor("#C62828")); // Red
        }
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() { return bannerList != null ? bannerList.size() : 0; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAdminBanner;
        TextView tvAdminBannerTitle, tvAdminBannerTarget, tvAdminBannerOrder, tvSwitchLabel;
        MaterialSwitch switchBannerStatus;
        MaterialButton btnAdminBannerEdit, btnAdminBannerDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAdminBanner        = itemView.findViewById(R.id.ivAdminBanner);
            tvAdminBannerTitle   = itemView.findViewById(R.id.tvAdminBannerTitle);
            tvAdminBannerTarget  = itemView.findViewById(R.id.tvAdminBannerTarget);
            tvAdminBannerOrder   = itemView.findViewById(R.id.tvAdminBannerOrder);
            tvSwitchLabel        = itemView.findViewById(R.id.tvSwitchLabel);
            switchBannerStatus   = itemView.findViewById(R.id.switchBannerStatus);
            btnAdminBannerEdit   = itemView.findViewById(R.id.btnAdminBannerEdit);
            btnAdminBannerDelete = itemView.findViewById(R.id.btnAdminBannerDelete);
        }
    }
}
