// Stand-in of the host platform: temporary files (as uploads are kept before a save), by url, in memory.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.standin.Attachments;

public class TempFileCache {

    /** Keeps the content as a temporary file; answers its url. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = Attachments.newTempUrl(name);
        Attachments.temp().put(url, out.toByteArray());
        return url;
    }
}
