package com.soltefen.mobile.capture.views;

import com.soltefen.mobile.logging.Logger3;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Holds only a shared logger.
 */
public class ProcessingLogs {

    public static final Logger3 LOG = LoggerFactory.getLogger(ProcessingLogs.class);

}
