package io.socket.client;

/**
 * Subscribes the socket to its manager if needed, opens the manager and emits "connecting".
 */
public class q implements Runnable {

    public final o b;

    public q(o socket) {
        this.b = socket;
    }

    @Override
    public void run() {
        o socket = this.b;
        if (socket.b) return;

        // Subscriptions are built once per socket and reused on later runs.
        if (socket.g_3 == null) {
            d manager = socket.e;
            socket.g_3 = new p(socket, manager);
        }

        d manager = socket.e;
        io.socket.thread.a.a(new c(manager, null));

        // Handles the open directly when the manager is already OPEN.
        if (d.g.OPEN == socket.e.b) {
            o.d(socket);
        }
        socket.a("connecting");
    }
}
