/*
 * Plain holder of the dialog's texts and positive action, filled in before DialogBuilder.create
 * reads it.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogParams {
    public String title;
    public String message;
    public String negativeText;
    public String positiveText;
    public DialogInterface.OnClickListener positiveListener;
}
