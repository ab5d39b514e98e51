/*
 * Checked exception carrying a message, with an optional cause.
 */
package io.socket.client;

public class t extends Exception {
    public t(String s) {
        super(s);
    }

    public t(String s, Throwable throwable) {
        super(s, throwable);
    }
}
