/*
 * Turns the recordAndUploadPolicy name from config into a code. Uploads are allowed under code 0,
 * or when the device is on Wi-Fi.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.NetworkType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UploadPolicy implements ConfigListener {

    public static final Map<String, Integer> POLICY_VALUES = new HashMap<>();

    static{
        POLICY_VALUES.put("All", 0);
        POLICY_VALUES.put("WiFi", 1);
        POLICY_VALUES.put("RecordAllUploadWiFi", 2);
    }


    public Integer policy = 0;
    public  DeviceInfo device;
    

    public UploadPolicy(DeviceInfo device){
        this.device = device;
    }


    public boolean isUploadAllowed(){
        boolean isUploadPolicyOn = (1 == policy ||
                2  == policy);

        // With policy WiFi (code 1) on a non-Wi-Fi network this is false; with All it is always
        // true.
        return !isUploadPolicyOn || (NetworkType.Wifi == device.networkType) ;
    }


    @Override
    public void load(ConfigNode config) {
        String policyName = config.getOrDefault("recordAndUploadPolicy", "All");
        Integer val = POLICY_VALUES.get(policyName);
        // Unknown names fall back to 0, the All code.
        policy = val != null ? val : 0 ;
    }

    @Override
    public Collection<Integer> getConfigTypes(){
        return ConfigNode.ALL_CONFIG_TYPES;
    }

    
}
