package com.soltefen.mobile.json.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The streaming parser reports keys, pairs and elements as ranges of the buffer. */
public class JsonParserTest {

    @Test
    public void reportsPairsAndElementsAsRanges() throws Exception {
        byte[] json = "{\"a\": \"xy\", \"b\": [1, true]}".getBytes(StandardCharsets.UTF_8);
        List<String> seen = new ArrayList<>();
        new JsonParser().parse(json, 0, new JsonListener() {
            @Override
            public void onPair(JsonTypes.ValueType type, byte[] b, int ko, int kl, int vo, int vl) {
                seen.add("pair " + new String(b, ko, kl) + "=" + new String(b, vo, vl) + " " + type);
            }

            @Override
            public void onChunk(byte[] b, int offset, int length) {
                seen.add("key " + new String(b, offset, length));
            }

            @Override
            public void onElement(JsonTypes.ValueType type, byte[] b, int offset, int length, int depth) {
                seen.add("element " + new String(b, offset, length) + " " + type + " " + depth);
            }
        });
        assertEquals(List.of("key a", "pair a=xy STRING", "key b", "element 1 NUMBER 2",
                "element true BOOL 2", "pair b=[1, true] ARRAY"), seen);
    }
}
