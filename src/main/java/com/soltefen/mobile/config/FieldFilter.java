/*
 * Tests one device attribute against a filter value with a QueryHelper comparison, optionally
 * inverted, as a leaf of a query tree. The device attributes are gathered into the static
 * QueryHelper.deviceInfo on the first match call. Every later call reuses them, whichever device
 * is passed.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Collection;

public class FieldFilter<T> implements Query{

    public static final Logger logger = LoggerFactory.getLogger(FieldFilter.class);
    
    public QueryHelper.ComparisonOperator operation;
    public String field;
    public T value;
    public boolean negated;

    public FieldFilter(String field, QueryHelper.ComparisonOperator operation, T value, boolean negated){
        this.field = field;
        this.operation = operation;
        this.negated = negated;
        this.value = value;
    }

    @Override
    public boolean matches(DeviceInfo device , Collection<String> exclude) {
        // This returns before negation is applied, so an excluded field matches even when negated
        // is set.
        if(exclude.contains(field)){
            // excluded fields count as a match
            logger.log('d' , "filter exclude=%s", field);
            return true;
        }
        QueryHelper.Comparison comparison = operation;
        if (QueryHelper.deviceInfo == null) {
            Version osVersion;
            try {
                // A missing or unparsable OS version leaves osVersion null, so version comparisons
                // on that field find no Version and fall through to their non-version cases.
                osVersion = new Version(device.getOsVersion());
            } catch (RuntimeException e) {
                QueryHelper.logger.log('w',
                        "Device os version %s is unexpected as legit version for device %s, filtering based osVersion is not supported",
                        device.getOsVersion(), device);
                osVersion = null;
            }
            QueryHelper.deviceInfo = new QueryHelper.DeviceInfo(JsonUtils.safeGetString(device.json, "manufacturer"),
                    JsonUtils.safeGetString(device.json, "osName"), JsonUtils.safeGetString(device.json, "model"),
                    String.valueOf(device.networkType), JsonUtils.safeGetString(device.json, "core"),
                    JsonUtils.safeGetInt(device.json, "ram", -1),
                    JsonUtils.safeGetInt(device.json, "performanceGrade", 0), osVersion);
        }
        boolean result = false;
        // The filter value goes first and the device value second. Field lookup ignores case, and
        // a field the device map lacks yields null.
        result = comparison.test(value, QueryHelper.deviceInfo.values.get(field));
        if(negated){
            return !result;
        }
        else{
            return result;
        }
    }

    @Override
    public String toString(){
        return String.format("[field : %s; value : %s; operation : %s; isNot : %b]", field, value, operation, negated);
    }

}
