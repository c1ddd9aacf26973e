/*
 * Shows a user's orders as cards. onBindViewHolder fills each card from a UserOrderModel, colours
 * the status label and reformats the order time. It also nests an InvoiceProductAdapter over that
 * order's product list inside the card's own RecyclerView. The card's button opens
 * InvoiceViewerActivity with the order id and the paid flag as extras.
 * convertToCustomBanglaDateTime falls back to the raw timestamp when parsing fails.
 */
package com.brivodor.app.Invoice;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserOrderAdapter extends RecyclerView.Adapter<UserOrderAdapter.ViewHolder> {

    private final Context context;
    private final List<UserOrderModel> orderList;

    public UserOrderAdapter(Context context, List<UserOrderModel> orderList) {
        this.context = context;
        this.orderList = orderList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_order_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserOrderModel order = orderList.get(position);

        // Locale.US keeps %d and %.2f in Latin digits with a period as the decimal point.
        holder.tvOrderId.setText(String.format(Locale.US, "অর্ডার আইডি: #%d", order.getOrderId()));

        // The displayed delivery figure is the sum of both charges: 60.0 delivery plus 10.0 COD
        // shows ৳70.00. The payable amount is shown as given, not recomputed.
        double computedDelivery = order.getDeliveryCharge() + order.getCodCharge();
        holder.tvDelivery.setText(String.format(Locale.US, "ডেলিভারি চার্জ: ৳%.2f", computedDelivery));

        holder.tvPayable.setText(String.format(Locale.US, "সর্বমোট প্রদেয় বিল: ৳%.2f", order.getPayableAmount()));



        // No locale is passed here, which is harmless because %s only inserts an already formatted
        // string.
        holder.tvTime.setText(String.format("অর্ডারের তারিখ: %s", convertToCustomBanglaDateTime(order.getOrderTime())));


        // Uppercasing lets the switch match without regard to case, so "pending" and "Pending"
        // both take the PENDING branch. The status must be non-null, since toUpperCase is called
        // on it.
        String status = order.getOrderStatus().toUpperCase();
        holder.tvStatus.setText(status);


        // Every branch, including default, sets both colours, so a recycled holder never keeps the
        // previous order's colours. Any unrecognised status gets the default scheme.
        switch (status) {
            case "DELIVERED":
            case "CONFIRMED":
                holder.tvStatus.setTextColor(Color.parseColor("#2E7D32")); // Green
                holder.tvStatus.setBackgroundColor(Color.parseColor("#E8F5E9"));
                break;
            case "PENDING":
                holder.tvStatus.setTextColor(Color.parseColor("#FF9800")); // Orange
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FFF3E0"));
                break;
            case "CANCELLED":
                holder.tvStatus.setTextColor(Color.parseColor("#C62828")); // Red
                holder.tvStatus.setBackgroundColor(Color.parseColor("#FFEBEE"));
                break;
            default:
                holder.tvStatus.setTextColor(Color.parseColor("#002D62")); // Deep Blue
                holder.tvStatus.setBackgroundColor(Color.parseColor("#E1F5FE"));
                break;
        }



        // A fresh layout manager and adapter are created on every bind, so a recycled card always
        // shows the current order's products.
        holder.rvInvoice.setLayoutManager(new LinearLayoutManager(context));
        InvoiceProductAdapter invoiceAdapter = new InvoiceProductAdapter(context, order.getInvoiceProducts());
        holder.rvInvoice.setAdapter(invoiceAdapter);

        // findViewById returns null when the inflated card has no such button, so the listener is
        // attached only when the button exists.
        if (holder.btnViewInvoiceAction != null) {
            holder.btnViewInvoiceAction.setOnClickListener(v -> {
                Intent intent = new Intent(context, InvoiceViewerActivity.class);

                // The lambda captures the order from this bind. Each rebind installs a new
                // listener, so a recycled card opens the order it currently shows.
                intent.putExtra("ORDER_ID", order.getOrderId());
                intent.putExtra("IS_PAID", order.isPaid());

                context.startActivity(intent);
            });
        }

    }

    // Reformats the server timestamp and replaces AM/PM with Bangla markers; returns the input unchanged on failure
    private String convertToCustomBanglaDateTime(String dateString) {
        try {
            // Fresh formatter instances are built per call, so no SimpleDateFormat state is shared
            // between calls.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The output uses 12-hour hh with the US marker. For example, an input time of
            // 14:07:00 comes out as 02:07 PM before the marker swap.
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy - hh:mm a", Locale.US);


            // A null or non-matching input throws here and is caught below, so the method returns
            // the input unchanged.
            Date dateObject = inputFormat.parse(dateString);
            if (dateObject != null) {
                String formattedDate = outputFormat.format(dateObject);

                // With Locale.US the marker is always exactly AM or PM, so these two replacements
                // cover every output.
                return formattedDate.replace("AM", "এএম").replace("PM", "পিএম");
            }
        } catch (Exception e) {
            Log.e("DateConvertError", "Error parsing date: " + e.getMessage());
        }
        return dateString;
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderId, tvStatus, tvTime, tvDelivery, tvPayable;
        RecyclerView rvInvoice;
        MaterialButton btnViewInvoiceAction;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderId = itemView.findViewById(R.id.tvCardOrderId);
            tvStatus = itemView.findViewById(R.id.tvCardStatus);
            tvTime = itemView.findViewById(R.id.tvCardTime);
            tvDelivery = itemView.findViewById(R.id.tvCardDeliveryCharge);
            tvPayable = itemView.findViewById(R.id.tvCardTotalPayable);
            rvInvoice = itemView.findViewById(R.id.rvInvoiceProducts);
            btnViewInvoiceAction = itemView.findViewById(R.id.btnViewInvoiceAction);
        }
    }
}
