package unnamed;

import java.io.Serializable;

/**
 * A download from the page, held while the storage permission is asked.
 */
public final class PendingDownload implements Serializable {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
