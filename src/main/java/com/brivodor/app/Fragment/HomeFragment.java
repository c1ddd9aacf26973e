/*
 * Shows a paged home screen in a grid: header rows (banners, categories, manufacturers),
 * horizontal product sections, then an alphabetical product list appended page by page. Data comes
 * either from a string extra on the activity's intent or from a POST request. JSON is parsed on a
 * single background executor, and the results are posted through a main-looper handler that
 * updates the adapter. Scrolling near the end requests the next page. After the last page, the
 * popular section and then the latest section are fetched one at a time, unless the first page
 * already carried them. Shared flags gate these requests, and a no-network or failure case swaps
 * the list for an animated status layout with a retry button.
 */
package com.brivodor.app.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.Banner.HomeBannerModel;
import com.brivodor.app.Dashboard.Category.CategoryModel;
import com.brivodor.app.Manufacturer.ManufacturerModel;
import com.brivodor.app.Product.ProductModel;
import com.brivodor.app.Product.SearchFilterActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is filled in onCreateView and null-checked before each use, except rvHome,
 * which the scroll listener and adapter setup use directly.
 */
public class HomeFragment extends Fragment {

    private static final String TAG = "Home_Log";

    private View cardSearchTrigger;
    private LottieAnimationView lottieHomeLoading;
    private LottieAnimationView lottieStatusAnimation;

    private View layoutHomeEmpty;
    private TextView tvEmptyMessage;
    private MaterialButton btnRetryHome;
    private LinearProgressIndicator bottomLazyProgressBar;

    private RecyclerView rvHome;
    private HomeAdapter homeAdapter;
    private RequestQueue requestQueue;

    /**
     * Sent as the "page" parameter. The scroll listener raises it before a later page request, a
     * first-page load resets it to 1, and a failed later page steps it back. parseAndDisplayData
     * reads it at parse time to decide whether header data is parsed.
     */
    private int currentPage = 1;
    /**
     * Sent as "limit" and also used as the last-page test. With 30, a page returning 30 products
     * allows another request, while a page returning 12 sets isLastPage.
     */
    private final int itemLimit = 30;
    /**
     * True while a product page request is pending, so the scroll listener does not start a second
     * one. It is cleared in both request callbacks and when the network check fails.
     */
    private boolean isLoading = false;
    /**
     * Once true, scrolling to the end switches from paging to lazy section loading.
     */
    private boolean isLastPage = false;

    /**
     * A single thread runs parse jobs one at a time in submission order, so pages are appended in
     * the order their responses arrived.
     */
    private final ExecutorService parseExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries parsed results back to the UI thread. Its pending posts are removed in
     * onDestroyView.
     */
    private final Handler mainHandler;

    // 🔥 Lazy Loading Flags
    private boolean isPopularLoaded = false;
    /**
     * Set either by a first page whose horizontal_sections contained the section or by
     * fetchLazySection. The scroll listener asks for latest only after popular is marked loaded.
     */
    private boolean isLatestLoaded = false;
    /**
     * True from the start of a lazy section request until its response is handled. This keeps
     * popular and latest requests from overlapping.
     */
    private boolean isLoadingSection = false;

    /**
     * The handler is bound to the main looper so that runnables posted from the parse thread touch
     * views on the UI thread.
     */
    public HomeFragment() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Runs before onCreateView, so the locale call precedes the layout inflation and string
        // lookups made here.
        LocaleManager.setLocale(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        cardSearchTrigger = view.findViewById(R.id.cardSearchTrigger);
        lottieHomeLoading = view.findViewById(R.id.lottieHomeLoading);
        lottieStatusAnimation = view.findViewById(R.id.lottieStatusAnimation);
        rvHome = view.findViewById(R.id.rvHome);

        layoutHomeEmpty = view.findViewById(R.id.layoutHomeEmpty);
        tvEmptyMessage = view.findViewById(R.id.tvEmptyMessage);
        btnRetryHome = view.findViewById(R.id.btnRetryHome);
        bottomLazyProgressBar = view.findViewById(R.id.bottomLazyProgressBar);

        if (lottieHomeLoading != null) lottieHomeLoading.setAnimation(R.raw.loading);

        homeAdapter = new HomeAdapter(getContext());
        // The adapter's span-size lookup decides how many of the SPAN_COUNT columns each row
        // occupies.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), HomeAdapter.SPAN_COUNT);

        gridLayoutManager.setSpanSizeLookup(homeAdapter.getSpanSizeLookup());

        rvHome.setLayoutManager(gridLayoutManager);
        rvHome.setAdapter(homeAdapter);
        // Tells the RecyclerView that adapter content changes do not change its own size, which
        // avoids relayout of the parent on each append.
        rvHome.setHasFixedSize(true);

        // ItemAnimator disable করা
        rvHome.setItemAnimator(null);

        // Pre-fetch ব্যবস্থা
        gridLayoutManager.setInitialPrefetchItemCount(6);

        homeAdapter.setTutorialClickListener(() -> playTutorialVideo());

        // Requests go through the app-wide Volley queue obtained from the singleton.
        requestQueue = VolleySingleton.getInstance(requireContext()).getRequestQueue();

        // প্রি-লোড ডাটা থাকলে নেটওয়ার্ক কল হবে না
        String preLoadedData = null;
        if (getActivity() != null && getActivity().getIntent() != null) {
            preLoadedData = getActivity().getIntent().getStringExtra("PRE_LOADED_HOME_DATA");
        }

        // With pre-loaded data, the loader is skipped and the list is shown at once. The string is
        // parsed as a first page, so no network call is made here.
        if (preLoadedData != null && !preLoadedData.isEmpty()) {
            if (lottieHomeLoading != null) lottieHomeLoading.setVisibility(View.GONE);
            if (rvHome != null) rvHome.setVisibility(View.VISIBLE);

            parseAndDisplayData(preLoadedData, true);
            // The extra is removed after parsing has been queued with its value. Without this, a
            // later view creation in the same activity would show the same data again instead of
            // fetching.
            getActivity().getIntent().removeExtra("PRE_LOADED_HOME_DATA");
        } else {
            checkAndLoadData(true);
        }

        if (btnRetryHome != null) {
            // Retry runs a full first-page load, which also resets the page counter and section
            // flags.
            btnRetryHome.setOnClickListener(v -> checkAndLoadData(true));
        }

        if (cardSearchTrigger != null) {
            cardSearchTrigger.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SearchFilterActivity.class);
                startActivity(intent);
            });
        }

        // Lazy Loading এর স্ক্রল লিসেনার
        rvHome.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger loading, so scrolling back up never starts a
                // request.
                if (dy > 0) {
                    // The trigger fires within six items of the end. For example, with 40 items it
                    // fires once the last visible position reaches 34.
                    int lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();

                    // বটমে পৌঁছালে পরবর্তী পেজ চালু করা
                    if (lastVisiblePosition >= homeAdapter.getItemCount() - 6) {
                        // Paging takes priority over sections. isLoading is set and the page
                        // number raised before the request, so getParams sends the new page. For
                        // example, after page 1 the next request carries page 2.
                        if (!isLoading && !isLastPage) {
                            isLoading = true;
                            currentPage++;
                            checkAndLoadData(false);
                        }
                        // লাস্ট পেজ হলে Popular লে-লোড করা
                        else if (isLastPage && !isPopularLoaded && !isLoadingSection) {
                            // Only after the last page does popular load. Latest waits in the
                            // branch below until popular is marked loaded, so the two sections
                            // arrive in that order.
                            fetchLazySection("popular");
                        }
                        // Popular লোড সম্পন্ন হলে Latest লে-লোড করা
                        else if (isLastPage && isPopularLoaded && !isLatestLoaded && !isLoadingSection) {
                            fetchLazySection("latest");
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Opens a confirmation dialog. Agreeing opens the tutorial video, and cancel or an outside tap
     * only dismisses it.
     */
    private void playTutorialVideo() {
        if (getContext() == null) return;
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_tutorial);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(true);

        MaterialButton btnCancel = dialog.findViewById(R.id.btnCancelTutorial);
        MaterialButton btnAgree = dialog.findViewById(R.id.btnAgreeTutorial);

        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
        if (btnAgree != null) {
            btnAgree.setOnClickListener(v -> {
                dialog.dismiss();
                try {
                    // setPackage restricts the intent to the YouTube app. If that app is absent,
                    // startActivity throws, and the catch retries with a plain view intent that
                    // any handler may open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=YOUR_VIDEO_ID"));
                    intent.setPackage("com.google.android.youtube");
                    startActivity(intent);
                } catch (Exception e) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=YOUR_VIDEO_ID"));
                    startActivity(webIntent);
                }
            });
        }
        dialog.show();
    }

    /**
     * Returns false when the fragment is detached. A connection that is still connecting counts as
     * available.
     */
    private boolean isNetworkAvailable() {
        if (getContext() == null) return false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * When offline, isLoading is cleared so a later scroll can try again, and the list is replaced
     * by the no-internet state with retry. This happens for first and later pages alike.
     */
    private void checkAndLoadData(boolean isFirstPage) {
        if (!isNetworkAvailable()) {
            isLoading = false;
            showLottieState(R.raw.no_internet, getString(R.string.msg_no_internet_home), true);
            return;
        }
        fetchHomeDataFromServer(isFirstPage);
    }

    /**
     * Hides the list, the full-screen loader and the bottom progress bar, then plays the given
     * animation with the message. The retry button appears only when showRetry is set.
     */
    private void showLottieState(int animationRes, String message, boolean showRetry) {
        if (rvHome != null) rvHome.setVisibility(View.GONE);
        if (lottieHomeLoading != null) lottieHomeLoading.setVisibility(View.GONE);
        if (bottomLazyProgressBar != null) bottomLazyProgressBar.setVisibility(View.GONE);
        if (layoutHomeEmpty != null) layoutHomeEmpty.setVisibility(View.VISIBLE);

        if (lottieStatusAnimation != null) {
            lottieStatusAnimation.setAnimation(animationRes);
            lottieStatusAnimation.playAnimation();
        }

        if (tvEmptyMessage != null) tvEmptyMessage.setText(message);
        if (btnRetryHome != null) btnRetryHome.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * A first page shows the full-screen loader, and a later page shows only the bottom progress
     * bar. The response handling mirrors that split.
     */
    private void fetchHomeDataFromServer(boolean isFirstPage) {
        if (isFirstPage) {
            isLoading = true;
            // A first-page load starts the paging and the sections over, also on a view recreated
            // on this instance.
            currentPage = 1;
            // The chained assignment clears all three flags, so sections already shown can be
            // lazily fetched again after this reload.
            isLastPage = isPopularLoaded = isLatestLoaded = false;
            if (lottieHomeLoading != null) {
                lottieHomeLoading.setVisibility(View.VISIBLE);
                lottieHomeLoading.playAnimation();
            }
            if (rvHome != null) rvHome.setVisibility(View.GONE);
            if (layoutHomeEmpty != null) layoutHomeEmpty.setVisibility(View.GONE);
        } else {
            // Pagination/Lazy Loading এর সময় নিচে প্রোগ্রেস বার দেখানো
            if (bottomLazyProgressBar != null) bottomLazyProgressBar.setVisibility(View.VISIBLE);
        }

        String url = "https://pharmacy-api.example/app/Product/get_home_products.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                responseString -> {
                    // Volley delivers this callback on the main thread. isLoading is cleared
                    // before parsing finishes, so a later page may be requested meanwhile; the
                    // single parse thread keeps their order.
                    isLoading = false;
                    if (bottomLazyProgressBar != null) bottomLazyProgressBar.setVisibility(View.GONE);
                    if (isFirstPage) {
                        if (lottieHomeLoading != null) {
                            lottieHomeLoading.setVisibility(View.GONE);
                            lottieHomeLoading.cancelAnimation();
                        }
                        if (rvHome != null) rvHome.setVisibility(View.VISIBLE);
                    }
                    parseAndDisplayData(responseString, isFirstPage);
                },
                volleyError -> {
                    isLoading = false;
                    if (bottomLazyProgressBar != null) bottomLazyProgressBar.setVisibility(View.GONE);
                    if (lottieHomeLoading != null) {
                        lottieHomeLoading.setVisibility(View.GONE);
                        lottieHomeLoading.cancelAnimation();
                    }
                    // Both loaders are hidden on any failure, but the list is kept as it is unless
                    // the error screen below is shown.
                    Log.e(TAG, "Home Data Fetch Error: " + volleyError);
                    // A failed later page steps the page number back, so the next scroll asks for
                    // it again.
                    if (!isFirstPage) currentPage--;
                    // The error screen appears only when the first page fails and nothing is shown
                    // yet, while the fragment is still attached.
                    if (isFirstPage && homeAdapter.isEmptyData() && isAdded()) {
                        showLottieState(R.raw.no_internet, getString(R.string.msg_data_load_fail), true);
                    }
                }) {
            // Volley reads these when it builds the request body, so the page sent is whatever
            // currentPage holds at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("page", String.valueOf(currentPage));
                params.put("limit", String.valueOf(itemLimit));
                return params;
            }
        };

        // An 8-second timeout with one retry and a backoff multiplier of 1, so the retry also
        // waits up to 8 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 1, 1f));
        if (requestQueue != null) requestQueue.add(stringRequest);
    }

    // 🔥 Lazy Sections (Popular/Latest) ডাইনামিকভাবে আনার ফাংশন
    private void fetchLazySection(String sectionType) {
        // Set before sending, so scroll events during the request do not start another section
        // fetch.
        isLoadingSection = true;

        StringRequest request = new StringRequest(Request.Method.POST, "https://pharmacy-api.example/app/Product/get_home_section.php",
                response -> {
                    // Parsing runs on the shared parse thread, so it queues behind any product
                    // page being parsed.
                    parseExecutor.execute(() -> {
                        try {
                            JSONObject root = new JSONObject(response);
                            if (root.getBoolean("success")) {
                                JSONArray array = root.getJSONArray("data");
                                List<ProductModel> list = new ArrayList<>();
                                // প্রোডাক্ট অবজেক্ট সমূহ প্রসেস করা
                                parseProductsArray(array, list);

                                String title = "";
                                // A detached fragment has no resources; its title stays empty.
                                if (isAdded() && sectionType.equals("popular")) {
                                    title = getString(R.string.section_popular);
                                } else if (isAdded() && sectionType.equals("latest")) {
                                    title = getString(R.string.section_latest);
                                }

                                final String finalTitle = title;
                                // Flags and adapter are updated on the main thread. The section is
                                // marked loaded even when its list is empty or the view is gone,
                                // so it is not requested again.
                                mainHandler.post(() -> {
                                    isLoadingSection = false;
                                    if (getContext() != null && !list.isEmpty()) {
                                        homeAdapter.addSection(finalTitle, list);
                                    }
                                    if (sectionType.equals("popular")) isPopularLoaded = true;
                                    if (sectionType.equals("latest")) isLatestLoaded = true;
                                });
                            } else {
                                // When success is false, the section stays unmarked, so the next
                                // qualifying scroll requests it again.
                                mainHandler.post(() -> isLoadingSection = false);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Lazy Section JSON Error: " + e.getMessage());
                            mainHandler.post(() -> isLoadingSection = false);
                        }
                    });
                },
                error -> {
                    // Same as a false success: the section stays unmarked, and a later scroll
                    // retries it.
                    isLoadingSection = false;
                    Log.e(TAG, "Lazy Section Volley Error: " + error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("section_type", sectionType);
                return params;
            }
        };
        // A 5-second timeout with one retry and no growth in the wait.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        if (requestQueue != null) requestQueue.add(request);
    }

    /**
     * Parses on the background thread and builds fresh lists, then posts one runnable that applies
     * them to the adapter. Any JSONException drops the whole response.
     */
    private void parseAndDisplayData(String jsonStr, boolean isFirstPage) {
        // ব্যাকগ্রাউন্ড থ্রেডে পার্স করে মেইন থ্রেডে UI আপডেট করা
        parseExecutor.execute(() -> {
            try {
                JSONObject mainObject = new JSONObject(jsonStr);
                // A response without success posts nothing, so the adapter and status views stay
                // as they were.
                if (!mainObject.getBoolean("success")) return;

                List<ProductModel> discountList = new ArrayList<>();
                List<ProductModel> popularList = new ArrayList<>();
                List<ProductModel> latestList = new ArrayList<>();
                List<ProductModel> allAzList = new ArrayList<>();

                List<HomeBannerModel> bannerList = new ArrayList<>();
                List<CategoryModel> categoryList = new ArrayList<>();
                List<ManufacturerModel> manufacturerList = new ArrayList<>();

                // Banners, categories, manufacturers and horizontal sections are read only for
                // page 1. Later pages contribute only to the alphabetical list.
                if (currentPage == 1) {
                    if (mainObject.has("banners")) {
                        JSONArray bannersArray = mainObject.getJSONArray("banners");
                        for (int i = 0; i < bannersArray.length(); i++) {
                            JSONObject obj = bannersArray.getJSONObject(i);
                            // target_id defaults to 0 when absent. The other fields are required,
                            // and a missing one throws, discarding the whole response.
                            bannerList.add(new HomeBannerModel(
                                    obj.getInt("id"), obj.getString("title"), obj.getString("image"),
                                    obj.getString("banner_type"), obj.optInt("target_id", 0)
                            ));
                        }
                    }

                    if (mainObject.has("categories")) {
                        JSONArray categoriesArray = mainObject.getJSONArray("categories");
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            JSONObject obj = categoriesArray.getJSONObject(i);
                            categoryList.add(new CategoryModel(
                                    obj.getInt("id"), obj.getString("name_en"), obj.getString("name_bn"),
                                    obj.getString("slug"), obj.getString("image")
                            ));
                        }
                    }

                    // ব্র্যান্ড ডাটা যুক্ত করা
                    if (mainObject.has("manufacturers")) {
                        JSONArray manufacturersArray = mainObject.getJSONArray("manufacturers");
                        for (int i = 0; i < manufacturersArray.length(); i++) {
                            JSONObject obj = manufacturersArray.getJSONObject(i);
                            // product_count, origin_country and description are optional with
                            // fixed defaults. The remaining fields are required.
                            int productCount = obj.optInt("product_count", 0);
                            manufacturerList.add(new ManufacturerModel(
                                    obj.getInt("id"), obj.getString("name_en"), obj.getString("name_bn"),
                                    obj.getString("slug"), obj.getString("image"),
                                    obj.optString("origin_country", "Bangladesh"),
                                    obj.optString("description", ""),
                                    productCount
                            ));
                        }
                    }

                    if (mainObject.has("horizontal_sections")) {
                        JSONObject sections = mainObject.getJSONObject("horizontal_sections");
                        if (sections.has("high_discount")) {
                            parseProductsArray(sections.getJSONObject("high_discount").getJSONArray("data"), discountList);
                        }
                        if (sections.has("popular")) {
                            parseProductsArray(sections.getJSONObject("popular").getJSONArray("data"), popularList);
                            // Set on the parse thread. A first page that carries a section
                            // prevents the scroll listener from fetching it lazily later.
                            isPopularLoaded = true;
                        }
                        if (sections.has("latest")) {
                            parseProductsArray(sections.getJSONObject("latest").getJSONArray("data"), latestList);
                            isLatestLoaded = true;
                        }
                    }
                }

                if (mainObject.has("all_products_az")) {
                    JSONArray productsArray = mainObject.getJSONArray("all_products_az");
                    // A short page marks the end. For example, 30 items with a limit of 30 allows
                    // another page, but 29 does not; a missing array leaves the flag unchanged.
                    if (productsArray.length() < itemLimit) isLastPage = true;
                    parseProductsArray(productsArray, allAzList);
                }

                // ইউআই অ্যাডাপ্টারে অ্যাডেড করা
                mainHandler.post(() -> {
                    // Results for a detached fragment are dropped.
                    if (getContext() == null || getActivity() == null) return;
                    try {
                        if (currentPage == 1) {
                            // Only a first-page load clears the adapter. Header data and page-1
                            // sections are then set again so the screen rebuilds from scratch.
                            if (isFirstPage) {
                                homeAdapter.clearAll();
                            }
                            homeAdapter.setHeaderData(bannerList, categoryList, manufacturerList);

                            if (!discountList.isEmpty()) homeAdapter.addSection(getString(R.string.section_high_discount), discountList);
                            if (!popularList.isEmpty()) homeAdapter.addSection(getString(R.string.section_popular), popularList);
                            if (!latestList.isEmpty()) homeAdapter.addSection(getString(R.string.section_latest), latestList);
                        }

                        // Products from every page, page 1 included, are appended after the
                        // sections.
                        homeAdapter.appendProducts(allAzList);

                        // An adapter with no data shows the not-found state without a retry
                        // button. Otherwise the status layout is hidden and the list is shown.
                        if (homeAdapter.isEmptyData()) {
                            showLottieState(R.raw.no_comments, getString(R.string.msg_no_medicine_found), false);
                        } else {
                            if (layoutHomeEmpty != null) layoutHomeEmpty.setVisibility(View.GONE);
                            if (rvHome != null) rvHome.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "UI Sync Exception: " + e.getMessage());
                    }
                });

            } catch (JSONException e) {
                Log.e(TAG, "JSON Parsing Exception: " + e.getMessage());
            }
        });
    }

    /**
     * Appends one model per array element. The first malformed element throws, leaving the earlier
     * elements already in targetList, and the caller's catch discards the whole result.
     */
    private void parseProductsArray(JSONArray productsArray, List<ProductModel> targetList) throws JSONException {
        for (int i = 0; i < productsArray.length(); i++) {
            JSONObject productObj = productsArray.getJSONObject(i);

            // নাল বা খালি ভ্যালুর জন্য ডিফল্ট ব্যবস্থা
            String rawProductType = productObj.optString("product_type", "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987");
            // The fallback label is used when the key is absent, when the value is blank, or when
            // it reads "null" in any case, which optString returns for a JSON null.
            String finalProductType = (rawProductType.trim().isEmpty() || rawProductType.equalsIgnoreCase("null"))
                    ? "\u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc \u09a8\u09be\u0987" : rawProductType;

            // Category and manufacturer ids default to 0 and their names to fixed labels. Price,
            // stock and identity fields are required.
            targetList.add(new ProductModel(
                    productObj.getInt("id"),
                    productObj.optInt("category_id", 0),
                    productObj.optInt("manufacturer_id", 0),
                    productObj.getString("name"),
                    finalProductType,
                    productObj.getString("pack_size"), productObj.getString("generic_name"),
                    productObj.getDouble("mrp"), productObj.getDouble("selling_price"), productObj.getDouble("discount_percentage"),
                    productObj.getInt("stock_quantity"), productObj.getString("stock_status"), productObj.getInt("stock_status_code"),
                    productObj.getString("image"),
                    productObj.optString("category_name_en", "Product Category"), productObj.optString("category_name_bn", "ঔষধের গ্রুপ"),
                    productObj.optString("manufacturer_name_en", "Pharmaceuticals"), productObj.optString("manufacturer_name_bn", "ফার্মাসিউটিক্যালস")
            ));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending main-thread posts are dropped so queued adapter updates do not run after the
        // view is gone. The adapter is detached from the old RecyclerView but kept on this
        // instance.
        mainHandler.removeCallbacksAndMessages(null);
        if (rvHome != null) rvHome.setAdapter(null);
    }
}
