/*
 * Binds banner models to card views in a RecyclerView. Each card loads its image with Glide from a
 * fixed API base path plus the model's image value. A tap opens the category or manufacturer
 * product list named by the banner type, passing the target id and the banner title as extras. The
 * list and context are held as given, and getItemCount treats a null list as empty.
 */
package com.brivodor.app.Banner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.Product.CategoryProductsActivity;
import com.brivodor.app.Product.ManufacturerProductsActivity;
import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

public class HomeBannerAdapter extends RecyclerView.Adapter<HomeBannerAdapter.BannerViewHolder> {

    /**
     * Held by reference as passed in; changes to the list show only after the caller notifies the
     * adapter.
     */
    private final List<HomeBannerModel> bannerList;
    private final Context context;

    public HomeBannerAdapter(Context context, List<HomeBannerModel> bannerList) {
        this.context = context;
        this.bannerList = bannerList;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_banner_card, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        HomeBannerModel model = bannerList.get(position);

        // A null entry skips binding, so the recycled card keeps whatever image and click listener
        // it last had.
        if (model == null) return;

        // The model's image string is appended as-is to the base path, and the placeholder shows
        // until Glide finishes loading.
        Glide.with(context)
                .load("https://shop.example/app/api/" + model.getImage())
                .placeholder(R.drawable.loading_barr)
                .into(holder.ivBannerImage);

        holder.itemView.setOnClickListener(v -> {
            String type = model.getBannerType();
            int targetId = model.getTargetId();

            // A tap does nothing when the type is null, is "none" in any letter case, or the
            // target id is zero or negative; for example, type "Category" with id 7 passes and
            // opens the category screen with id 7.
            if (type != null && !type.equalsIgnoreCase("none") && targetId > 0) {

                // Lower-casing makes the match case-insensitive; any type other than category or
                // manufacturer falls through the switch and the tap is ignored.
                switch (type.toLowerCase(Locale.getDefault())) {
                    case "category":
                        Intent catIntent = new Intent(context, CategoryProductsActivity.class);
                        catIntent.putExtra("CATEGORY_ID", targetId);
                        // The banner title doubles as the heading name handed to the target
                        // screen.
                        catIntent.putExtra("CATEGORY_NAME", model.getTitle());
                        context.startActivity(catIntent);
                        break;

                    case "manufacturer":
                        Intent manIntent = new Intent(context, ManufacturerProductsActivity.class);
                        manIntent.putExtra("MANUFACTURER_ID", targetId);
                        manIntent.putExtra("MANUFACTURER_NAME", model.getTitle());
                        context.startActivity(manIntent);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bannerList != null ? bannerList.size() : 0;
    }

    /**
     * Looks up the image view once per inflated card, so later binds do not repeat findViewById.
     */
    static class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBannerImage;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBannerImage = itemView.findViewById(R.id.ivBannerImage);
        }
    }

}
