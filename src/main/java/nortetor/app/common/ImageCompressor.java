/*
 * Shrinks an image, read through the content resolver, to fit a bounding box and writes it as a
 * new file in the app's cache directory. compressUri and compressFile both pass the static
 * compress the same settings: 1080x1920 bounds, JPEG, ARGB_8888 and quality 100. compress reads
 * the source twice, first for its dimensions only and then for a power-of-two subsampled decode,
 * and ends with an exact rescale. I/O and permission failures come back as null instead of an
 * exception.
 */
package nortetor.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compresses images as JPEG with an ARGB_8888 config.
 */
public class ImageCompressor {

    /**
     * compressUri and compressFile read this on every call, so an instance built with the
     * no-argument constructor needs it set before either is used.
     */
    public Context context;
    public final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public final Bitmap.Config compressConfig = Bitmap.Config.ARGB_8888;

    public static ImageCompressor create(Context context) {
        synchronized (ImageCompressor.class) {
            return new ImageCompressor(context);
        }
    }

    /**
     * Constructor with {@link Context}
     */
    public ImageCompressor(Context context) {
        this.context = context;
    }

    public ImageCompressor() {
    }

    public File compressUri(Uri uri) {
        return compress(context, uri, 1080, 1920,compressFormat, compressConfig, 100);
    }

    public File compressFile(File file) {
        return compress(context, Uri.fromFile(file), 1080, 1920,compressFormat, compressConfig, 100);
    }

    /**
     * Decodes the image at uri scaled down to fit maxWidth x maxHeight (aspect ratio kept) and
     * writes it to a new file in the cache folder. Returns null if the image cannot be read.
     */
    static File compress(Context context, Uri uri, int maxWidth, int maxHeight,
                         Bitmap.CompressFormat format, Bitmap.Config config, int quality) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sourceWidth = options.outWidth, sourceHeight = options.outHeight;
            if (sourceWidth <= 0 || sourceHeight <= 0) return null;
            // Scale is capped at 1, so small images are never enlarged, and the tighter of the two
            // ratios wins. Example: 4000x3000 into 1080x1920 gives min(0.27, 0.64) = 0.27, so the
            // target is 1080x810.
            float scale = Math.min(1f, Math.min((float) maxWidth / sourceWidth, (float) maxHeight / sourceHeight));
            int width = Math.max(1, Math.round(sourceWidth * scale)), height = Math.max(1, Math.round(sourceHeight * scale));
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;
            options.inSampleSize = 1;
            // Doubles the sample size while the halved decode would still be at least the target
            // in both directions. For 4000x3000 to 1080x810, a size of 2 gives 2000x1500, which
            // fits, but 4 gives 1000x750, which is too small, so the decode runs at 2.
            while (sourceWidth / (options.inSampleSize * 2) >= width && sourceHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            // A fresh stream is opened because the bounds pass used up the first one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;
            // Subsampling only reaches powers of two, so the decoded 2000x1500 is rescaled with
            // filtering to exactly 1080x810.
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            String extension = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
            File file = new File(context.getCacheDir(), "NBAPP_IMG_" + System.currentTimeMillis() + extension);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(format, quality, out);
            }
            return file;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
