/*
 * Contract for a device filter, implemented by leaf field checks and nested combinations.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;

public interface Query {

    boolean matches(DeviceInfo device , Collection<String> exclude);


}
