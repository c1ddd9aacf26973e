/*
 * Renders one order's product lines in a RecyclerView. onCreateViewHolder inflates a row and
 * caches its four text views in ViewHolder, and onBindViewHolder copies the serial number, name,
 * quantity and price from the InvoiceProductModel at that position. The list is stored by
 * reference, not copied, so the row count and the bound values follow whatever the caller's list
 * holds when RecyclerView asks.
 */
package com.brivodor.app.Invoice;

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

    private final Context context;
    private final List<InvoiceProductModel> itemList;

    public InvoiceProductAdapter(Context context, List<InvoiceProductModel> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so that the row's layout params are resolved against it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_invoice_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InvoiceProductModel model = itemList.get(position);

        holder.tvSlNo.setText(String.valueOf(model.getSlNo()));
        holder.tvProductName.setText(model.getProductName());
        holder.tvQty.setText(String.valueOf(model.getQuantity()));


        // Locale.US keeps Latin digits and a period as the decimal separator whatever the device
        // locale is. For example, a price of 12.5 shows as ৳12.50.
        holder.tvPrice.setText(String.format(Locale.US, "৳%.2f", model.getPrice()));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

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
