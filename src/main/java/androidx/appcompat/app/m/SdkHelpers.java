package androidx.appcompat.app.m;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.appcompat.view.WindowCallbackWrapper;

import com.soltefen.fasterxml.uuid.UUIDTimer;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.Converter;
import com.soltefen.mobile.util.NetworkType;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers of the capture SDK.
 */
public final class SdkHelpers {

    /**
     * The application context, once the SDK has been started with it.
     */
    public static WeakReference<Context> appContext;

    /**
     * The clock of the time-based UUIDs, shared by the whole process; DeviceId creates it.
     */
    public static UUIDTimer uuidTimer;

    /**
     * True when the collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The simple class name of the object, or null for null.
     */
    public static String simpleName(Object object) {
        return object == null ? null : object.getClass().getSimpleName();
    }

    /**
     * The constant of that name, or null when the name is null or not a constant.
     */
    public static <E extends Enum<E>> E enumOrNull(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The kind of the active network; Unknown when it cannot be read.
     */
    public static NetworkType networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NetworkType.Unknown;
            }
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) {
                return NetworkType.NotConnected;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NetworkType.Wifi;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NetworkType.Mobile;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return NetworkType.Ethernet;
            }
            return NetworkType.Unknown;
        } catch (RuntimeException e) {
            // no ACCESS_NETWORK_STATE permission, or no connectivity service
            return NetworkType.Unknown;
        }
    }

    /**
     * The name of a Configuration orientation.
     */
    public static String orientationName(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: return "Portrait";
            case Configuration.ORIENTATION_LANDSCAPE: return "Landscape";
            default: return "Undefined";
        }
    }

    public static String stringOrNull(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * The callback an appcompat window-callback wrapper wraps (for an AppCompatDialog, the
     * dialog), or null for any other object.
     */
    public static Object wrappedCallback(Object callback) {
        return callback instanceof WindowCallbackWrapper ? ((WindowCallbackWrapper) callback).getWrapped() : null;
    }

    /**
     * The last element, or the default when there is none or it is null.
     */
    public static Object lastOrDefault(Collection<?> collection, Object defaultValue) {
        // toArray is atomic on a synchronized list
        Object[] items = collection == null ? new Object[0] : collection.toArray();
        Object last = items.length == 0 ? null : items[items.length - 1];
        return last != null ? last : defaultValue;
    }

    /**
     * Converts each element; null results are left out.
     */
    public static <I, O> List<O> mapNotNull(Collection<I> collection, Converter<I, O> converter) {
        List<O> result = new ArrayList<>();
        if (collection != null) {
            for (I item : collection) {
                O out = converter.convert(item);
                if (out != null) {
                    result.add(out);
                }
            }
        }
        return result;
    }

    /**
     * Copies one byte into the capture buffer while it holds fewer than limit bytes.
     * Returns true when the byte did not fit (the capture is truncated).
     */
    public static boolean captureByte(int oneByte, int limit, ByteArrayOutputStream buffer, Logger log) {
        if (buffer.size() >= limit) {
            log.log('d', "capture limit of %d bytes reached", limit);
            return true;
        }
        buffer.write(oneByte);
        return false;
    }

    /**
     * Copies the bytes into the capture buffer up to limit bytes in all.
     * Returns true when some did not fit (the capture is truncated).
     */
    public static boolean captureBytes(byte[] bytes, int offset, int length, int limit, ByteArrayOutputStream buffer, Logger log) {
        int room = limit - buffer.size();
        if (length > room) {
            if (room > 0) {
                buffer.write(bytes, offset, room);
            }
            log.log('d', "capture limit of %d bytes reached", limit);
            return true;
        }
        buffer.write(bytes, offset, length);
        return false;
    }

    /**
     * How many frames of the current thread's stack run code of the named class.
     */
    public static int countFrames(String className) {
        int count = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(className)) {
                count++;
            }
        }
        return count;
    }
}
