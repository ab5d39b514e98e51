/*
 * Holds one captured text with optional style and position attributes and turns it into JSON. The
 * single-argument constructor leaves all optional attributes null and isRender false; the full
 * constructor sets them. toJson writes the encrypted text in place of the plain text when one is
 * set, and splits the color into channels. equals and hashCode compare every field, so instances
 * built only from text, as ContentCaptureHandler builds them, are equal exactly when their texts
 * match, as long as the mutable fields stay unset.
 */
package com.soltefen.mobile.events2;

import android.graphics.Color;
import android.graphics.Rect;

import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.SafeJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInfo implements JsonSerializable {

    /**
     * Must not be null, since equals and hashCode call its methods directly.
     */
    public final String text;

    /** Optional attributes */
    public final Integer color;

    public final Integer numberOfLines;

    public final Integer size;

    public final Rect loc;

    public final String alignment;

    /**
     * Mutable, like isRender and encryptedText, yet part of equals and hashCode, so changing any
     * of them alters the hash of an instance already held in a hash set.
     */
    public String transformation;

    public boolean isRender;

    public TextInfo(String text) {
        color = null;
        numberOfLines = null;
        size = null;
        loc = null;
        alignment = null;
        this.text = text;
        this.isRender = false;
    }

    public TextInfo(String text, Integer color, Integer numberOfLines, Integer size,
                    Rect loc, String alignment, boolean isRender) {
        this.color = color;
        this.numberOfLines = numberOfLines;
        this.size = size;
        this.loc = loc;
        this.alignment = alignment;
        this.text = text;
        this.isRender = isRender;
    }

    @Override
    public JSONObject toJson() {
        SafeJsonObject textInfo = new SafeJsonObject();

        Integer argbColor = this.color;
        JSONObject color = null;
        if (argbColor != null) {
            color = new JSONObject();
            try {
                color.put("r", Color.red(argbColor));
                color.put("g", Color.green(argbColor));
                color.put("b", Color.blue(argbColor));
                // Channels go out as 0-255 integers and alpha as a fraction: 0x80FF0000 gives r
                // 255, g 0, b 0 and a 128/255, about 0.502.
                color.put("a", Color.alpha(argbColor) / 255.0f);
            } catch (JSONException e) {
                JsonUtils.log.logThrowable('e', "Failed creating json point object", e);
            }
        }
        JsonUtils.safePutObject(textInfo, "color", color);
        JsonUtils.safePutObject(textInfo, "numberOfLines", numberOfLines);
        JsonUtils.safePutObject(textInfo, "size", size);
        // The plain text is sent only when no encrypted form is set.
        JsonUtils.safePutString(textInfo, "text", encryptedText == null ? text : encryptedText);
        JsonUtils.safePutObject(textInfo, "loc", JsonUtils.rectToJson(loc));
        JsonUtils.safePutObject(textInfo, "alignment", alignment);
        JsonUtils.safePutObject(textInfo, "transformation", transformation);
        JsonUtils.safePutObject(textInfo, "isRender", isRender);
        return textInfo;
    }

    public static Object orNullString(Object value) {
        // Used by toString so that absent attributes print as NULL.
        return value == null ? "NULL" : value;
    }

    @Override
    public String toString() {
        // Includes the plain text even when encryptedText is set; isRender is not printed.
        return "TextInfo{" +
                "text='" + text + '\'' +
                ", encryptedText='" + orNullString(encryptedText) + '\'' +
                ", color=" + orNullString(color) +
                ", numberOfLines=" + orNullString(numberOfLines) +
                ", size=" + orNullString(size) +
                ", loc=" + orNullString(loc) +
                ", alignment='" + orNullString(alignment) + '\'' +
                ", transformation='" + orNullString(transformation) + '\'' +
                '}';
    }

    /**
     * Set after construction; while it is null, toJson sends the plain text.
     */
    public String encryptedText;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TextInfo.class != o.getClass()) return false;
        TextInfo textInfo = (TextInfo) o;
        if (isRender != textInfo.isRender) return false;
        if (!text.equals(textInfo.text)) return false;
        if (encryptedText != null ? !encryptedText.equals(textInfo.encryptedText) : textInfo.encryptedText != null)
            return false;
        if (color != null ? !color.equals(textInfo.color) : textInfo.color != null)
            return false;
        if (numberOfLines != null ? !numberOfLines.equals(textInfo.numberOfLines) : textInfo.numberOfLines != null)
            return false;
        if (size != null ? !size.equals(textInfo.size) : textInfo.size != null) return false;
        if (loc != null ? !loc.equals(textInfo.loc) : textInfo.loc != null) return false;
        if (alignment != null ? !alignment.equals(textInfo.alignment) : textInfo.alignment != null)
            return false;
        return transformation != null ? transformation.equals(textInfo.transformation) : textInfo.transformation == null;
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + (encryptedText != null ? encryptedText.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (numberOfLines != null ? numberOfLines.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (alignment != null ? alignment.hashCode() : 0);
        result = 31 * result + (transformation != null ? transformation.hashCode() : 0);
        result = 31 * result + (isRender ? 1 : 0);
        return result;
    }
}
