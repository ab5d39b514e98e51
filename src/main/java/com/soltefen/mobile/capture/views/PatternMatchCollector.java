/*
 * Records the token range of each JSON pair whose bytes contain a given pattern. As a JsonListener
 * it reacts only to onPair. Matches are appended to the list the caller passed in, so the caller
 * reads the results from that list.
 */
package com.soltefen.mobile.capture.views;

import android.util.Pair;

import com.soltefen.mobile.httpcapture.HttpBody;
import com.soltefen.mobile.util.ByteSearch;
import com.soltefen.mobile.json.parser.JsonListener;
import com.soltefen.mobile.json.parser.JsonTypes;

import java.util.ArrayList;

/**
 * Detect JSON key patterns in JSON payloads.
 */
public class PatternMatchCollector implements JsonListener {

    public final HttpBody source;
    public final byte[] pattern;
    public final ArrayList matches;

    public PatternMatchCollector(ProcessingLogs lastIndex,
                                 HttpBody content,
                                 byte[] pattern,
                                 ArrayList matches) {
        source = content;
        this.pattern = pattern;
        this.matches = matches;
    }

    @Override
    public void onChunk(byte[] chunk, int offset, int len) {
    }

    @Override
    public void onPair(JsonTypes.ValueType valueType, byte[] chunk, int offset, int len, int tokenPos, int tokenLen) {
        // Searches source.bytes, not chunk, in the window from offset to offset + len. For
        // tokenPos 10 and tokenLen 5, a hit adds the pair (10, 15).
        int index = ByteSearch.indexOf(source.bytes, pattern, offset, offset + len);
        if(-1 != index) {
            matches.add(new Pair<Integer, Integer>(tokenPos, tokenPos + tokenLen));
        }
    }

    @Override
    public void onElement(JsonTypes.ValueType valueType, byte[] chunk, int offset, int len, int tokenPos) {
    }
}
