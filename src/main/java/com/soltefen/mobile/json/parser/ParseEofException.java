package com.soltefen.mobile.json.parser;

import org.json.JSONException;

/**
 * Thrown when the {@link JsonParser} will try to read beyond the end of the buffer
 */
public class ParseEofException extends JSONException {
    /**
     * One past firstKeyStart at throw time: the first byte inside the outermost open key's quotes,
     * or 1 if no key was seen.
     */
    public final int position;

    public ParseEofException(int pos) {
        super("Json Parse EOF Exception");
        position=pos;
    }
}
