/*
 * Robolectric tests of page downloads. An enqueued request must carry the page's cookie, user
 * agent and referrer and land in the Downloads folder. On Android 9 without the storage permission
 * the download is held, then enqueued when the permission is granted. On denial it is dropped,
 * with a toast and a dialog that offers the app's settings. Helpers open the activity on a page,
 * fire the WebView's download listener and reach the shadow DownloadManager.
 */
package com.zenleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String URL = "https://webapp.example/files/report.pdf";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that heldDownload lowers; restoring it after each test keeps
        // later tests from running as Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    static MainActivity startOnPage() {
        MainActivityTest.setOnline(true);
        MainActivity activity = MainActivityTest.start(new Intent(Intent.ACTION_MAIN));
        // The pushed history entry is the page the download starts from, and the first test
        // expects it as the Referer header.
        MainActivityTest.web(activity).pushEntryToHistory("https://webapp.example/files");
        // The cookie is set for the download URL itself, so the request's Cookie header can carry
        // it.
        CookieManager.getInstance().setCookie(URL, "session=42");
        return activity;
    }

    static void download(MainActivity activity) {
        DownloadListener listener = MainActivityTest.web(activity).getDownloadListener();
        // The filename in the content disposition sets the destination name checked below; the
        // length 10 plays no part.
        listener.onDownloadStart(URL, "Agent/1", "attachment; filename=report.pdf", "application/pdf", 10);
    }

    static ShadowDownloadManager downloads(MainActivity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadIsEnqueuedWithHeaders() {
        MainActivity activity = startOnPage();
        download(activity);
        assertEquals(1, downloads(activity).getRequestCount());
        var request = shadowOf(downloads(activity).getRequest(0));
        assertEquals(URL, request.getUri().toString());
        // Only the end of the path is checked: the public Downloads folder plus the file name from
        // the content disposition.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Referer", "https://webapp.example/files")));
        assertEquals("Download started. Check your Downloads folder.", ShadowToast.getTextOfLatestToast());
    }

    /** A download on Android 9 without the storage permission. */
    static MainActivity heldDownload() {
        MainActivity activity = startOnPage();
        // Lowered after start, so the activity is created at the test's normal SDK level and only
        // the download check sees Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        download(activity);
        // Nothing enqueued shows that the download took the held path.
        assertEquals(0, downloads(activity).getRequestCount());
        return activity;
    }

    @Test
    public void onAndroid9DownloadWaitsForStoragePermission() {
        MainActivity activity = heldDownload();
        assertEquals(URL, activity.pendingDownload.url);
        assertTrue(activity.permissionRequested);
        assertEquals(4001, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Answering the same request code 4001 is what releases the held download.
        activity.onRequestPermissionsResult(4001, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, downloads(activity).getRequestCount());
        assertNull(activity.pendingDownload);
    }

    @Test
    public void denialToastsAndOffersSettings() {
        MainActivity activity = heldDownload();
        activity.onRequestPermissionsResult(4001, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, downloads(activity).getRequestCount());
        assertNull(activity.pendingDownload);
        assertEquals("Storage permission is required on this Android version.", ShadowToast.getTextOfLatestToast());

        // Cleared so that the next started activity read below is the one the dialog's positive
        // button opens.
        shadowOf(activity).clearNextStartedActivities();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the package URI that OpenSettingsListener builds from the app's package
        // name.
        assertEquals("package:com.zenleto.app", settings.getDataString());
    }
}
