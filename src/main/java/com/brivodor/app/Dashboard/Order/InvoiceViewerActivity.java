/*
 * Loads one order's invoice from a server, shows it on screen, and renders the same data as a
 * multi-page PDF drawn by hand on a Canvas. onCreate reads the order ID and paid flag from the
 * launching Intent, binds the views, and starts a POST whose response fills the customer fields,
 * the price fields and productList. Those fields are the shared state that
 * generateOfficialVectorPDF later reads to draw page headers, a paginated product table, a totals
 * block and page footers. The finished PdfDocument is then either saved to Downloads and opened
 * through a chooser, or copied to the cache directory and handed to the system print service.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.ContentResolver;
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
import android.graphics.Shader;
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
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;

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
 * Download and print both depend on a successful server load, because the PDF is built only from
 * the fields that the fetch callback fills in.
 */
public class InvoiceViewerActivity extends AppCompatActivity {

    private static final String TAG = "InvoiceViewer_Log";

    // Views from XML
    private View invoiceScrollView;
    /**
     * The progress bar is shown and the scroll view hidden while the request runs, and they swap
     * back when any response arrives.
     */
    private ProgressBar invoiceProgressBar;
    private LinearLayout layoutInvoicePrintArea;

    private TextView tvCustomerName, tvCustomerPhone, tvCustomerAddress;
    private TextView tvInvoiceId, tvPaymentStatusBadge;
    private TextView tvSubtotalMrp, tvDeliveryCharge, tvCodCharge, tvPayableAmount;
    private RecyclerView rvInvoiceProducts;

    private InvoiceProductAdapter adapter;
    /**
     * Created empty in initViews and refilled on every successful load; generateOfficialVectorPDF
     * treats an empty list as "nothing loaded yet".
     */
    private List<InvoiceProductModel> productList;
    private RequestQueue requestQueue;

    // Global values for this order
    private int orderId = 0;
    /**
     * Starts from the Intent extra and is then overwritten by the server's is_paid value when the
     * response carries one.
     */
    private boolean isPaid = false;
    /**
     * Cached copies of the shipping fields, so the PDF header can be drawn without reading them
     * back from the TextViews.
     */
    private String custNameStr = "";
    private String custPhoneStr = "";
    private String custAddrStr = "";
    /**
     * Amounts as sent by the server, stored unchanged; both the screen and the PDF totals show
     * them directly and never recompute them from the product rows.
     */
    private double subtotalVal = 0, deliveryVal = 0, codVal = 0, payableVal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing puts content behind the system bars; the insets listener set in
        // initViews pads the root view so nothing is hidden.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_invoice_viewer2);

        // Extract IDs from Intent Extras
        if (getIntent() != null) {
            // An absent extra yields 0, which the check below treats as an invalid order and
            // closes the screen.
            orderId = getIntent().getIntExtra("ORDER_ID", 0);
            isPaid = getIntent().getBooleanExtra("IS_PAID", false);
        }

        // 1. UI Initialize
        initViews();

        // 2. Request Queue Initialize
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // 3. Load Invoice Data from Server
        if (orderId > 0) {
            // Runs only after initViews and the request queue are set up, because the request and
            // its callback use both.
            fetchInvoiceDetailsFromServer(orderId);
        } else {
            // An ID of zero or below never reaches the server; the user sees a toast and the
            // activity finishes.
            Toast.makeText(this, "ভুল অর্ডার আইডি!", Toast.LENGTH_SHORT).show();
            finish();
        }

        // 4. Action Handlers
        findViewById(R.id.btnDownloadPDF).setOnClickListener(v -> generateOfficialVectorPDF(false));

        // The print button is null-checked while the download and back buttons are not, so the
        // layout may omit only the print button.
        View btnPrint = findViewById(R.id.btnPrintInvoice);
        if (btnPrint != null) {
            btnPrint.setOnClickListener(v -> generateOfficialVectorPDF(true));
        }

        // The back icon just finishes the activity, and no request is cancelled here.
        findViewById(R.id.ivInvoiceBack).setOnClickListener(v -> finish());
    }

    private void initViews() {
        // The root view's padding is replaced with the current system bar insets each time insets
        // are dispatched, and the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Bind layout elements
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
        // A vertical layout manager is set now, and the adapter is attached later, once product
        // data has arrived.
        rvInvoiceProducts.setLayoutManager(new LinearLayoutManager(this));
        // The list is created here, so it already exists, though empty, if a PDF button is tapped
        // before the response returns.
        productList = new ArrayList<>();
    }

    private void fetchInvoiceDetailsFromServer(int orderId) {
        // Content stays hidden until the request finishes, so a half-filled invoice is never
        // shown.
        if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.VISIBLE);
        if (invoiceScrollView != null) invoiceScrollView.setVisibility(View.GONE);

        String url = "https://pharmacy.example/api/Order/track_order.php";

        // Volley POST whose form body comes from getParams below; the listeners run on the main
        // thread, which allows the direct view and Toast calls.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // Progress is hidden and content shown before parsing, so a failed parse or a
                    // success=false reply leaves the empty invoice layout on screen.
                    if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.GONE);
                    if (invoiceScrollView != null) invoiceScrollView.setVisibility(View.VISIBLE);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getBoolean throws JSONException when the key is missing or not a
                        // boolean, which sends control to the parsing-error toast.
                        boolean success = jsonObject.getBoolean("success");

                        if (success) {
                            JSONObject summary = jsonObject.getJSONObject("order_summary");

                            // --- A. Map Shipping Destinations ---
                            JSONObject shipping = summary.getJSONObject("shipping_address");
                            // Every field read with getString or getDouble is required; one
                            // missing key aborts the whole fill at that point, and fields already
                            // assigned stay set.
                            custNameStr = shipping.getString("receiver_name");
                            custPhoneStr = shipping.getString("receiver_phone");
                            custAddrStr = shipping.getString("full_address");

                            // --- B. Map Price parameters ---
                            subtotalVal = summary.getDouble("subtotal_mrp");
                            // getDouble also accepts numeric strings, so a value sent as "60.00"
                            // parses as 60.0.
                            deliveryVal = summary.getDouble("delivery_charge");
                            codVal = summary.getDouble("cod_charge");
                            payableVal = summary.getDouble("payable_amount");

                            // Each TextView is null-checked so that a layout without one of these
                            // IDs still loads the other fields.
                            if (tvCustomerName != null) tvCustomerName.setText(String.format("গ্রাহক: %s", custNameStr));
                            if (tvCustomerPhone != null) tvCustomerPhone.setText(String.format("ফোন: %s", custPhoneStr));
                            if (tvCustomerAddress != null) tvCustomerAddress.setText(String.format("ঠিকানা: %s", custAddrStr));

                            if (tvInvoiceId != null) {
                                // Locale.US keeps the order number in ASCII digits, for example
                                // "#1024", whatever the device locale.
                                tvInvoiceId.setText(String.format(Locale.US, "ইনভয়েস নং: #%d", orderId));
                            }

                            // --- C. Handle Payment Status Badge ---
                            isPaid = summary.optBoolean("is_paid", isPaid);
                            // The badge colours follow isPaid, which at this point already
                            // reflects the server value or, if the server sent none, the Intent
                            // extra.
                            if (tvPaymentStatusBadge != null) {
                                if (isPaid) {
                                    tvPaymentStatusBadge.setText("PAID");
                                    tvPaymentStatusBadge.setTextColor(Color.parseColor("#2E7D32")); // Dark Green
                                    tvPaymentStatusBadge.setBackgroundColor(Color.parseColor("#E8F5E9")); // Light Green tint
                                } else {
                                    tvPaymentStatusBadge.setText("UNPAID");
                                    tvPaymentStatusBadge.setTextColor(Color.parseColor("#C62828")); // Dark Red
                                    tvPaymentStatusBadge.setBackgroundColor(Color.parseColor("#FFEBEE")); // Light Red tint
                                }
                            }

                            // --- D. Map Totals ---
                            if (tvSubtotalMrp != null) tvSubtotalMrp.setText(String.format(Locale.US, "৳%.2f", subtotalVal));
                            // All amounts are shown with two decimals in Locale.US, so 60 displays
                            // as "৳60.00" with a dot separator.
                            if (tvDeliveryCharge != null) tvDeliveryCharge.setText(String.format(Locale.US, "৳%.2f", deliveryVal));
                            if (tvCodCharge != null) tvCodCharge.setText(String.format(Locale.US, "৳%.2f", codVal));
                            if (tvPayableAmount != null) tvPayableAmount.setText(String.format(Locale.US, "৳%.2f", payableVal));

                            // --- E. Map the Products Array ---
                            JSONArray productsArray = jsonObject.getJSONArray("products_list");
                            // Clearing first makes a repeat load replace the rows rather than
                            // append to them.
                            productList.clear();

                            for (int i = 0; i < productsArray.length(); i++) {
                                JSONObject prod = productsArray.getJSONObject(i);
                                // The constructor arguments are positional, so their order must
                                // match the constructor; company is the only optional key, and
                                // every other key is required.
                                InvoiceProductModel model = new InvoiceProductModel(
                                        prod.getInt("sl_no"),
                                        prod.getInt("product_id"),
                                        prod.getString("product_name"),
                                        prod.getString("pack_size"),
                                        prod.getString("generic_name"),
                                        prod.optString("company", "Sample Pharmacy"),
                                        prod.getDouble("mrp"),
                                        prod.getDouble("discount"),
                                        prod.getDouble("offer_price"),
                                        prod.getInt("quantity"),
                                        prod.getDouble("total_value")
                                );
                                productList.add(model);
                            }

                            // A new adapter is built on every successful load over the same list
                            // instance that the PDF code later reads.
                            adapter = new InvoiceProductAdapter(this, productList);
                            if (rvInvoiceProducts != null) {
                                rvInvoiceProducts.setAdapter(adapter);
                            }

                        } else {
                            // The server's own message is preferred; a string resource is shown
                            // only when the reply has no "message" key.
                            String backendErrMsg = jsonObject.optString("message", getString(R.string.toast_invoice_data_load_failed));
                            Toast.makeText(this, backendErrMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON and missing required keys both end up here, so only the
                        // log line tells the two apart.
                        Log.e(TAG, "Parsing Error Log: " + e.getMessage());
                        Toast.makeText(this, getString(R.string.toast_invoice_parsing_error), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // On a network or HTTP error the scroll view stays hidden and only the
                    // progress bar is removed.
                    if (invoiceProgressBar != null) invoiceProgressBar.setVisibility(View.GONE);
                    Toast.makeText(this, getString(R.string.toast_server_connection_error), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Called by Volley while it builds the request body; the order ID is sent as a
                // decimal string.
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("order_id", String.valueOf(orderId));
                return params;
            }
        };
        // The shared queue from VolleySingleton sends the request in the background, and its
        // callbacks run later.
        requestQueue.add(request);
    }

    private void generateOfficialVectorPDF(boolean isPrintMode) {
        // This guard also prevents a zero-page document, since totalPages below would be 0 for an
        // empty list.
        if (productList.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_invoice_data_load_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // The document is owned here until it is passed on at the end, and then the save or print
        // method is responsible for closing it.
        PdfDocument pdfDocument = new PdfDocument();
        Paint paint = new Paint();
        Paint textPaint = new Paint();
        Paint borderPaint = new Paint();

        paint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        // borderPaint is used only for the thin grey grid lines, while paint is restyled between
        // fill and stroke for bands, badges and rules.
        borderPaint.setColor(Color.parseColor("#BDBDBD"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0.8f);

        // Extract bangla font face for PDF rendering on Canvas 
        Typeface typeface = ResourcesCompat.getFont(this, R.font.anek_bangla);
        // If the font resource fails to load, textPaint keeps its default typeface.
        if (typeface != null) {
            textPaint.setTypeface(typeface);
        }

        // Each page holds at most 15 product rows, whether or not it is the first page.
        final int rowsPerPage = 15; // 15 items per page
        int totalItems = productList.size();
        // Rounds up: for example 31 items give ceil(31 / 15.0) = 3 pages holding 15, 15 and 1
        // rows.
        int totalPages = (int) Math.ceil((double) totalItems / rowsPerPage);

        // Horizontal bounds of the table and bands, in PDF points, on a page 1200 wide.
        int marginLeft = 50;
        int marginRight = 1150;
        // Declared outside the page loop so that each page continues from the first product the
        // previous page did not draw.
        int itemIdx = 0;

        for (int p = 0; p < totalPages; p++) {
            // Every page is 1200 by 842 points, a landscape page, and page numbers start at 1.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1200, 842, p + 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // Base Background Fill
            canvas.drawColor(Color.WHITE);

            // Each page's vertical cursor starts at 50 and only moves downward as the sections are
            // drawn.
            int currentY = 50;

            // --- DRAW FULL HEADERS ONLY ON PAGE 1 ---
            if (p == 0) {
                // 1. Logo Icon Drawing 
                try {
                    // Any failure while decoding or scaling the icon is caught and logged, so the
                    // PDF is still produced without the logo.
                    Bitmap originalIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    if (originalIcon != null) {
                        int iconSize = 48;
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(originalIcon, iconSize, iconSize, false);

                        // Rounded corners for the logo
                        Bitmap output = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                        // The icon is drawn through a BitmapShader into a round rectangle on a
                        // fresh ARGB bitmap, which clips it to rounded corners with a 16-point
                        // radius.
                        Canvas iconCanvas = new Canvas(output);
                        Paint clipPaint = new Paint();
                        clipPaint.setAntiAlias(true);
                        clipPaint.setShader(new BitmapShader(scaledIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

                        RectF rectF = new RectF(0, 0, iconSize, iconSize);
                        iconCanvas.drawRoundRect(rectF, 16, 16, clipPaint);

                        // Place icon left of the company header block
                        canvas.drawBitmap(output, marginRight - 360, currentY - 28, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Icon Render Exception: " + e.getMessage());
                }

                // The header block sits 300 points left of the right margin, and the icon is drawn
                // 60 points further left of it.
                canvas.drawText("Sample Pharmacy", marginRight - 300, currentY + 5, textPaint);

                // Size and weight are set before each group of lines, because textPaint carries
                // its settings from one drawText call to the next.
                textPaint.setColor(Color.parseColor("#424242"));
                textPaint.setTextSize(12f);
                textPaint.setFakeBoldText(false);
                canvas.drawText("হটলাইন: 01700000000", marginRight - 300, currentY + 25, textPaint);
                canvas.drawText("1 Example Road, Sample Town", marginRight - 300, currentY + 45, textPaint);
                canvas.drawText("Invoice NO: #" + orderId, marginRight - 300, currentY + 68, textPaint);

                // 2. Customer Details (Left Section)
                textPaint.setColor(Color.parseColor("#757575"));
                textPaint.setTextSize(12f);
                textPaint.setFakeBoldText(true);
                canvas.drawText("গ্রাহকের বিবরণী (Customer Details):", marginLeft, currentY + 5, textPaint);

                textPaint.setColor(Color.parseColor("#212121"));
                textPaint.setTextSize(14f);
                canvas.drawText("গ্রাহক নাম: " + custNameStr, marginLeft, currentY + 25, textPaint);

                textPaint.setTextSize(12f);
                textPaint.setFakeBoldText(false);
                canvas.drawText("ফোন: " + custPhoneStr, marginLeft, currentY + 45, textPaint);
                
                // Wrap the address text over multiple lines
                canvas.save();
                // The canvas is translated so that the StaticLayout, which always draws at its own
                // origin, lands under the phone line; save and restore undo the shift for later
                // drawing.
                canvas.translate(marginLeft, currentY + 53);
                TextPaint tp = new TextPaint();
                tp.setAntiAlias(true);
                tp.setColor(Color.parseColor("#212121"));
                tp.setTextSize(12f);
                if (typeface != null) tp.setTypeface(typeface);
                int targetTextWidth = 250;
                String addrLabel = "ঠিকানা: " + custAddrStr;
                // Wraps the address to 250 points wide, so a long address grows downward instead
                // of running into the company header on the right.
                StaticLayout sl = new StaticLayout(
                        addrLabel,
                        tp,
                        targetTextWidth,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.0f,
                        0.0f,
                        false
                );
                sl.draw(canvas);
                canvas.restore();

                // Calculate offset if address overflow created multiple textual rows
                int lineCountOffset = sl.getLineCount() * 16;
                // Moves the cursor past the customer block: a three-line address gives 50 + 90 + 3
                // × 16 = 188 as the table's top edge.
                currentY = currentY + 90 + lineCountOffset;

                // 3. Draw Payment Status Badge
                paint.setStyle(Paint.Style.FILL);
                // The badge is an 80 by 25 rectangle, 80 points left of the right margin, at a
                // fixed height; the text offsets 22 and 12 place PAID and UNPAID near its centre.
                int badgeX = marginRight - 80;
                int badgeY = 130;

                if (isPaid) {
                    paint.setColor(Color.parseColor("#E8F5E9"));
                    canvas.drawRect(badgeX, badgeY, badgeX + 80, badgeY + 25, paint);
                    textPaint.setColor(Color.parseColor("#2E7D32"));
                    textPaint.setFakeBoldText(true);
                    canvas.drawText("PAID", badgeX + 22, badgeY + 18, textPaint);
                } else {
                    paint.setColor(Color.parseColor("#FFEBEE"));
                    canvas.drawRect(badgeX, badgeY, badgeX + 80, badgeY + 25, paint);
                    textPaint.setColor(Color.parseColor("#C62828"));
                    textPaint.setFakeBoldText(true);
                    canvas.drawText("UNPAID", badgeX + 12, badgeY + 18, textPaint);
                }
            } else {
                // Draw mini condensed strip header for follow-up pages
                textPaint.setColor(Color.parseColor("#002D62"));
                textPaint.setTextSize(14f);
                textPaint.setFakeBoldText(true);
                // Pages after the first get only a one-line title and a rule, then 20 points of
                // space before the table header.
                canvas.drawText("Sample Pharmacy - Invoice NO: #" + orderId, marginLeft, currentY - 10, textPaint);
                paint.setColor(Color.parseColor("#BDBDBD"));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                canvas.drawLine(marginLeft, currentY, marginRight, currentY, paint);
                currentY += 20;
            }

            // --- DRAW THE MAIN TABLE HEADERS ---
            int tableHeaderY = currentY;
            // Each product row is 32 points tall, and its text baseline sits 21 points below the
            // row's top edge.
            int rowHeight = 32;

            // Table Header Band Color Fill
            paint.setColor(Color.parseColor("#002D62"));
            paint.setStyle(Paint.Style.FILL);
            // The header band is 28 points tall; the header text baseline at +18 and the later
            // currentY += 28 both depend on that height.
            canvas.drawRect(marginLeft, tableHeaderY, marginRight, tableHeaderY + 28, paint);

            // White Text Headers
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(12f);
            textPaint.setFakeBoldText(true);

            int hY = tableHeaderY + 18;
            canvas.drawText("SL", 60, hY, textPaint);
            canvas.drawText("Product Name", 105, hY, textPaint);
            canvas.drawText("Pack Size", 350, hY, textPaint);
            canvas.drawText("Genetics Name", 460, hY, textPaint);
            canvas.drawText("Company", 680, hY, textPaint);
            // Numeric columns are right-aligned by starting each string at the column's right edge
            // minus its measured width; for example "MRP" ends exactly at x = 825.
            canvas.drawText("MRP", 825 - textPaint.measureText("MRP"), hY, textPaint);
            canvas.drawText("Discount", 905 - textPaint.measureText("Discount"), hY, textPaint);
            canvas.drawText("Price", 985 - textPaint.measureText("Price"), hY, textPaint);
            canvas.drawText("Qty", 1035 - textPaint.measureText("Qty"), hY, textPaint);
            canvas.drawText("Total Value", 1140 - textPaint.measureText("Total Value"), hY, textPaint);

            // Draw Table Grid Boundary Lines for Header Row
            int[] gridLines = {marginLeft, 95, 340, 450, 670, 765, 850, 930, 1005, 1060, marginRight};
            // The same x positions are reused for the body's vertical lines below, so the header
            // and body columns line up.
            for (int x : gridLines) {
                canvas.drawLine(x, tableHeaderY, x, tableHeaderY + 28, borderPaint);
            }

            // Moves the cursor to the top of the first data row, just under the header band.
            currentY += 28;

            // --- POPULATE ROW DATA FOR CURRENT PAGE ---
            textPaint.setColor(Color.parseColor("#212121"));
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(11f);

            int itemsDrawnOnPage = 0;
            // Stops at the page quota or at the end of the list, whichever comes first, and
            // itemIdx carries over to the next page.
            while (itemIdx < totalItems && itemsDrawnOnPage < rowsPerPage) {
                InvoiceProductModel prod = productList.get(itemIdx);

                // Draw Row Delimiter Guides
                canvas.drawLine(marginLeft, currentY + rowHeight, marginRight, currentY + rowHeight, borderPaint);

                // Text is drawn after the row's bottom line, with its baseline at 21 of the row's
                // 32 points.
                int cellY = currentY + 21;

                canvas.drawText(String.valueOf(prod.getSlNo()), 60, cellY, textPaint);

                // Truncate long text to fit inside cells
                String pName = prod.getProductName();
                // Names longer than 34 characters are cut to 32 plus "..", so a 40-character name
                // prints as 34 characters.
                if (pName.length() > 34) pName = pName.substring(0, 32) + "..";
                canvas.drawText(pName, 105, cellY, textPaint);

                canvas.drawText(prod.getPackSize(), 350, cellY, textPaint);

                String gName = prod.getGenericName();
                // Generic names longer than 28 characters become 26 characters plus "..".
                if (gName.length() > 28) gName = gName.substring(0, 26) + "..";
                canvas.drawText(gName, 460, cellY, textPaint);

                String coName = prod.getCompany();
                // Company is the only column checked for null, and a null value prints as an empty
                // cell; longer names are cut to 9 characters plus "..".
                if (coName != null && coName.length() > 11) coName = coName.substring(0, 9) + "..";
                canvas.drawText(coName != null ? coName : "", 680, cellY, textPaint);

                // Right-align numbers to their column lines
                String mrpStr = String.format(Locale.US, "%.2f", prod.getMrp());
                // Locale.US forces a dot decimal separator, which keeps the measured widths and
                // the right alignment consistent.
                canvas.drawText(mrpStr, 825 - textPaint.measureText(mrpStr), cellY, textPaint);

                // Discount format: Number | Space | Percent Sign %
                double discVal = prod.getDiscount();
                String discStr;
                // The stored value is multiplied by 100 for display, so 0.125 prints as "12.50 %";
                // zero or negative values print as "0.00 %".
                if (discVal > 0) {
                    discStr = String.format(Locale.US, "%.2f", discVal * 100.0) + " %";
                } else {
                    discStr = "0.00 %";
                }
                canvas.drawText(discStr, 905 - textPaint.measureText(discStr), cellY, textPaint);

                String priceStr = String.format(Locale.US, "%.2f", prod.getPrice());
                canvas.drawText(priceStr, 985 - textPaint.measureText(priceStr), cellY, textPaint);

                String qtyStr = String.valueOf(prod.getQuantity());
                canvas.drawText(qtyStr, 1035 - textPaint.measureText(qtyStr), cellY, textPaint);

                String valStr = String.format(Locale.US, "৳%.2f", prod.getTotalValue());
                canvas.drawText(valStr, 1140 - textPaint.measureText(valStr), cellY, textPaint);

                currentY += rowHeight;
                // Both counters advance together: itemIdx across the whole document and
                // itemsDrawnOnPage within this page.
                itemIdx++;
                itemsDrawnOnPage++;
            }

            // Vertical column borders down along the populated rows
            for (int x : gridLines) {
                // The vertical borders are drawn after the rows, so they stretch exactly to the
                // last row drawn on this page, however many there were.
                canvas.drawLine(x, tableHeaderY + 28, x, currentY, borderPaint);
            }

            // --- DRAW TOTALS BLOCK ONLY ON LAST PAGE ---
            if (itemIdx == totalItems) {
                // Totals appear only once itemIdx has reached the end, which happens on the last
                // page alone; with exactly 30 items that is page 2, under its 15th row.
                currentY += 30;
                textPaint.setTextSize(12f);
                textPaint.setColor(Color.parseColor("#616161"));

                canvas.drawText("Subtotal MRP:", 880, currentY, textPaint);
                String subStr = String.format(Locale.US, "৳%.2f", subtotalVal);
                canvas.drawText(subStr, 1140 - textPaint.measureText(subStr), currentY, textPaint);

                currentY += 22;
                canvas.drawText("Delivery Fee:", 880, currentY, textPaint);
                String delStr = String.format(Locale.US, "৳%.2f", deliveryVal);
                canvas.drawText(delStr, 1140 - textPaint.measureText(delStr), currentY, textPaint);

                currentY += 22;
                canvas.drawText("Courier COD Charge (1%):", 880, currentY, textPaint);
                String codStr = String.format(Locale.US, "৳%.2f", codVal);
                canvas.drawText(codStr, 1140 - textPaint.measureText(codStr), currentY, textPaint);

                // The rule above the net payable line spans the same x range, 880 to 1140, as the
                // labels and right-aligned amounts.
                currentY += 10;
                paint.setColor(Color.parseColor("#BDBDBD"));
                canvas.drawLine(880, currentY, 1140, currentY, paint);

                currentY += 22;
                textPaint.setColor(Color.parseColor("#002D62"));
                textPaint.setFakeBoldText(true);
                textPaint.setTextSize(14f);
                canvas.drawText("Net Payable Amount:", 880, currentY, textPaint);
                String finalTotalStr = String.format(Locale.US, "৳%.2f", payableVal);
                canvas.drawText(finalTotalStr, 1140 - textPaint.measureText(finalTotalStr), currentY, textPaint);
            }

            // --- DRAW BOTTOM PAGINATION FOOTER ---
            int footerY = 792;
            // The footer band sits at a fixed y of 792 on every page, whatever the table height,
            // and ends 15 points above the page's 842 bottom edge.
            paint.setColor(Color.parseColor("#EEEEEE"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(marginLeft, footerY, marginRight, footerY + 35, paint);

            textPaint.setColor(Color.parseColor("#757575"));
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(10.5f);
            // Page numbering uses the loop index plus one and the totalPages count worked out
            // before the loop.
            canvas.drawText("Page " + (p + 1) + " of " + totalPages, marginLeft + 10, footerY + 15, textPaint);

            String devFooter = "Developer: Sample Developer | Contact: 01700000001";
            float devW = textPaint.measureText(devFooter);
            // The right-hand footer text is aligned by subtracting its measured width from 10
            // points inside the right margin.
            canvas.drawText(devFooter, marginRight - 10 - devW, footerY + 15, textPaint);

            // Each page must be finished before the next startPage call, because PdfDocument
            // allows only one open page at a time.
            pdfDocument.finishPage(page);
        }

        // Both paths write the document out and then close it, so it must not be used after this
        // call.
        if (isPrintMode) {
            directPrintInvoicePdf(pdfDocument);
        } else {
            savePdfAndOpenViaIntent(pdfDocument);
        }
    }

    private void savePdfAndOpenViaIntent(PdfDocument pdfDocument) {
        // A millisecond timestamp makes every download a new file, even for the same order.
        String fileName = "Invoice_" + orderId + "_" + System.currentTimeMillis() + ".pdf";
        try {
            Uri fileUri;
            OutputStream fos;

            // From Android 10 (Q) the file is inserted through MediaStore into
            // Downloads/EssentialInvoices; older versions write straight to the public Downloads
            // folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/EssentialInvoices");
                ContentResolver resolver = getContentResolver();
                // MediaStore returns a content URI that the PDF viewer can read once read
                // permission is granted on the Intent.
                fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                fos = resolver.openOutputStream(fileUri);
            } else {
                File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EssentialInvoices");
                // Creates the subfolder on first use; mkdirs does nothing when the folder already
                // exists.
                if (!downloadsDir.exists()) downloadsDir.mkdirs();
                File file = new File(downloadsDir, fileName);
                // A FileProvider URI with the authority packageName + ".provider" is used, because
                // another app cannot open a plain file path from this app's process.
                fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                fos = new FileOutputStream(file);
            }

            if (fos != null) {
                // try-with-resources closes the stream once writing is done; the document is
                // closed only after that write succeeds.
                try (OutputStream out = fos) {
                    pdfDocument.writeTo(out);
                }
                pdfDocument.close();
                Toast.makeText(this, getString(R.string.toast_pdf_downloaded_success), Toast.LENGTH_LONG).show();

                // A chooser lets the user pick a PDF viewer, and the read-URI flag lets that
                // viewer open the content or FileProvider URI.
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(fileUri, "application/pdf");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(openIntent, "Open Invoice PDF"));
            }
        } catch (Exception e) {
            // Any failure, from inserting the file to starting the viewer, closes the document and
            // shows the message in a toast.
            pdfDocument.close();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_pdf_creation_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void directPrintInvoicePdf(PdfDocument pdfDocument) {
        try {
            // Write the PDF to a temp file for the print adapter
            File tempFile = new File(getCacheDir(), "temp_invoice_" + orderId + ".pdf");
            // The print adapter needs the bytes after the PdfDocument is closed, so they are
            // copied to a cache file named by order ID and overwritten on each print of that
            // order.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                pdfDocument.writeTo(fos);
            }
            // Closing now is safe because onWrite reads the cache file only.
            pdfDocument.close();

            // If the print service is not available, the user gets a toast and no print job is
            // created.
            PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (manager == null) {
                Toast.makeText(this, getString(R.string.toast_print_processing_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The job name is also the base of the document name reported in onLayout.
            String jobName = "Invoice_" + orderId;

            manager.print(jobName, new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                    // Layout does no measuring: unless cancelled, it reports a document with no
                    // page count set and passes true for the changed flag.
                    if (cancellationSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                    } else {
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .build();
                        // Passing true tells the print framework the content changed, so it asks
                        // for a write afterwards.
                        callback.onLayoutFinished(info, true);
                    }
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        // The whole cache file is streamed into the destination descriptor,
                        // whatever page ranges were requested.
                        input = new FileInputStream(tempFile);
                        output = new FileOutputStream(destination.getFileDescriptor());

                        byte[] buf = new byte[1024];
                        int bytesRead;
                        // Cancellation is checked before each 1024-byte chunk, so a cancel stops
                        // the copy between chunks and reports cancelled.
                        while ((bytesRead = input.read(buf)) > 0) {
                            if (cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            output.write(buf, 0, bytesRead);
                        }
                        // ALL_PAGES is reported because the full file was written, not just the
                        // requested pages.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        callback.onWriteFailed(e.getMessage());
                    } finally {
                        // Both streams are closed here on success, cancel or failure, and errors
                        // while closing are ignored.
                        try {
                            if (input != null) input.close();
                            if (output != null) output.close();
                        } catch (Exception ignored) {}
                    }
                }
            }, new PrintAttributes.Builder().build());

        } catch (Exception e) {
            // Errors while writing the cache file or starting the job close the document and show
            // the message; failures inside the adapter are reported through its callbacks instead.
            pdfDocument.close();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.toast_print_processing_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
