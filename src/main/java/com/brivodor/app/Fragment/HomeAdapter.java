/*
 * Builds the home screen's single scrolling list from one mixed item list. The list holds an
 * optional header row, then horizontal product sections, then a title row, then product cards in a
 * two-column grid. The header row carries auto-advancing banners, a tutorial button and category
 * and manufacturer sliders. Callers fill the list step by step: setHeaderData puts the header at
 * the top, addSection slots sections in ahead of the title row, and appendProducts adds the title
 * once and then grows the grid at the end. Each position's row type comes from the class of the
 * stored object, and the grid's span lookup uses the same type. Header rows read the adapter's
 * banner, category and manufacturer lists when bound, and each owns a timer that is stopped on
 * rebind and on recycle.
 */
package com.brivodor.app.Fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brivodor.app.Banner.HomeBannerAdapter;
import com.brivodor.app.Banner.HomeBannerModel;
import com.brivodor.app.Category.CategoryAdapter;
import com.brivodor.app.Dashboard.Category.CategoryModel;
import com.brivodor.app.Manufacturer.ManufacturerAdapter;
import com.brivodor.app.Manufacturer.ManufacturerModel;
import com.brivodor.app.Product.ProductAdapter;
import com.brivodor.app.Product.ProductBindHelper;
import com.brivodor.app.Product.ProductModel;
import com.brivodor.app.Product.ProductViewHolder;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Column count the grid layout manager must be created with; the span lookup below returns
     * this value for full-width rows.
     */
    public static final int SPAN_COUNT = 2;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SECTION = 1;
    private static final int TYPE_PRODUCTS_TITLE = 2;
    private static final int TYPE_PRODUCT = 3;

    /**
     * The title row is a single shared sentinel found by identity (==), so only one title row can
     * be recognised in the list.
     */
    private static final Object PRODUCTS_TITLE_MARKER = new Object();

    /**
     * Holds the rows in display order: an Object[] for the header, SectionData for sections, the
     * title marker, and ProductModel instances for grid cards.
     */
    private final List<Object> items = new ArrayList<>();
    /**
     * Keeps setHeaderData from inserting a second header; clearAll resets it so the next call
     * inserts the header again.
     */
    private boolean headerAdded = false;

    /**
     * These three lists are replaced wholesale by setHeaderData and are only read when the header
     * row is bound.
     */
    private List<HomeBannerModel> bannerList = new ArrayList<>();
    private List<CategoryModel> categoryList = new ArrayList<>();
    private List<ManufacturerModel> manufacturerList = new ArrayList<>();

    /**
     * Stored already lowercased and trimmed; it is only passed to product cards when they are
     * bound.
     */
    private String searchQuery = "";

    public interface OnTutorialClickListener {
        void onTutorialClick();
    }

    private OnTutorialClickListener tutorialClickListener;

    public HomeAdapter(Context context) {
        this.context = context;
    }

    public void setTutorialClickListener(OnTutorialClickListener listener) {
        this.tutorialClickListener = listener;
    }

    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Products take a single column, so two consecutive products share a row; for
                // example, products at positions 5 and 6 sit side by side.
                int type = getItemViewType(position);

                if (type == TYPE_SECTION) return SPAN_COUNT;
                if (type == TYPE_PRODUCTS_TITLE) return SPAN_COUNT;

                // Products take one column; every other row spans the full width
                if (type == TYPE_PRODUCT) return 1;

                return SPAN_COUNT;
            }
        };
    }


    public void setHeaderData(List<HomeBannerModel> banners,
                              List<CategoryModel> categories,
                              List<ManufacturerModel> manufacturers) {

        // A null argument becomes an empty list, so the header's isEmpty checks and slider
        // adapters never receive null.
        this.bannerList = (banners == null) ? new ArrayList<>() : banners;
        this.categoryList = (categories == null) ? new ArrayList<>() : categories;
        this.manufacturerList = (manufacturers == null) ? new ArrayList<>() : manufacturers;

        if (!headerAdded) {
            // The header always goes to index 0, even if sections or products were added first; it
            // shifts them down by one and is announced as an insert.
            items.add(0, new Object[]{"HEADER"});
            headerAdded = true;
            notifyItemInserted(0);
        } else {
            // Once the header exists, it is rebound in place, which rebuilds its banner pager,
            // sliders and timer from the new lists.
            notifyItemChanged(0);
        }
    }

    public void addSection(String title, List<ProductModel> products) {
        // Empty or null sections are dropped, so every SectionData has at least one product.
        if (products == null || products.isEmpty()) return;

        // Sections go just before the title row, so they always stay above the product grid. For
        // example, with [header, sectionA, title, p1], the title is at 2, the new section goes to
        // 2, and the title moves to 3. With no title yet, the section goes to the end.
        int productsTitleIndex = indexOfProductsTitle();
        int insertPos = (productsTitleIndex != -1) ? productsTitleIndex : items.size();

        items.add(insertPos, new SectionData(title, products));
        notifyItemInserted(insertPos);
    }

    public void ensureProductsTitle() {
        int idx = indexOfProductsTitle();
        if (idx == -1) {
            // The marker goes to the end; appendProducts calls this before adding products, so the
            // marker sits ahead of every product.
            items.add(PRODUCTS_TITLE_MARKER);
            notifyItemInserted(items.size() - 1);
        }
    }

    public void appendProducts(List<ProductModel> newProducts) {
        if (newProducts == null || newProducts.isEmpty()) return;

        // সবসময় title set করা নিশ্চিত করো
        ensureProductsTitle();

        // New products go at the end, after the title row, so the range insert starts at the old
        // size.
        int start = items.size();
        items.addAll(newProducts);
        notifyItemRangeInserted(start, newProducts.size());
        // The title row shows the total count, so it is rebound as well.
        notifyItemChanged(indexOfProductsTitle());
    }

    public void clearAll() {
        // Removes every row, including the header, which the next setHeaderData call must insert
        // again.
        items.clear();
        headerAdded = false;
        notifyDataSetChanged();
    }

    /**
     * Counts products by scanning the whole list, so each title-row bind costs time proportional
     * to the list length.
     */
    public int getTotalProductCount() {
        int c = 0;
        for (Object o : items) {
            if (o instanceof ProductModel) c++;
        }
        return c;
    }

    public boolean isEmptyData() {
        return items.isEmpty();
    }

    public void setSearchQuery(String query) {
        // There is no notify here, so already visible cards keep their old query until they are
        // rebound.
        this.searchQuery = (query == null) ? "" : query.toLowerCase().trim();
    }

    private int indexOfProductsTitle() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == PRODUCTS_TITLE_MARKER) return i;
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // Only the header is stored as an array, so matching on Object[] is enough to identify it.
        if (item instanceof Object[]) return TYPE_HEADER;
        if (item instanceof SectionData) return TYPE_SECTION;

        if (item == PRODUCTS_TITLE_MARKER) return TYPE_PRODUCTS_TITLE;

        // Anything that is not header, section or marker is treated as a product; onBindViewHolder
        // then casts it to ProductModel.
        return TYPE_PRODUCT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(
                    inflater.inflate(R.layout.item_home_header, parent, false)
            );
        } else if (viewType == TYPE_SECTION) {
            return new SectionViewHolder(
                    inflater.inflate(R.layout.layout_horizontal_section, parent, false)
            );
        } else if (viewType == TYPE_PRODUCTS_TITLE) {
            return new TitleViewHolder(
                    inflater.inflate(R.layout.item_products_title_row, parent, false)
            );
        } else {
            View view = inflater.inflate(R.layout.item_product_card, parent, false);
            return new ProductViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);

        // Each branch casts the holder that onCreateViewHolder made for the same view type, so the
        // types always line up.
        if (type == TYPE_HEADER) {
            ((HeaderViewHolder) holder).bind();
        }
        else if (type == TYPE_SECTION) {
            SectionData data = (SectionData) items.get(position);
            ((SectionViewHolder) holder).bind(data);
        }
        else if (type == TYPE_PRODUCTS_TITLE) {
            ((TitleViewHolder) holder).bind(getTotalProductCount());
        }
        else { // TYPE_PRODUCT
            ProductModel p = (ProductModel) items.get(position);

            ProductBindHelper.bind(context,
                    (ProductViewHolder) holder,
                    p,
                    searchQuery,
                    false
            );
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Stops the header's banner timer when its view is recycled, so the pager is no longer
        // driven once the row has left the list.
        super.onViewRecycled(holder);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).stopTimer();
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView tvTotalProductsCount;

        TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTotalProductsCount = itemView.findViewById(R.id.tvTotalProductsCount);
        }

        void bind(int count) {
            // The count is put in front of a fixed text, in brackets.
            tvTotalProductsCount.setText("(" + count
                    + "\u099f\u09bf \u0994\u09b7\u09a7 \u09b2\u09cb\u09a1 \u09b9\u09af\u09bc\u09c7\u099b\u09c7)");
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView tvSectionTitle;
        RecyclerView rvHorizontalProducts;

        SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle);
            rvHorizontalProducts = itemView.findViewById(R.id.rvHorizontalProducts);
        }

        void bind(SectionData section) {
            tvSectionTitle.setText(section.title);
            // A fresh layout manager and ProductAdapter are made on every bind, so a recycled
            // holder always shows the products of the section it is bound to.
            rvHorizontalProducts.setLayoutManager(
                    new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false)
            );
            rvHorizontalProducts.setAdapter(new ProductAdapter(itemView.getContext(), section.products, true));
        }
    }

    /**
     * This is an inner class, not static, because it reads the adapter's context, data lists and
     * tutorial listener.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        FrameLayout layoutBannerContainer;
        ViewPager2 viewPagerBanners;
        TabLayout tabLayoutIndicator;
        MaterialButton playTutorial;
        View categorySlider;
        View manufacturerSlider;

        Timer bannerTimer;
        /**
         * Index of the next banner the timer will show; stopTimer resets it to 0.
         */
        int bannerCurrentPage = 0;

        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            layoutBannerContainer = itemView.findViewById(R.id.layoutBannerContainer);
            viewPagerBanners = itemView.findViewById(R.id.viewPagerBanners);
            tabLayoutIndicator = itemView.findViewById(R.id.tabLayoutIndicator);
            playTutorial = itemView.findViewById(R.id.PlayTiotorialVideo);
            categorySlider = itemView.findViewById(R.id.layoutCategorySlider);
            manufacturerSlider = itemView.findViewById(R.id.layoutManufacturerSlider);
        }

        void bind() {
            // Cancels any timer from an earlier bind first, so a rebind through
            // notifyItemChanged(0) does not leave two timers advancing the same pager.
            stopTimer();

            if (!bannerList.isEmpty()) {
                layoutBannerContainer.setVisibility(View.VISIBLE);

                HomeBannerAdapter bannerAdapter = new HomeBannerAdapter(context, bannerList);
                viewPagerBanners.setAdapter(bannerAdapter);

                // The mediator makes one indicator tab per banner page; the empty callback leaves
                // the tabs without text.
                new TabLayoutMediator(
                        tabLayoutIndicator,
                        viewPagerBanners,
                        (tab, position) -> {}
                ).attach();

                startTimer();
            } else {
                layoutBannerContainer.setVisibility(View.GONE);
            }

            // The click is forwarded only when a listener has been set.
            playTutorial.setOnClickListener(v -> {
                if (tutorialClickListener != null) {
                    tutorialClickListener.onTutorialClick();
                }
            });

            // Both slider layouts reuse the section row's view ids, so each lookup is null-checked
            // in case a layout lacks one of them.
            TextView catTitle = categorySlider.findViewById(R.id.tvSectionTitle);
            if (catTitle != null) {
                catTitle.setText(context.getString(R.string.section_categories));
            }

            RecyclerView rvCategories = categorySlider.findViewById(R.id.rvHorizontalProducts);
            if (rvCategories != null) {
                rvCategories.setLayoutManager(
                        new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                );
                rvCategories.setAdapter(
                        new CategoryAdapter(context, categoryList, true)
                );
            }

            TextView manTitle = manufacturerSlider.findViewById(R.id.tvSectionTitle);
            if (manTitle != null) {
                manTitle.setText(context.getString(R.string.section_manufacturers));
            }

            RecyclerView rvManufacturers = manufacturerSlider.findViewById(R.id.rvHorizontalProducts);
            if (rvManufacturers != null) {
                rvManufacturers.setLayoutManager(
                        new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                );
                rvManufacturers.setAdapter(
                        new ManufacturerAdapter(context, manufacturerList, true)
                );
            }
        }

        void startTimer() {
            // With zero or one banner there is nothing to rotate, so no timer is created.
            if (bannerList.size() <= 1) return;

            bannerTimer = new Timer();
            // The Timer task runs on a background thread, so each step is posted to the main
            // looper before the ViewPager2 is touched.
            final Handler handler = new Handler(Looper.getMainLooper());

            // Auto-advance the banner pager every 5 seconds on the main thread
            bannerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(() -> {
                        if (viewPagerBanners == null || bannerList.isEmpty()) return;

                        // The index wraps once it passes the last banner. With 3 banners, the
                        // ticks set pages 0, 1, 2, then reset and set 0 again. Because the first
                        // tick sets page 0, the pager first moves visibly on the second tick, 10
                        // seconds after start.
                        if (bannerCurrentPage >= bannerList.size()) {
                            bannerCurrentPage = 0;
                        }

                        viewPagerBanners.setCurrentItem(bannerCurrentPage++, true);
                    });
                }
            }, 5000, 5000);
        }

        void stopTimer() {
            if (bannerTimer != null) {
                bannerTimer.cancel();
                bannerTimer = null;
            }
            // Resetting here means a restarted timer begins again from the first banner.
            bannerCurrentPage = 0;
        }
    }

    /**
     * Holds a section title and the list passed to addSection; the list is stored as given and is
     * handed to the horizontal ProductAdapter on every bind.
     */
    private static class SectionData {
        String title;
        List<ProductModel> products;

        SectionData(String title, List<ProductModel> products) {
            this.title = title;
            this.products = products;
        }
    }
}
