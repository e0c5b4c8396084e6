/*
 * Streams one HTTP response body into a file in chunks of the callback's buffer size. Status and
 * content type are checked before the file is opened, so a rejected response never creates the
 * file. The callback gets setTotalBytes once, then onProgress after each filled chunk, until the
 * stream ends or onProgress returns true.
 */
package com.calmera.mp3.alquran.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP or HTTPS into a file, reporting progress to a FetchCallback.
 */
public final class FetchFile {

    public interface FetchCallback {
        /**
         * @param bytesSoFar the bytes written to the file so far
         * @return true to stop the download
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);

        int getBufferSize();
    }

    private FetchFile() {
    }

    /**
     * Downloads url into file. A failed status or a content type in unacceptableMimeTypes throws
     * an IOException saying which. A download that fails or that the callback stops leaves no
     * file behind.
     */
    public static void download(String url, File file, String acceptHeader
            , Collection<String> unacceptableMimeTypes, FetchCallback callback) throws IOException {
        // openConnection does not connect. getResponseCode below sends the request, and a network
        // failure throws there, before the file is touched.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            // Only 2xx passes. HttpURLConnection follows same-protocol redirects by default, so a
            // 3xx seen here is one it did not follow, such as http to https, and it fails.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status + " for " + url);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the unacceptable types
                // must be given in lower case without parameters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // An unknown length is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            // The buffer size must be positive. With zero, no read happens, n stays 0 and the
            // outer loop never ends.
            final byte[] buffer = new byte[callback.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                long bytesSoFar = 0;
                // n starts at 0 only to enter the loop. It becomes -1 once read reports the end of
                // the stream, which ends the loop after the last partial chunk is written.
                for (int n = 0; n != -1; ) {
                    int filled = 0;
                    // Fills the whole buffer before writing, so onProgress fires once per full
                    // buffer plus once for the tail. Example: 10000 bytes with a 4096-byte buffer
                    // report 4096, 8192, 10000.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += n;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        bytesSoFar += filled;
                        if (callback.onProgress(bytesSoFar)) {
                            // Returning leaves complete false, so the finally deletes the partial
                            // file. The method still returns normally, so a stop looks like
                            // success to the caller.
                            return;
                        }
                    }
                }
                // Reached only when the stream ended; an exception or the early return skips it.
                complete = true;
            } finally {
                if (!complete) {
                    // try-with-resources has already closed both streams, so the file is not open
                    // when it is deleted; the delete's result is ignored.
                    file.delete();
                }
            }
        } finally {
            // Runs on every path, including the status and content-type exceptions.
            connection.disconnect();
        }
    }
}
