/*
 * Shows each chat message as one row whose layout holds both a user bubble and an admin bubble.
 * Binding makes one visible and hides the other according to the sender type. It reads the list
 * that PrescriptionActivity shares with it, so changes appear only after that activity notifies.
 * Images load through Glide, and relative paths are prefixed with the server base.
 */
package com.brivodor.app.Prescription;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.List;

public class PrescriptionAdapter extends RecyclerView.Adapter<PrescriptionAdapter.ViewHolder> {

    private final Context context;
    private final List<PrescriptionChatModel> list;
    /**
     * 16 dp converted once to pixels; at a display density of 2.0 this is 32 px.
     */
    private final float cornerRadius;

    public PrescriptionAdapter(Context context, List<PrescriptionChatModel> list) {
        this.context = context;
        this.list = list;
        this.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16,
            context.getResources().getDisplayMetrics()
        );
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_prescription_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PrescriptionChatModel item = list.get(position);
        // A null entry returns before any view is touched, so the row keeps what its previous
        // binding showed.
        if (item == null) return;

        // The match ignores case, so "USER" counts as the user. Any other value, including null,
        // is drawn as an admin bubble.
        if ("user".equalsIgnoreCase(item.getSenderType())) {
            holder.cardUserBubble.setVisibility(View.VISIBLE);
            holder.cardAdminBubble.setVisibility(View.GONE);

            // The user bubble has a square top-right corner and the other three rounded; the admin
            // shape below mirrors this with a square top-left.
            ShapeAppearanceModel userShape = ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, 0f)
                .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setBottomRightCorner(CornerFamily.ROUNDED, cornerRadius)
                .build();
            holder.cardUserBubble.setShapeAppearanceModel(userShape);

            // The user and admin views are passed separately, so one method fills whichever bubble
            // is visible.
            setupChatBubble(holder.ivUserImage, holder.tvUserText, holder.tvUserTime, item);

        } else {
            holder.cardAdminBubble.setVisibility(View.VISIBLE);
            holder.cardUserBubble.setVisibility(View.GONE);

            ShapeAppearanceModel adminShape = ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, 0f)
                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
                .setBottomLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setBottomRightCorner(CornerFamily.ROUNDED, cornerRadius)
                .build();
            holder.cardAdminBubble.setShapeAppearanceModel(adminShape);

            setupChatBubble(holder.ivAdminImage, holder.tvAdminText, holder.tvAdminTime, item);
        }
    }

    private void setupChatBubble(ShapeableImageView ivImage, TextView tvText, TextView tvTime, PrescriptionChatModel item) {
        tvTime.setText(item.getTime());

        // Each branch sets visibility explicitly because recycled rows may still carry the state
        // of an earlier message.
        if (item.getMessageText() != null && !item.getMessageText().trim().isEmpty()) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(item.getMessageText());
        } else {
            tvText.setVisibility(View.GONE);
        }

        if (item.getImageUrl() != null && !item.getImageUrl().trim().isEmpty()) {
            ivImage.setVisibility(View.VISIBLE);
            // The image gets rounded top corners and square bottom corners.
            ivImage.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
                .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)
                .setBottomLeftCorner(CornerFamily.ROUNDED, 0f)
                .setBottomRightCorner(CornerFamily.ROUNDED, 0f)
                .build());

            // Relative paths are resolved against the server base
            String imageUrl = item.getImageUrl().startsWith("http")
                    ? item.getImageUrl()
                    : "https://api.example/app/php/" + item.getImageUrl();

            // The "http" prefix check also matches https. A value like "uploads/a.jpg" becomes the
            // base plus that path. The placeholder shows until Glide finishes loading.
            Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.loading_barr)
                .into(ivImage);
        } else {
            ivImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return list != null ? list.size() : 0;
    }

    /**
     * Looks up both bubble sets once per inflated row, so binding only switches visibility and
     * content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardAdminBubble, cardUserBubble;
        ShapeableImageView ivAdminImage, ivUserImage;
        TextView tvAdminText, tvAdminTime, tvUserText, tvUserTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cardAdminBubble = itemView.findViewById(R.id.cardAdminBubble);
            cardUserBubble = itemView.findViewById(R.id.cardUserBubble);
            ivAdminImage = itemView.findViewById(R.id.ivAdminImage);
            ivUserImage = itemView.findViewById(R.id.ivUserImage);
            tvAdminText = itemView.findViewById(R.id.tvAdminText);
            tvAdminTime = itemView.findViewById(R.id.tvAdminTime);
            tvUserText = itemView.findViewById(R.id.tvUserText);
            tvUserTime = itemView.findViewById(R.id.tvUserTime);
        }
    }
}
