package com.soltefen.mobile.capture.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.text.MeasuredText;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.soltefen.mobile.ViewConfig;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This canvas will mask and overrides all methods of drawing text on the canvas.
 */
public final class MaskingCanvas extends Canvas {

    public Map<Integer, ViewConfig> fieldMap;
    /**
     * A shared zero-length sequence returned for null or empty input.
     */
    public final static CharSequence EMPTY = new StringBuffer();

    public MaskingCanvas(Map<Integer, ViewConfig> fieldMap, Bitmap bitmap) {
        super(bitmap);
        // A null map becomes an empty one. With an empty map no text is masked, not even text
        // starting with a bullet.
        this.fieldMap = fieldMap == null ? new HashMap<>() : fieldMap;
    }

    /**
     * Mask the characters of the {@link CharSequence} that was provided
     *
     * @param text the {@link CharSequence} to mask
     */
    public final CharSequence maskSequence(CharSequence text) {
        return TextUtils.isEmpty(text) ? EMPTY : maskCharSequence(text.toString().toCharArray());
    }

    /**
     * Mask the characters of the {@link String} that was provided
     *
     * @param text the {@link String} to mask
     */
    public final CharSequence maskString(String text) {
        return TextUtils.isEmpty(text) ? EMPTY : maskCharSequence(text.toCharArray());
    }

    /**
     * Mask the characters of the char array
     *
     * @param text the char array to mask
     */
    public char[] maskChars(char[] text) {
        if (text == null) {
            return null;
        }

        // Unmasked text returns the caller's own array. Masked text always comes back in a new
        // array, so the caller's array is never written to.
        if (text.length <= 0 || fieldMap.isEmpty()) {
            return text;
        }

        // The hash covers the whole array, even when the draw call uses only index and count.
        ViewConfig viewConfig = fieldMap.get(ViewUtils.hashLowerCase(text));

        if (viewConfig != null) {
            char[] maskedText = new char[text.length];
            if (viewConfig.usesSpaceMask()) {
                Arrays.fill(maskedText, ' ');
            } else {
                Arrays.fill(maskedText, '*');
            }

            return maskedText;
        } else if ('\u2022' == text[0]) {
            text = new char[text.length];
            Arrays.fill(text, '*');
        }

        return text;
    }

    /**
     * This will mask the char array
     *
     * @param text The char array to mask
     * @return The masked char array
     */
    public CharSequence maskCharSequence(char[] text) {
        if (text == null || text.length == 0) {
            return EMPTY;
        }
        if (!fieldMap.isEmpty()) {
            ViewConfig viewConfig = fieldMap.get(ViewUtils.hashLowerCase(text));
            if (viewConfig != null) {
                if (viewConfig.usesSpaceMask()) {
                    // The masked result holds only a length and a character, so no char array is
                    // built here.
                    return new MaskedCharSequence(text.length, ' ');
                } else {
                    return new MaskedCharSequence(text.length, '*');
                }
            }
            if ('\u2022' == text[0]) {
                return new MaskedCharSequence(text.length, '*');
            }
        }
        // Unmasked text is copied into a new String of the same length.
        return new String(text);
    }

    @Override
    public void drawPosText(@NonNull String text, @NonNull float[] pos, @NonNull Paint paint) {
        CharSequence charSequence = maskString(text);
        // toString on a MaskedCharSequence builds a String of that many mask characters.
        super.drawPosText(charSequence.toString(), pos, paint);
    }

    @Override
    public void drawPosText(@NonNull char[] text, int index, int count, @NonNull float[] pos, @NonNull Paint paint) {
        text = maskChars(text);
        super.drawPosText(text, index, count, pos, paint);
    }

    @Override
    public void drawText(@NonNull CharSequence text, int start, int end, float x, float y, @NonNull Paint paint) {
        CharSequence charSequence = maskSequence(text);
        super.drawText(charSequence, start, end, x, y, paint);
    }

    @Override
    public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
        CharSequence charSequence = maskString(text);
        super.drawText(charSequence.toString(), x, y, paint);
    }

    @Override
    public void drawText(@NonNull String text, int start, int end, float x, float y, @NonNull Paint paint) {
        CharSequence charSequence = maskString(text);
        super.drawText(charSequence.toString(), start, end, x, y, paint);
    }

    @Override
    public void drawText(@NonNull char[] text, int index, int count, float x, float y, @NonNull Paint paint) {
        text = maskChars(text);
        super.drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawTextOnPath(@NonNull String text, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        CharSequence charSequence = maskString(text);
        super.drawTextOnPath(charSequence.toString(), path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextOnPath(@NonNull char[] text, int index, int count, @NonNull Path path, float hOffset, float vOffset, @NonNull Paint paint) {
        text = maskChars(text);
        super.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
    }

    @Override
    public void drawTextRun(@NonNull MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // This variant always masks with spaces, whatever the config. It builds a new text of
        // contextEnd characters, so the original offsets stay in range.
        CharSequence charSequence = new MaskedCharSequence(contextEnd, ' ');
        char[] masked = charSequence.toString().toCharArray();
        MeasuredText.Builder builder = new MeasuredText.Builder(masked);
        if (masked.length > 0) {
            // build() refuses a text that no style run covers
            builder.appendStyleRun(paint, masked.length, isRtl);
        }
        // The caller's MeasuredText is never read. Only contextEnd decides the length of the space
        // text drawn in its place.
        text = builder.build();
        super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(@NonNull CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        CharSequence charSequence = maskSequence(text);
        super.drawTextRun(charSequence, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(@NonNull char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, @NonNull Paint paint) {
        text = maskChars(text);
        super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
    }

    /**
     * Wrapper for a char sequence that will mask the output
     */
    public static class MaskedCharSequence implements CharSequence {
        public final int length;
        public final char maskChar;

        public MaskedCharSequence(int length, char maskChar) {
            this.length = length;
            this.maskChar = maskChar;
        }

        @Override
        public char charAt(int index) {
            return maskChar;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // For example, subSequence(2, 5) gives a length-3 sequence of the same character.
            // charAt returns the mask character for any index.
            return new MaskedCharSequence(end - start, maskChar);
        }

        @NonNull
        @Override
        public String toString() {
            // Builds the String by reading charAt for each index from 0 to length - 1.
            return TextUtils.substring(this, 0, length);
        }
    }
}
