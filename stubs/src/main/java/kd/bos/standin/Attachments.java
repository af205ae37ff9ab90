// Stand-in of the host platform: attachments kept in memory (by form, pk and panel), the files of the file
// service by path, and temporary files by url; filled from the run's "attachments".
package kd.bos.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Attachments {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new LinkedHashMap<>();
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static final Map<String, byte[]> TEMP = new LinkedHashMap<>();
    private static int next = 1;

    private Attachments() {
    }

    /** Starts a run with its attachments: each names form, pk, panel, uid, name (and description). */
    public static synchronized void reset(JSONArray given) {
        ATTACHMENTS.clear();
        FILES.clear();
        TEMP.clear();
        next = 1;
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONObject a = given.getJSONObject(i);
            Object pk = Values.pk(a.get("pk"));
            String path = path("tm", a.getString("form"), pk, a.getString("name"));
            FILES.put(path, a.getString("name").getBytes(StandardCharsets.UTF_8));
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", a.getString("uid"));
            attachment.put("name", a.getString("name"));
            attachment.put("url", path);
            attachment.put("size", FILES.get(path).length);
            if (a.containsKey("description")) {
                attachment.put("description", a.getString("description"));
            }
            of(a.getString("form"), pk, a.getString("panel")).add(attachment);
        }
    }

    public static synchronized String newUid() {
        return "rc-upload-" + next++;
    }

    /** The live list of a panel's attachments on a record. */
    public static synchronized List<Map<String, Object>> of(String formId, Object pk, String panel) {
        return ATTACHMENTS.computeIfAbsent(formId + "#" + Values.pk(pk) + "#" + panel, k -> new ArrayList<>());
    }

    /** Every attachment list of a record (all its panels). */
    public static synchronized List<List<Map<String, Object>>> ofRecord(String formId, Object pk) {
        List<List<Map<String, Object>>> lists = new ArrayList<>();
        String prefix = formId + "#" + Values.pk(pk) + "#";
        ATTACHMENTS.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                lists.add(v);
            }
        });
        return lists;
    }

    public static synchronized List<List<Map<String, Object>>> all() {
        return new ArrayList<>(ATTACHMENTS.values());
    }

    public static String path(String appId, String formId, Object pk, String name) {
        return "/" + appId + "/" + formId + "/" + Values.pk(pk) + "/" + name;
    }

    public static synchronized Map<String, byte[]> files() {
        return FILES;
    }

    public static synchronized Map<String, byte[]> temp() {
        return TEMP;
    }

    public static synchronized String newTempUrl(String name) {
        return "tempfile/download.do?id=" + next++ + "&name=" + name;
    }
}
