/*
 * Holds device and app details as one JSONObject, seeded with osName "Android" and screenScale 1
 * and extended by addCompression and addAppVersion. toJson removes the APP_KEYS from the stored
 * object after copying it, so those keys reach only the first export after they are set.
 * getInstance obtains the process-wide instance from DeviceInfoCollector.
 */
package com.soltefen.mobile.payload;

import android.content.Context;

import com.soltefen.mobile.config.CompressionConfig;
import com.soltefen.mobile.device.DeviceInfoCollector;
import com.soltefen.mobile.payload.model.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.NetworkType;

import java.util.Arrays;
import java.util.Collection;

public class DeviceInfo implements JsonSerializable {
		public int densityDpi;
    public NetworkType networkType;
    public final org.json.JSONObject json;
		public static final Collection<String> APP_KEYS =
				Arrays.asList(new String[] {"firstLaunch", "rooted", "firstLaunchAfterUpgrade", "referrerInfo"});
		
    
    public DeviceInfo() {
    	json = new org.json.JSONObject();
      JsonUtils.safePutObject(json, "osName", "Android");
      JsonUtils.safePutObject(json, "screenScale", 1);
    }

    @Override
    public org.json.JSONObject toJson() {
    	// When no app key is present, the stored object itself is returned rather than a copy.
    	org.json.JSONObject result = json;
			boolean cloned = false;
			// the app keys are dropped from the stored object; the returned copy still holds them
			for (String f : APP_KEYS) {
				if (json.has(f)) {
					if (!cloned) {
						try {
							// The copy is made by serializing and reparsing, at most once per
							// call, before the first key is removed.
							result = new org.json.JSONObject(result.toString());
						} catch (Exception ignored) {
						}
						cloned = true;
					}
					json.remove(f);
				}
			}
      return result;
    }
    
    public void addCompression(CompressionConfig compression) {
   	 org.json.JSONObject compressionVals = new org.json.JSONObject();
   	 JsonUtils.safePutObject(compressionVals, "scaleFactor", compression.getScaleFactor());
   	 JsonUtils.safePutObject(compressionVals, "quality", compression.getQuality());
   	 // Nested under "compressionValues" with the config's scaleFactor and quality.
   	 JsonUtils.safePutObject(json, "compressionValues", compressionVals);
   }

    public void addAppVersion(String version, long build) {
      // Example: version "2.1" and build 45 give "2.1-45".
      JsonUtils.safePutObject(json, "fullAppVersion", String.format("%s-%s", version, build));
    }
    
    /**
     * The one device description of the process, collected on first use.
     */
    public static DeviceInfo getInstance(Context context) {
    	return DeviceInfoCollector.getInstance(context);
    }

    public String getAppVersion() {
    	// Reads "appVersion", which is a different key from the "fullAppVersion" written by
    	// addAppVersion.
    	return JsonUtils.safeGetString(json, "appVersion");
    }
    
    public String getOsVersion() {
    	return JsonUtils.safeGetString(json, "osVersion");
    }
    
    @Override
    public String toString() {
        // Returns a constant label, not the JSON content.
        return "Device";
    }
}
