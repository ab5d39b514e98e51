/*
 * Kinds of network connection whose toString gives the label, so NotConnected prints as "Offline".
 */
package com.soltefen.mobile.util;

public enum NetworkType {
    Unknown("Unknown"),
    NotConnected("Offline"),
    Wifi("Wifi"),
    Mobile("Mobile"),
    Ethernet("Ethernet")
    ;
    public String label;

    NetworkType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
