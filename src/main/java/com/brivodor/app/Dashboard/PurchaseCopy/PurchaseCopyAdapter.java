/*
 * Shows a list of PurchaseItemModel rows in a RecyclerView, one item_purchase_copy card per row.
 * The adapter keeps a reference to whatever list it was given. filterList swaps in another list
 * and redraws everything, so any filtering happens outside and the result is handed in.
 * onCreateViewHolder inflates a card, and its ViewHolder looks up the nine TextViews once.
 * onBindViewHolder then fills them from the item at the position, prefixing prices with the taka
 * sign.
 */
package com.brivodor.app.Dashboard.PurchaseCopy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;

import java.util.List;

public class PurchaseCopyAdapter extends RecyclerView.Adapter<PurchaseCopyAdapter.ViewHolder> {

    private Context context;
    /**
     * The list is stored as given, not copied. If the caller edits it in place, it must also
     * notify the adapter, or getItemCount and the rows will disagree.
     */
    private List<PurchaseItemModel> itemList;

    public PurchaseCopyAdapter(Context context, List<PurchaseItemModel> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    /**
     * notifyDataSetChanged is needed because row count and contents may both change with the new
     * list. It rebinds every visible row, without item animations.
     */
    public void filterList(List<PurchaseItemModel> filteredList) {
        this.itemList = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent supplies layout params, and attachToRoot is false because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_purchase_copy, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PurchaseItemModel item = itemList.get(position);

        // Values are concatenated as they are, e.g. slNo 3 shows "#3" and quantity 5 shows "Qty:
        // 5".
        holder.tvSlNo.setText("#" + item.getSlNo());
        holder.tvCompanyName.setText(item.getCompanyName());
        holder.tvQuantity.setText("Qty: " + item.getQuantity());
        holder.tvProductName.setText(item.getProductName());
        // With genetics "X" and pack "10s" this shows "X | 10s". A null in either shows as the
        // text "null", because Java string concatenation does that.
        holder.tvGeneticsPack.setText(item.getGenetics() + " | " + item.getPackSize());
        // Prices are Strings, so they appear exactly as supplied with no rounding or formatting.
        holder.tvMrp.setText("৳ " + item.getMrp());
        holder.tvSellPrice.setText("৳ " + item.getSellPrice());
        holder.tvPurchasePrice.setText("৳ " + item.getPurchasePrice());
        holder.tvTotal.setText("৳ " + item.getTotal());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSlNo;
        TextView tvCompanyName;
        TextView tvQuantity;
        TextView tvProductName;
        TextView tvGeneticsPack;
        TextView tvMrp;
        TextView tvSellPrice;
        TextView tvPurchasePrice;
        TextView tvTotal;

        /**
         * The views are found once per holder, so binding a recycled row does not search the view
         * tree again.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvSlNo = itemView.findViewById(R.id.tvSlNo);
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
            tvQuantity = itemView.findViewById(R.id.tvQuantity);
            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvGeneticsPack = itemView.findViewById(R.id.tvGeneticsPack);
            tvMrp = itemView.findViewById(R.id.tvMrp);
            tvSellPrice = itemView.findViewById(R.id.tvSellPrice);
            tvPurchasePrice = itemView.findViewById(R.id.tvPurchasePrice);
            tvTotal = itemView.findViewById(R.id.tvTotal);
        }
    }
}
