package nortetor.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * Compresses images as JPEG with an ARGB_8888 config.
 */
public class ImageCompressor {

    /**
     * Stays null when built with the no-argument constructor, yet both compress methods pass it
     * on.
     */
    public Context context;
    public final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public final Bitmap.Config compressConfig = Bitmap.Config.ARGB_8888;

    public static ImageCompressor create(Context context) {
        // The lock only covers creating the instance; every call still returns a new object.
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
        return com.google.firebase.messaging.p.o(context, uri, 1080, 1920,compressFormat, compressConfig, 100);
    }

    public File compressFile(File file) {
        // The file is turned into a file Uri so both methods make the same call with the same
        // fixed arguments.
        return com.google.firebase.messaging.p.o(context, Uri.fromFile(file), 1080, 1920,compressFormat, compressConfig, 100);
    }
}
