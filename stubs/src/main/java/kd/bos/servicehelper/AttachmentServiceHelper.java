// Stand-in of the host platform: the attachments of records (by form, pk and panel), kept in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Attachments;
import kd.bos.standin.Journal;
import kd.bos.standin.Values;

public class AttachmentServiceHelper {

    /** Copies of the attachments of a panel on a record. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> copies = new ArrayList<>();
        Attachments.of(formId, pkId, attachKey).forEach(a -> copies.add(new LinkedHashMap<>(a)));
        return copies;
    }

    /** Removes an attachment of the record, whichever panel holds it. */
    public static void remove(String formId, Object pkId, Object uid) {
        for (List<Map<String, Object>> list : Attachments.ofRecord(formId, pkId)) {
            list.removeIf(a -> String.valueOf(a.get("uid")).equals(String.valueOf(uid)));
        }
        Journal.log("attachments", "remove " + formId + "#" + Values.pk(pkId) + ": " + uid);
    }

    /** Moves a temporary file into the file service under the record; answers its path. */
    public static String saveTempToFileService(String url, String appId, String formId, Object pkId, String name) {
        byte[] content = Attachments.temp().remove(url);
        if (content == null) {
            throw new IllegalArgumentException("no temporary file " + url);
        }
        String path = Attachments.path(appId, formId, pkId, name);
        Attachments.files().put(path, content);
        return path;
    }

    /** Adds the attachments to a panel of the record. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            Attachments.of(formId, pkId, attachKey).add(new LinkedHashMap<>(attachment));
            names.add(attachment.get("name") + " (" + attachment.get("url") + ")");
        }
        Journal.log("attachments", "upload " + formId + "#" + Values.pk(pkId) + " " + attachKey + ": " + String.join(", ", names));
    }

    /** Sets the description of an attachment. */
    public static void mark(String uid, String description) {
        for (List<Map<String, Object>> list : Attachments.all()) {
            list.stream().filter(a -> uid.equals(String.valueOf(a.get("uid")))).forEach(a -> a.put("description", description));
        }
        Journal.log("attachments", "mark " + uid + ": " + description);
    }
}
