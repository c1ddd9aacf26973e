/*
 * Binds support contacts to admin list rows that show the title, the WhatsApp number, the email
 * and a status switch. The adapter does no server work itself: switch flips and row taps go to the
 * OnSupportListener that the owning screen supplies.
 */
package com.brivodor.app.Dashboard.Support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.List;

public class AdminSupportAdapter extends RecyclerView.Adapter<AdminSupportAdapter.SupportViewHolder> {
    /**
     * The constructor stores the list by reference without copying it, so the owner's in-place
     * changes show up after a notify.
     */
    private List<SupportModel> list;
    private Context context;
    private OnSupportListener listener;

    /**
     * onStatusChanged receives the switch's new checked state along with the row's model.
     */
    public interface OnSupportListener {
        void onStatusChanged(SupportModel model, boolean isActive);
        void onItemClick(SupportModel model);
    }

    public AdminSupportAdapter(Context context, List<SupportModel> list, OnSupportListener listener) {
        this.context = context; this.list = list; this.listener = listener;
    }

    @NonNull @Override
    public SupportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_admin_support, parent, false);
        return new SupportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SupportViewHolder holder, int position) {
        SupportModel model = list.get(position);
        holder.tvTitle.setText(model.getTitle());
        holder.tvDetails.setText("WA: " + model.getWhatsappNumber() + " | Email: " + model.getEmail());

        // The listener is removed before setChecked because holders are recycled: otherwise the
        // previous item's listener would fire for this row and send a status update the admin
        // never made.
        holder.switchStatus.setOnCheckedChangeListener(null);
        // Any status other than "active", in any letter case, shows the switch as off, for example
        // "Inactive" or null.
        boolean isActive = "active".equalsIgnoreCase(model.getStatus());
        holder.switchStatus.setChecked(isActive);

        holder.switchStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The lambda captures the model of this bind, so a recycled row reports the item it
            // currently shows.
            if (listener != null) listener.onStatusChanged(model, isChecked);
        });

        holder.itemView.setOnClickListener(v -> { if (listener != null) listener.onItemClick(model); });
    }

    @Override
    public int getItemCount() { return list.size(); }

    public static class SupportViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDetails;
        MaterialSwitch switchStatus;
        public SupportViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvAdminSupportTitle);
            tvDetails = itemView.findViewById(R.id.tvAdminSupportDetails);
            switchStatus = itemView.findViewById(R.id.switchSupportStatus);
        }
    }
}
