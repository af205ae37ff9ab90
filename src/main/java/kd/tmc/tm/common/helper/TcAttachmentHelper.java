package kd.tmc.tm.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Attachments of trades.
 */
public class TcAttachmentHelper {

    /** Seconds a copied file stays in the temporary file cache. */
    private static final int TEMP_TIMEOUT = 7200;

    /**
     * Copies of saved attachments for an upload form: each file is copied into the temporary file cache
     * under a new uid, so the form can change the copies and the originals stay as they are until a save.
     */
    public static List<Map<String, Object>> copyAttachment(List<Map<String, Object>> attachments, String targetFormId) {
        List<Map<String, Object>> copies = new ArrayList<>(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> attachment = attachments.get(i);
            Map<String, Object> copy = new LinkedHashMap<>(attachment);
            String name = String.valueOf(attachment.get("name"));
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(String.valueOf(attachment.get("url")))) {
                copy.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, in, TEMP_TIMEOUT));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            copy.put("uid", targetFormId + "-" + (i + 1) + "-" + attachment.get("uid"));
            copies.add(copy);
        }
        return copies;
    }
}
