package com.soltefen.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** Dotted keys walk the nested maps of the configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // keeps NBAppApplication's start-up (crash handler, server calls) out
public class MapConfigurationTest {

    private static MapConfiguration config() {
        Map<String, Object> c = new HashMap<>();
        c.put("c", 5);
        Map<String, Object> b = new HashMap<>();
        b.put("b", c);
        Map<String, Object> root = new HashMap<>();
        root.put("a", b);
        root.put("n", 3);
        return new MapConfiguration(root, 0);
    }

    @Test
    public void dottedKeyFindsLeavesOnly() {
        MapConfiguration config = config();
        assertEquals(5, (int) config.getOrDefault("a.b.c", 0));
        // a key that ends on a map, or steps through a number, gives the default
        assertEquals(9, (int) config.getOrDefault("a.b", 9));
        assertEquals(7, (int) config.getOrDefault("n.x", 7));
    }

    @Test
    public void subConfigSharesNestedMapAndMissingIsEmpty() {
        MapConfiguration config = config();
        ConfigNode child = config.subConfig("a.b");
        child.put("d", 4);
        assertEquals(4, (int) config.getOrDefault("a.b.d", 0));
        assertSame(EmptyConfiguration.INSTANCE, config.subConfig("a.x"));
    }
}
