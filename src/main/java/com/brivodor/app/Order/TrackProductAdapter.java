/*
 * Binds each TrackProductModel of a tracked order to one row of item_track_product. A row shows
 * name, generic name, quantity, optional pack size, line totals and an image loaded with Glide.
 * The list is taken as given in the constructor and never changed here, so the activity swaps in a
 * new adapter for new data. Rows are recycled, so onBindViewHolder sets the visibility of each
 * optional view in both branches.
 */
package com.brivodor.app.Order;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

public class TrackProductAdapter extends RecyclerView.Adapter<TrackProductAdapter.ViewHolder> {
    private final Context context;
    /**
     * Kept by reference, and both getItemCount and binding read it directly.
     */
    private final List<TrackProductModel> productList;

    public TrackProductAdapter(Context context, List<TrackProductModel> productList) {
        this.context = context;
        this.productList = productList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_track_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackProductModel model = productList.get(position);

        holder.tvName.setText(model.getProductName());
        holder.tvGeneric.setText(model.getGenericName());

        // Formatted with Locale.US so the quantity digits do not follow the device locale.
        holder.tvQty.setText(String.format(Locale.US, "Qty: %d", model.getQuantity()));

        // Pack size is shown only when present. The else branch hides it so a recycled row does
        // not keep an earlier item's pack.
        if (model.getPackSize() != null && !model.getPackSize().isEmpty()) {
            holder.tvPack.setVisibility(View.VISIBLE);
            holder.tvPack.setText(model.getPackSize());
        } else {
            holder.tvPack.setVisibility(View.GONE);
        }

        // Prices are per unit and are multiplied by quantity for the line total, e.g. offer price
        // 45.50 and quantity 3 give 136.50, shown as ৳136.50.
        double totalOfferPrice = model.getOfferPrice() * model.getQuantity();
        double totalMrpPrice = model.getMrp() * model.getQuantity();

        holder.tvOfferPrice.setText(String.format(Locale.US, "৳%.2f", totalOfferPrice));

        // The MRP and the badge appear only for a positive discount percent. Zero or a negative
        // value hides both.
        if (model.getDiscountPercent() > 0) {
            holder.tvDiscountBadge.setVisibility(View.VISIBLE);
            holder.tvDiscountBadge.setText(String.format(Locale.US, "%d%% OFF", model.getDiscountPercent()));

            holder.tvMrp.setVisibility(View.VISIBLE);
            holder.tvMrp.setText(String.format(Locale.US, "৳%.2f", totalMrpPrice));
            // OR keeps the view's other paint flags, and setting the strike flag again on a reused
            // row changes nothing.
            holder.tvMrp.setPaintFlags(holder.tvMrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.tvDiscountBadge.setVisibility(View.GONE);
            holder.tvMrp.setVisibility(View.GONE);
        }

        // The launcher icon stands in while the image loads and again if loading fails.
        Glide.with(context)
                .load(model.getProductImage())
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.ivProduct);
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Holds a row's views, looked up once per inflated row so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProduct;
        TextView tvName, tvGeneric, tvPack, tvDiscountBadge, tvOfferPrice, tvMrp, tvQty;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProduct = itemView.findViewById(R.id.ivTrackProduct);
            tvName = itemView.findViewById(R.id.tvTrackProductName);
            tvGeneric = itemView.findViewById(R.id.tvTrackProductGeneric);
            tvPack = itemView.findViewById(R.id.tvTrackProductPack);
            tvDiscountBadge = itemView.findViewById(R.id.tvTrackProductDiscountBadge);
            tvOfferPrice = itemView.findViewById(R.id.tvTrackOfferPrice);
            tvMrp = itemView.findViewById(R.id.tvTrackMrpPrice);
            tvQty = itemView.findViewById(R.id.tvTrackProductQty);
        }
    }
}
