/*
 * A RecyclerView adapter that turns a list of InvoiceProductModel items into invoice rows showing
 * serial number, product name, quantity and unit price. It keeps the list reference it is given,
 * so changes to that list show only after the caller tells the adapter.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

public class InvoiceProductAdapter extends RecyclerView.Adapter<InvoiceProductAdapter.ViewHolder> {
    private final List<InvoiceProductModel> itemList;
    private final Context context;

    public InvoiceProductAdapter(Context context, List<InvoiceProductModel> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but false lets the row take the RecyclerView's layout params
        // without attaching it yet, which RecyclerView requires.
        View view = LayoutInflater.from(context).inflate(R.layout.item_invoice_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InvoiceProductModel item = itemList.get(position);

        holder.tvSlNo.setText(String.valueOf(item.getSlNo()));
        holder.tvProductName.setText(item.getProductName());
        holder.tvQty.setText(String.valueOf(item.getQuantity()));

        // Locale.US fixes the decimal point whatever the device locale, so a price of 12.5 shows
        // as "৳12.50".
        holder.tvPrice.setText(String.format(Locale.US, "৳%.2f", item.getPrice()));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks up the four row views once per inflated row, so binding reused rows skips
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSlNo, tvProductName, tvQty, tvPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSlNo = itemView.findViewById(R.id.tvInvSlNo);
            tvProductName = itemView.findViewById(R.id.tvInvProductName);
            tvQty = itemView.findViewById(R.id.tvInvQty);
            tvPrice = itemView.findViewById(R.id.tvInvPrice);
        }
    }
}
