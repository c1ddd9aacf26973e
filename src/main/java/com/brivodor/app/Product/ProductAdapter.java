/*
 * Binds ProductModel items into product cards for a RecyclerView, reading the caller's list
 * directly so in-place edits show after a notify. The hosting activity pushes its search query
 * through updateSearchQuery, which forces a full rebind. ProductBindHelper fills each card from
 * the product, that query and the orientation flag.
 */
package com.brivodor.app.Product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

public class ProductAdapter extends RecyclerView.Adapter<ProductViewHolder> {

    private final Context context;
    private final List<ProductModel> productList;
    private final boolean isHorizontal;
    /**
     * Empty until updateSearchQuery is called, and passed into every bind.
     */
    private String currentSearchQuery = "";

    public ProductAdapter(Context context, List<ProductModel> productList, boolean isHorizontal) {
        this.context = context;
        this.productList = productList;
        this.isHorizontal = isHorizontal;
    }

    /**
     * Stores the current search query from the hosting activity and refreshes the list.
     */
    public void updateSearchQuery(String query) {
        this.currentSearchQuery = query.toLowerCase(Locale.getDefault()).trim();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_card, parent, false);
        if (isHorizontal) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // In horizontal mode each card is 44% of the screen width, for example 1080 px gives
            // 475 px after truncation.
            params.width = (int) (parent.getContext().getResources().getDisplayMetrics().widthPixels * 0.44);
            view.setLayoutParams(params);
        }
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        // Skips a null list, a position beyond the current size or a null item; the view then
        // keeps whatever it showed before.
        if (productList == null || position >= productList.size()) return;
        ProductModel product = productList.get(position);

        if (product == null) return;

        // Binding is done by the shared helper
        ProductBindHelper.bind(context, holder, product, currentSearchQuery, isHorizontal);
    }

    @Override
    public int getItemCount() {
        return productList != null ? productList.size() : 0;
    }
}
