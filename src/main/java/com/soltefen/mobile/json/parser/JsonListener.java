package com.soltefen.mobile.json.parser;

/**
 * Receives byte ranges into the buffer passed to parse, valid only while that array is unchanged.
 * Key ranges exclude quotes. onPair string values exclude quotes, while onElement ranges are raw,
 * so string elements include their quotes. onChunk for a key always comes before its onPair.
 */
public interface JsonListener {

    /**
     * Called for each key/value pair in an object ( Relates to {field:value}).
     * @param valueType
     *      The type of the json element being accessed.
     * @param buffer
     *      The complete buffer provided by the parser.
     * @param keyOffset
     *      The start position of the key
     * @param keyLength
     *      The length of the key.
     * @param valueOffset
     *      The start position of the value.
     * @param valueLength
     *     The length of the value of the pair. For string values the quotes are excluded.
     */
    void onPair(JsonTypes.ValueType valueType, byte[] buffer, int keyOffset, int keyLength, int valueOffset, int valueLength);

    /**
     * Called for each key of an object, before its value is parsed.<br>
     * This is usually used to compare the key to some String.
     * @param buffer
     *      The complete buffer provided by the parser.
     * @param offset
     *      The start position of the key
     * @param length
     *     The length of the key.
     */
    void onChunk(byte[] buffer, int offset, int length);

    /**
     * Called for each element in an array
     * @param valueType
     *      The type of the json element being accessed.
     * @param buffer
     *      The complete buffer provided by the parser.
     * @param offset
     *      The start of the element in the buffer.
     * @param length
     *      The length of the element.
     * @param depth
     *      The nesting depth of this element.
     */
    void onElement(JsonTypes.ValueType valueType, byte[] buffer, int offset, int length, int depth);
}
