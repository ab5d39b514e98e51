/*
 * Supplies a service's process name and manifest meta-data values.
 */
package com.soltefen.mobile.transport;

public interface MetadataSource {

          String getProcessName();

          boolean isOtherProcess();

          Object getMetaData(String key);

          Object getMetaDataOrDefault(String key, Object defaultValue);
}
