/*
 * Walks a JSON byte buffer in one pass without building a tree, and reports each object key,
 * key/value pair and array element to a JsonListener as offsets into that buffer. parse sets the
 * shared buffer, position and listener fields, then parseValue recurses through nested values and
 * advances position past each one with the skip and expect helpers. Every read first goes through
 * ensureAvailable, so running off the end raises ParseEofException carrying the position of the
 * key being parsed. Nothing after the top-level value is examined.
 */
package com.soltefen.mobile.json.parser;

import org.json.JSONException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JsonParser implements JsonTypes {
    /**
     * Bytes that may continue a number once its first character has been matched; the number loop
     * stops at the first byte outside this set.
     */
    public static final Set<Byte> NUMBER_CHARS;

    static  {
        Set<Byte> numberChars = new HashSet<>();
        Collections.addAll(numberChars, (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4',
                (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'-', (byte)'+', (byte)'e', (byte)'E', (byte)'.');
        NUMBER_CHARS = Collections.unmodifiableSet(numberChars);
    }

    public JsonListener listener;
    public byte[] buffer;
    public int position;
    /**
     * firstKeyStart holds the opening quote of the key whose value is being parsed at the level
     * that recorded it, and firstKeyPending stays false while that value is nested, so inner keys
     * don't replace it.
     */
    public int firstKeyStart = 0;
    public boolean firstKeyPending = true;

    public JsonParser() {
    }

    /**
     * Parses the value at position, leaves position just past it and returns its type. depth is
     * incremented first, so the elements of a top-level array are reported with depth 1 and those
     * of an array nested in it with depth 2.
     */
    public final ValueType parseValue(int depth) throws JSONException {
        depth++;
        checkAvailable();
        switch (buffer[position]) {
            case '{':
                expectChar('{');
                position++;
                skipWhitespace();
                checkAvailable();
                if (buffer[position] == '}') {
                    position++;
                } else {
                    do {
                        skipWhitespace();
                        final int keyStart = position;
                        if (firstKeyPending) {
                            firstKeyPending = false;
                            firstKeyStart = keyStart;
                        }
                        // keyStart is the opening quote and skipString leaves position after the
                        // closing one, so for a key "id" whose quote is at 5, keyStop is 9 and the
                        // listener gets offset 6, length 2.
                        skipString();
                        final int keyStop = position;
                        listener.onChunk(buffer, keyStart+1, keyStop-keyStart-2);
                        skipWhitespace();
                        expectChar(':');
                        ++position;
                        skipWhitespace();
                        final int valueStart = position;
                        JsonTypes.ValueType valueType = parseValue(depth);
                        final int valueStop = position;
                        // String values are trimmed of their quotes the same way; other types,
                        // including nested objects and arrays, are reported whole.
                        if (valueType == ValueType.STRING) {
                            listener.onPair(valueType, buffer, keyStart+1, keyStop-keyStart-2, valueStart+1, valueStop-valueStart-2);
                        } else {
                            listener.onPair(valueType, buffer, keyStart+1, keyStop-keyStart-2, valueStart, valueStop-valueStart);
                        }
                        // Pending is restored only if this key was the one recorded, so the next
                        // sibling key at this level becomes the reported position.
                        if (firstKeyStart == keyStart) {
                            firstKeyPending = true;
                        }
                        skipWhitespace();
                    } while (buffer[position++] == ',');
                    if (buffer[position - 1] != '}') {
                        throw new JSONException("JSON Parse Exception");
                    }
                }
                return ValueType.OBJECT;
            case '[':
                expectChar('[');
                ++position;
                skipWhitespace();
                if (buffer[position] == ']') {
                    ++position;
                } else {
                    final int firstValueStart = position;
                    final ValueType elementType = parseValue(depth);
                    final int firstValueStop = position;
                    skipWhitespace();
                    // Offsets were taken before skipWhitespace, so the element spans only the
                    // value; unlike onPair, string elements keep their quotes.
                    listener.onElement(elementType, buffer, firstValueStart, firstValueStop - firstValueStart, depth);
                    while (true) {
                        checkAvailable();
                        if (buffer[position] == ',') {
                            ++position;
                            skipWhitespace();
                            final int valueStart = position;
                            final ValueType valueType = parseValue(depth);
                            final int valueStop = position;
                            listener.onElement(valueType, buffer, valueStart, valueStop - valueStart, depth);
                            skipWhitespace();
                        } else {
                            break;
                        }
                    }
                    expectChar(']');
                    ++position;
                }
                return ValueType.ARRAY;
            case '"':
                skipString();
                return ValueType.STRING;
            case 't':
            case 'T':
                expectEither(0, 't', 'T');
                expectEither(1, 'r', 'R');
                expectEither(2, 'u', 'U');
                expectEither(3, 'e', 'E');
                // Literals match case-insensitively, so "TRUE" or "tRuE" both give BOOL; only the
                // letters are checked, not the byte that follows them.
                position += 4;
                return ValueType.BOOL;
            case 'f':
            case 'F':
                expectEither(0, 'f', 'F');
                expectEither(1, 'a', 'A');
                expectEither(2, 'l', 'L');
                expectEither(3, 's', 'S');
                expectEither(4, 'e', 'E');
                position += 5;
                return ValueType.BOOL;
            case 'n':
            case 'N':
                expectEither(0, 'n', 'N');
                expectEither(1, 'u', 'U');
                expectEither(2, 'l', 'L');
                expectEither(3, 'l', 'L');
                position += 4;
                return ValueType.NULL;
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '.':
                // Consumes bytes while they are in NUMBER_CHARS, then steps back one so position
                // rests on the first byte after the number. A number at the very end of the buffer
                // makes checkAvailable throw ParseEofException, and the order of signs, dots and
                // exponents is not checked.
                do {
                    checkAvailable();
                } while (NUMBER_CHARS.contains(buffer[position++]));
                --position;
                return ValueType.NUMBER;
            default:
                throw new JSONException("JSON Parse Exception");
        }
    }

    public final void expectChar(char c) throws JSONException {
        checkAvailable();
        if (buffer[position] != c ) {
            throw new JSONException("JSON Parse Exception");
        }
    }

    /**
     * Compares the byte offset places ahead of position with two case variants without moving
     * position, and throws ParseEofException if the buffer ends first.
     */
    public final void expectEither(int offset, char lowerCase, char upperCase) throws JSONException {
        ensureAvailable(offset);
        if (buffer[position + offset] != lowerCase && buffer[position + offset] != upperCase) {
            throw new JSONException("JSON Parse Exception");
        }
    }

    /**
     * Parsing starts at offset after leading whitespace; finally drops the buffer and listener
     * references even when parsing throws, while position keeps where parsing ended.
     */
    public void parse(byte[] buffer, int offset, JsonListener listener) throws JSONException {
        try {
            this.listener = listener;
            this.position = offset;
            this.buffer = buffer;
            this.firstKeyStart = 0;
            this.firstKeyPending = true;
            skipWhitespace();
            parseValue(0);
        } finally {
            this.buffer = null;
            this.listener = null;
        }
    }

    /**
     * A backslash skips itself and the next byte, so an escaped quote doesn't end the string; the
     * escape itself is not validated.
     */
    public final void skipString() throws JSONException {
        expectChar('"');
        position++;
        while (true) {
            checkAvailable();
            if (buffer[position] == '"') {
                position++;
                break;
            }
            position += buffer[position] == '\\' ? 2 : 1;
        }
    }

    /**
     * Returns true so it can sit inside the skipWhitespace loop condition; the exception carries
     * firstKeyStart+1, the first character of the key being parsed.
     */
    public final boolean ensureAvailable(final int offset) throws ParseEofException {
        if (buffer.length <= position + offset) {
            throw new ParseEofException(firstKeyStart+1);
        }
        return true;
    }

    /**
     * Availability is checked before each test, so a buffer ending in whitespace throws
     * ParseEofException and a normal return always leaves a readable byte at position.
     */
    public final void skipWhitespace() throws ParseEofException {
        int i = position;
        while (ensureAvailable(i - position) && Character.isWhitespace((char) buffer[i])) {
            i++;
        }
        position = i;
    }

    public final boolean checkAvailable() throws ParseEofException {
        return this.ensureAvailable(0);
    }
}
