/*
 * Shows each daily cost item as a card and lets the user set its purchase rate through a dialog.
 * onBindViewHolder formats the company, pack, quantity and previous price, shows the stored rate
 * and total, and colours the card from the item's price status. Tapping a card opens
 * showRateEntryDialog. The dialog writes the new rate, total and status straight into the
 * DailyCostModel inside the list given to the constructor, rebinds that row, then calls the
 * listener. The adapter keeps the caller's list reference rather than copying it, so the caller
 * sees these edits directly.
 */
package com.brivodor.app.Dashboard.DailyCost;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Locale;

public class DailyCostAdapter extends RecyclerView.Adapter<DailyCostAdapter.CostViewHolder> {

    private Context context;
    /**
     * Row positions index straight into this list, and rate edits change its elements in place.
     */
    private List<DailyCostModel> costList;
    /**
     * May be null; every call site checks it first.
     */
    private OnCostItemChangeListener listener;

    /**
     * Fired once after each successful rate update, after the row has been rebound. It passes no
     * data, so the receiver reads the changed values from the list itself.
     */
    public interface OnCostItemChangeListener {
        void onCostUpdated();
    }

    public DailyCostAdapter(Context context, List<DailyCostModel> costList, OnCostItemChangeListener listener) {
        this.context = context;
        this.costList = costList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_daily_cost, parent, false);
        return new CostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CostViewHolder holder, int position) {
        DailyCostModel model = costList.get(position);

        holder.tvProductName.setText(model.getProductName());
        // Locale.ENGLISH keeps ASCII digits and a dot decimal separator whatever the device
        // locale. A previous price of 12.5 prints as 12.50, and quantity must be an int for %d.
        String displayInfo = String.format(Locale.ENGLISH,
                "%s | Pack: %s | Qty: %d | Prev: ৳%.2f",
                model.getCompanyName(), model.getPackSize(), model.getQuantity(), model.getPreviousPrice());
        holder.tvPackAndPrevPrice.setText(displayInfo);

        // A rate counts as entered only when purchasePrice is non-null and non-empty. The total is
        // parsed separately from totalBdt, so a bad value in either string sends both labels to
        // zero.
        if (model.getPurchasePrice() != null && !model.getPurchasePrice().isEmpty()) {
            try {
                double currentPrice = Double.parseDouble(model.getPurchasePrice());
                double total = Double.parseDouble(model.getTotalBdt());
                holder.tvDisplayRate.setText(String.format(Locale.ENGLISH, "Rate: ৳%.2f", currentPrice));
                holder.tvDisplayTotalBdt.setText(String.format(Locale.ENGLISH, "৳ %.2f", total));
            } catch (NumberFormatException e) {
                holder.tvDisplayRate.setText("Rate: ৳0.00");
                holder.tvDisplayTotalBdt.setText("৳ 0.00");
            }
            // The colour comes from the stored status even when parsing failed and the labels show
            // zero.
            updateRowTheme(holder, model.getPriceStatus());
        } else {
            holder.tvDisplayRate.setText("Rate: ৳0.00");
            holder.tvDisplayTotalBdt.setText("৳ 0.00");
            // "none" matches no branch in updateRowTheme, so rows without a rate get the neutral
            // white card with the label hidden.
            updateRowTheme(holder, "none");
        }

        // The click captures the model and the position as they were at bind time.
        holder.itemView.setOnClickListener(v -> showRateEntryDialog(model, position));
    }

    private void showRateEntryDialog(DailyCostModel model, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_item_rate, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextView tvDialogName = dialogView.findViewById(R.id.tvDialogProductName);
        TextView tvDialogInfo = dialogView.findViewById(R.id.tvDialogProductInfo);
        TextInputEditText etDialogPrice = dialogView.findViewById(R.id.etDialogPurchasePrice);
        MaterialButton btnDialogCancel = dialogView.findViewById(R.id.btnDialogCancel);
        MaterialButton btnDialogUpdate = dialogView.findViewById(R.id.btnDialogUpdate);

        tvDialogName.setText(model.getProductName());
        tvDialogInfo.setText(String.format(Locale.ENGLISH, "[%s] Qty: %d | পূর্বের কেনা দাম: ৳%.2f",
                model.getCompanyName(), model.getQuantity(), model.getPreviousPrice()));
        // Pre-fills the current rate text, which may be empty when no rate was entered.
        etDialogPrice.setText(model.getPurchasePrice());

        btnDialogCancel.setOnClickListener(v -> dialog.dismiss());

        btnDialogUpdate.setOnClickListener(v -> {
            // Empty input skips the update entirely and only closes the dialog.
            String newPriceStr = etDialogPrice.getText().toString().trim();
            if (!newPriceStr.isEmpty()) {
                try {
                    double newPrice = Double.parseDouble(newPriceStr);
                    // Example: a rate of 12.5 with quantity 4 gives 50.0, stored as "50.00", while
                    // the typed text "12.5" is stored unchanged as the rate.
                    double calculatedTotal = newPrice * model.getQuantity();
                    
                    // Update model object values directly
                    model.setPurchasePrice(newPriceStr);
                    model.setTotalBdt(String.format(Locale.ENGLISH, "%.2f", calculatedTotal));
                    
                    // Derive the status from the previous price for the row colour
                    if (newPrice > model.getPreviousPrice()) {
                        // The comparison is exact on doubles: a previous price of 10.0 gives equal
                        // for 10 and higher for 10.01.
                        model.setPriceStatus("higher");
                    } else if (newPrice < model.getPreviousPrice()) {
                        model.setPriceStatus("lower");
                    } else {
                        model.setPriceStatus("equal");
                    }

                    // Rebinding this one row re-runs onBindViewHolder, which re-parses the new
                    // strings and applies the new colour.
                    notifyItemChanged(position);
                    if (listener != null) {
                        listener.onCostUpdated();
                    }
                } catch (NumberFormatException e) {
                    // Invalid number: leave the item unchanged
                }
            }
            // Runs whether or not the update succeeded, so unparseable input silently closes the
            // dialog.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Matches the status case-insensitively against higher, lower and equal; any other value,
     * including null, gives the neutral look. The label is made visible first because view holders
     * are recycled, and a row last bound as neutral would otherwise keep it hidden.
     */
    private void updateRowTheme(CostViewHolder holder, String status) {
        holder.tvPriceStatusLabel.setVisibility(View.VISIBLE);
        if ("higher".equalsIgnoreCase(status)) {
            holder.cardProductCost.setCardBackgroundColor(Color.parseColor("#FEE2E2")); // Red
            holder.cardProductCost.setStrokeColor(Color.parseColor("#FCA5A5"));
            holder.tvPriceStatusLabel.setText("\u25cf \u09a6\u09be\u09ae \u09ac\u09c7\u09dc\u09c7\u099b\u09c7");
            holder.tvPriceStatusLabel.setTextColor(Color.parseColor("#DC2626"));
        } else if ("lower".equalsIgnoreCase(status)) {
            holder.cardProductCost.setCardBackgroundColor(Color.parseColor("#FEF3C7")); // Amber Yellow
            holder.cardProductCost.setStrokeColor(Color.parseColor("#FCD34D"));
            holder.tvPriceStatusLabel.setText("● দাম কমেছে");
            holder.tvPriceStatusLabel.setTextColor(Color.parseColor("#D97706"));
        } else if ("equal".equalsIgnoreCase(status)) {
            holder.cardProductCost.setCardBackgroundColor(Color.parseColor("#DCFCE7")); // Green
            holder.cardProductCost.setStrokeColor(Color.parseColor("#86EFAC"));
            holder.tvPriceStatusLabel.setText("● দাম সমান");
            holder.tvPriceStatusLabel.setTextColor(Color.parseColor("#16A34A"));
        } else {
            holder.cardProductCost.setCardBackgroundColor(Color.WHITE); // Neutral
            holder.cardProductCost.setStrokeColor(Color.parseColor("#E2E8F0"));
            // The neutral look is the only case that hides the status label.
            holder.tvPriceStatusLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return costList.size();
    }

    /**
     * Looks up the card's views once per inflated row, so binding does no findViewById calls.
     */
    public static class CostViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardProductCost;
        TextView tvProductName, tvPackAndPrevPrice, tvPriceStatusLabel, tvDisplayRate, tvDisplayTotalBdt;

        public CostViewHolder(@NonNull View itemView) {
            super(itemView);
            cardProductCost = itemView.findViewById(R.id.cardProductCost);
            tvProductName = itemView.findViewById(R.id.tvCostProductName);
            tvPackAndPrevPrice = itemView.findViewById(R.id.tvCostPackAndPrevPrice);
            tvPriceStatusLabel = itemView.findViewById(R.id.tvPriceStatusLabel);
            tvDisplayRate = itemView.findViewById(R.id.tvDisplayRate);
            tvDisplayTotalBdt = itemView.findViewById(R.id.tvDisplayTotalBdt);
        }
    }
}
