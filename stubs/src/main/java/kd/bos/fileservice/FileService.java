// Stand-in of the host platform: a file service; files by path, in memory.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.standin.Attachments;

public class FileService {

    public InputStream getInputStream(String path) {
        byte[] content = Attachments.files().get(path);
        if (content == null) {
            throw new IllegalArgumentException("no file " + path);
        }
        return new ByteArrayInputStream(content);
    }
}
