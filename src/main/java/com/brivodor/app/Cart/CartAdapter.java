package com.brivodor.app.Cart;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.List;
import java.util.Locale;

/**
 * Shows cart items as cards with name, generic name and pack size, price to two decimals, quantity
 * and image, and wires each card's checkbox, plus, minus and delete controls. Quantity changes
 * update the model and the card text at once, then go through CartManager.updateCartLocally, whose
 * callback asks the listener to recalculate prices. Checkbox taps write the model's selected flag
 * and ask for the same recalculation. Removal is not done here: confirming the delete dialog hands
 * the product id and position to the listener, which owns the list.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private final Context context;
    private final List<CartItemModel> cartList;
    private final int userId;
    private final CartOperationListener operationListener;

    /**
     * Callbacks to the screen that owns the cart list: one to recompute totals after a selection
     * or quantity change, one to remove an item after the user confirms.
     */
    public interface CartOperationListener {
        void onPriceCalculationRequired();
        void onItemRemovalRequested(int productId, int adapterPosition);
    }

    /**
     * userId is passed through to every CartManager sync; listener may be null, and every call to
     * it is guarded.
     */
    public CartAdapter(Context context, List<CartItemModel> cartList, int userId, CartOperationListener listener) {
        this.context = context;
        this.cartList = cartList;
        this.userId = userId;
        this.operationListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cart_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CartItemModel model = cartList.get(position);

        // ১. ডাটা সেট করা
        holder.tvCartProdName.setText(model.getName());
        // The pack-size prefix resource sits between the generic name and the pack size in a
        // single line of text.
        String display = model.getGenericName() + context.getString(R.string.pack_size_prefix) + model.getPackSize();
        holder.tvCartGenericAndPack.setText(display);
        // Locale.US keeps a dot as the decimal separator; for example, 12.5 shows as 12.50 after
        // the currency sign.
        holder.tvCartSellingPrice.setText("৳" + String.format(Locale.US, "%.2f", model.getSellingPrice()));
        holder.tvCartQtyText.setText(String.valueOf(model.getCartQuantity()));

        // ২. ইমেজ লোড
        Glide.with(context)
                .load("https://shop.example/app/api/" + model.getImage())
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.ivCartProdImg);

        // Because views are recycled, both branches set every control; a disabled item also has
        // its model deselected, so its selected flag is false whenever it is shown.
        if (!model.isCheckboxEnabled()) {
            holder.tvCartStockAlert.setVisibility(View.VISIBLE);
            holder.cbCartSelect.setChecked(false);
            holder.cbCartSelect.setEnabled(false);
            holder.layoutQuantityEngine.setAlpha(0.4f);
            holder.btnCartPlus.setEnabled(false);
            holder.btnCartMinus.setEnabled(false);
            model.setSelected(false); // Stock out thakle selection off hobe
        } else {
            holder.tvCartStockAlert.setVisibility(View.GONE);
            holder.cbCartSelect.setEnabled(true);
            holder.cbCartSelect.setChecked(model.isSelected());
            holder.layoutQuantityEngine.setAlpha(1.0f);
            holder.btnCartPlus.setEnabled(true);
            holder.btnCartMinus.setEnabled(true);
        }

        // ৪. চেকবক্স কাস্টম ক্লিক ইভেন্ট
        holder.cbCartSelect.setOnClickListener(v -> {
            model.setSelected(holder.cbCartSelect.isChecked());

            if (operationListener != null) {
                operationListener.onPriceCalculationRequired();
            }
        });

        // ৫. প্লাস বাটন ক্লিক ইভেন্ট

        holder.btnCartPlus.setOnClickListener(v -> {
            // The new quantity is checked against stock before anything changes; with 5 in the
            // cart and stock 5, the result 6 exceeds it and only a toast with the stock count
            // appears.
            int currentQty = model.getCartQuantity() + 1;
            if (currentQty > model.getStockQuantity()) {
                Toast.makeText(context, context.getString(R.string.toast_insufficient_stock) + model.getStockQuantity() + context.getString(R.string.toast_pcs_label), Toast.LENGTH_SHORT).show();
                return;
            }

            // The model and label update immediately while CartManager debounces the server sync;
            // the recalculation callback runs synchronously inside updateCartLocally.
            model.setCartQuantity(currentQty);
            holder.tvCartQtyText.setText(String.valueOf(currentQty));


            CartManager.getInstance().updateCartLocally(context, userId, model.getId(), currentQty, () -> {
                if (operationListener != null) {
                    operationListener.onPriceCalculationRequired();
                }
            });
        });

        // ৬. মাইনাস বাটন ক্লিক ইভেন্ট
        holder.btnCartMinus.setOnClickListener(v -> {
            int currentQty = model.getCartQuantity() - 1;
            // Going below 1 does not set the quantity to zero; it opens the confirmation dialog
            // instead, so quantity 1 gives 0 here and the model keeps 1 if the user declines.
            if (currentQty <= 0) {
                showCustomDeleteDialog(model.getId(), position, model.getName());
                return;
            }

            model.setCartQuantity(currentQty);
            holder.tvCartQtyText.setText(String.valueOf(currentQty));


            CartManager.getInstance().updateCartLocally(context, userId, model.getId(), currentQty, () -> {
                if (operationListener != null) {
                    operationListener.onPriceCalculationRequired();
                }
            });
        });

        // ৭. প্রোডাক্ট ডিলিট বাটন
        holder.btnCartDeleteProduct.setOnClickListener(v -> {
            // Removes the whole line whatever its quantity, through the same confirmation as the
            // minus button.
            showCustomDeleteDialog(model.getId(), position, model.getName());
        });
    }

    /**
     * The message resource is used as a format string with the product name as its argument. Only
     * the yes button acts, by calling the listener; no just dismisses the dialog and changes
     * nothing.
     */
    private void showCustomDeleteDialog(int productId, int position, String productName) {
        String message = String.format(Locale.getDefault(), context.getString(R.string.dialog_cart_delete_msg), productName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.dialog_cart_delete_title));

        builder.setMessage(message);

        builder.setPositiveButton(context.getString(R.string.dialog_btn_yes_delete), (dialog, which) -> {
            if (operationListener != null) {
                operationListener.onItemRemovalRequested(productId, position);
            }
        });

        builder.setNegativeButton(context.getString(R.string.dialog_btn_no_keep), null);

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.show();
    }

    @Override
    public int getItemCount() {
        return cartList != null ? cartList.size() : 0;
    }

    /**
     * Holds the card's views, looked up once per inflation; the minus and plus controls are card
     * views used as buttons.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCartProdImg, btnCartDeleteProduct;
        TextView tvCartProdName, tvCartGenericAndPack, tvCartSellingPrice, tvCartQtyText, tvCartStockAlert;
        MaterialCheckBox cbCartSelect;
        MaterialCardView btnCartMinus, btnCartPlus;
        LinearLayout layoutQuantityEngine;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCartProdImg = itemView.findViewById(R.id.ivCartProdImg);
            btnCartDeleteProduct = itemView.findViewById(R.id.btnCartDeleteProduct);
            tvCartProdName = itemView.findViewById(R.id.tvCartProdName);
            tvCartGenericAndPack = itemView.findViewById(R.id.tvCartGenericAndPack);
            tvCartSellingPrice = itemView.findViewById(R.id.tvCartSellingPrice);
            tvCartQtyText = itemView.findViewById(R.id.tvCartQtyText);
            tvCartStockAlert = itemView.findViewById(R.id.tvCartStockAlert);
            cbCartSelect = itemView.findViewById(R.id.cbCartSelect);
            btnCartMinus = itemView.findViewById(R.id.btnCartMinus);
            btnCartPlus = itemView.findViewById(R.id.btnCartPlus);
            layoutQuantityEngine = itemView.findViewById(R.id.layoutQuantityEngine);
        }
    }
}
