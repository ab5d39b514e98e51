/*
 * Disconnects the socket. When flag b is set, it logs and sends a type-1 packet, calls h, and
 * then, if b is still set, closes with reason "io client disconnect".
 */
package io.socket.client;

public class s implements Runnable {

    public final o b;

    public s(o socket) {
        this.b = socket;
    }

    @Override
    public void run() {
        if (this.b.b) {
            o.j.fine(String.format("performing disconnect (%s)", this.b.d_4));
            o.f(this.b, new io.socket.parser.b<>(1));
        }

        this.b.h();
        if (this.b.b) {
            this.b.j("io client disconnect");
        }
    }
}
