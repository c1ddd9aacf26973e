/*
 * Runs a product search screen whose single RecyclerView switches between saved search history and
 * a two-column grid of results. While the field is empty it lists past queries from shared
 * preferences. Once typing pauses for a second, or on a button press or the keyboard's search
 * action, it records the query and sends it to a search endpoint. The reply is parsed on one
 * background thread, and the product list is handed back to the main thread. A bottom sheet stores
 * a price sort key that later searches send, and can fetch a list of generic names to search by.
 * showHistoryMode and performSearch each replace the RecyclerView's layout manager and adapter, so
 * whichever ran last decides what the list shows.
 */
package com.brivodor.app.Product;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.BaseActivity;
import com.brivodor.app.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps views, the request queue and both adapters as fields so the listeners attached in onCreate
 * and the Volley and executor callbacks can still reach them after onCreate returns.
 */
public class SearchFilterActivity extends BaseActivity {

    /**
     * Used only when logging a JSON failure while parsing search results.
     */
    private static final String TAG = "SmartDev_Log";
    /**
     * Together with KEY_HISTORY this names the one string set that the load, save, single-remove
     * and clear-all paths all read or write.
     */
    private static final String PREF_NAME = "EssentialSearchHistory";
    private static final String KEY_HISTORY = "search_history_list";

    // ব্যাকগ্রাউন্ডে সার্চ রেসপন্স পার্সিং এর জন্য সিঙ্গেল-থ্রেড এক্সিকিউটর
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    private EditText etDedicatedSearch;
    private ImageView ivBackSearch, ivInputClear, ivSearchAction, ivDedicatedFilter;
    private RecyclerView rvSearchAndHistory;
    private TextView tvClearAllHistory;
    private LinearLayout layoutHistoryHeader, layoutSearchEmpty;
    private LinearProgressIndicator searchProgressBar;

    private RequestQueue requestQueue;
    private ProductAdapter searchAdapter;
    /**
     * Never reassigned, only cleared and refilled in place on the main thread, and passed to each
     * ProductAdapter that performSearch builds before notifyDataSetChanged is called on it.
     */
    private List<ProductModel> searchResultList = new ArrayList<>();
    /**
     * Reassigned to a new list by every loadSearchHistory call; showHistoryMode loads first and
     * then builds the adapter around that same list, so later removals through this field reach
     * the adapter on screen.
     */
    private List<String> historyList = new ArrayList<>();
    /**
     * Null until the first showHistoryMode, which builds a fresh one every time history is shown.
     */
    private SearchHistoryAdapter historyAdapter;

    // Debounce handler for live search
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on each keystroke, so at most one debounced search is pending and removeCallbacks
     * only has to cancel the latest one.
     */
    private Runnable searchRunnable;

    // ডায়নামিক সরটিং ট্র্যাকার ভেরিয়েবল
    private String currentSortBy = "";

    /**
     * Each view lookup may come back null, and listeners are only attached to views that were
     * found. History is loaded and shown before the text watcher is added, so the empty field on
     * start shows history without scheduling any search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_search_filter);

        View mainView = findViewById(R.id.main);
        if (mainView != null) {
            // EdgeToEdge lets content draw under the status and navigation bars, so the root is
            // padded by their insets to keep controls out from under them.
            ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        // ভিউ কম্পোনেন্টস মাউন্ট (Mounting)
        etDedicatedSearch = findViewById(R.id.etDedicatedSearch);
        ivBackSearch = findViewById(R.id.ivBackSearch);
        ivInputClear = findViewById(R.id.ivInputClear);
        ivSearchAction = findViewById(R.id.ivSearchAction);
        ivDedicatedFilter = findViewById(R.id.ivDedicatedFilter);
        rvSearchAndHistory = findViewById(R.id.rvSearchAndHistory);
        tvClearAllHistory = findViewById(R.id.tvClearAllHistory);
        layoutHistoryHeader = findViewById(R.id.layoutHistoryHeader);
        layoutSearchEmpty = findViewById(R.id.layoutSearchEmpty);
        searchProgressBar = findViewById(R.id.searchProgressBar);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // অটোমেটিক সার্চ বারে ফোকাস (Autofocus) সিস্টেম চালু করা
        if (etDedicatedSearch != null) {
            // Focus plus a SHOW_IMPLICIT request opens the keyboard as the screen appears; the
            // system may still decline an implicit request.
            etDedicatedSearch.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etDedicatedSearch, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        }

        if (ivBackSearch != null) {
            ivBackSearch.setOnClickListener(v -> {
                hideKeyboard();
                // finishAfterTransition lets a shared-element return transition play, if one was
                // set up, before the activity closes.
                finishAfterTransition();
            });
        }

        // ডিভাইসে সেভ করা আগের সার্চ ইতিহাস লোড করা
        loadSearchHistory();
        // Calls showHistoryMode, which reads preferences again and builds the history adapter.
        setupHistoryRecyclerView();

        // --- স্টাইলিশ একশন বাটন ক্লিক হ্যান্ডলিং ---
        // বোতামের সার্চ আইকনে ক্লিক করলে তাৎক্ষণিক রিয়েল-টাইম সার্চ ট্রিগার করা
        if (ivSearchAction != null) {
            ivSearchAction.setOnClickListener(v -> {
                if (etDedicatedSearch != null) {
                    // Cancels the pending debounced search so a query sent now is not sent a
                    // second time when the one-second timer fires.
                    searchHandler.removeCallbacks(searchRunnable);
                    performSearch(etDedicatedSearch.getText().toString().trim());
                }
            });
        }

        // --- স্টাইলিশ কিবোর্ড এন্টার একশন হ্যান্ডলিং ---
        if (etDedicatedSearch != null) {
            etDedicatedSearch.setOnEditorActionListener((v, actionId, event) -> {
                // Both search and done are accepted, since the keyboard may report either; any
                // other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchHandler.removeCallbacks(searchRunnable);
                    performSearch(etDedicatedSearch.getText().toString().trim());
                    return true;
                }
                return false;
            });
        }

        // ইনপুট সার্চ বার ক্লিয়ার হ্যান্ডলিং
        if (ivInputClear != null) {
            ivInputClear.setOnClickListener(v -> {
                if (etDedicatedSearch != null) {
                    // Clearing the text also fires the text watcher's empty-query branch.
                    etDedicatedSearch.setText("");
                }
                ivInputClear.setVisibility(View.GONE);
                searchHandler.removeCallbacks(searchRunnable);
                showHistoryMode();
            });
        }

        // ইতিহাস মুছে ফেলার অপশন
        if (tvClearAllHistory != null) {
            tvClearAllHistory.setOnClickListener(v -> showClearAllConfirmationDialog());
        }

        // ইন্টারেক্টিভ বটম শিট ফিল্টার ডায়ালগ ওপেন করার ইভেন্ট
        if (ivDedicatedFilter != null) {
            ivDedicatedFilter.setOnClickListener(v -> showFilterDialogBottomSheet());
        }

        // --- স্মার্ট রিয়েল-টাইম ডিবাউন্স সার্চ ওয়াচার ---
        if (etDedicatedSearch != null) {
            etDedicatedSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed, so a field holding only spaces counts as empty and returns to
                    // history.
                    String query = s.toString().trim();

                    if (ivInputClear != null) {
                        // The empty-query branch, including the switch back to history, only runs
                        // when ivInputClear was found. Without that view an empty query falls
                        // through to the debounce, where the length check stops it.
                        if (query.length() > 0) {
                            ivInputClear.setVisibility(View.VISIBLE);
                        } else {
                            ivInputClear.setVisibility(View.GONE);
                            searchHandler.removeCallbacks(searchRunnable);
                            showHistoryMode();
                            return;
                        }
                    }

                    // Each keystroke cancels the previous timer and starts a new 1000 ms one, so
                    // only a full second without typing sends a search. Typing "para" quickly
                    // schedules four runnables, but only the last one runs.
                    searchHandler.removeCallbacks(searchRunnable);
                    searchRunnable = () -> {
                        // The query is captured when the runnable is built. A one-character query
                        // such as "a" is never sent by the debounce, though the search icon or
                        // keyboard action still sends it.
                        if (query.length() >= 2) {
                            performSearch(query);
                        }
                    };
                    searchHandler.postDelayed(searchRunnable, 1000L);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
    }

    /**
     * Shows the history header and list, hides the empty-results layout, rereads history from
     * preferences and gives the RecyclerView a vertical layout. Clicking an entry puts it in the
     * field, moves the cursor to its end and searches it; the remove icon goes to
     * removeSingleHistory.
     */
    private void showHistoryMode() {
        if (layoutHistoryHeader != null) layoutHistoryHeader.setVisibility(View.VISIBLE);
        if (layoutSearchEmpty != null) layoutSearchEmpty.setVisibility(View.GONE);
        if (rvSearchAndHistory != null) rvSearchAndHistory.setVisibility(View.VISIBLE);
        loadSearchHistory();
        if (rvSearchAndHistory != null) {
            rvSearchAndHistory.setLayoutManager(new LinearLayoutManager(this));
            historyAdapter = new SearchHistoryAdapter(historyList,
                    query -> {
                        if (etDedicatedSearch != null) {
                            etDedicatedSearch.setText(query);
                            etDedicatedSearch.setSelection(query.length());
                        }
                        performSearch(query);
                    },
                    this::removeSingleHistory
            );
            rvSearchAndHistory.setAdapter(historyAdapter);
        }
    }

    /**
     * The stored value is a set, so entries are unique and appear in the set's iteration order
     * rather than the order they were searched. If nothing is stored, the empty default gives an
     * empty list.
     */
    private void loadSearchHistory() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> historySet = prefs.getStringSet(KEY_HISTORY, new HashSet<>());
        historyList = new ArrayList<>(historySet);
    }

    private void saveSearchQueryToHistory(String query) {
        if (query.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> historySet = prefs.getStringSet(KEY_HISTORY, new HashSet<>());
        // The set returned by getStringSet must not be modified, so the change is made to a copy
        // and written back as a new set.
        Set<String> updatedSet = new HashSet<>(historySet);
        // Adding a query that is already stored leaves the set as it was, so searching the same
        // text twice adds no duplicate.
        updatedSet.add(query);
        prefs.edit().putStringSet(KEY_HISTORY, updatedSet).apply();
    }

    /**
     * Removes one query from preferences and from the shown list. If the query is not stored,
     * nothing is written and the list and adapter are left untouched.
     */
    private void removeSingleHistory(String query) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> historySet = prefs.getStringSet(KEY_HISTORY, new HashSet<>());
        Set<String> updatedSet = new HashSet<>(historySet);
        if (updatedSet.remove(query)) {
            prefs.edit().putStringSet(KEY_HISTORY, updatedSet).apply();

            // ডায়নামিক লিস্ট স্ব-সক্রিয়তা (Auto-refreshing dynamics)
            historyList.remove(query);
            if (historyAdapter != null) {
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the positive button deletes anything; the negative button has no listener and just
     * closes the dialog.
     */
    private void showClearAllConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_clear_history))
                .setMessage(getString(R.string.dialog_msg_clear_history))
                .setPositiveButton(getString(R.string.dialog_btn_yes), (dialog, which) -> {
                    // Removing the key, rather than storing an empty set, makes later reads fall
                    // back to the empty default.
                    getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_HISTORY).apply();
                    historyList.clear();
                    if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
                    Toast.makeText(SearchFilterActivity.this, getString(R.string.toast_history_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.dialog_btn_no), null)
                .show();
    }

    private void setupHistoryRecyclerView() {
        showHistoryMode();
    }

    /**
     * Returns at once on an empty query, leaving the screen as it is. Otherwise it saves the
     * query, switches the RecyclerView to a two-column grid with a new ProductAdapter over
     * searchResultList, shows the progress bar and queues the POST. Results are only applied in
     * parseAndDisplaySearchResults, so the previous results stay in the list until the reply is
     * parsed.
     */
    private void performSearch(String query) {
        if (query.isEmpty()) return;
        saveSearchQueryToHistory(query);

        if (layoutHistoryHeader != null) layoutHistoryHeader.setVisibility(View.GONE);
        if (layoutSearchEmpty != null) layoutSearchEmpty.setVisibility(View.GONE);
        if (rvSearchAndHistory != null) rvSearchAndHistory.setVisibility(View.VISIBLE);

        // প্রগতি সূচক প্রদর্শন
        if (searchProgressBar != null) searchProgressBar.setVisibility(View.VISIBLE);

        // --- জাভা রেন্ডারিং পারফরম্যান্সের জন্য ডাবল-কলাম মজবুত গ্রিড পরিচালনা ---
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        if (rvSearchAndHistory != null) {
            rvSearchAndHistory.setLayoutManager(gridLayoutManager);
            // With no item animator, notifyDataSetChanged swaps in new results without change
            // animations; the cache keeps up to 30 scrolled-off rows bound for reuse.
            rvSearchAndHistory.setItemAnimator(null);
            rvSearchAndHistory.setItemViewCacheSize(30);
        }

        searchAdapter = new ProductAdapter(this, searchResultList, false);
        // The adapter is given the query before any results for it arrive.
        searchAdapter.updateSearchQuery(query);
        if (rvSearchAndHistory != null) rvSearchAndHistory.setAdapter(searchAdapter);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.pharmacy.example/app/php/Product/search_products.php",
                response -> {
                    if (searchProgressBar != null) searchProgressBar.setVisibility(View.GONE);
                    parseAndDisplaySearchResults(response);
                }, error -> {
            if (searchProgressBar != null) searchProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.toast_search_error), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("search_query", query);
                // Empty until a price option is picked in the filter sheet. It is read when Volley
                // asks for the request body, so a sort chosen before sending is included.
                params.put("sort_by", currentSortBy); // ডাইনামিক সরটিং ট্রানজিট প্যারামিটার
                // Always page 1 with a limit of 100, so one search asks for at most 100 products.
                params.put("page", "1");
                params.put("limit", "100");
                return params;
            }
        };
        // 5000 ms timeout, at most one retry and a backoff multiplier of 1.0, so the retry's
        // timeout grows to 5000 + 5000 × 1.0 = 10000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        // Tagged so onDestroy can cancel it
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Parses the reply on backgroundExecutor, whose single thread handles replies one at a time in
     * the order they were handed over. When success is false, the list and views stay as they
     * were. A JSONException, such as a required field missing from any product, drops the whole
     * batch and only logs it.
     */
    private void parseAndDisplaySearchResults(String response) {
        backgroundExecutor.execute(() -> {
            try {
                JSONObject rootObject = new JSONObject(response);
                if (rootObject.getBoolean("success")) {
                    List<ProductModel> fetchedAZList = new ArrayList<>();
                    // A successful reply without this array gives an empty list, which leads to
                    // the empty-results layout.
                    if (rootObject.has("all_products_az")) {
                        JSONArray allArray = rootObject.getJSONArray("all_products_az");
                        for (int i = 0; i < allArray.length(); i++) {
                            JSONObject productObject = allArray.getJSONObject(i);
                            // Fields read with get are required and throw if absent; those read
                            // with opt fall back to the defaults given, so a product without
                            // category_id gets 0.
                            fetchedAZList.add(new ProductModel(
                                    productObject.getInt("id"),
                                    productObject.optInt("category_id", 0),
                                    productObject.optInt("manufacturer_id", 0),
                                    productObject.getString("name"),
                                    productObject.optString("product_type", "পাওয়া যায় নাই"),
                                    productObject.getString("pack_size"),
                                    productObject.getString("generic_name"),
                                    productObject.getDouble("mrp"),
                                    productObject.getDouble("selling_price"),
                                    productObject.getDouble("discount_percentage"),
                                    productObject.getInt("stock_quantity"),
                                    productObject.getString("stock_status"),
                                    productObject.getInt("stock_status_code"),
                                    productObject.getString("image"),
                                    productObject.optString("category_name_en", "Product Category"),
                                    productObject.optString("category_name_bn", "ঔষধের গ্রুপ"),
                                    productObject.optString("manufacturer_name_en", "Pharmaceuticals"),
                                    productObject.optString("manufacturer_name_bn", "ফার্মাসিউটিক্যালস")
                            ));
                        }
                    }

                    // The views and the adapter's list are only touched on the main thread, so the
                    // swap runs in a runnable posted to the main looper; fetchedAZList is not used
                    // again on the background thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        searchResultList.clear();
                        searchResultList.addAll(fetchedAZList);
                        if (searchAdapter != null) searchAdapter.notifyDataSetChanged();

                        // No results hides the RecyclerView and shows the empty layout; any result
                        // reverses that.
                        if (searchResultList.isEmpty()) {
                            if (layoutSearchEmpty != null) layoutSearchEmpty.setVisibility(View.VISIBLE);
                            if (rvSearchAndHistory != null) rvSearchAndHistory.setVisibility(View.GONE);
                        } else {
                            if (layoutSearchEmpty != null) layoutSearchEmpty.setVisibility(View.GONE);
                            if (rvSearchAndHistory != null) rvSearchAndHistory.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e(TAG, "Search Parse Error: " + e.getMessage());
            }
        });
    }

    // ==========================================================
    // ডায়নামিক বটম শিট ফিল্টার কন্ট্রোলার
    // ==========================================================
    private void showFilterDialogBottomSheet() {
        // A new sheet is built on each tap. Its choices only set fields or start requests; nothing
        // changes in the list until a search runs.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = LayoutInflater.from(this).inflate(R.layout.dialog_search_filter_sheet, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        ImageView ivCloseFilter = bottomSheetView.findViewById(R.id.ivCloseFilter);

        // ১. বটম শিট বন্ধ করার অপশন
        if (ivCloseFilter != null) {
            ivCloseFilter.setOnClickListener(v -> bottomSheetDialog.dismiss());
        }

        // ২. অর্ডার বাই সেকশন ডায়নামিক হ্যান্ডলিং
        LinearLayout btnOrderBy = bottomSheetView.findViewById(R.id.btnOrderBy);
        if (btnOrderBy != null) {
            btnOrderBy.setOnClickListener(v -> {
                CharSequence[] options = new CharSequence[]{
                        "কম দাম থেকে বেশি (Low to High)",
                        "বেশি দাম থেকে কম (High to Low)"
                };
                new AlertDialog.Builder(SearchFilterActivity.this)
                        .setTitle("মূল্য অনুযায়ী সাজান")
                        .setItems(options, (dialog, which) -> {
                            // which is the tapped option's index: 0 gives price_asc, and any other
                            // index gives price_desc.
                            if (which == 0) {
                                currentSortBy = "price_asc";
                                Toast.makeText(SearchFilterActivity.this, "কম থেকে বেশি দাম সর্ট করা হয়েছে", Toast.LENGTH_SHORT).show();
                            } else {
                                currentSortBy = "price_desc";
                                Toast.makeText(SearchFilterActivity.this, "বেশি থেকে কম দাম সর্ট করা হয়েছে", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            });
        }

        // ৩. জেনেরিক অপশনস অ্যাকসেস হ্যান্ডলিং
        LinearLayout btnGenericsFilter = bottomSheetView.findViewById(R.id.btnGenericsFilter);
        if (btnGenericsFilter != null) {
            // The sheet is passed along so that picking a generic can close it together with the
            // selector dialog.
            btnGenericsFilter.setOnClickListener(v -> fetchGenericsAndShowCustomDialog(bottomSheetDialog));
        }

        // ৪. ইফেক্টিভ বাটন ক্লিক ফিডব্যাক
        MaterialButton btnApplyFilter = bottomSheetView.findViewById(R.id.btnApplyFilter);
        if (btnApplyFilter != null) {
            btnApplyFilter.setOnClickListener(v -> {
                bottomSheetDialog.dismiss();
                // Applying reruns the search for the trimmed field text so a newly chosen sort
                // takes effect. With an empty field it only shows a toast.
                if (etDedicatedSearch != null && !etDedicatedSearch.getText().toString().trim().isEmpty()) {
                    performSearch(etDedicatedSearch.getText().toString().trim());
                } else {
                    Toast.makeText(SearchFilterActivity.this, getString(R.string.toast_filter_applied), Toast.LENGTH_SHORT).show();
                }
            });
        }

        bottomSheetDialog.show();
    }

    // ==========================================================
    // কাস্টম ডায়ালগ হোস্টিং এবং রিক্লায়ক্লারভিউ জেনেরিক লিস্ট লোডার
    // ==========================================================
    private void fetchGenericsAndShowCustomDialog(final BottomSheetDialog bottomSheetDialog) {
        // Each tap fetches the generic names again and, when success is true, shows them in a
        // dialog with a RecyclerView. When success is false nothing is shown. A parse or network
        // error shows a toast.
        StringRequest getGenericsReq = new StringRequest(Request.Method.POST,
                "https://api.pharmacy.example/app/php/Product/get_all_generics.php",
                response -> {
                    try {
                        JSONObject resObj = new JSONObject(response);
                        if (resObj.getBoolean("success")) {
                            JSONArray genericsArray = resObj.getJSONArray("generics");
                            List<String> genericsList = new ArrayList<>();
                            for (int i = 0; i < genericsArray.length(); i++) {
                                // Names keep the order of the server's array.
                                genericsList.add(genericsArray.getString(i));
                            }

                            // স্টাইলিশ কাস্টম ডায়ালগ তৈরি
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_generic_selector, null);
                            dialogBuilder.setView(dialogView);

                            // The dialog is created before the adapter so the click lambda below
                            // can dismiss it.
                            AlertDialog selectorDialog = dialogBuilder.create();

                            RecyclerView rvGenericSelectorList = dialogView.findViewById(R.id.rvGenericSelectorList);
                            rvGenericSelectorList.setLayoutManager(new LinearLayoutManager(this));

                            GenericListAdapter genericAdapter = new GenericListAdapter(genericsList, selectedGeneric -> {
                                if (etDedicatedSearch != null) {
                                    // Puts the chosen name in the search field so it shows as the
                                    // current query.
                                    etDedicatedSearch.setText(selectedGeneric);
                                }
                                selectorDialog.dismiss();
                                bottomSheetDialog.dismiss();
                                performSearch(selectedGeneric);
                            });

                            rvGenericSelectorList.setAdapter(genericAdapter);
                            selectorDialog.show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(SearchFilterActivity.this, "জেনেরিক লিস্ট পার্সিং ত্রুটি!", Toast.LENGTH_SHORT).show();
                    }
                }, error -> Toast.makeText(SearchFilterActivity.this, "সার্ভার কানেকশন ফেইল!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(getGenericsReq);
    }

    // ==========================================================
    // বিল্ট-ইন অ্যান্ড্রয়েড ব্যাক-প্রেস এবং কিবোর্ড হাইডিং
    // ==========================================================
    private void hideKeyboard() {
        // The focused view's window token is used to hide the keyboard; if no view has focus, the
        // keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard first so it does not stay open over the screen being returned to.
        hideKeyboard();
        super.onBackPressed();
    }

    // --- বন্ধ হওয়ার সময় পেন্ডিং সার্চ ও ব্যাকগ্রাউন্ড কাজ বাতিল করা ---
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message on this handler, including a pending
        // debounced search.
        searchHandler.removeCallbacksAndMessages(null);
        // A pending search is cancelled, so its reply is not handed to the stopped executor.
        requestQueue.cancelAll(this);
        // shutdownNow interrupts a parse that is running and discards any still queued.
        backgroundExecutor.shutdownNow();
    }

    // ==========================================================
    // (A) সার্চ হিস্ট্রি লিস্ট রিক্লায়ক্লারভিউ অ্যাডাপ্টার
    // ==========================================================
    private static class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.HistoryViewHolder> {
        /**
         * Holds the list reference it was given; the activity mutates that list and then calls
         * notifyDataSetChanged to refresh the rows.
         */
        private final List<String> historyList;
        private final OnHistoryClickListener listener;
        private final OnHistoryRemoveListener removeListener;

        public SearchHistoryAdapter(List<String> historyList, OnHistoryClickListener listener, OnHistoryRemoveListener removeListener) {
            this.historyList = historyList;
            this.listener = listener;
            this.removeListener = removeListener;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // Each bind sets the row's text and both click listeners for the entry now at this
            // position.
            String query = historyList.get(position);
            if (query != null) {
                holder.tvHistoryQuery.setText(query);
                // ইতিহাসের যেকোনো জায়গায় ক্লিক হ্যান্ডলিং
                holder.itemView.setOnClickListener(v -> listener.onHistoryClick(query));
                // সিঙ্গেল ইতিহাস আইটেম রিমুভ আইকন ক্লিক
                holder.ivItemRemove.setOnClickListener(v -> {
                    // The position captured at bind time can be stale after removals, so the
                    // current adapter position is read at click time and range-checked. A row
                    // being removed reports NO_POSITION and the click is ignored.
                    int safePos = holder.getAdapterPosition();
                    if (safePos != RecyclerView.NO_POSITION && safePos < historyList.size()) {
                        String target = historyList.get(safePos);
                        removeListener.onHistoryRemove(target);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows instead of throwing.
            return historyList != null ? historyList.size() : 0;
        }

        public static class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView tvHistoryQuery;
            ImageView ivItemRemove;
            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                // Views are looked up once when the holder is created, so binding only sets text
                // and listeners.
                tvHistoryQuery = itemView.findViewById(R.id.tvHistoryQuery);
                ivItemRemove = itemView.findViewById(R.id.ivItemRemove);
            }
        }

        /**
         * Lets the activity decide what a tap on a history entry does; here it fills the field and
         * searches.
         */
        public interface OnHistoryClickListener {
            void onHistoryClick(String historyItem);
        }

        /**
         * Lets the activity remove the entry from storage and from the list before the adapter is
         * notified.
         */
        public interface OnHistoryRemoveListener {
            void onHistoryRemove(String historyItem);
        }
    }

    // ==========================================================
    // (B) কাস্টম ডায়ালগের জন্য জেনেরিক নামের লিস্ট অ্যাডাপ্টার
    // ==========================================================
    private static class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.GenericViewHolder> {
        /**
         * Holds the fetched generic names and reports the tapped one through the listener.
         */
        private final List<String> genericList;
        private final OnGenericClickListener listener;

        public GenericListAdapter(List<String> genericList, OnGenericClickListener listener) {
            this.genericList = genericList;
            this.listener = listener;
        }

        @NonNull
        @Override
        public GenericViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_generic_row, parent, false);
            return new GenericViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GenericViewHolder holder, int position) {
            // The name is captured for the click listener, so a tap reports the text the row is
            // showing.
            String generic = genericList.get(position);
            if (generic != null) {
                holder.tvGenericRowItem.setText(generic);
                holder.itemView.setOnClickListener(v -> listener.onGenericClick(generic));
            }
        }

        @Override
        public int getItemCount() {
            // A null list shows zero rows.
            return genericList != null ? genericList.size() : 0;
        }

        public static class GenericViewHolder extends RecyclerView.ViewHolder {
            TextView tvGenericRowItem;
            public GenericViewHolder(@NonNull View itemView) {
                super(itemView);
                tvGenericRowItem = itemView.findViewById(R.id.tvGenericRowItem);
            }
        }

        /**
         * The activity's handler closes both dialogs and starts a search for the chosen name.
         */
        public interface OnGenericClickListener {
            void onGenericClick(String generic);
        }
    }
}
