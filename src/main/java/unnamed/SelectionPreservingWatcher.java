/*
 * Watches an EditText and passes each text change that is not a net deletion to the TextProcessor
 * singleton. In mode 1 it reformats only the changed span; in modes 0 and 3 it registers a single
 * reused EditTextWatcher. The static helper reformats the whole text in mode 1 and then restores
 * the caret or selection captured beforehand.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class SelectionPreservingWatcher implements TextWatcher {
    public final EditText editText;

    /* Reused delegate, created on first registration */
    public EditTextWatcher spanWatcher;

    /**
     * Setting this to false makes onTextChanged ignore every change until it is set back to true.
     */
    public boolean enabled = true;

    public SelectionPreservingWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* no-op */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final EditText view = editText;

        if (view.isInEditMode()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Returns before getInstance is ever called when no processor instance exists yet.
        if (TextProcessor.instance == null) {
            return;
        }
        // Edits that remove more than they insert are skipped: replacing 3 characters with 1 gives
        // before=3, count=1 and returns here.
        if (before > count) {
            return;
        }
        if (!(s instanceof Spannable)) {
            return;
        }

        switch (TextProcessor.getInstance().getMode()) {
            case 1:
                // Only the inserted span is reformatted: an edit at start 5 with count 2 covers
                // offsets 5 to 7.
                TextProcessor.getInstance().reformatRange(
                        (Spannable) s,
                        start,
                        start + count);
                return;
            case 0:
            case 3:
                /* Reuse single EditTextWatcher delegate */
                TextProcessor.getInstance().register(
                        (spanWatcher != null) ? spanWatcher
                                : (spanWatcher = new EditTextWatcher(view))
                );
                return;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        /* no-op */
    }


    /* ============================================================
     * Static Helper: Reformat While Preserving Selection
     * ============================================================ */

    public static void reformatKeepingSelection(EditText view, int mode) {

        // Any mode other than 1, a null view or a detached view leaves the text untouched.
        if (mode != 1
                || view == null
                || !view.isAttachedToWindow()) {
            return;
        }

        final Editable e = view.getEditableText();

        // Both ends are read before reformatting so they can be put back afterwards; Selection
        // reports -1 when there is no selection.
        final int start = Selection.getSelectionStart(e);
        final int end = Selection.getSelectionEnd(e);

        // A null Editable is passed with an end of 0 rather than being dereferenced for its
        // length.
        TextProcessor.getInstance().reformatRange(e, 0,
                (e == null) ? 0 : e.length());

        // Both ends set restores the range; one end set restores a caret there; with neither set,
        // nothing is restored.
        if (start >= 0 && end >= 0) {
            Selection.setSelection(e, start, end);
            return;
        }
        if (start >= 0) {
            Selection.setSelection(e, start);
            return;
        }
        if (end >= 0) {
            Selection.setSelection(e, end);
        }
    }
}
