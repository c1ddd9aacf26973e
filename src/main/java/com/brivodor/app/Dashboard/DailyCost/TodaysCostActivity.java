/*
 * Loads purchase rows for one day or a range of days from a server and shows them in a list. It
 * also lets the user enter given cash, transport and other costs, and shows the medicine total,
 * the grand total and the cash to return. Each successful fetch replaces costList and the three
 * cash fields, and only then moves the start and end dates that the PDF file name, print job name
 * and save all read. recalculateMedicineTotal puts the sum of the rows into totalMedicineCost and
 * then runs calculateFinalGrandTotal, which every edit of a cash field also runs. The same rows
 * and totals can be drawn into a landscape PDF that is either written to Downloads or handed to
 * the system print service. For a single day, the rows that have a purchase price are posted back
 * to the server as JSON.
 */
package com.brivodor.app.Dashboard.DailyCost;

import android.content.ContentValues;
import android.content.Context;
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
import android.util.Log;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
 * costList is handed to the adapter once and is never reassigned afterwards; it is only cleared
 * and refilled in place before notifyDataSetChanged.
 */
public class TodaysCostActivity extends AppCompatActivity {

    private static final String TAG = "TodaysCost_Log";

    private RecyclerView rvCostItems;
    private ProgressBar pbLoading;
    private TextView tvGrandTotalCost, tvTotalMedicineCostSummary, tvReturnedCash, tvSelectedDateDisplay;
    private MaterialButton btnPickDate, btnDownloadPdf, btnPrint;

    private TextInputEditText etEmployeeCash, etTransportCost, etOtherCost;
    private MaterialButton btnSaveDailyCosts;
    /**
     * Base for every typeface the PDF draws with, bold or normal; it is set once in onCreate and
     * is never null after that.
     */
    private Typeface banglaFont;

    private DailyCostAdapter adapter;
    private List<DailyCostModel> costList = new ArrayList<>();
    /**
     * Sum of the rows' total_bdt values, set only by recalculateMedicineTotal; the on-screen
     * totals, the PDF summary and the saved medicine_total all read this value rather than summing
     * again.
     */
    private double totalMedicineCost = 0.0;

    // তারিখ স্ট্রিং স্টোর করার জন্য variables
    private String startDateFormatted = "";
    /**
     * Both dates are in yyyy-MM-dd form; they are equal for a single day, and
     * saveDailyCostsToServer refuses to run when they differ.
     */
    private String endDateFormatted = "";
    /**
     * Stays empty until the first successful fetch, so a PDF made before then prints a bare "Date:
     * " label.
     */
    private String formattedDisplayDate = "";

    /**
     * Both the fetch and the save go through this one shared queue, which lets cancelAll in
     * fetchTodaysPurchaseItems reach an earlier fetch.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_cost);

        try {
            // getFont throws when the font resource cannot be loaded, so the catch falls back to
            // the default typeface and the PDF code always has a usable base font.
            banglaFont = ResourcesCompat.getFont(this, R.font.anek_bangla);
        } catch (Exception e) {
            banglaFont = Typeface.DEFAULT;
        }

        // ডিফল্ট তারিখ আজকেরটা সেট করা
        if (getIntent() != null && getIntent().hasExtra("FILTER_DATE")) {
            // A date passed in by the caller is used unchanged as both ends of the range and is
            // sent to the server as given.
            startDateFormatted = getIntent().getStringExtra("FILTER_DATE");
            endDateFormatted = startDateFormatted;
        } else {
            // Today is taken in the Asia/Dhaka zone rather than the device zone, so near midnight
            // the default day follows that zone even on a device set elsewhere.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
            startDateFormatted = sdf.format(new Date());
            endDateFormatted = startDateFormatted;
        }

        rvCostItems = findViewById(R.id.rvCostItems);
        pbLoading = findViewById(R.id.pbCostLoading);

        tvGrandTotalCost = findViewById(R.id.tvGrandTotalCost);
        tvTotalMedicineCostSummary = findViewById(R.id.tvTotalMedicineCostSummary);
        tvReturnedCash = findViewById(R.id.tvReturnedCash);

        tvSelectedDateDisplay = findViewById(R.id.tvSelectedDateDisplay);
        btnPickDate = findViewById(R.id.btnPickDate);
        btnDownloadPdf = findViewById(R.id.btnDownloadPdf);
        btnPrint = findViewById(R.id.btnPrint);

        etEmployeeCash = findViewById(R.id.etEmployeeCash);
        etTransportCost = findViewById(R.id.etTransportCost);
        etOtherCost = findViewById(R.id.etOtherCost);
        btnSaveDailyCosts = findViewById(R.id.btnSaveDailyCosts);

        rvCostItems.setLayoutManager(new LinearLayoutManager(this));

        // The adapter runs this callback, and each run re-sums every row, so totalMedicineCost
        // never drifts from the list.
        adapter = new DailyCostAdapter(this, costList, () -> {
            recalculateMedicineTotal();
        });
        rvCostItems.setAdapter(adapter);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        btnPickDate.setOnClickListener(v -> showDateSelectionChoiceDialog());
        btnDownloadPdf.setOnClickListener(v -> generateNativeCostPdf(false));
        btnPrint.setOnClickListener(v -> generateNativeCostPdf(true));

        // One watcher serves all three cash fields, so typing in any of them, or a setText from a
        // fetch, recomputes the grand total and returned cash.
        TextWatcher cashWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { calculateFinalGrandTotal(); }
        };
        etEmployeeCash.addTextChangedListener(cashWatcher);
        etTransportCost.addTextChangedListener(cashWatcher);
        etOtherCost.addTextChangedListener(cashWatcher);

        // The first load uses the default or passed-in date; the save button only works once a
        // fetch has filled the list and the dates.
        fetchTodaysPurchaseItems(startDateFormatted, endDateFormatted);
        btnSaveDailyCosts.setOnClickListener(v -> saveDailyCostsToServer());
    }

    private void showDateSelectionChoiceDialog() {
        String[] choices = {"সুনির্দিষ্ট ১ দিনের ডাটা (Single Date)", "তারিখের রেঞ্জ বা মাল্টি-ডেট (Date Range)"};
        new AlertDialog.Builder(this)
                .setTitle("তারিখ ফিল্টারিং পদ্ধতি নির্বাচন করুন")
                .setItems(choices, (dialog, which) -> {
                    // Index 0 of the choices array is the single-date option; any other index
                    // opens the range picker.
                    if (which == 0) {
                        showSingleDatePicker();
                    } else {
                        showMaterialDateRangePicker();
                    }
                })
                .show();
    }

    private void showSingleDatePicker() {
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText("তারিখ নির্বাচন করুন")
                .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                .build();

        // MaterialDatePicker reports the chosen day as midnight UTC in milliseconds, so the
        // formatter must also use UTC; formatting in a zone west of UTC would print the previous
        // day.
        picker.addOnPositiveButtonClickListener(selection -> {
            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCal.setTimeInMillis(selection);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            String selectedDate = sdf.format(utcCal.getTime());
            fetchTodaysPurchaseItems(selectedDate, selectedDate);
        });

        picker.show(getSupportFragmentManager(), "SINGLE_DATE_PICKER");
    }

    private void showMaterialDateRangePicker() {
        MaterialDatePicker<Pair<Long, Long>> rangePicker = MaterialDatePicker.Builder.dateRangePicker()
                .setTitleText("তারিখের রেঞ্জ (শুরু থেকে শেষ) নির্বাচন করুন")
                .build();

        // Both ends are midnight-UTC milliseconds and are formatted in UTC for the same reason as
        // the single picker; the fetch, not this callback, decides whether the new dates take
        // effect.
        rangePicker.addOnPositiveButtonClickListener(selection -> {
            Long startMillis = selection.first;
            Long endMillis = selection.second;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startCal.setTimeInMillis(startMillis);
            String startDate = sdf.format(startCal.getTime());

            Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            endCal.setTimeInMillis(endMillis);
            String endDate = sdf.format(endCal.getTime());

            fetchTodaysPurchaseItems(startDate, endDate);
        });

        rangePicker.show(getSupportFragmentManager(), "DATE_RANGE_PICKER");
    }

    /**
     * Rows whose total_bdt is null, empty or not a number add nothing, so the sum counts only
     * parseable rows; for example, totals "120.50", "" and "abc" give 120.50.
     */
    private void recalculateMedicineTotal() {
        double currentTotal = 0.0;
        for (DailyCostModel model : costList) {
            if (model.getTotalBdt() != null && !model.getTotalBdt().isEmpty()) {
                try { currentTotal += Double.parseDouble(model.getTotalBdt()); } catch (NumberFormatException ignored) {}
            }
        }
        totalMedicineCost = currentTotal;
        tvTotalMedicineCostSummary.setText(String.format(Locale.ENGLISH, "মেডিসিন: ৳%.2f", totalMedicineCost));
        // Runs last so the grand total and returned cash use the sum just stored.
        calculateFinalGrandTotal();
    }

    /**
     * An empty or unparseable field counts as 0. Given cash is not part of the grand total; it is
     * only what the total is subtracted from.
     */
    private void calculateFinalGrandTotal() {
        double cash = 0.0, transport = 0.0, other = 0.0;

        try {
            String cashStr = etEmployeeCash.getText().toString().trim();
            if (!cashStr.isEmpty()) cash = Double.parseDouble(cashStr);
        } catch (Exception ignored) {}

        try {
            String transportStr = etTransportCost.getText().toString().trim();
            if (!transportStr.isEmpty()) transport = Double.parseDouble(transportStr);
        } catch (Exception ignored) {}

        try {
            String otherStr = etOtherCost.getText().toString().trim();
            if (!otherStr.isEmpty()) other = Double.parseDouble(otherStr);
        } catch (Exception ignored) {}

        // Example: medicine 1200, transport 150 and other 50 give a grand total of 1400.
        double grandTotal = totalMedicineCost + transport + other;

        tvGrandTotalCost.setText(String.format(Locale.ENGLISH, "৳ %.2f", grandTotal));
        // With a given cash of 2000 and a grand total of 1400, this returns 600; if cash is less
        // than the total, the result is negative and is shown as such.
        double returnedCash = cash - grandTotal;
        tvReturnedCash.setText(String.format(Locale.ENGLISH, "৳ %.2f", returnedCash));
    }

    private void generateNativeCostPdf(boolean isPrint) {
        // With no rows there is nothing to draw, so the spinner is never shown and no document is
        // created.
        if (costList.isEmpty()) {
            Toast.makeText(this, "প্রিন্ট করার মতো কোনো ডাটা পাওয়া যায়নি!", Toast.LENGTH_SHORT).show();
            return;
        }

        pbLoading.setVisibility(View.VISIBLE);
        PdfDocument document = new PdfDocument();

        // 842 by 595 points is an A4 page in landscape orientation.
        int pageWidth = 842;
        int pageHeight = 595;

        int margin = 25;
        // tableRight is 842 − 25 = 817. The ten column widths below add up to 792, so 25 + 792
        // lands exactly on tableRight, and the inner borders fall at 55, 190, 255, 365, 485, 540,
        // 605, 680 and 722.
        int tableRight = pageWidth - margin;

        // টেবিলের কলামগুলোর প্রস্থ (বাম থেকে ডানে)
        int[] colWidths = {30, 135, 65, 110, 120, 55, 65, 75, 42, 95};

        Paint titlePaint = new Paint();
        Paint textPaint = new Paint();
        Paint headerFillPaint = new Paint();
        Paint statusFillPaint = new Paint();
        Paint linePaint = new Paint();

        int darkBlue = Color.parseColor("#002D62");
        int darkText = Color.parseColor("#1E293B");

        linePaint.setColor(Color.parseColor("#CBD5E1"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0.5f);

        headerFillPaint.setColor(darkBlue);
        headerFillPaint.setStyle(Paint.Style.FILL);

        int rowHeight = 22;
        // Rows start at y = 89 and are 22 high, and a row is drawn only while its bottom stays
        // under 500. That allows 18 rows per page, with the last bottom at 485, so for example 40
        // items fill pages of 18, 18 and 4.
        int rowsBottomLimit = 500;

        int totalItems = costList.size();
        int pageNumber = 1;
        int currentIndex = 0;

        // Each pass creates one page and draws rows until the page is full or the list runs out;
        // currentIndex carries over between pages.
        while (currentIndex < totalItems) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // Paint objects keep their settings from the previous draw, including the white text,
            // smaller size and alignment left by the last page, so the title and date paints are
            // set up again on every page.
            titlePaint.setColor(darkBlue);
            titlePaint.setTextSize(14f);
            titlePaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
            titlePaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("DAILY PURCHASE & COST SHEET", tableRight, 32, titlePaint);

            textPaint.setColor(darkText);
            textPaint.setTextSize(9.5f);
            textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Date: " + formattedDisplayDate, tableRight, 47, textPaint);

            // টেবিল হেডার
            canvas.drawRect(margin, 65, tableRight, 89, headerFillPaint);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(8f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The header x positions line up with the column edges: centred labels sit midway, as
            // 40 is between 25 and 55 and 222.5 between 190 and 255; left labels start 5 past an
            // edge; right-aligned labels end 5 before one, such as 812 against 817.
            canvas.drawText("Sl. No.", 40, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Product Name", 60, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Pack Size", 222.5f, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Genetics", 260, 80, textPaint);
            canvas.drawText("Company Name", 370, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("MRP", 535, 80, textPaint);
            canvas.drawText("Sell Price", 600, 80, textPaint);
            canvas.drawText("Buy Price", 675, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Qty", 701, 80, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("Total (BDT)", 812, 80, textPaint);

            int headerLineX = margin;
            // Nine lines for ten columns, because the outer edges come from the filled header box
            // and each row's rectangle.
            for (int col = 0; col < 9; col++) {
                headerLineX += colWidths[col];
                canvas.drawLine(headerLineX, 65, headerLineX, 89, linePaint);
            }

            // The table body starts directly under the header box, which spans 65 to 89.
            int currentY = 89;

            // পেজে জায়গা থাকা পর্যন্ত রো আঁকা
            while (currentIndex < totalItems && currentY + rowHeight < rowsBottomLimit) {
                DailyCostModel model = costList.get(currentIndex);
                int rowBottom = currentY + rowHeight;

                // The outline is drawn per row, so the last page's table ends at its last row
                // instead of at the bottom limit.
                canvas.drawRect(margin, currentY, tableRight, rowBottom, linePaint);
                int cellLineX = margin;
                for (int col = 0; col < 9; col++) {
                    cellLineX += colWidths[col];
                    canvas.drawLine(cellLineX, currentY, cellLineX, rowBottom, linePaint);
                }

                // The header left the paint white and bold, so the colour and typeface are reset
                // before each row's text.
                textPaint.setColor(darkText);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
                // The index is advanced before drawing, so serial numbers start at 1 and keep
                // counting across pages.
                currentIndex++;
                float textY = currentY + 15;
                canvas.drawText(String.valueOf(currentIndex), 40, textY, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(truncateText(model.getProductName(), 24), 60, textY, textPaint);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(truncateText(model.getPackSize(), 12), 222.5f, textY, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(truncateText(model.getGenetics(), 18), 260, textY, textPaint);
                canvas.drawText(truncateText(model.getCompanyName(), 20), 370, textY, textPaint);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", model.getMrp()), 535, textY, textPaint);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", model.getSellPrice()), 600, textY, textPaint);

                double buyPrice = 0.0;
                // An empty or non-numeric purchase price prints as 0.00.
                try { buyPrice = Double.parseDouble(model.getPurchasePrice()); } catch (Exception ignored) {}
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", buyPrice), 675, textY, textPaint);

                // দামের অবস্থা অনুযায়ী Qty ঘরের রং
                int statusColor;
                // The Qty cell's fill follows the price status. An "equal" status only gets its
                // fill when a purchase price was entered; any other case, including a null or
                // unknown status, stays white.
                if ("higher".equalsIgnoreCase(model.getPriceStatus())) {
                    statusColor = Color.parseColor("#FEE2E2");
                } else if ("lower".equalsIgnoreCase(model.getPriceStatus())) {
                    statusColor = Color.parseColor("#FEF3C7");
                } else if ("equal".equalsIgnoreCase(model.getPriceStatus()) && !model.getPurchasePrice().isEmpty()) {
                    statusColor = Color.parseColor("#DCFCE7");
                } else {
                    statusColor = Color.WHITE;
                }
                statusFillPaint.setColor(statusColor);
                statusFillPaint.setStyle(Paint.Style.FILL);
                // The fill is drawn over the row's grid and then outlined again, so the cell from
                // 680 to 722 keeps its borders.
                canvas.drawRect(680, currentY, 722, rowBottom, statusFillPaint);
                canvas.drawRect(680, currentY, 722, rowBottom, linePaint);

                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(model.getQuantity()), 701, textY, textPaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));

                double rowTotal = 0.0;
                // As with the buy price, an unparseable total prints as 0.00.
                try { rowTotal = Double.parseDouble(model.getTotalBdt()); } catch (Exception ignored) {}
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(String.format(Locale.ENGLISH, "%.2f", rowTotal), 812, textY, textPaint);

                // The next row starts at this row's bottom; the loop test then decides whether it
                // fits on the page.
                currentY = rowBottom;
            }

            // শেষ পেজে খরচের সারাংশ
            if (currentIndex >= totalItems) {
                // The summary is drawn only after the last row has been placed, on that same page.
                // Its three 16-point rows end at most 56 below a bottom of 485, so it stays above
                // the footer. The cash fields are read again here in the same way as
                // calculateFinalGrandTotal.
                double cash = 0.0, transport = 0.0, other = 0.0;

                try {
                    String cashStr = etEmployeeCash.getText().toString().trim();
                    if (!cashStr.isEmpty()) cash = Double.parseDouble(cashStr);
                } catch (Exception ignored) {}

                try {
                    String transportStr = etTransportCost.getText().toString().trim();
                    if (!transportStr.isEmpty()) transport = Double.parseDouble(transportStr);
                } catch (Exception ignored) {}

                try {
                    String otherStr = etOtherCost.getText().toString().trim();
                    if (!otherStr.isEmpty()) other = Double.parseDouble(otherStr);
                } catch (Exception ignored) {}

                double grandTotal = totalMedicineCost + transport + other;
                double cashReturned = cash - grandTotal;

                textPaint.setTextSize(8f);
                textPaint.setTextAlign(Paint.Align.LEFT);

                // The box starts 8 below the table, and its rows span +8 to +24, +24 to +40 and
                // +40 to +56. The left cells run from 25 to 305, the right cells from 305 to 585,
                // and the returned-cash row spans both.
                float boxTop = currentY + 8;
                float firstRowBottom = currentY + 24;
                canvas.drawRect(margin, boxTop, 305, firstRowBottom, linePaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                float firstTextY = currentY + 19;
                canvas.drawText(" Given Cash: ", 30, firstTextY, textPaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
                canvas.drawText("৳ " + String.format(Locale.ENGLISH, "%.2f", cash), 115, firstTextY, textPaint);

                canvas.drawRect(305, boxTop, 585, firstRowBottom, linePaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                canvas.drawText(" Transport Cost: ", 310, firstTextY, textPaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
                canvas.drawText("৳ " + String.format(Locale.ENGLISH, "%.2f", transport), 405, firstTextY, textPaint);

                float secondRowBottom = currentY + 40;
                canvas.drawRect(margin, firstRowBottom, 305, secondRowBottom, linePaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                float secondTextY = currentY + 35;
                canvas.drawText(" Medicine Cost: ", 30, secondTextY, textPaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
                canvas.drawText("৳ " + String.format(Locale.ENGLISH, "%.2f", totalMedicineCost), 115, secondTextY, textPaint);

                canvas.drawRect(305, firstRowBottom, 585, secondRowBottom, linePaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                canvas.drawText(" Other Cost: ", 310, secondTextY, textPaint);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
                canvas.drawText("৳ " + String.format(Locale.ENGLISH, "%.2f", other), 405, secondTextY, textPaint);

                float thirdRowBottom = currentY + 56;
                canvas.drawRect(margin, secondRowBottom, 585, thirdRowBottom, linePaint);
                textPaint.setColor(Color.parseColor("#166534"));
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                float thirdTextY = currentY + 51;
                canvas.drawText(" Returned Cash: ", 30, thirdTextY, textPaint);
                canvas.drawText("৳ " + String.format(Locale.ENGLISH, "%.2f", cashReturned), 115, thirdTextY, textPaint);

                // The dark block from 585 to the table edge covers all three summary rows and
                // holds the grand total, right-aligned 15 points inside it at 802.
                canvas.drawRect(585, boxTop, tableRight, thirdRowBottom, headerFillPaint);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(10.5f);
                textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("Grand Total Cost: ৳ " + String.format(Locale.ENGLISH, "%.2f", grandTotal), 802, currentY + 36, textPaint);
            }

            // Footer
            textPaint.setColor(Color.parseColor("#64748B"));
            textPaint.setTextSize(8f);
            textPaint.setTypeface(Typeface.create(banglaFont, Typeface.NORMAL));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // Every page gets its number and the generator line, whether or not it carries the
            // summary.
            canvas.drawText("Page " + pageNumber, pageWidth / 2f, pageHeight - 24, textPaint);

            textPaint.setColor(darkText);
            textPaint.setTextSize(9f);
            textPaint.setTypeface(Typeface.create(banglaFont, Typeface.BOLD));
            canvas.drawText("Generate By: Demo Store App", pageWidth / 2f, pageHeight - 10, textPaint);

            document.finishPage(page);
            // Page numbers passed to PageInfo rise by one per page, starting at 1.
            pageNumber++;
        }

        // Both paths take over the document and close it, whether they succeed or fail.
        if (isPrint) directPrintPdf(document);
        else savePdfFile(document);
    }

    private void directPrintPdf(PdfDocument document) {
        try {
            // The same cache file name is reused, so each print overwrites the previous one.
            File tempFile = new File(getCacheDir(), "temp_print_cost.pdf");
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                document.writeTo(fos);
            }
            // The document is closed once its bytes are on disk; the print adapter reads the
            // cached file, not the document.
            document.close();
            pbLoading.setVisibility(View.GONE);

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // The job name is built from the two dates, and onLayout below reuses it as the
            // document name.
            String jobName = "Daily_Cost_" + startDateFormatted + "_to_" + endDateFormatted;
            if (printManager != null) {
                printManager.print(jobName, new PrintDocumentAdapter() {
                    @Override
                    public void onWrite(PageRange[] p, ParcelFileDescriptor fd, CancellationSignal s, WriteResultCallback cb) {
                        // Copies the cached PDF into the printer's file descriptor in 1024-byte
                        // chunks and checks for cancellation before writing each chunk.
                        try (InputStream in = new FileInputStream(tempFile); OutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                            byte[] buf = new byte[1024]; int r;
                            while ((r = in.read(buf)) > 0) { if (s.isCanceled()) { cb.onWriteCancelled(); return; } out.write(buf, 0, r); }
                            cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) { cb.onWriteFailed(e.getMessage()); }
                    }
                    @Override
                    public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal s, LayoutResultCallback cb, Bundle b) {
                        // The content is already fixed, so layout only reports the document info.
                        // Passing true marks the layout as changed, which leads the framework to
                        // call onWrite.
                        if (s.isCanceled()) cb.onLayoutCancelled();
                        else cb.onLayoutFinished(new PrintDocumentInfo.Builder(jobName + ".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                    }
                }, new PrintAttributes.Builder().build());
            }
        } catch (Exception e) { pbLoading.setVisibility(View.GONE); document.close(); Toast.makeText(this, "প্রিন্টিং ত্রুটি!", Toast.LENGTH_SHORT).show(); }
    }

    private void savePdfFile(PdfDocument document) {
        String fileName = "Daily_Cost_" + startDateFormatted + "_to_" + endDateFormatted + ".pdf";

        try {
            OutputStream outputStream;
            // From Android Q onward, the file is inserted into the MediaStore Downloads collection
            // under the Demo_Store_Costs sub-folder; older versions write directly into the public
            // Downloads folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Demo_Store_Costs");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                outputStream = getContentResolver().openOutputStream(uri);
            } else {
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Demo_Store_Costs");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File pdfFile = new File(folder, fileName);
                FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile);
                outputStream = new FileOutputStream(pdfFile);
            }

            if (outputStream != null) {
                // try-with-resources closes the stream after writing, whichever branch opened it.
                try (OutputStream out = outputStream) {
                    document.writeTo(out);
                }
                document.close();
                pbLoading.setVisibility(View.GONE);
                Toast.makeText(this, "PDF ডাউনলোড সম্পন্ন হয়েছে!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure while opening or writing ends here, and the document is closed.
            pbLoading.setVisibility(View.GONE);
            document.close();
            Toast.makeText(this, "PDF সেভ ব্যর্থ!", Toast.LENGTH_SHORT).show();
        }
    }

    private String truncateText(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        // Keeps maxLength − 2 characters and adds "..", so the result is exactly maxLength long.
        // For example, a 30-character name with a limit of 24 becomes 22 characters plus "..". The
        // limit must be at least 2.
        return text.substring(0, maxLength - 2) + "..";
    }

    private void fetchTodaysPurchaseItems(String startDate, String endDate) {
        pbLoading.setVisibility(View.VISIBLE);
        // The list stays hidden until a reply brings at least one row.
        rvCostItems.setVisibility(View.GONE);
        final String url = "https://pharmacy-api.example/DailyCost/get_todays_purchase_items.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The spinner is hidden first, so it goes away even when the reply cannot be
                    // parsed.
                    pbLoading.setVisibility(View.GONE);
                    try {
                        JSONObject res = new JSONObject(response);
                        // When success is false, only the spinner is hidden. The list view stays
                        // hidden and the fields, costList and the dates they are saved under keep
                        // their earlier contents.
                        if (res.getBoolean("success")) {

                            // 🎯 সার্ভার থেকে আসা মনের মতো আপডেট করা সুন্দর ডেট ডিসপ্লে টাইটল
                            formattedDisplayDate = res.optString("formatted_date", startDate);
                            tvSelectedDateDisplay.setText(formattedDisplayDate);

                            // 🎯 ক্যাশ, ট্রান্সপোর্ট ও অন্যান্য খরচ সরাসরি ইনপুট বক্সে বসিয়ে দেবে
                            if (res.has("summary") && !res.isNull("summary")) {
                                JSONObject summaryObj = res.getJSONObject("summary");
                                // Each setText here fires the cash watcher, which briefly computes
                                // with the old medicine total; recalculateMedicineTotal further
                                // down corrects the figures once the new rows are in.
                                etEmployeeCash.setText(summaryObj.optString("given_cash", ""));
                                // ট্রান্সপোর্ট ও অন্যান্য কস্ট ইনপুট বক্সে থাকলে সেটও
                                etTransportCost.setText(summaryObj.optString("transport_cost", ""));
                                etOtherCost.setText(summaryObj.optString("other_cost", ""));
                            } else {
                                etEmployeeCash.setText("");
                                etTransportCost.setText("");
                                etOtherCost.setText("");
                            }

                            // The success, data, product_id, product_name and quantity keys are
                            // required, and a missing one throws a JSONException that is only
                            // logged; every other field falls back to the default given.
                            JSONArray dataArr = res.getJSONArray("data");
                            costList.clear();

                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject obj = dataArr.getJSONObject(i);

                                // 🎯 সার্ভার থেকে আসা ডাটা পুরোনো কস্ট সেভ করা থাকলে সেটা নিয়ে আসবে
                                costList.add(new DailyCostModel(
                                        obj.getInt("product_id"),
                                        obj.getString("product_name"),
                                        obj.optString("pack_size", "N/A"),
                                        obj.optString("genetics", ""),
                                        obj.optString("company_name", "N/A"),
                                        obj.optDouble("mrp", 0.0),
                                        obj.optDouble("sell_price", 0.0),
                                        obj.getInt("quantity"),
                                        obj.optDouble("previous_price", 0.0),
                                        obj.optString("purchase_price", ""),
                                        obj.optString("total_bdt", ""),
                                        obj.optString("price_status", "equal")
                                ));
                            }
                            // The picked dates take effect only with their data, so a save never
                            // files the rows of one day under another.
                            startDateFormatted = startDate;
                            endDateFormatted = endDate;

                            // The adapter is notified before the totals are recomputed, so the
                            // list and the summary both reflect the new rows.
                            adapter.notifyDataSetChanged();
                            recalculateMedicineTotal();

                            // With no rows, the list stays hidden from the start of the fetch and
                            // only the toast tells the user.
                            if (costList.isEmpty()) {
                                Toast.makeText(TodaysCostActivity.this, "এই তারিখ বা রেঞ্জের মধ্যে কোনো পারচেস কপি আইটেম পাওয়া যায়নি!", Toast.LENGTH_LONG).show();
                            } else {
                                rvCostItems.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON error: " + e.getMessage());
                    }
                },
                error -> {
                    // On a network or server error, the list stays hidden and all earlier state is
                    // kept.
                    pbLoading.setVisibility(View.GONE);
                    Toast.makeText(TodaysCostActivity.this, "সার্ভার সমস্যা!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The start date is sent twice, as start_date and as date.
                Map<String, String> params = new HashMap<>();
                params.put("start_date", startDate);
                params.put("end_date", endDate);
                params.put("date", startDate);
                return params;
            }
        };

        // A fetch still in flight is cancelled (only fetches carry this activity as tag), so an
        // earlier pick's reply cannot replace the later one's.
        requestQueue.cancelAll(this);
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    // ====================================================================
    // ডাটাবেসে ডায়নামিক JSON কস্ট ডাটা পোস্ট করার ফাংশন
    // ====================================================================
    private void saveDailyCostsToServer() {
        // The rows of a range add up several days, and the server stores one day's costs, so only
        // a single date is saved.
        if (!startDateFormatted.equals(endDateFormatted)) {
            Toast.makeText(this, "শুধু একটি তারিখের খরচ সেভ করা যায়, একটি তারিখ নির্বাচন করুন!", Toast.LENGTH_LONG).show();
            return;
        }
        // ১. লিস্ট থেকে শুধুমাত্র যে আইটেমগুলোতে কস্ট বসানো হয়েছে তাদের ফিল্টার করে এরের এ পুশ করা
        JSONArray productsArray = new JSONArray();

        // Only rows with a non-blank purchase price are sent; rows the user left without a cost
        // are skipped.
        for (DailyCostModel model : costList) {
            if (model.getPurchasePrice() != null && !model.getPurchasePrice().trim().isEmpty()) {
                try {
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("product_id", model.getProductId());
                    itemObj.put("product_name", model.getProductName());
                    itemObj.put("pack_size", model.getPackSize());
                    itemObj.put("genetics", model.getGenetics());
                    itemObj.put("company_name", model.getCompanyName());
                    itemObj.put("mrp", model.getMrp());
                    itemObj.put("sell_price", model.getSellPrice());
                    itemObj.put("quantity", model.getQuantity());
                    itemObj.put("previous_price", model.getPreviousPrice());
                    // A purchase price or total that does not parse as a number throws here, and
                    // that row is left out of the array.
                    itemObj.put("purchase_price", Double.parseDouble(model.getPurchasePrice()));
                    itemObj.put("total_bdt", Double.parseDouble(model.getTotalBdt()));
                    itemObj.put("price_status", model.getPriceStatus());

                    productsArray.put(itemObj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // ২. ক্যাশ, ট্রান্সপোর্ট এবং অন্যান্য খরচগুলো ইনপুট বক্স থেকে রিড করা
        JSONObject finalJsonData = new JSONObject();
        try {
            // A range is refused above, so the start date is the one day saved.
            finalJsonData.put("cost_date", startDateFormatted);

            // The cash fields are sent as the trimmed text typed, not as numbers, so an empty
            // field is sent as an empty string.
            finalJsonData.put("given_cash", etEmployeeCash.getText().toString().trim());
            finalJsonData.put("transport_cost", etTransportCost.getText().toString().trim());
            finalJsonData.put("other_cost", etOtherCost.getText().toString().trim());

            // মূল ওষুধের খরচ
            finalJsonData.put("medicine_total", totalMedicineCost);

            // প্রোডাক্টস অ্যারে
            finalJsonData.put("products", productsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ৩. ভলি রিকোয়েস্টের মাধ্যমে সার্ভারে ডাটা পাঠানো
        pbLoading.setVisibility(View.VISIBLE);
        final String url = "https://pharmacy-api.example/DailyCost/save_daily_costs.php";

        StringRequest saveRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    pbLoading.setVisibility(View.GONE);
                    try {
                        // If success is false, only the spinner is hidden and the user stays on
                        // the screen with the data still in place.
                        boolean isSuccess = new JSONObject(response).getBoolean("success");
                        if (isSuccess) {
                            Toast.makeText(TodaysCostActivity.this, "খরচ সফলভাবে সেভ হয়েছে!", Toast.LENGTH_LONG).show();
                            finish(); // সেভ সফল হলে আগের স্ক্রিনে ফেরত যাবে
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> {
                    pbLoading.setVisibility(View.GONE);
                    Toast.makeText(TodaysCostActivity.this, "সেভ ব্যর্থ!", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public byte[] getBody() {
                // ডাটাগুলোকে ইউটিএফ-৮ এনকোড করে JSON বডি হিসেবে পাঠানো
                return finalJsonData.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // The save carries no tag, so a later fetch's cancelAll cannot cancel it.
        requestQueue.add(saveRequest);
    }
}
