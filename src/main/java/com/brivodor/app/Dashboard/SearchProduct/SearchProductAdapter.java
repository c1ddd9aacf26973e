/*
 * Lists product search results in a RecyclerView and lets the user pick one to add to an order.
 * The caller sets the current query with setSearchText. While binding, getHighlightedText colors
 * every case-insensitive match of that query in the name and in the generic/pack line. Each row
 * also shows the selling price to two decimals and loads the image with Glide, either from a full
 * URL or from a relative path on the shop's media host. Taps on a row's add button go to the
 * OnProductSelectListener. setSearchText does not notify the adapter, so rows already on screen
 * keep their old highlighting until they are rebound.
 */
package com.brivodor.app.Dashboard.SearchProduct;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Locale;

public class SearchProductAdapter extends RecyclerView.Adapter<SearchProductAdapter.SearchViewHolder> {

    private Context context;
    private List<SearchProductModel> productList;
    private OnProductSelectListener listener;

    /**
     * This holds the normalized query. An empty value turns highlighting off.
     */
    private String searchText = "";

    public interface OnProductSelectListener {
        void onProductAddClick(SearchProductModel product);
    }

    public SearchProductAdapter(Context context, List<SearchProductModel> productList, OnProductSelectListener listener) {
        this.context = context;
        this.productList = productList;
        this.listener = listener;
    }

    public void setSearchText(String searchText) {
        // Null becomes "", and the rest is trimmed and lowercased, e.g. "  Napa " becomes "napa".
        // Locale.ROOT keeps the lowercasing the same whatever the device language.
        this.searchText = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT);
    }

    @NonNull
    @Override
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_product, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        SearchProductModel product = productList.get(position);

        holder.tvProductName.setText(getHighlightedText(product.getName()));

        // Null parts become "" so the meta line never prints "null".
        String generic = product.getGenericName() != null ? product.getGenericName() : "";
        String packSize = product.getPackSize() != null ? product.getPackSize() : "";

        String metaText = generic;
        // The separator is added only when both parts exist. "Paracetamol" and "10s" give
        // "Paracetamol | 10s", while a pack size alone gives just "10s".
        if (!generic.isEmpty() && !packSize.isEmpty()) {
            metaText += " | ";
        }
        metaText += packSize;

        holder.tvGenericAndPack.setText(getHighlightedText(metaText));
        // Locale.ENGLISH fixes the digits and decimal point, so a price of 12.5 shows as "৳
        // 12.50".
        holder.tvProductPrice.setText(String.format(Locale.ENGLISH, "৳ %.2f", product.getSellingPrice()));

        // A null or blank image skips Glide and shows the gallery icon.
        if (product.getImage() != null && !product.getImage().trim().isEmpty()) {
            String imagePath = product.getImage();

            String finalImageUrl;
            // The "http" prefix test matches both http and https URLs, which are used unchanged.
            // Any other value is treated as a path and appended to the media base, e.g. "p/1.jpg"
            // becomes that base plus "p/1.jpg".
            if (imagePath.startsWith("http")) {
                finalImageUrl = imagePath;
            } else {
                finalImageUrl = "https://shop.example/media/" + imagePath;
            }

            // The gallery icon shows while the image loads and stays if loading fails.
            Glide.with(context)
                    .load(finalImageUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(holder.ivProductImage);
        } else {
            holder.ivProductImage.setImageResource(android.R.drawable.ic_menu_gallery);
        }

        // The listener is set again on every bind so a recycled row reports the product now at its
        // position. With no listener, the tap does nothing.
        holder.btnAddProductToOrder.setOnClickListener(v -> {
            if (listener != null) {
                listener.onProductAddClick(product);
            }
        });
    }

    /**
     * Returns "" for null or empty text and the plain text when there is no query. Otherwise it
     * searches a lowercased copy and places color spans at the same indices on the original text,
     * so the displayed casing is kept.
     */
    private CharSequence getHighlightedText(String text) {
        if (text == null || text.isEmpty()) return "";
        if (searchText == null || searchText.isEmpty()) return text;

        SpannableString spannableString = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.ROOT);

        int start = lowerText.indexOf(searchText);

        while (start >= 0) {
            int end = start + searchText.length();

            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#DC2626")),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            // The next search starts at the previous match's end, so matches never overlap. With
            // query "aa", text "aaaa" gets spans 0–2 and 2–4, but "aaa" gets only 0–2.
            start = lowerText.indexOf(searchText, end);
        }

        return spannableString;
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Each holder keeps its five views, found once when it is created.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        TextView tvProductName;
        TextView tvGenericAndPack;
        TextView tvProductPrice;
        ImageView ivProductImage;
        MaterialButton btnAddProductToOrder;

        public SearchViewHolder(@NonNull View itemView) {
            super(itemView);

            tvProductName = itemView.findViewById(R.id.tvProductName);
            tvGenericAndPack = itemView.findViewById(R.id.tvGenericAndPack);
            tvProductPrice = itemView.findViewById(R.id.tvProductPrice);
            ivProductImage = itemView.findViewById(R.id.ivProductImage);
            btnAddProductToOrder = itemView.findViewById(R.id.btnAddProductToOrder);
        }
    }
}
