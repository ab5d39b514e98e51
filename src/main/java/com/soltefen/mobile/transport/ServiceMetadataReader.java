/*
 * Answers questions about one service class of the running app from its manifest entry, which is
 * read through PackageManager with meta-data included. The ServiceInfo is fetched again on every
 * call that needs it. Only meta-data values are kept, in the map passed to the constructor.
 */
package com.soltefen.mobile.transport;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Map;

public class ServiceMetadataReader implements MetadataSource{

    public static final Logger logger =  LoggerFactory.getLogger(ServiceMetadataReader.class);

    public Class<? extends Service> serviceClass;
    public String packageName;
    public PackageManager packageManager;
    public Map<String, Object> metaDataCache;

    public ServiceMetadataReader(Context context, Class<? extends Service> serviceClass, Map<String, Object> cache) {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.metaDataCache = cache;
    }

    @Override
    public String getProcessName() {
        ServiceInfo serviceInfo = getServiceInfo();
        if (null != serviceInfo) {
            return  serviceInfo.processName;
        }
        return  null;
    }

    @Override
    public boolean isOtherProcess() {
        ServiceInfo serviceInfo = getServiceInfo();
        String processName = null;
        if (null != serviceInfo) {
           processName= serviceInfo.processName;
        }
        // A component's default process name is the package name, so this is true only when the
        // service declares a separate process, and false when the service is not found.
        return  null != processName && !packageName.equals(processName);
    }

    @Override
    public Object getMetaData(String key) {
        // Checks the cache first, then the manifest; only non-null values are stored, so an absent
        // key queries PackageManager on every call.
        Object value = metaDataCache.get(key);
        if (value == null) {
            ServiceInfo serviceInfo = getServiceInfo();
            if (null != serviceInfo && serviceInfo.metaData != null) {
                value = serviceInfo.metaData.get(key);
            }
        }
        if (value != null && !metaDataCache.containsKey(key)) metaDataCache.put(key, value);
        return value;
    }

    public final ServiceInfo getServiceInfo() {
        ServiceInfo serviceInfo = null;
        ComponentName componentName = new ComponentName(packageName, serviceClass.getName());
        try {
            serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {

            // A lookup failure is logged and yields null, which the callers treat as no service
            // info.
            logger.logException('e', "Failed extracting ServiceInfo for Examplesoft service", e);
        }
        return serviceInfo;
    }

    @Override
    public Object getMetaDataOrDefault(String key, Object defVal) {
        Object value = getMetaData(key);
        if (value != null) {
            return value;
        }
        // A missing key and a null value both give the default.
        return defVal;
    }
}
