/*
 * Holds the building blocks of device filters: a case-insensitive map of device attributes, the
 * operators that join queries, and comparisons that test one filter value against one device
 * value. Each comparison receives the filter value first and the device value second. A device
 * Version on the right makes eq, gt, lt and c parse the filter value as a Version.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class QueryHelper {

    /**
     * Filled once by FieldFilter.matches and shared by all filters afterwards.
     */
    public static DeviceInfo  deviceInfo     = null;
    public static  final Logger logger = LoggerFactory.getLogger(QueryHelper.class);

    static public class DeviceInfo{

        // device attributes that filter queries are evaluated against, keys are case insensitive
        public final Map<String, Object > values;
        public DeviceInfo(String manufacturer, String osName, String model, String connection, String core, int ram, Object performanceGrade, Version osVersion){

            // Case-insensitive ordering lets a filter name osname or OSNAME and still find osName.
            values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            values.put("manufacturer", manufacturer);
            values.put("osName", osName);
            values.put("model", model);
            values.put("connection", connection);
            values.put("core", core);
            values.put("ram", ram);
            values.put("performanceGrade", performanceGrade);
            values.put("osVersion", osVersion);
        }
    }

    public interface Comparison {
        boolean test(Object temp, Object other);
    }

    public enum LogicalOperator {
        and, or , xor;
    }

    public enum ComparisonOperator implements Comparison {
        eq {
            @Override
            public boolean test( Object temp,  Object other) {
                if(bothStrings(temp, other)) {
                    return ((String) temp).equalsIgnoreCase((String) other);
                }
                if(other instanceof Version){
                    // Compares version parts, so a filter value of 2.0 equals a device version 2
                    // because trailing zeros are ignored.
                    return ((Version)other).compareTo(Version.of(temp)) == 0;
                }
                // A missing device value (null) never matches here, so nq matches it.
                return temp.equals(other);
            }
        },
        nq {
            @Override
            public boolean test( Object temp,  Object other) {
                return !eq.test(temp, other);
            }
        },
        gt {
            @Override
            public boolean test( Object temp,  Object other) {
                if(temp instanceof Number && other instanceof Number) {
                    double threshold = ((Number) temp).doubleValue();
                    double deviceValue = ((Number) other).doubleValue();
                    // Both sides are widened to double; a filter ram gt 2048 matches a device ram
                    // of 3072 but not one of 2048.
                    return deviceValue > threshold;
                }
                if(other instanceof  Version){
                    return ((Version)other).compareTo(Version.of(temp)) > 0;
                }
                // Any other pairing, including a missing device value, is false, and lt behaves
                // the same way.
                return false;
            }
        },
        lt {
            @Override
            public boolean test( Object temp,  Object other) {
                //other is device
                if(temp instanceof Number && other instanceof Number) {
                    double threshold = ((Number) temp).doubleValue();
                    double deviceValue = ((Number) other).doubleValue();
                    return deviceValue < threshold;
                }
                if(other instanceof  Version){
                    return ((Version)other).compareTo(Version.of(temp)) < 0;
                }
                return false;
            }
        },
        s {
            @Override
            public boolean test(Object temp,  Object other) {
                // Case-sensitive test of whether the device string starts with the filter string.
                return bothStrings(temp, other) && ((String) other).startsWith(((String) temp));
            }
        },
        c {
            @Override
            public boolean test( Object temp,  Object other) {
                if (bothStrings(temp, other)) {
                    return ((String) other).contains((String) temp);
                }
                if (temp instanceof Collection && other instanceof Version){
                    // Each list element is parsed with Version.of, and contains uses
                    // Version.equals, so a list [10, 11] matches device version 10.0.
                    return ((Collection<?>)temp).stream().map(Version::of).collect(Collectors.toList()).contains(other);
                }
                if (temp instanceof Collection) {
                    // For a string device value, elements are compared as text ignoring case, and
                    // null elements are skipped. For any other device value, plain contains is
                    // used.
                    return ( other instanceof String ? ((Collection<?>) temp).stream().anyMatch(element -> element != null && String.valueOf(element).equalsIgnoreCase((String) other))  : ((Collection) temp).contains(other));
                }
                return false;
            }
        };

        @Override
        public abstract boolean test(Object obj1, Object obj2);
    }




    public static boolean bothStrings(Object temp, Object other) {
        return temp instanceof String && other instanceof String;
    }
}
