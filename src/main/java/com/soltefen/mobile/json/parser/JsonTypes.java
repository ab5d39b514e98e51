/*
 * Defines the value types the parser reports, each marked scalar or not, and turns scalar text
 * into Java values.
 */
package com.soltefen.mobile.json.parser;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public interface JsonTypes {

    enum ValueType {
        ARRAY(false),
        OBJECT(false),
        STRING(true),
        NUMBER(true),
        BOOL(true),
        NULL(true);

        public boolean scalar;
        public static final Logger LOG = LoggerFactory.getLogger(ValueType.class);

        ValueType(boolean scalar) {
            this.scalar = scalar;
        }

        public boolean isScalar() {
            return scalar;
        }

        /**
         * NUMBER uses Long.parseLong, so text like "1.5" or "1e3" throws, is logged and comes back
         * unchanged as the String. BOOL is true only for "true" in any case, and the other types
         * return the text as given.
         */
        public Object parseScalar(String value) {
            try {
                switch (this) {
                    case NUMBER:
                        return Long.parseLong(value);
                    case BOOL:
                        return Boolean.parseBoolean(value);
                    case NULL:
                    case STRING:
                    default:
                        return value;
                }
            } catch (Exception e) {
                LOG.log('e', "failed parser value=%s, type=%s", e, value, this);
            }
            return value;
        }
    }
}
