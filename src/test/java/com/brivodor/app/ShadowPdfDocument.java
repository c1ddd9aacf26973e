/*
 * Lets tests build PDFs under Robolectric: each started page is backed by a real bitmap Canvas
 * whose native handle goes back to PdfDocument as the page handle, finishing a page counts it, and
 * writing emits three ASCII lines holding that count.
 */
package com.brivodor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric has no PDF engine: each page is drawn on a bitmap canvas, and writeTo writes a PDF stub naming the page count. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * Static and never cleared, so every page canvas stays reachable after only its handle is
     * returned.
     */
    private static final List<Canvas> CANVASES = new ArrayList<>();
    /**
     * Finished pages of this document, as nativeWriteTo reports them.
     */
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        // Fixed handle; later calls ignore their doc argument.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long doc, int w, int h, int left, int top, int right, int bottom) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        CANVASES.add(canvas);
        // The bitmap canvas's native handle, read by reflection, becomes the page handle.
        return ReflectionHelpers.<Long>getField(canvas, "mNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        out.write(("%PDF-1.4\n%pages " + pages + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long doc) {}
}
