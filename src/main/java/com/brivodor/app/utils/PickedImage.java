package com.brivodor.app.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image picked for upload, sampled down to under 2048 px wide, so a camera photo and
 * its Base64 copy fit in memory.
 */
public final class PickedImage {
    private PickedImage() {}

    public static Bitmap decodeSampled(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, options.outWidth / 1024);
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap picked = BitmapFactory.decodeStream(in, null, options);
            if (picked == null) throw new IOException("not an image: " + uri);
            return picked;
        }
    }
}
