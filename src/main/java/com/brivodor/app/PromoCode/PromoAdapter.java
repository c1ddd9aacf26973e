/*
 * Shows PromoModel items as rows and copies a row's code to the clipboard when it is tapped. The
 * list is the caller's own object and is not copied, and getItemCount reads its current size. The
 * caller must therefore call a notify method after every change.
 */
package com.brivodor.app.PromoCode;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;

import java.util.List;

public class PromoAdapter extends RecyclerView.Adapter<PromoAdapter.ViewHolder> {

    private final Context context;
    private final List<PromoModel> list;

    public PromoAdapter(Context context, List<PromoModel> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout parameters but not attached
        // (false), because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_promo_code, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PromoModel promo = list.get(position);
        holder.tvPromoCode.setText(promo.getCode());
        // The minimum order value is appended to a fixed label exactly as received, with no number
        // formatting.
        holder.tvPromoDesc.setText("\u09a8\u09cd\u09af\u09c2\u09a8\u09a4\u09ae \u0985\u09b0\u09cd\u09a1\u09be\u09b0: \u09f3" + promo.getMinOrder());
        holder.tvPromoExpiry.setText("\u09ae\u09c7\u09df\u09be\u09a6 \u09b6\u09c7\u09b7: " + promo.getExpiryDate());

        // The button and the whole row both copy the same code. The listeners are set again on
        // every bind, so a recycled row always copies its current item's code.
        holder.btnCopyCode.setOnClickListener(v -> copyCodeToClipboard(promo.getCode()));
        holder.itemView.setOnClickListener(v -> copyCodeToClipboard(promo.getCode()));
    }

    private void copyCodeToClipboard(String code) {
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Promo Code", code);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(context, "\u0995\u09cb\u09a1\u099f\u09bf \u0995\u09aa\u09bf \u09b9\u09df\u09c7\u099b\u09c7: " + code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPromoCode, tvPromoDesc, tvPromoExpiry;
        MaterialButton btnCopyCode;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPromoCode = itemView.findViewById(R.id.tvPromoCode);
            tvPromoDesc = itemView.findViewById(R.id.tvPromoDesc);
            tvPromoExpiry = itemView.findViewById(R.id.tvPromoExpiry);
            btnCopyCode = itemView.findViewById(R.id.btnCopyCode);
        }
    }
}
