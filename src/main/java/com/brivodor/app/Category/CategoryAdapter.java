/*
 * Binds CategoryModel items to a RecyclerView. The row layout is chosen once by the isFromHome
 * flag given at construction, and the Bangla or English name is chosen by the default locale's
 * language. Each row loads its image with Glide from the backend path plus the model's image
 * value. A tap starts CategoryProductsActivity with the category id and the name as shown. The
 * list is held by reference, so edits to it appear only after the caller notifies the adapter.
 */
package com.brivodor.app.Category;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.Dashboard.Category.CategoryModel;
import com.brivodor.app.Product.CategoryProductsActivity;
import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

/**
 * Lists categories in either the home slider layout or the full-page grid layout; tapping one
 * opens its product list.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    private final List<CategoryModel> categoryList;
    /**
     * Read once in the constructor, so a later change of the default locale reaches the rows only
     * through a new adapter.
     */
    private final String currentLanguage;
    private final boolean isFromHome;

    public CategoryAdapter(Context context, List<CategoryModel> categoryList, boolean isFromHome) {
        this.context = context;
        this.categoryList = categoryList;
        this.isFromHome = isFromHome;
        this.currentLanguage = Locale.getDefault().getLanguage();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(
                isFromHome ? R.layout.item_category : R.layout.item_category_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CategoryModel category = categoryList.get(position);

        // Any language other than "bn", including "en", shows the English name.
        String name = "bn".equals(currentLanguage) ? category.getNameBn() : category.getNameEn();
        holder.tvCategoryName.setText(name);

        // The image value is appended to the base path as it is; the launcher icon shows while the
        // load is in progress.
        Glide.with(context).load("https://shop.example/backend/" + category.getImage())
                .placeholder(R.mipmap.ic_launcher).into(holder.ivCategoryImage);

        // The listener captures this row's category and the name shown, and it is replaced each
        // time the holder is rebound to another position.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, CategoryProductsActivity.class);
            intent.putExtra("CATEGORY_ID", category.getId());
            intent.putExtra("CATEGORY_NAME", name);
            context.startActivity(intent);
        });
    }

    /**
     * A null list reports zero rows instead of throwing.
     */
    @Override
    public int getItemCount() { return categoryList != null ? categoryList.size() : 0; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCategoryImage;
        TextView tvCategoryName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCategoryImage = itemView.findViewById(R.id.ivCategoryImage);
            tvCategoryName = itemView.findViewById(R.id.tvCategoryName);
        }
    }
}
