/*
 * Holds only a shared logger for processing code.
 */
package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class ProcessingLogs {

    public static final Logger LOG = LoggerFactory.getLogger(ProcessingLogs.class);

}
