/*
 * Starts downloads from the page through the activity. On Android 9 and older without the storage
 * permission, it holds the download on the activity and asks for the permission instead.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;

import com.zenleto.app.MainActivity;

public final class PageDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public PageDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        // The content length is dropped; only the four strings are kept.
        PendingDownload download = new PendingDownload(url, userAgent, contentDisposition, mimeType);
        // Up to Android 9 the public Downloads folder needs the storage permission: the download
        // is held until onRequestPermissionsResult answers request 4001.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.pendingDownload = download;
            // Both fields are saved across recreation by DelegateStateProvider, so the held
            // download is still there if the activity is recreated before the answer arrives.
            activity.permissionRequested = true;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4001);
            return;
        }
        activity.startDownload(download);
    }
}
