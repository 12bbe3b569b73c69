/*
 * Turns the fields of its DialogParams into an AlertDialog with a title, a message, a negative
 * button with no listener and a positive button with the given listener; create builds the dialog
 * but does not show it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public final class DialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /** The negative button only closes the dialog. */
    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setNegativeButton(params.negativeText, null)
                .setPositiveButton(params.positiveText, params.positiveListener)
                .create();
    }
}
