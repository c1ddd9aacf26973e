/*
 * Shows one order's invoice, fetched from the server by the order id passed in the launching
 * intent, and can render the same data as a multi-page PDF to save or print. The POST response
 * fills the on-screen views and also the customer, amount, payment-status and product-list fields.
 * The PDF generator reads back those same fields, so it only has data after a successful response.
 * It draws every page onto a PdfDocument, then passes that document to either the save-and-open
 * path or the system print path. Both paths close the document themselves.
 */
package com.brivodor.app.Invoice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the whole flow: onCreate reads the intent, builds views, starts the request
 * and wires the buttons. Later button presses reuse whatever state the last response left in the
 * fields.
 */
public class InvoiceViewerActivity extends AppCompatActivity {

    // মোবাইল অ্যাপের কনসোলে এরর লগ দেখার জন্য ট্যাগ
    private static final String TAG = "InvoiceViewer_Log";

    /**
     * The progress bar and this scroll view swap visibility while a request is running. Only a
     * successful response makes the scroll view visible again.
     */
    private View invoiceScrollView;
    private ProgressBar invoiceProgressBar;
    private LinearLayout layoutInvoicePrintArea;
    private TextView tvCustomerName, tvCustomerPhone, tvCustomerAddress;
    private TextView tvInvoiceId, tvPaymentStatusBadge;
    private TextView tvSubtotalMrp, tvDeliveryCharge, tvCodCharge, tvPayableAmount;
    private RecyclerView rvInvoiceProducts;

    /**
     * A new adapter over the same list is created on every successful response instead of
     * notifying the old one.
     */
    private InvoiceProductAdapter adapter;
    /**
     * Created empty in initViews and refilled by each successful response.
     * generateOfficialVectorPDF refuses to run while it is empty, so it also serves as the "data
     * loaded" flag.
     */
    private List<InvoiceProductModel> productList;
    /**
     * Taken from VolleySingleton in onCreate before the first request is queued, so
     * fetchInvoiceDetailsFromServer must not run earlier.
     */
    private RequestQueue requestQueue;

    // ডাইনামিক ডাটা ধরে রাখার পরিবর্তনশীল (Variables)
    private int orderId = 0;
    /**
     * Starts from the intent extra, then is overwritten by the server's is_paid value when the
     * response has one. The PDF badge reads this field, not the on-screen badge.
     */
    private boolean isPaid = false;

    /**
     * Copied from the response's shipping address and read again only by the first PDF page
     * header. They stay empty until a response parses this far.
     */
    private String custNameStr = "", custPhoneStr = "", custAddrStr = "";
    /**
     * Totals taken directly from the server response; nothing here recomputes them from the
     * product rows.
     */
    private double subtotalVal = 0.0, deliveryVal = 0.0, codVal = 0.0, payableVal = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The layout must be set before initViews, because every findViewById there looks it up.
        setContentView(R.layout.activity_invoice_viewer);

        // A missing ORDER_ID extra leaves orderId at 0, which the check below treats as invalid.
        if (getIntent() != null) {
            orderId = getIntent().getIntExtra("ORDER_ID", 0);
            isPaid = getIntent().getBooleanExtra("IS_PAID", false);
        }

        // Must run before the fetch: the response callback writes into productList, which only
        // exists after this call.
        initViews();
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // Only positive ids are requested. finish() does not leave onCreate, so the listeners
        // below are still attached before the activity closes.
        if (orderId > 0) {
            fetchInvoiceDetailsFromServer(orderId);
        } else {
            Toast.makeText(this, "ভুল অর্ডার আইডি!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // ফুল অফিশিয়াল পিডিএফ ডাউনলোড বাটন ক্লিক লিসেনার
        findViewById(R.id.btnDownloadPDF).setOnClickListener(v -> {
            // Builds the PDF and hands it to the save-and-open path.
            generateOfficialVectorPDF(false); // false দিলে ফাইল ডাউনলোড করবে
        });

        // ==========================================
        // অভ্যন্তরীন প্রিন্ট কমান্ডের বাটন ক্লিক লিসেনার
        // ==========================================
        View btnPrint = findViewById(R.id.btnPrintInvoice);
        // The print button is optional in the layout, so it is null-checked. The download and back
        // buttons are not.
        if (btnPrint != null) {
            btnPrint.setOnClickListener(v -> {
                // Builds the same PDF and hands it to the system print dialog instead of saving
                // it.
                generateOfficialVectorPDF(true); // true দিলে ডিরেক্ট প্রিন্ট মেনু ওপেন করবে
            });
        }
        findViewById(R.id.ivInvoiceBack).setOnClickListener(v -> finish());
    }

    private void initViews() {
        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // behind the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        invoiceScrollView = findViewById(R.id.invoiceScrollView);
        invoiceProgressBar = findViewById(R.id.invoiceProgressBar);
        layoutInvoicePrintArea = findViewById(R.id.layoutInvoicePrintArea);

        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvCustomerPhone = findViewById(R.id.tvCustomerPhone);
        tvCustomerAddress = findViewById(R.id.tvCustomerAddress);

        tvInvoiceId = findViewById(R.id.tvInvoiceId);
        tvPaymentStatusBadge = findViewById(R.id.tvPaymentStatusBadge);

        tvSubtotalMrp = findViewById(R.id.tvSubtotalMrp);
        tvDeliveryCharge = findViewById(R.id.tvDeliveryCharge);
        tvCodCharge = findViewById(R.id.tvCodCharge);
        tvPayableAmount = findViewById(R.id.tvPayableAmount);

        rvInvoiceProducts = findViewById(R.id.rvInvoiceProducts);
        // A vertical list; the adapter is attached later, once products arrive.
        rvInvoiceProducts.setLayoutManager(new LinearLayoutManager(this));
        productList = new ArrayList<>();
    }

    private void fetchInvoiceDetailsFromServer(int orderId) {
        // Hides the content while the request is in flight so stale or empty values are not shown.
        if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.VISIBLE);
        if (invoiceScrollView != null) invoiceScrollView.setVisibility(View.GONE);

        String url = "https://api.acme-health.example/app/Order/track_order.php";

        // Volley delivers both callbacks on the main thread, so the views can be updated directly
        // inside them.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Both outcomes hide the spinner, but only this success callback brings the
                    // content back. After a network error the screen shows neither.
                    if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.GONE);
                    if (invoiceScrollView != null) invoiceScrollView.setVisibility(View.VISIBLE);
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // With success false, the server's message (or a fallback string) is shown
                        // and every field keeps its previous value.
                        if (jsonObj.getBoolean("success")) {
                            JSONObject summary = jsonObj.getJSONObject("order_summary");
                            JSONObject shippingAddr = summary.getJSONObject("shipping_address");

                            // getString and getDouble throw JSONException when a key is missing.
                            // The catch below then shows a parsing toast, and fields already
                            // assigned above keep their new values.
                            custNameStr = shippingAddr.getString("receiver_name");
                            custPhoneStr = shippingAddr.getString("receiver_phone");
                            custAddrStr = shippingAddr.getString("full_address");

                            subtotalVal = summary.getDouble("subtotal_mrp");
                            deliveryVal = summary.getDouble("delivery_charge");
                            codVal = summary.getDouble("cod_charge");
                            payableVal = summary.getDouble("payable_amount");

                            if (tvCustomerName != null) tvCustomerName.setText(String.format("গ্রাহক: %s", custNameStr));
                            if (tvCustomerPhone != null) tvCustomerPhone.setText(String.format("ফোন: %s", custPhoneStr));
                            if (tvCustomerAddress != null) tvCustomerAddress.setText(String.format("ঠিকানা: %s", custAddrStr));
                            // Locale.US keeps ASCII digits regardless of device locale; an orderId
                            // of 42 shows as "ইনভয়েস নং: #42".
                            if (tvInvoiceId != null) tvInvoiceId.setText(String.format(Locale.US, "ইনভয়েস নং: #%d", orderId));

                            // ========================================================
                            // সার্ভারের ডাটা থেকে Paid/Unpaid স্ট্যাটাস, না থাকলে ইন্টেন্টের মান
                            // ========================================================
                            boolean dynamicIsPaid = summary.optBoolean("is_paid", isPaid);
                            isPaid = dynamicIsPaid;

                            // The badge's text and colors are switched together here. The PDF
                            // draws its own badge from isPaid.
                            if (tvPaymentStatusBadge != null) {
                                if (dynamicIsPaid) {
                                    tvPaymentStatusBadge.setText("PAID");
                                    tvPaymentStatusBadge.setTextColor(Color.parseColor("#2E7D32"));
                                    tvPaymentStatusBadge.setBackgroundColor(Color.parseColor("#E8F5E9"));
                                } else {
                                    tvPaymentStatusBadge.setText("UNPAID");
                                    tvPaymentStatusBadge.setTextColor(Color.parseColor("#C62828"));
                                    tvPaymentStatusBadge.setBackgroundColor(Color.parseColor("#FFEBEE"));
                                }
                            }

                            // Two decimals with Locale.US; a subtotal of 1234.5 shows as ৳1234.50.
                            if (tvSubtotalMrp != null) tvSubtotalMrp.setText(String.format(Locale.US, "৳%.2f", subtotalVal));
                            if (tvDeliveryCharge != null) tvDeliveryCharge.setText(String.format(Locale.US, "৳%.2f", deliveryVal));
                            if (tvCodCharge != null) tvCodCharge.setText(String.format(Locale.US, "৳%.2f", codVal));
                            if (tvPayableAmount != null) tvPayableAmount.setText(String.format(Locale.US, "৳%.2f", payableVal));

                            JSONArray productsArr = jsonObj.getJSONArray("products_list");
                            // Cleared before refilling so a repeated response does not duplicate
                            // rows. An empty products_list leaves the list empty and keeps PDF
                            // generation disabled.
                            productList.clear();

                            for (int i = 0; i < productsArr.length(); i++) {
                                JSONObject obj = productsArr.getJSONObject(i);
                                // Every key except company is required; one missing field in any
                                // product aborts the whole parse through the JSONException catch,
                                // after earlier rows were already added.
                                productList.add(new InvoiceProductModel(
                                        obj.getInt("sl_no"),
                                        obj.getInt("product_id"),
                                        obj.getString("product_name"),
                                        obj.getString("pack_size"),
                                        obj.getString("generic_name"),
                                        obj.optString("company", "Acme Health"),
                                        obj.getDouble("mrp"),
                                        obj.getDouble("discount"),
                                        obj.getDouble("offer_price"),
                                        obj.getInt("quantity"),
                                        obj.getDouble("total_value")
                                ));
                            }

                            // The adapter shares productList itself, so later clears and refills
                            // go into the list it displays.
                            adapter = new InvoiceProductAdapter(this, productList);
                            if (rvInvoiceProducts != null) rvInvoiceProducts.setAdapter(adapter);

                        } else {
                            Toast.makeText(this, jsonObj.optString("message", getString(R.string.toast_invoice_data_load_failed)), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Only the message is logged, not the stack trace.
                        Log.e(TAG, "Parsing Error Log: " + e.getMessage());
                        Toast.makeText(this, getString(R.string.toast_invoice_parsing_error), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // The scroll view stays hidden here, so a failed load leaves only the toast
                    // and the back button usable.
                    if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.toast_server_connection_error), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body. order_id comes from the method's own
                // parameter, which shadows the field of the same name.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("order_id", String.valueOf(orderId));
                return params;
            }
        };
        requestQueue.add(stringRequest);
    }

    /**
     * =========================================================================================
     * অফিশিয়াল পিডিএফ ভেক্টর ইঞ্জিন
     * forPrint = true হলে অ্যান্ড্রয়েডের নেটিভ প্রিন্ট কমান্ড ট্রিগার হবে
     * forPrint = false হলে ইন্টারনালি ডাউনলোড করে ভিউয়ার ওপেন করবে
     * =========================================================================================
     */
    private void generateOfficialVectorPDF(boolean forPrint) {
        // No products means no successful load yet (or an empty order), so no document is created.
        if (productList.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_invoice_data_load_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        PdfDocument document = new PdfDocument();
        Paint paint = new Paint();
        Paint textPaint = new Paint();
        // Shared by every grid line in the table. The other two paints are reconfigured many times
        // as each page is drawn.
        Paint borderPaint = new Paint();

        paint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        borderPaint.setColor(Color.parseColor("#BDBDBD"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0.8f);

        // If the font resource cannot be loaded, text falls back to the default typeface rather
        // than failing.
        Typeface typeface = ResourcesCompat.getFont(this, R.font.anek_bangla);
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // Page size in PDF units, the same for every page. All coordinates below are absolute
        // within this 1200-wide by 842-high area.
        int pageWidth = 1200;
        int pageHeight = 842;
        int itemsPerPage = 15;
        int totalProducts = productList.size();
        // Rounds up so a partial last page is still produced; 31 products at 15 per page gives
        // ceil(2.07) = 3 pages, the last holding one row.
        int totalPages = (int) Math.ceil((double) totalProducts / itemsPerPage);

        // Eleven x positions of the vertical grid lines, from the table's left edge at 50 to its
        // right edge at 1150. The ten gaps between them are the ten columns.
        float[] tableColumns = {50f, 95f, 340f, 450f, 670f, 765f, 850f, 930f, 1005f, 1060f, 1150f};

        // Declared outside the page loop so each page resumes from the first product the previous
        // page did not draw.
        int currentProductIndex = 0;
        for (int pageNum = 1; pageNum <= totalPages; pageNum++) {
            // Page numbers start at 1, and each page must be finished before the next one is
            // started.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create();
            PdfDocument.Page pdfPage = document.startPage(pageInfo);
            Canvas canvas = pdfPage.getCanvas();
            canvas.drawColor(Color.WHITE);

            int currentY;

            // Only the first page gets the full header with logo, customer block and payment
            // badge. Later pages get a one-line title, which leaves more height for rows.
            if (pageNum == 1) {
                // ==========================================
                // হেডার ব্রাকেট - প্রফেশনাল ইনভয়েস কার্ড ডিজাইন
                // ==========================================

                // ==========================================
                // লঞ্চার আইকনের বিটম্যাপ গোলাকার করে PDF-এ যুক্ত করা
                // ==========================================
                try {
                    // The whole logo step is wrapped in its own try so a decode or bitmap failure
                    // only drops the logo and the page continues.
                    Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    if (originalBitmap != null) {
                        // লোগোর সাইজ 48x48
                        Bitmap scaledLogo = Bitmap.createScaledBitmap(originalBitmap, 48, 48, false);
                        // Filling a rounded rectangle with a shader over the scaled logo paints
                        // only inside the rectangle, which gives the logo rounded corners on a
                        // transparent background.
                        Bitmap roundedLogo = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                        Canvas logoCanvas = new Canvas(roundedLogo);
                        Paint logoPaint = new Paint();
                        logoPaint.setAntiAlias(true);
                        logoPaint.setShader(new BitmapShader(scaledLogo, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

                        RectF rect = new RectF(0, 0, 48, 48);
                        logoCanvas.drawRoundRect(rect, 16, 16, logoPaint); // গোল কোণা

                        // Drawn without a paint, at a fixed position just left of the company text
                        // block starting at x 850.
                        canvas.drawBitmap(roundedLogo, 790f, 22f, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Icon Render Exception: " + e.getMessage());
                }

                // Uses textPaint before any size or color is set on it in this method, so it draws
                // with the paint's current settings.
                canvas.drawText("Acme Health Supplies", 850, 55, textPaint);

                textPaint.setTextSize(12);
                textPaint.setFakeBoldText(false);
                textPaint.setColor(Color.parseColor("#424242"));
                canvas.drawText("হটলাইন: 01700000000", 850, 75, textPaint);
                canvas.drawText("12 Sample Road, Sample City", 850, 95, textPaint);

                // Still in the lighter 12-size style set just above; the next block switches to
                // bold for the customer heading.
                canvas.drawText("Invoice NO: #" + orderId, 850, 118, textPaint);

                textPaint.setTextSize(12);
                textPaint.setFakeBoldText(true);
                textPaint.setColor(Color.parseColor("#757575"));
                canvas.drawText("গ্রাহকের বিবরণী (Customer Details):", 50, 55, textPaint);

                textPaint.setTextSize(14);
                textPaint.setColor(Color.parseColor("#212121"));
                canvas.drawText("গ্রাহক নাম: " + custNameStr, 50, 75, textPaint);

                textPaint.setTextSize(12);
                textPaint.setFakeBoldText(false);
                canvas.drawText("ফোন: " + custPhoneStr, 50, 95, textPaint);

                // The translate makes the StaticLayout draw with its origin at (50, 103). restore
                // undoes it so later absolute coordinates are unaffected.
                canvas.save();
                canvas.translate(50f, 103f);
                android.text.TextPaint addressPaint = new android.text.TextPaint();
                addressPaint.setAntiAlias(true);
                addressPaint.setColor(Color.parseColor("#212121"));
                addressPaint.setTextSize(12);
                if (typeface != null) addressPaint.setTypeface(typeface);

                String cleanAddr = "ঠিকানা: " + custAddrStr;
                // Wraps the address at 250 units wide, so a long address grows downward instead of
                // running into the right-side text.
                android.text.StaticLayout addressLayout = new android.text.StaticLayout(cleanAddr, addressPaint, 250, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                addressLayout.draw(canvas);
                canvas.restore();

                // The table start moves down 16 per wrapped line; a two-line address gives 140 + 2
                // × 16 = 172.
                currentY = 140 + (addressLayout.getLineCount() * 16);

                paint.setStyle(Paint.Style.FILL);
                // The badge rectangle is the same for both states. Only the fill, text color and
                // the text's x offset differ, so the shorter "PAID" sits further right.
                if (isPaid) {
                    paint.setColor(Color.parseColor("#E8F5E9"));
                    canvas.drawRect(1070f, 130f, 1150f, 155f, paint);
                    textPaint.setColor(Color.parseColor("#2E7D32"));
                    textPaint.setFakeBoldText(true);
                    canvas.drawText("PAID", 1092, 148, textPaint);
                } else {
                    paint.setColor(Color.parseColor("#FFEBEE"));
                    canvas.drawRect(1070f, 130f, 1150f, 155f, paint);
                    textPaint.setColor(Color.parseColor("#C62828"));
                    textPaint.setFakeBoldText(true);
                    canvas.drawText("UNPAID", 1082, 148, textPaint);
                }
            } else {
                // Continuation header: title plus a rule at y 50, with the table starting at a
                // fixed y of 70.
                textPaint.setTextSize(14);
                textPaint.setFakeBoldText(true);
                textPaint.setColor(Color.parseColor("#002D62"));
                canvas.drawText("Acme Health Supplies - Invoice NO: #" + orderId, 50, 40, textPaint);
                paint.setColor(Color.parseColor("#BDBDBD"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                canvas.drawLine(50, 50, 1150, 50, paint);
                currentY = 70;
            }

            // ==========================================
            // টেবিল গ্রিড লাইন ড্রয়িং এবং কলাম ভেরিয়েবল ম্যাপ
            // ==========================================
            paint.setColor(Color.parseColor("#002D62"));
            paint.setStyle(Paint.Style.FILL);
            // Filled header band 28 units tall. Column titles sit at currentY + 18 inside it.
            canvas.drawRect(50, currentY, 1150, currentY + 28, paint);

            textPaint.setTextSize(12);
            textPaint.setColor(Color.WHITE);
            textPaint.setFakeBoldText(true);

            canvas.drawText("SL", 60, currentY + 18, textPaint);
            canvas.drawText("Product Name", 105, currentY + 18, textPaint);
            canvas.drawText("Pack Size", 350, currentY + 18, textPaint);
            canvas.drawText("Genetics Name", 460, currentY + 18, textPaint);
            canvas.drawText("Company", 680, currentY + 18, textPaint);

            // ডান দিকে সাজানো কলাম শিরোনাম
            canvas.drawText("MRP", 825 - textPaint.measureText("MRP"), currentY + 18, textPaint);
            // Numeric columns are right-aligned by subtracting the measured width from a fixed
            // right edge. The same edges (825, 905, 985, 1035, 1140) are reused for the values in
            // every row.
            canvas.drawText("Discount", 905 - textPaint.measureText("Discount"), currentY + 18, textPaint);
            canvas.drawText("Price", 985 - textPaint.measureText("Price"), currentY + 18, textPaint);
            canvas.drawText("Qty", 1035 - textPaint.measureText("Qty"), currentY + 18, textPaint);
            canvas.drawText("Total Value", 1140 - textPaint.measureText("Total Value"), currentY + 18, textPaint);

            // Vertical lines for the header band only. The body gets its own set after the rows
            // are drawn, once their height is known.
            for (int i = 0; i < 11; i++) {
                canvas.drawLine(tableColumns[i], currentY, tableColumns[i], currentY + 28, borderPaint);
            }
            currentY += 28;
            // Remembered so the body's vertical lines can span exactly from the header to the last
            // row drawn on this page.
            int tableStartY = currentY;

            textPaint.setColor(Color.parseColor("#212121"));
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(11);

            int itemsDrawn = 0;
            // Stops at the end of the list or after 15 rows, whichever comes first. The index
            // carries over to the next page.
            while (currentProductIndex < totalProducts && itemsDrawn < itemsPerPage) {
                InvoiceProductModel p = productList.get(currentProductIndex);

                // Each row is 32 tall and draws only its bottom border. The row above, or the
                // header band, supplies the top edge.
                canvas.drawLine(50, currentY + 32, 1150, currentY + 32, borderPaint);

                canvas.drawText(String.valueOf(p.getSlNo()), 60, currentY + 21, textPaint);

                String pName = p.getProductName();
                // Names longer than 34 characters keep their first 32 and gain "..", so a
                // 40-character name prints as 34 characters.
                if (pName.length() > 34) pName = pName.substring(0, 32) + "..";
                canvas.drawText(pName, 105, currentY + 21, textPaint);

                canvas.drawText(p.getPackSize(), 350, currentY + 21, textPaint);

                String gName = p.getGenericName();
                // Same rule with a 28-character limit: longer generic names keep 26 characters
                // plus "..".
                if (gName.length() > 28) gName = gName.substring(0, 26) + "..";
                canvas.drawText(gName, 460, currentY + 21, textPaint);

                String comp = p.getCompany();
                // Longer than 11 characters keeps 9 plus "..". A null company becomes an empty
                // string so drawText has text to draw.
                if (comp != null && comp.length() > 11) comp = comp.substring(0, 9) + "..";
                if (comp == null) comp = "";
                canvas.drawText(comp, 680, currentY + 21, textPaint);

                String mrpStr = String.format(Locale.US, "%.2f", p.getMrp());
                canvas.drawText(mrpStr, 825 - textPaint.measureText(mrpStr), currentY + 21, textPaint);

                double disRate = p.getDiscount();
                // The discount is multiplied by 100 for display, so 0.125 prints as "12.50 %".
                // Zero or negative values print as "0.00 %".
                String discountStr = (disRate > 0) ? (String.format(Locale.US, "%.2f", disRate * 100) + " %") : "0.00 %";
                canvas.drawText(discountStr, 905 - textPaint.measureText(discountStr), currentY + 21, textPaint);

                String priceStr = String.format(Locale.US, "%.2f", p.getPrice());
                canvas.drawText(priceStr, 985 - textPaint.measureText(priceStr), currentY + 21, textPaint);
                String qtyStr = String.valueOf(p.getQuantity());
                canvas.drawText(qtyStr, 1035 - textPaint.measureText(qtyStr), currentY + 21, textPaint);
                // Only the row total carries the currency sign. MRP and price are bare numbers.
                String totalStr = String.format(Locale.US, "৳%.2f", p.getTotalValue());
                canvas.drawText(totalStr, 1140 - textPaint.measureText(totalStr), currentY + 21, textPaint);

                currentY += 32;
                currentProductIndex++;
                itemsDrawn++;
            }

            int tableEndY = currentY;
            // Closes the body with full-height vertical lines from the header's bottom edge to the
            // last row's bottom border.
            for (int i = 0; i < 11; i++) {
                canvas.drawLine(tableColumns[i], tableStartY, tableColumns[i], tableEndY, borderPaint);
            }

            // ==========================================
            // ফুটার অ্যামাউন্ট ব্রাকেট
            // ==========================================
            if (currentProductIndex == totalProducts) {
                // Runs only on the page where the last product was drawn, so the totals block
                // appears once, directly under the final row.
                currentY += 30;
                textPaint.setTextSize(12);
                textPaint.setColor(Color.parseColor("#616161"));
                canvas.drawText("Subtotal MRP:", 880, currentY, textPaint);
                String subtotalStr = String.format(Locale.US, "৳%.2f", subtotalVal);
                canvas.drawText(subtotalStr, 1140 - textPaint.measureText(subtotalStr), currentY, textPaint);

                currentY += 22;
                canvas.drawText("Delivery Fee:", 880, currentY, textPaint);
                String deliveryStr = String.format(Locale.US, "৳%.2f", deliveryVal);
                canvas.drawText(deliveryStr, 1140 - textPaint.measureText(deliveryStr), currentY, textPaint);

                currentY += 22;
                canvas.drawText("Courier COD Charge (1%):", 880, currentY, textPaint);
                String codStr = String.format(Locale.US, "৳%.2f", codVal);
                canvas.drawText(codStr, 1140 - textPaint.measureText(codStr), currentY, textPaint);

                // A short gap, then a divider under the three charge lines before the payable
                // total.
                currentY += 10;
                paint.setColor(Color.parseColor("#BDBDBD"));
                // paint is still in FILL style from the header band; drawLine strokes regardless
                // of style.
                canvas.drawLine(880, currentY, 1140, currentY, paint);

                currentY += 22;
                // Bold and larger so the payable amount stands out; its value is right-aligned to
                // the same 1140 edge as the other amounts.
                textPaint.setFakeBoldText(true);
                textPaint.setTextSize(14);
                textPaint.setColor(Color.parseColor("#002D62"));
                canvas.drawText("Net Payable Amount:", 880, currentY, textPaint);
                String payableStr = String.format(Locale.US, "৳%.2f", payableVal);
                canvas.drawText(payableStr, 1140 - textPaint.measureText(payableStr), currentY, textPaint);
            }

            // ==========================================
            // ফুটার (পেজ ক্রেডিট লেবেল)
            // ==========================================
            paint.setColor(Color.parseColor("#EEEEEE"));
            paint.setStyle(Paint.Style.FILL);
            // A fixed band 35 high at the page bottom (y 792 to 827), drawn on every page
            // regardless of how many rows it holds.
            canvas.drawRect(50, pageHeight - 50, 1150, pageHeight - 15, paint);

            textPaint.setTextSize(10.5f);
            textPaint.setFakeBoldText(false);
            textPaint.setColor(Color.parseColor("#757575"));
            // Uses the precomputed totalPages, for example "Page 2 of 3".
            canvas.drawText("Page " + pageNum + " of " + totalPages, 60, pageHeight - 35, textPaint);
            String genStr = "Generate By: Acme Health Supplies App";
            canvas.drawText(genStr, 1140 - textPaint.measureText(genStr), pageHeight - 35, textPaint);

            // Must be called before startPage is called again on the same document.
            document.finishPage(pdfPage);
        }

        // পিডিএফ প্রিন্ট অথবা ডাউনলোড করার যুক্তি চালিয়ে দেওয়া
        if (forPrint) {
            // Each branch writes and then closes the document itself, so nothing here touches it
            // afterwards.
            directPrintInvoicePdf(document);
        } else {
            savePdfAndOpenViaIntent(document);
        }
    }

    private void savePdfAndOpenViaIntent(PdfDocument document) {
        // The timestamp keeps repeated downloads of the same order from colliding on one name.
        String fileName = "Invoice_" + orderId + "_" + System.currentTimeMillis() + ".pdf";
        OutputStream outputStream = null;
        Uri fileUri = null;
        try {
            // On Android 10 and later, the file goes through MediaStore into
            // Downloads/AcmeInvoices, with no direct file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AcmeInvoices");
                // The returned content Uri is used both for writing and for the viewer intent
                // below.
                fileUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                outputStream = getContentResolver().openOutputStream(fileUri);
            } else {
                // Older versions write directly into the public Downloads folder and create the
                // subfolder if needed.
                File docsFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AcmeInvoices");
                if (!docsFolder.exists()) docsFolder.mkdirs();
                File file = new File(docsFolder, fileName);
                // The authority is the package name plus ".provider", so it must match the
                // provider declared for this app.
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                outputStream = new FileOutputStream(file);
            }

            // Writes, closes the stream and document, then opens a chooser. The read grant lets
            // the chosen viewer open the Uri.
            if (outputStream != null) {
                document.writeTo(outputStream);
                outputStream.close();
                document.close();
                Toast.makeText(this, getString(R.string.toast_pdf_downloaded_success), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Open Invoice PDF"));
            }
        } catch (Exception e) {
            // Closing here releases the stream and the document when writing fails partway.
            try {
                // Close failures are ignored here so the original exception still reaches the
                // toast below.
                if (outputStream != null) outputStream.close();
            } catch (Exception ignored) {}
            document.close();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_pdf_creation_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * নেটিভ অ্যান্ড্রয়েড পিডিএফ প্রিন্ট ইঞ্জিন
     */
    private void directPrintInvoicePdf(PdfDocument document) {
        try {
            // The name depends only on the order id, so printing the same order again overwrites
            // the previous cache file.
            File cachedPdf = new File(getCacheDir(), "temp_invoice_" + orderId + ".pdf");
            FileOutputStream fos = new FileOutputStream(cachedPdf);
            document.writeTo(fos);
            fos.close();
            // The document is closed once it is on disk. The print adapter reads only the cached
            // file after this point.
            document.close();

            // A null PrintManager falls to the else branch with an error toast; the cached file
            // stays in place.
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                String jobName = "Invoice_" + orderId;
                // The adapter captures cachedPdf and jobName, so both must stay effectively final.
                // Each onWrite call reopens the cached file and copies all of it, so the print
                // service can ask for output more than once.
                PrintDocumentAdapter pdfPrintAdapter = new PrintDocumentAdapter() {
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                        // A cancelled layout is reported back without building any document info.
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                        // true tells the print framework the content changed, so it requests
                        // output through onWrite.
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        InputStream input = null;
                        OutputStream output = null;
                        try {
                            // The cached file is copied unchanged to the descriptor the print
                            // service supplied.
                            input = new FileInputStream(cachedPdf);
                            output = new FileOutputStream(destination.getFileDescriptor());

                            byte[] buf = new byte[1024];
                            int bytesRead;
                            // read returns -1 at end of file, which ends the loop. Cancellation is
                            // checked before each 1 KB chunk is written.
                            while ((bytesRead = input.read(buf)) > 0) {
                                if (cancellationSignal.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                output.write(buf, 0, bytesRead);
                            }
                            // Always reports all pages, whatever page ranges were requested.
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            // Any read or write failure is passed back as the failure message. The
                            // finally block then closes both streams.
                            callback.onWriteFailed(e.getMessage());
                        } finally {
                            try {
                                if (input != null) input.close();
                                if (output != null) output.close();
                            } catch (Exception ignored) {}
                        }
                    }
                };
                // Empty attributes leave the paper size and other options to the print dialog.
                PrintAttributes printAttrs = new PrintAttributes.Builder().build();
                printManager.print(jobName, pdfPrintAdapter, printAttrs);
            } else {
                Toast.makeText(this, getString(R.string.toast_print_processing_error), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Reached when writing the cache file or starting the print job throws; the document
            // is closed here so it is released either way.
            document.close();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_print_processing_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
