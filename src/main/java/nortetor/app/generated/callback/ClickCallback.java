/*
 * Binds a fixed position to a shared Listener, so one handler can serve many views and still tell
 * which one was clicked from the position it receives.
 */
package nortetor.app.generated.callback;

public final class ClickCallback implements android.view.View.OnClickListener {
    public final Listener handler;
    public final int position;

    public ClickCallback(Listener handler, int position) {
        this.handler = handler;
        this.position = position;
    }

    @Override
    public void onClick(android.view.View view) {
        handler.onClick(position, view);
    }

    public interface Listener {
        void onClick(int position, android.view.View view);

    }
}
