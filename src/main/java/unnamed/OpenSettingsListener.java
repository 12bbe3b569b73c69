/*
 * Dialog click handler that starts the system screen showing this app's details, built from the
 * activity's package name.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.zenleto.app.MainActivity;

/**
 * Opens this app's details in Settings, where the storage permission can be granted.
 */
public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OpenSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package-scheme URI, package: plus the activity's package name, selects which app's
        // details open; the dialog and the button index are not read.
        activity.startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
