/*
 * Reports total, used and free memory in bytes as a JSON object built at construction.
 */
package com.soltefen.mobile.payload;

import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

public class MemoryInfo implements JsonSerializable {
    public final org.json.JSONObject json;
    public MemoryInfo(long totalMemory, int usedMemory, long freeMemory){
        json = new org.json.JSONObject();
        JsonUtils.safePutObject(json, "totalMemoryBytes", totalMemory);
        // usedMemory is an int, while the total and free values are longs.
        JsonUtils.safePutObject(json, "usedMemoryBytes", usedMemory);
        JsonUtils.safePutObject(json, "freeMemoryBytes", freeMemory);
    }

    @Override
    public org.json.JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
