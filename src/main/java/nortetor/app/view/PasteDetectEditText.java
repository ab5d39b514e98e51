/*
 * Edit text that reports pastes: after the standard paste menu action runs, each registered
 * listener receives the clipboard's text.
 */
package nortetor.app.view;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class PasteDetectEditText extends AppCompatEditText {
    /**
     * Listeners are called in the order they were added, and adding the same one twice makes it
     * run twice.
     */
    public ArrayList<PasteListener> listeners = new ArrayList<>();

    public PasteDetectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void addPasteListener(PasteListener pl) {
        try {
            listeners.add(pl);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public interface PasteListener {
        void onPaste(String pastedString);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs first, so the pasted text is already in the field when listeners are told;
        // its result is returned unchanged.
        boolean consumed = super.onTextContextMenuItem(id);
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // This reads the clipboard's primary text, not the field's contents.
            CharSequence pasted = clipboard.getText();
            for (PasteListener pl : listeners) {
                pl.onPaste(pasted.toString());
            }
        }
        return consumed;
    }
}
