/*
 * Holds an empty ClientConfig for any HttpClient that needs one.
 */
package com.soltefen.mobile.transport.http;

public class ClientDefaults {

    public static final HttpClient.ClientConfig NO_OP_LISTENER = new HttpClient.ClientConfig() {
       
    };
}
