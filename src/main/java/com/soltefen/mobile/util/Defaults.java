package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger3;
import com.soltefen.mobile.logging.LoggerFactory;

public class Defaults {
    public static final Logger3 log = LoggerFactory.getLogger(Defaults.class);
    public static final Defaults INSTANCE = new Defaults();
}
