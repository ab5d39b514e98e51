/*
 * Gives dialogs a click listener that ignores every click, shared through the single stateless
 * INSTANCE.
 */
package nortetor.app.common;

import android.content.DialogInterface;

/**
 * Dialog click listener that does nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
