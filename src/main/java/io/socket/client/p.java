/*
 * Registers three listeners on the manager under "open", "packet" and "close", each forwarding to
 * the socket held in c. Open calls o.d, packet hands its first argument to o.e, and close passes a
 * reason to j. Each registration is followed at once by an m entry holding the manager, event name
 * and listener, added in that same order.
 */
package io.socket.client;

import java.util.LinkedList;

/**
 * Subscribes a socket to the open, packet and close events of its manager and
 * keeps the handles of those subscriptions.
 */
public class p extends LinkedList<n> {

    public final o c;
    public final d b;

    public p(o socket, d manager) {
        super();
        this.c = socket;
        this.b = manager;

        io.socket.emitter.a.a_2 openListener = new io.socket.emitter.a.a_2() {
            @Override
            public void call(Object... objects) {
                o.d(p.this.c);
            }
        };
        manager.c("open", openListener);
        this.add(new m(manager, "open", openListener));

        io.socket.emitter.a.a_2 packetListener = new io.socket.emitter.a.a_2() {
            @Override
            public void call(Object... objects) {
                // Assumes every "packet" event carries an io.socket.parser.b as its first
                // argument.
                o.e(p.this.c, (io.socket.parser.b) objects[0]);
            }
        };
        manager.c("packet", packetListener);
        this.add(new m(manager, "packet", packetListener));

        io.socket.emitter.a.a_2 closeListener = new io.socket.emitter.a.a_2() {
            @Override
            public void call(Object... objects) {
                // A "close" event with no arguments still reaches j, with a null reason instead of
                // an index error.
                p.this.c.j(objects.length > 0 ? (String) objects[0] : null);
            }
        };
        manager.c("close", closeListener);
        this.add(new m(manager, "close", closeListener));
    }
}
