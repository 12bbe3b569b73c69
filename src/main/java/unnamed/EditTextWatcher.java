package unnamed;

import android.widget.EditText;

/**
 * Reformats its EditText, keeping the selection, when the TextProcessor has loaded.
 */
public final class EditTextWatcher implements Listener {
    public final EditText editText;

    public EditTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onLoadEnded(int mode) {
        SelectionPreservingWatcher.reformatKeepingSelection(editText, mode);
    }
}
