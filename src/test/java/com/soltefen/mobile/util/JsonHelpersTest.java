package com.soltefen.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The JSON helpers of the SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class JsonHelpersTest {

    @Test
    public void nestedJsonStringsBecomeMapsAndLists() {
        Map<String, Object> map = new HashMap<>();
        map.put("o", "{\"k\":1}");
        map.put("l", "[1,2]");
        map.put("bad", "{nope");
        JsonUtils.parseNestedJson(map);
        assertEquals(1, ((Map<?, ?>) map.get("o")).get("k"));
        assertEquals(Arrays.asList(1, 2), map.get("l"));
        assertEquals("{nope", map.get("bad"));
    }

    @Test
    public void safeJsonKeepsSlashesAndWritesTrackedKeys() throws Exception {
        SafeJsonObject json = new SafeJsonObject();
        json.putEscapedString("url", "https://h/p");
        json.put("n", 1);
        String text = json.toString();
        assertTrue(text, text.contains("\"https://h/p\""));
        JSONObject back = new JSONObject(text);
        assertEquals(2, back.length());
        assertEquals(1, back.getInt("n"));
    }
}
