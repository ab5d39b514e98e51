package com.soltefen.mobile.capture.views;

import android.util.Pair;

import com.soltefen.mobile.httpcapture.HttpBody;
import com.soltefen.mobile.json.parser.JsonListener;
import com.soltefen.mobile.json.parser.JsonTypes;

import java.util.List;

/**
 * Collects the byte range [start, end) of every value whose key equals the masked key, so that the
 * caller can blank those values in the body.
 */
public class JsonFieldMaskHandler implements JsonListener {

    public final ProcessingLogs logs;
    public final HttpBody body;
    public final byte[] key;
    public final List<Pair<Integer, Integer>> ranges;

    public JsonFieldMaskHandler(ProcessingLogs logs, HttpBody body, byte[] key, List<Pair<Integer, Integer>> ranges) {
        this.logs = logs;
        this.body = body;
        this.key = key;
        this.ranges = ranges;
    }

    @Override
    public void onPair(JsonTypes.ValueType valueType, byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength) {
        if (keyLength != key.length) {
            return;
        }
        for (int i = 0; i < keyLength; i++) {
            if (buffer[keyOffset + i] != key[i]) {
                return;
            }
        }
        ProcessingLogs.LOG.log('d', "masking value of key %s at %d", new String(key), valueOffset);
        ranges.add(new Pair<>(valueOffset, valueOffset + valueLength));
    }

    @Override
    public void onChunk(byte[] buffer, int offset, int length) {
    }

    @Override
    public void onElement(JsonTypes.ValueType valueType, byte[] buffer, int offset, int length, int depth) {
    }
}
