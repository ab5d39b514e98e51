/*
 * Keeps one reusable off-screen bitmap and canvas, held in a shared Surface, that views are drawn
 * into and then compressed to JPEG. prepare rebuilds the bitmap only when the config, the sample
 * size or the bitmap's own state calls for it, shrinks it by the sample size, and returns a
 * CanvasOps bound to that same surface. CanvasOps draws views at their screen positions, fills
 * rectangles and encodes the result. reset recycles the bitmap and drops the canvas and
 * hidden-view map, so the next prepare must rebuild them; an orientation change triggers reset.
 */
package com.soltefen.mobile.capture.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.events2.PayloadKey;
import com.soltefen.mobile.events3.OrientationChangedListener;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.view.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapRenderer implements OrientationChangedListener {

    public static final Logger logger = LoggerFactory.getLogger(BitmapRenderer.class);
    /**
     * Config the current bitmap was created with; prepare compares the requested config against it
     * to decide whether the bitmap can be reused.
     */
    public Bitmap.Config bitmapConfig;
    public final DeviceStateMonitor monitor;
    /**
     * Single drawing state shared by the renderer and every CanvasOps it hands out; none of them
     * copy it.
     */
    public Surface surface = new Surface();

    /**
     * All paints are built once here: fill and dashed border in the same orange, the border a 15
     * px stroke with 30 px dashes and 30 px gaps, and the overlay black at alpha 102 of 255,
     * roughly 40 percent.
     */
    public BitmapRenderer(DeviceStateMonitor monitor) {
        this.monitor = monitor;
        surface.paint = new Paint();
        surface.paint.setColor(Color.rgb(255, 153, 0));
        surface.borderPaint = new Paint();
        surface.borderPaint.setColor(Color.rgb(255, 153, 0));
        surface.borderPaint.setStyle(Paint.Style.STROKE);
        surface.borderPaint.setStrokeWidth(15);
        surface.borderPaint.setPathEffect(new DashPathEffect(new float[]{30, 30}, 0));
        surface.blackPaint = new Paint();
        surface.whitePaint = new Paint();
        surface.blackPaint.setColor(Color.BLACK);
        surface.whitePaint.setColor(Color.WHITE);
        surface.overlayPaint = new Paint();
        surface.overlayPaint.setARGB(Math.round(102f), 0, 0, 0);
    }


    public CanvasOps prepare(int width, int height, Bitmap.Config conf, int sampleSize) {

        // The bitmap is reused only if none of these hold; width and height are not compared, so a
        // new size alone keeps the old bitmap.
        boolean hasChanged = (bitmapConfig == null ||
                !bitmapConfig.equals(conf) ||
                surface.bitmap == null ||
                surface.canvas == null ||
                surface.bitmap.isRecycled() ||
                !surface.bitmap.isMutable() ||
                surface.sampleSize != sampleSize);

        if (hasChanged) {
            this.bitmapConfig = conf;
            // The stored width and height stay unscaled, and scaleX and scaleY relate them to the
            // real bitmap size.
            surface.width = width;
            surface.height = height;
            surface.sampleSize = sampleSize;
            surface.scaleX = 1;
            surface.scaleY = 1;

            // Example: width 1080 and sampleSize 3 give a 360 px bitmap and scaleX 360/1080 =
            // 0.333; integer division truncates, so 1081 with sampleSize 2 gives 540 and scaleX
            // 540/1081. A sampleSize of 1 or less keeps full size and scale 1.
            if (sampleSize > 1) {
                width /= sampleSize;
                height /= sampleSize;
                surface.scaleX = (width * 1.0f) / surface.width;
                surface.scaleY = (height * 1.0f) / surface.height;
            }

            this.surface.bitmap = Bitmap.createBitmap(width, height, conf);
            // A fresh map is shared with the new MaskingCanvas, so each rebuild starts with no
            // hidden views.
            this.surface.hiddenViews = new HashMap<>();
            this.surface.canvas = new MaskingCanvas(surface.hiddenViews, surface.bitmap);
        }
        // Each call returns a new CanvasOps, even when nothing was rebuilt, but they all work on
        // the one surface.
        return new CanvasOps();
    }


    /**
     * Leaves the surface empty; any CanvasOps draw call after this and before the next prepare has
     * no canvas to use.
     */
    public void reset() {


        if (surface.bitmap != null) {
            surface.bitmap.recycle();
            surface.bitmap = null;
        }

        // These match the Surface field defaults.
        surface.height = surface.width = 1;
        surface.scaleX = surface.scaleY = 1f;
        surface.canvas = null;

        if (surface.hiddenViews != null) {
            surface.hiddenViews.clear();
            surface.hiddenViews = null;
        }
        // Each reset adds one to the monitor aggregator's bitsRatio.
        monitor.aggregator.bitsRatio += 1f;
    }

    /**
     * Any orientation change discards the surface, whatever the source or value.
     */
    @Override
    public void onOrientationChanged(Object source, int o) {
        reset();
    }

    /**
     * Mutable holder with public fields, written by prepare and reset and read by CanvasOps.
     */
    public static class Surface {
        public Bitmap bitmap;
        public Canvas canvas;
        public Paint paint;
        public Paint overlayPaint;
        public Paint borderPaint;
        public Paint whitePaint;
        public Paint blackPaint;
        public int sampleSize = 1;
        public float scaleX = 1f;
        public float scaleY = 1f;
        public int width = 1;
        public int height = 1;
        /**
         * Keyed by Integer; the same map instance is passed to MaskingCanvas when the canvas is
         * built.
         */
        public Map<Integer, ViewConfig> hiddenViews;
    }


    // exposes the internal buffer without copying it
    public static class ExposedByteStream extends ByteArrayOutputStream {

        /**
         * Number of valid bytes; the array from toByteArray can be longer, so the two must be used
         * together.
         */
        public int getCount() {
            return count;
        }

        /**
         * Returns the live internal array, so any later write to this stream would change what the
         * caller holds.
         */
        @Override
        public synchronized byte[] toByteArray() {
            return buf;
        }
    }


    /**
     * Inner class, so every instance reads the enclosing renderer's surface; drawing methods
     * return this so calls can be chained.
     */
    public class CanvasOps {

        public final BitmapRenderer renderer = BitmapRenderer.this;

        /**
         * Moves the canvas to the view's screen top-left so the view paints where it appears on
         * screen, then undoes the move.
         */
        public CanvasOps drawView(View view) {
            final Rect p = ViewUtils.getScreenBounds(view);
            final float left = p.left;
            final float top = p.top;
            // Stays -1 if save throws, so the finally block skips restoreToCount.
            int checkpoint = -1;
            try {
                checkpoint = surface.canvas.save();
                surface.canvas.translate(left, top);
                view.draw(surface.canvas);
            } finally {
                if (checkpoint >= 0) {
                    surface.canvas.restoreToCount(checkpoint);
                }
            }
            return this;
        }


        /**
         * Compresses the whole bitmap as JPEG at the given qualifty, which Bitmap.compress reads
         * on a 0 to 100 scale, and returns the stream's buffer with its valid byte count.
         */
        public PayloadKey encode(int qualifty) {

            final ExposedByteStream output = new ExposedByteStream();

            try {
                surface.bitmap.compress(Bitmap.CompressFormat.JPEG, qualifty, output);
                return new PayloadKey(output.toByteArray(), output.getCount());
            } finally {
                try {
                    // A failure to close is only logged; it does not replace the value already
                    // being returned.
                    output.close();
                } catch (IOException e) {
                    logger.logException('e', "exception when trying to close pixels compression stream", e);
                }
            }
        }




        /**
         * Pops one saved canvas state; it does nothing once reset has cleared the canvas.
         */
        public void restore() {

            Canvas c;
            if ((c = surface.canvas) != null) {
                c.restore();
            }
        }


        /**
         * A null iterable draws nothing; each rectangle is drawn with the given paint in bitmap
         * coordinates.
         */
        public final CanvasOps drawRects(Iterable<Rect> rects, Paint paint) {
            if (rects == null) return this;
            for (Rect r : rects) {
                surface.canvas.drawRect(r, paint);
            }
            return this;
        }

    }

}
