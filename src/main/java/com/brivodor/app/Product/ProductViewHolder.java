/*
 * Holds the child views of one product list row, so an adapter can fill them without repeating
 * lookups. Every field is public and is assigned once in the constructor by findViewById on the
 * row view.
 */
package com.brivodor.app.Product;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.card.MaterialCardView;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public ImageView ivProductImage;
    public TextView tvProductName, tvProductType, tvPackSize, tvGenericName, tvStockStatus;
    public TextView tvSellingPrice, tvMrpPrice, tvDiscountText;
    /**
     * These three are card views, and the third one serves as the tappable quick add-to-cart
     * control rather than a plain badge.
     */
    public MaterialCardView cardDiscountBadge, cardStockBadge, btnQuickAddToCart;

    /**
     * Any id that is absent from the inflated layout leaves its field null, and a later bind that
     * touches that field would throw.
     */
    public ProductViewHolder(@NonNull View itemView) {
        super(itemView);
        ivProductImage = itemView.findViewById(R.id.ivProductImage);
        tvProductName = itemView.findViewById(R.id.tvProductName);
        tvProductType = itemView.findViewById(R.id.tvProductType);
        tvPackSize = itemView.findViewById(R.id.tvPackSize);
        tvGenericName = itemView.findViewById(R.id.tvGenericName);
        tvStockStatus = itemView.findViewById(R.id.tvStockStatus);

        tvSellingPrice = itemView.findViewById(R.id.tvSellingPrice);
        tvMrpPrice = itemView.findViewById(R.id.tvMrpPrice);
        tvDiscountText = itemView.findViewById(R.id.tvDiscountText);

        cardDiscountBadge = itemView.findViewById(R.id.cardDiscountBadge);
        cardStockBadge = itemView.findViewById(R.id.cardStockBadge);

        // কার্ট বাটন
        btnQuickAddToCart = itemView.findViewById(R.id.btnQuickAddToCart);
    }
}
