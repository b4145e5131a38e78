package app.download;

import android.net.Uri;
import android.webkit.MimeTypeMap;

public class DownloadItem {
    public long id;
    public long status;
    public String name;
    public String url;
    public long size;
    public boolean completed;
    public boolean paused;
    public boolean failed;
    public boolean opening;
    public Uri uri;
    public byte[] downloaded;
    public int index;

    public long downloadId;

    /**
     * Derives the MIME type from the file name's extension; when there is no extension or no known
     * type it falls back to application/octet-stream, so it never returns null.
     */
    public String getMimeType() {
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);

        String mime = "";
        if (ext != null) {
            MimeTypeMap mimes = MimeTypeMap.getSingleton();
            mime = mimes.getMimeTypeFromExtension(ext);
        }

        if (mime == null || mime.isEmpty()) {
            mime = "application/octet-stream";
        }

        return mime;
    }
}
