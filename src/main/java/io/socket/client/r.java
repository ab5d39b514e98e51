package io.socket.client;

public class r implements a {

    public final boolean[] a_4;
    public final int b;
    public final o c;

    public r(o outerSocket, boolean[] sent, int packetId, o socket) {
        this.a_4 = sent;
        this.b = packetId;
        this.c = socket;
    }

    /**
     * Sends an ack exactly once.
     */
    @Override
    public void call(final Object... args) {
        io.socket.thread.a.a(new Runnable() {
            @Override
            public void run() {
                boolean[] sent = r.this.a_4;
                if (sent[0]) return;
                sent[0] = true;

                o.j.fine(String.format("sending ack %s", args.length != 0 ? args : null));

                org.json.a ack = new org.json.a();
                for (Object arg : args) ack.a_4.add(arg);

                // 6: binary ack, 3: ack
                int type = io.socket.hasbinary.a.a(ack) ? 6 : 3;
                io.socket.parser.b<org.json.a> packet = new io.socket.parser.b<>(type, ack);

                packet.b = r.this.b;
                o.f(r.this.c, packet);
            }
        });

    }
}
