/*
 * Declares no methods; TransmitterFactory.create returns a ReportTransmitter through it.
 */
package com.soltefen.mobile.transport;

public interface Transmitter {
}
