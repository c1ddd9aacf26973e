/*
 * Lists manufacturers in one of two row layouts, chosen by isFromHome. Each ManufacturerModel is
 * bound with a name picked by device language, optional country and product-count text, and a logo
 * loaded with Glide. Tapping a row starts ManufacturerProductsActivity with the manufacturer's id
 * and the displayed name. The language is read once in the constructor, so a locale change only
 * takes effect in a newly created adapter.
 */
package com.brivodor.app.Manufacturer;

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
import com.brivodor.app.Product.ManufacturerProductsActivity;
import com.brivodor.app.R;

import java.util.List;
import java.util.Locale;

public class ManufacturerAdapter extends RecyclerView.Adapter<ManufacturerAdapter.ViewHolder> {
    private final Context context;
    private final List<ManufacturerModel> manufacturerList;
    private final String currentLanguage;
    /**
     * Applies to every row of this adapter, because only one view type is used and the layout
     * cannot differ per row.
     */
    private final boolean isFromHome;



    public ManufacturerAdapter(Context context, List<ManufacturerModel> manufacturerList ,boolean isFromHome) {
        this.context = context;
        this.manufacturerList = manufacturerList;
        this.isFromHome = isFromHome;
        this.currentLanguage = Locale.getDefault().getLanguage();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
       // The two layouts need not contain the same views, which is why onBindViewHolder
       // null-checks the country and count views.
       View view = isFromHome ?
                LayoutInflater.from(context).inflate(R.layout.item_manufacturer, parent, false):
                LayoutInflater.from(context).inflate(R.layout.item_manufacturer_page, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ManufacturerModel manufacturer = manufacturerList.get(position);

        // The same chosen name is set on the row and put into the click intent, so the intent
        // carries exactly what was shown.
        String name = "bn".equals(currentLanguage) ? manufacturer.getNameBn() : manufacturer.getNameEn();
        holder.tvCompanyName.setText(name);


        if (holder.tvCompanyCountry != null) {
            holder.tvCompanyCountry.setText(manufacturer.getOriginCountry());
        }

        if (holder.tvCompanyProductCount != null) {
            int count = manufacturer.getProductCount();
            // The Bangla text uses one form for every count. The English text is singular only for
            // exactly 1, so 0 gives "0 Products" and 1 gives "1 Product".
            if ("bn".equals(currentLanguage)) {
                holder.tvCompanyProductCount.setText(count + " প্রোডাক্ট");
            } else {
                String suffix = count == 1 ? " Product" : " Products";
                holder.tvCompanyProductCount.setText(count + suffix);
            }
        }

        // The stored image value is appended to a fixed base path with no separator added, so it
        // has to be a path relative to that base.
        String fullImageUrl = "https://pharmacy.example/app/app_php/" + manufacturer.getImage();
        // Glide clears any earlier request on the same ImageView, so a recycled row does not end
        // up with a previous manufacturer's logo.
        Glide.with(context).load(fullImageUrl).placeholder(R.mipmap.ic_launcher).into(holder.ivCompanyLogo);

        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ManufacturerProductsActivity.class);
            intent.putExtra("MANUFACTURER_ID", manufacturer.getId());
            intent.putExtra("MANUFACTURER_NAME", name);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() { return manufacturerList != null ? manufacturerList.size() : 0; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCompanyLogo;
        TextView tvCompanyName, tvCompanyCountry,tvCompanyProductCount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCompanyLogo = itemView.findViewById(R.id.ivCompanyLogo);
            tvCompanyName = itemView.findViewById(R.id.tvCompanyName);
            tvCompanyCountry = itemView.findViewById(R.id.tvCompanyCountry);

            tvCompanyProductCount = itemView.findViewById(R.id.tvCompanyProductCount);
        }

    }
}
