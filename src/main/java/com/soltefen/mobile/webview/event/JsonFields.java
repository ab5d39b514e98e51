package com.soltefen.mobile.webview.event;

import android.graphics.Point;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

//noinspection all
@SuppressWarnings("all")
public class JsonFields {

    public static JsonFields INSTANCE = new JsonFields();
    public static final Logger logger = LoggerFactory.getLogger(JsonFields.class);

    public JsonFields() {
    }

    /**
     * Returns null when the key is absent. Otherwise it reads integer x and y from the nested
     * value under key.
     */
    public final Point parsePoint(org.json.c jsonObject, String key) throws org.json.b {
        if (!jsonObject.a_4.containsKey(key)) {
            return null;
        }
        org.json.c pointObject = jsonObject.f(key);
        int x = pointObject.d("x");
        int y = pointObject.d("y");
        return new Point(x, y);
    }

    public final String parseString(org.json.c jsonObject, String key) throws org.json.b {
        // An absent key gives null, and a present one is converted with toString.
        return jsonObject.a_4.containsKey(key) ? jsonObject.a(key).toString() : null;
    }
}
