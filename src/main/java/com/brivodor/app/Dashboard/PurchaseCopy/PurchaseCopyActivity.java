/*
 * Shows purchase rows for one date or a date range, fetched from a server by POST, lets the user
 * narrow them with a search box, and turns the shown rows into a landscape PDF. That PDF is either
 * saved to Downloads and opened, or handed to the system print service. The chosen range lives in
 * two yyyy-MM-dd fields that every fetch, file name and print job name reads, and a label built
 * from them marks the button and the PDF header. Each fetch empties both row lists, then
 * parseJsonResponse fills the master list and copies it into the shown list. filterData rebuilds
 * the shown list from the master list, and both paths end in recalculateSummaryAndRefreshUI, whose
 * totals the PDF summary reuses.
 */
package com.brivodor.app.Dashboard.PurchaseCopy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose adapter is bound once to currentDisplayList, so every later change to the visible
 * rows happens by mutating that list in place.
 */
public class PurchaseCopyActivity extends AppCompatActivity {

    private MaterialToolbar toolbar;
    private MaterialButton btnDateFilter, btnDownloadPdf, btnPrint;
    private TextInputEditText etFilterSearch;
    private TextView tvTotalItems, tvTotalQty, tvGrandTotal;
    private ProgressBar progressBar;
    private RecyclerView rvPurchaseCopy;
    /**
     * Falls back to Typeface.DEFAULT if loading fails; every PDF paint derives its bold or normal
     * variant from this value.
     */
    private Typeface banglaFont;

    private RequestQueue requestQueue;
    private PurchaseCopyAdapter adapter;

    /**
     * Every row from the last successful fetch; the search filter reads from it and never changes
     * it.
     */
    private List<PurchaseItemModel> masterList = new ArrayList<>();
    /**
     * The same list object handed to the adapter in onCreate, so it is only cleared and refilled,
     * never reassigned, or the RecyclerView would keep showing a stale list.
     */
    private List<PurchaseItemModel> currentDisplayList = new ArrayList<>();

    /**
     * Both hold yyyy-MM-dd strings; they are the request parameters and also form the PDF file
     * name and print job name. For a single date the two are equal.
     */
    private String startDateFormatted = "";
    private String endDateFormatted = "";
    /**
     * Readable label of the current range, shown on the filter button and drawn in the PDF header.
     */
    private String selectedDateDisplay = "";

    // Calculated totals
    private int displayTotalItems = 0;
    /**
     * These describe the rows currently shown, not the whole fetch; the PDF summary prints these
     * same values, so its totals follow the search filter.
     */
    private int displayTotalQty = 0;
    private double displayGrandTotal = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_copy);

        // 1. Load Bangla Typeface
        try {
            // ResourcesCompat.getFont can throw when the font resource cannot be loaded; the
            // default typeface keeps the screen and the PDF usable.
            banglaFont = ResourcesCompat.getFont(this, R.font.anek_bangla);
        } catch (Exception e) {
            banglaFont = Typeface.DEFAULT;
        }

        // 2. Bind UI Views
        toolbar = findViewById(R.id.toolbar);
        btnDateFilter = findViewById(R.id.btnDatePicker);
        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);
        btnPrint = findViewById(R.id.btnPrint);
        etFilterSearch = findViewById(R.id.etFilterSearch);
        tvTotalItems = findViewById(R.id.tvTotalItems);
        tvTotalQty = findViewById(R.id.tvTotalQty);
        tvGrandTotal = findViewById(R.id.tvGrandTotal);
        progressBar = findViewById(R.id.progressBar);
        rvPurchaseCopy = findViewById(R.id.rvPurchaseCopy);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // 3. Setup RecyclerView
        rvPurchaseCopy.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PurchaseCopyAdapter(this, currentDisplayList);
        rvPurchaseCopy.setAdapter(adapter);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // 4. Initialize Dates (single date passed in the intent, if any)
        if (getIntent() != null && getIntent().hasExtra("FILTER_DATE")) {
            // The extra is sent to the server as-is and parsed as yyyy-MM-dd for the label, so a
            // caller must pass it in that form; any other form leaves the label showing the raw
            // text.
            String sentDate = getIntent().getStringExtra("FILTER_DATE");
            startDateFormatted = sentDate;
            endDateFormatted = sentDate;
        } else {
            // Default fallback to today's date in yyyy-MM-dd
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // Today is taken in this fixed zone rather than the device zone, so the default date
            // is the same calendar day whatever the phone's settings.
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
            startDateFormatted = sdf.format(new Date());
            endDateFormatted = startDateFormatted;
        }
        // The label is set before the fetch so the button already names the range being loaded.
        updateDateButtonText(startDateFormatted, endDateFormatted);

        // 5. Fetch initial single-date data
        fetchPurchaseData(startDateFormatted, endDateFormatted);

        // 6. Listeners
        btnDateFilter.setOnClickListener(v -> showDateSelectionChoiceDialog());

        btnDownloadPdf.setOnClickListener(v -> {
            generateNativePdfInvoice(false);
        });

        // The print button is optional in the layout; when it is absent only the PDF download is
        // wired.
        if (btnPrint != null) {
            btnPrint.setOnClickListener(v -> {
                generateNativePdfInvoice(true);
            });
        }

        etFilterSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the list and totals follow each keystroke.
                filterData(s.toString());
            }
        });
    }

    private void showDateSelectionChoiceDialog() {
        CharSequence[] options = {"সুনির্দিষ্ট ১ দিনের ডাটা (Single Date)", "তারিখের রেঞ্জ বা মাল্টি-ডেট (Date Range)"};

        new AlertDialog.Builder(this)
                .setTitle("তারিখ ফিল্টারিং পদ্ধতি নির্বাচন করুন")
                .setItems(options, (dialog, which) -> {
                    // which is the index of the tapped option, so index 0 opens the single-day
                    // picker and any other index opens the range picker, matching the order of the
                    // options array.
                    if (which == 0) {
                        showSingleDatePicker();
                    } else {
                        showMaterialDateRangePicker();
                    }
                })
                .show();
    }

    private void showSingleDatePicker() {
        // MaterialDatePicker works with UTC-midnight milliseconds, so the preselected value is
        // today in UTC.
        MaterialDatePicker<Long> datePicker =
                MaterialDatePicker.Builder.datePicker()
                        .setTitleText("তারিখ নির্বাচন করুন")
                        .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                        .build();

        datePicker.addOnPositiveButtonClickListener(selection -> {
            // The selection is midnight UTC of the chosen day, so it is formatted in UTC;
            // formatting it in a zone behind UTC would turn it into the previous day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(selection);

            SimpleDateFormat apiSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            apiSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateStr = apiSdf.format(calendar.getTime());

            // Setting both ends to the same string is what makes updateDateButtonText show one
            // date instead of a range.
            startDateFormatted = dateStr;
            endDateFormatted = dateStr;

            updateDateButtonText(startDateFormatted, endDateFormatted);
            fetchPurchaseData(startDateFormatted, endDateFormatted);
        });

        datePicker.show(getSupportFragmentManager(), "SINGLE_DATE_PICKER");
    }

    private void showMaterialDateRangePicker() {
        MaterialDatePicker<Pair<Long, Long>> dateRangePicker =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText("তারিখের রেঞ্জ (শুরু থেকে শেষ) নির্বাচন করুন")
                        .build();

        dateRangePicker.addOnPositiveButtonClickListener(selection -> {
            // first and second are the start and end days, each as UTC-midnight milliseconds,
            // converted the same way as in the single-date picker.
            Long startMillis = selection.first;
            Long endMillis = selection.second;

            SimpleDateFormat apiSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            apiSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar calSt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calSt.setTimeInMillis(startMillis);
            startDateFormatted = apiSdf.format(calSt.getTime());

            Calendar calEd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calEd.setTimeInMillis(endMillis);
            endDateFormatted = apiSdf.format(calEd.getTime());

            updateDateButtonText(startDateFormatted, endDateFormatted);
            fetchPurchaseData(startDateFormatted, endDateFormatted);
        });

        dateRangePicker.show(getSupportFragmentManager(), "DATE_RANGE_PICKER");
    }

    /**
     * Turns two yyyy-MM-dd strings into the dd MMM yyyy label: equal strings give one date,
     * different ones give both dates joined by a separator word.
     */
    private void updateDateButtonText(String start, String end) {
        try {
            SimpleDateFormat apiSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            SimpleDateFormat displaySdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

            Date dStart = apiSdf.parse(start);
            Date dEnd = apiSdf.parse(end);

            // The check compares the raw strings, so two different spellings of the same day would
            // still show as a range.
            if (start.equals(end)) {
                selectedDateDisplay = (dStart != null) ? displaySdf.format(dStart) : start;
            } else {
                String sDisp = (dStart != null) ? displaySdf.format(dStart) : start;
                String eDisp = (dEnd != null) ? displaySdf.format(dEnd) : end;
                selectedDateDisplay = sDisp + " থেকে " + eDisp;
            }
            btnDateFilter.setText(selectedDateDisplay);
        } catch (Exception e) {
            // A ParseException from malformed input, such as an intent extra in another format,
            // lands here and the label shows the raw strings joined by "to".
            selectedDateDisplay = start + " to " + end;
            btnDateFilter.setText(selectedDateDisplay);
        }
    }

    private void fetchPurchaseData(String start, String end) {
        // Both lists are emptied and the adapter notified before sending, so rows from the
        // previous range never show while the new request is in flight.
        progressBar.setVisibility(View.VISIBLE);
        masterList.clear();
        currentDisplayList.clear();
        adapter.notifyDataSetChanged();

        String url = "https://backend.example/app/app_php/Product/get_purchase_copy.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Volley delivers both callbacks on the main thread, so views are touched
                    // directly here.
                    progressBar.setVisibility(View.GONE);
                    parseJsonResponse(response);
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "নেটওয়ার্ক কানেকশন ত্রুটি!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams supplies the POST body as form fields named start_date and end_date.
                Map<String, String> params = new HashMap<>();
                params.put("start_date", start);
                params.put("end_date", end);
                return params;
            }
        };

        // A fetch still in flight is cancelled (only fetches carry this activity as tag), so the
        // rows of an earlier date or range never join the lists emptied above.
        requestQueue.cancelAll(this);
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    private void parseJsonResponse(String response) {
        try {
            // The response must be a JSON object with a boolean success; when it is false nothing
            // is added, and the lists stay as fetchPurchaseData left them, empty.
            JSONObject obj = new JSONObject(response);
            if (obj.getBoolean("success")) {
                JSONArray itemsArray = obj.getJSONArray("purchase_items");

                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObj = itemsArray.getJSONObject(i);

                    // Every listed key must exist with a compatible type, or getInt or getString
                    // throws and the parse ends in the error toast; prices and totals stay strings
                    // and are only parsed when summing.
                    PurchaseItemModel item = new PurchaseItemModel(
                            itemObj.getInt("sl_no"),
                            itemObj.getInt("product_id"),
                            itemObj.getString("product_name"),
                            itemObj.getString("pack_size"),
                            itemObj.getString("genetics"),
                            itemObj.getString("company_name"),
                            itemObj.getString("mrp"),
                            itemObj.getString("sell_price"),
                            itemObj.getString("purchase_price"),
                            itemObj.getInt("quantity"),
                            itemObj.getString("total")
                    );

                    masterList.add(item);
                }

                // The shown list starts as the full result, whatever text is left in the search
                // box.
                currentDisplayList.addAll(masterList);
                recalculateSummaryAndRefreshUI();

                // The empty-result toast comes after the refresh, so the zero totals are already
                // on screen.
                if (masterList.isEmpty()) {
                    Toast.makeText(PurchaseCopyActivity.this, "এই তারিখ বা রেঞ্জের মধ্যে কোনো পারচেস ডাটা পাওয়া যায়নি!", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "ডাটা পার্সিং ত্রুটি!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds currentDisplayList from masterList with a case-insensitive substring match on
     * product name, company name or genetics; for example the query " abc " becomes "abc" and
     * keeps a row whose product name is "XABCY".
     */
    private void filterData(String query) {
        currentDisplayList.clear();
        if (query.trim().isEmpty()) {
            currentDisplayList.addAll(masterList);
        } else {
            String lowercaseQuery = query.toLowerCase().trim();
            for (PurchaseItemModel item : masterList) {
                if (item.getProductName().toLowerCase().contains(lowercaseQuery) ||
                        item.getCompanyName().toLowerCase().contains(lowercaseQuery) ||
                        item.getGenetics().toLowerCase().contains(lowercaseQuery)) {
                    currentDisplayList.add(item);
                }
            }
        }
        recalculateSummaryAndRefreshUI();
    }

    /**
     * Derives all three totals from currentDisplayList, so they always describe what is shown. For
     * example totals "120.50" and "30" with quantities 2 and 3 give 2 items, quantity 5 and
     * 150.50.
     */
    private void recalculateSummaryAndRefreshUI() {
        displayTotalItems = currentDisplayList.size();
        displayTotalQty = 0;
        displayGrandTotal = 0.0;

        for (PurchaseItemModel item : currentDisplayList) {
            displayTotalQty += item.getQuantity();
            try {
                // A total that is not a valid number is left out of the grand total instead of
                // failing the whole sum.
                displayGrandTotal += Double.parseDouble(item.getTotal());
            } catch (Exception ignored) {}
        }

        tvTotalItems.setText(String.valueOf(displayTotalItems));
        tvTotalQty.setText(String.valueOf(displayTotalQty));
        tvGrandTotal.setText(String.format(Locale.ENGLISH, "৳ %.2f", displayGrandTotal));

        // Both the fetch path and the filter path end here, so this one notify covers both.
        adapter.notifyDataSetChanged();
    }

    // ----------------------------------------------------------------------------------
    // NATIVE PDF GENERATOR / DIRECT PRINT INTEGRATION
    // ----------------------------------------------------------------------------------
    private void generateNativePdfInvoice(boolean isDirectPrint) {
        // Pages are built from currentDisplayList, so the PDF holds only the filtered rows;
        // isDirectPrint chooses printing over saving once all pages are finished.
        if (currentDisplayList.isEmpty()) {
            Toast.makeText(this, "কোনো ডাটা নেই!", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        PdfDocument pdfDocument = new PdfDocument();

        Paint paintTitle = new Paint();
        Paint paintText = new Paint();
        Paint paintFill = new Paint();
        Paint paintBorder = new Paint();

        final int PRIMARY_COLOR = Color.parseColor("#002D62");
        final int SECONDARY_TEXT = Color.parseColor("#1E293B");

        // PdfDocument page sizes are in points of 1/72 inch.
        final int PAGE_WIDTH = 842; // A4 Landscape
        final int PAGE_HEIGHT = 595;
        final int MARGIN_LEFT = 25;
        // 842 minus 25 is 817, so both side margins are 25 points wide.
        final int MARGIN_RIGHT = 817;

        paintBorder.setColor(Color.parseColor("#CBD5E1"));
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(0.5f);

        paintFill.setColor(PRIMARY_COLOR);
        paintFill.setStyle(Paint.Style.FILL);

        int totalRecords = currentDisplayList.size();
        int recordIndex = 0;
        int pageNumber = 1;

        // The widths sum to 792, and 25 plus 792 is 817, so the last column ends exactly at
        // MARGIN_RIGHT; changing one width means changing another to keep that match. Order:
        // serial, product, pack size, genetics, company, MRP, sell price, purchase price,
        // quantity, total.
        int[] colWidths = new int[]{30, 135, 65, 110, 120, 55, 65, 75, 42, 95};

        // Each pass draws one page and moves recordIndex past the rows that fit, so the loop ends
        // once every row is placed; the list is non-empty here, so at least one page is made.
        while (recordIndex < totalRecords) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            int currentY = 32;

            // --- HEADER TEXT ---
            // Print "PURCHASE COPY" on page top
            paintTitle.setColor(PRIMARY_COLOR);
            // paintTitle and paintText are reused across sections, so each section sets color,
            // size, typeface and alignment before drawing; moving a block can leave it with the
            // previous section's settings.
            paintTitle.setTextSize(14f);
            paintTitle.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.BOLD) : Typeface.DEFAULT_BOLD);
            paintTitle.setTextAlign(Paint.Align.RIGHT);
            // Right alignment makes the text end at the right margin rather than start there.
            canvas.drawText("PURCHASE COPY", MARGIN_RIGHT, currentY, paintTitle);

            paintText.setColor(SECONDARY_TEXT);
            paintText.setTextSize(9.5f);
            paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.BOLD) : Typeface.DEFAULT_BOLD);
            paintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Date: " + selectedDateDisplay, MARGIN_RIGHT, currentY + 15, paintText);

            // --- TABLE HEADER ---
            int tableHeaderTop = 65;
            int tableHeaderBottom = 89;
            int cellPadding = 5;

            // Fill Rect for the Table Header Background
            canvas.drawRect(MARGIN_LEFT, tableHeaderTop, MARGIN_RIGHT, tableHeaderBottom, paintFill);

            // Draw Table Header Labels
            paintText.setColor(Color.WHITE);
            paintText.setTextSize(8f);
            // Letter spacing is never reset later, so rows and footers drawn afterwards on this
            // and later pages keep it.
            paintText.setLetterSpacing(0.015f);
            paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.BOLD) : Typeface.DEFAULT_BOLD);
            paintText.setTextAlign(Paint.Align.CENTER);

            int colX = MARGIN_LEFT;
            // The header band spans 65 to 89, so the baseline sits 15 points below its 24-point
            // top.
            int textY = tableHeaderTop + 15;

            // Each column's x is colX, advanced by that column's width after drawing; centered
            // text uses the middle, left text adds cellPadding, right text ends cellPadding before
            // the right edge. For Sl. No. the center is 25 plus 15, so 40.
            canvas.drawText("Sl. No.", colX + (colWidths[0] / 2), textY, paintText);
            colX += colWidths[0];

            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Product Name", colX + cellPadding, textY, paintText);
            colX += colWidths[1];

            paintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Pack Size", colX + (colWidths[2] / 2f), textY, paintText);
            colX += colWidths[2];

            paintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Genetics", colX + cellPadding, textY, paintText);
            colX += colWidths[3];

            canvas.drawText("Company Name", colX + cellPadding, textY, paintText);
            colX += colWidths[4];

            paintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("MRP", colX + colWidths[5] - cellPadding, textY, paintText);
            colX += colWidths[5];
            canvas.drawText("Sell Price", colX + colWidths[6] - cellPadding, textY, paintText);
            colX += colWidths[6];
            canvas.drawText("Purchase Price", colX + colWidths[7] - cellPadding, textY, paintText);
            colX += colWidths[7];

            paintText.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Qty", colX + (colWidths[8] / 2), textY, paintText);
            colX += colWidths[8];

            paintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Total (BDT)", colX + colWidths[9] - cellPadding, textY, paintText);

            // Vertical table cell borders for header
            colX = MARGIN_LEFT;
            // The loop stops one width early, so only the nine inner borders are drawn; the
            // header's outer edges come from the filled band.
            for (int i = 0; i < colWidths.length - 1; i++) {
                colX += colWidths[i];
                canvas.drawLine(colX, tableHeaderTop, colX, tableHeaderBottom, paintBorder);
            }

            // --- ROWS ---
            paintText.setColor(SECONDARY_TEXT);
            paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.NORMAL) : Typeface.DEFAULT);
            paintText.setTextSize(8f);

            int rowY = tableHeaderBottom;
            int rowHeight = 22;
            // Rows must end above this y position; the rest goes to the next page
            int rowsBottomLimit = 540;

            // With rows starting at 89 and 22 points tall, the check admits row tops from 89 up to
            // 507, so each page holds 20 rows and the last one ends at 529.
            while (recordIndex < totalRecords && rowY + rowHeight < rowsBottomLimit) {
                PurchaseItemModel item = currentDisplayList.get(recordIndex);

                // The rectangle outlines the row's outer edges; the loop below adds the nine inner
                // column lines.
                canvas.drawRect(MARGIN_LEFT, rowY, MARGIN_RIGHT, rowY + rowHeight, paintBorder);

                colX = MARGIN_LEFT;
                for (int i = 0; i < colWidths.length - 1; i++) {
                    colX += colWidths[i];
                    canvas.drawLine(colX, rowY, colX, rowY + rowHeight, paintBorder);
                }

                colX = MARGIN_LEFT;
                // The baseline sits 15 points below the row top inside the 22-point row.
                int cellCenter = rowY + 15;

                paintText.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(item.getSlNo()), colX + (colWidths[0] / 2), cellCenter, paintText);
                colX += colWidths[0];

                paintText.setTextAlign(Paint.Align.LEFT);
                // The limits keep long text inside its column; truncateText counts the two
                // trailing dots within the limit.
                canvas.drawText(truncateText(item.getProductName(), 24), colX + cellPadding, cellCenter, paintText);
                colX += colWidths[1];

                paintText.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(truncateText(item.getPackSize(), 12), colX + (colWidths[2] / 2f), cellCenter, paintText);
                colX += colWidths[2];

                paintText.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(truncateText(item.getGenetics(), 18), colX + cellPadding, cellCenter, paintText);
                colX += colWidths[3];

                paintText.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(truncateText(item.getCompanyName(), 20), colX + cellPadding, cellCenter, paintText);
                colX += colWidths[4];

                paintText.setTextAlign(Paint.Align.RIGHT);
                // Prices and totals are drawn exactly as the server sent them, with no
                // reformatting or truncation.
                canvas.drawText(item.getMrp(), colX + colWidths[5] - cellPadding, cellCenter, paintText);
                colX += colWidths[5];
                canvas.drawText(item.getSellPrice(), colX + colWidths[6] - cellPadding, cellCenter, paintText);
                colX += colWidths[6];
                canvas.drawText(item.getPurchasePrice(), colX + colWidths[7] - cellPadding, cellCenter, paintText);
                colX += colWidths[7];

                paintText.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(item.getQuantity()), colX + (colWidths[8] / 2), cellCenter, paintText);
                colX += colWidths[8];

                paintText.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(item.getTotal(), colX + colWidths[9] - cellPadding, cellCenter, paintText);

                rowY += rowHeight;
                recordIndex++;
            }

            // --- GRAND TOTAL SUMMARY DRAW (ONLY ON THE FINAL PAGE) ---
            if (recordIndex >= totalRecords) {
                // This block runs only once the last row is placed, so the summary appears once,
                // on the final page; after a full 20-row page it starts at 529 plus 8, which is
                // 537, and ends at 565, above the footer baseline at 573.
                rowY += 8;
                int summaryHeight = 28;

                canvas.drawRect(MARGIN_LEFT, rowY, MARGIN_RIGHT, rowY + summaryHeight, paintBorder);

                paintText.setColor(SECONDARY_TEXT);
                paintText.setTextSize(9f);
                paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.BOLD) : Typeface.DEFAULT_BOLD);
                paintText.setTextAlign(Paint.Align.LEFT);
                // The totals come from recalculateSummaryAndRefreshUI and match the drawn rows,
                // since both read currentDisplayList.
                canvas.drawText("Total Items: " + displayTotalItems, MARGIN_LEFT + 15, rowY + 18, paintText);
                canvas.drawText("Total Quantity: " + displayTotalQty, MARGIN_LEFT + 220, rowY + 18, paintText);

                // Grand Total absolute on the right with Primary Fill BG
                canvas.drawRect(MARGIN_RIGHT - 220, rowY, MARGIN_RIGHT, rowY + summaryHeight, paintFill);
                // The filled 220-point box is drawn over the right end of the outline, so this
                // white text sits on it.
                paintText.setColor(Color.WHITE);
                paintText.setTextSize(10.5f);
                paintText.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("Grand Total (BDT): " + String.format(Locale.ENGLISH, "%.2f", displayGrandTotal), MARGIN_RIGHT - 15, rowY + 19, paintText);
            }

            // --- FOOTER ---
            paintText.setColor(Color.parseColor("#64748B"));
            paintText.setTextSize(8f);
            paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.NORMAL) : Typeface.DEFAULT);
            paintText.setTextAlign(Paint.Align.CENTER);
            // Footer baselines sit 22 and 10 points above the page bottom on every page.
            canvas.drawText("Page " + pageNumber, PAGE_WIDTH / 2f, PAGE_HEIGHT - 22f, paintText);

            paintText.setColor(Color.parseColor("#334155"));
            paintText.setTextSize(8.5f);
            paintText.setTypeface(banglaFont != null ? Typeface.create(banglaFont, Typeface.BOLD) : Typeface.DEFAULT_BOLD);
            canvas.drawText("Generate By: Demo Pharmacy App", PAGE_WIDTH / 2f, PAGE_HEIGHT - 10f, paintText);

            // PdfDocument allows one open page at a time, so each page is finished before the next
            // startPage call.
            pdfDocument.finishPage(page);
            pageNumber++;
        }

        // The receiving method writes the document out and closes it after writing.
        if (isDirectPrint) {
            directPrintPdfDocument(pdfDocument);
        } else {
            savePdfAndOpen(pdfDocument);
        }
    }

    // Writes the PDF to the cache and hands it to the Android Print Manager
    private void directPrintPdfDocument(PdfDocument pdfDocument) {
        try {
            // The PDF goes to a fixed file in the cache first so the print adapter can stream it
            // later, after pdfDocument is closed; each print overwrites the previous file.
            File tempFile = new File(getCacheDir(), "temp_print_purchase_copy.pdf");
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                pdfDocument.writeTo(out);
            }
            pdfDocument.close();

            // The spinner is hidden before the print dialog opens, because the framework calls the
            // adapter afterwards.
            progressBar.setVisibility(View.GONE);

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                // Built from the yyyy-MM-dd fields, so the job is named after the selected range.
                String jobName = "Purchase_Copy_" + startDateFormatted + "_to_" + endDateFormatted;
                PrintDocumentAdapter pda = new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .build();
                        // true tells the framework the layout changed, so it requests the content
                        // again through onWrite; no page count is set, so the framework finds it
                        // from the document.
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            // Copies the cached file into the destination in 1024-byte chunks,
                            // checking cancellation before each write; the whole file is sent
                            // whatever ranges were asked for, which is why ALL_PAGES is reported.
                            input = new FileInputStream(tempFile);
                            output = new FileOutputStream(destination.getFileDescriptor());
                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = input.read(buf)) > 0) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                output.write(buf, 0, bytesRead);
                            }
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            callback.onWriteFailed(e.getMessage());
                        } finally {
                            try {
                                if (input != null) input.close();
                                if (output != null) output.close();
                            } catch (Exception ignored) {}
                        }
                    }
                };

                // Default attributes leave paper size and other settings to the user in the system
                // print dialog.
                printManager.print(jobName, pda, new PrintAttributes.Builder().build());
            } else {
                Toast.makeText(this, "প্রিন্টিং সার্ভিস পাওয়া যায়নি!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A failure while writing the cache file lands here; the document is closed and the
            // spinner hidden.
            progressBar.setVisibility(View.GONE);
            pdfDocument.close();
            e.printStackTrace();
            Toast.makeText(this, "প্রিন্ট করতে সমস্যা হয়েছে: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns at most maxChars characters: "ABCDEFGHIJ" with 8 gives "ABCDEF..", and null becomes
     * an empty string.
     */
    private String truncateText(String text, int maxChars) {
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        return text.substring(0, maxChars - 2) + "..";
    }

    /**
     * Saves the PDF under a subfolder of Downloads and opens it through a chooser; for a single
     * date, the same yyyy-MM-dd string appears on both sides of "_to_" in the file name.
     */
    private void savePdfAndOpen(PdfDocument pdfDocument) {
        String fileName = "Purchase_Copy_" + startDateFormatted + "_to_" + endDateFormatted + ".pdf";

        try {
            OutputStream fos;
            Uri uri;

            // From Android 10 the file is added through MediaStore, which needs no storage
            // permission, and the returned content URI is used both to write and to open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Essential_Purchase_Copy");
                uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                fos = getContentResolver().openOutputStream(uri);
            } else {
                // Older versions write straight into the public Downloads directory; the file is
                // exposed through FileProvider because plain file URIs cannot be shared with other
                // apps, and the authority must match a provider declared for the app.
                File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Essential_Purchase_Copy");
                if (!path.exists()) path.mkdirs();
                File file = new File(path, fileName);
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                fos = new FileOutputStream(file);
            }

            // openOutputStream can return null, in which case nothing is written or opened.
            if (fos != null) {
                try (OutputStream out = fos) {
                    pdfDocument.writeTo(out);
                }
                pdfDocument.close();
                progressBar.setVisibility(View.GONE);

                Toast.makeText(PurchaseCopyActivity.this, "PDF ডাউনলোড সম্পন্ন হয়েছে!", Toast.LENGTH_LONG).show();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                // The read grant lets the chosen viewer open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Open Purchase Copy PDF"));
            }
        } catch (Exception e) {
            // Any exception from creating, writing or opening the file ends here, with the spinner
            // hidden and the document closed.
            progressBar.setVisibility(View.GONE);
            pdfDocument.close();
            e.printStackTrace();
            Toast.makeText(PurchaseCopyActivity.this, "PDF তৈরিতে সমস্যা হয়েছে: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
