// Stand-in of the host platform: an attachment panel. The record's saved attachments come from the
// attachment service; files uploaded on the page wait in the page cache ("TampAttCache" + page id, by
// panel key) until a save; a running upload is kept under "UploadingAtt" + page id.
package kd.bos.form.control;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.Attachments;
import kd.bos.standin.Values;

public class AttachmentPanel extends Control implements IAttachmentPanel {

    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The saved attachments of the record, then the files uploaded on the page. */
    @Override
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = new ArrayList<>();
        Object pk = Values.pk(view.getModel().getDataEntity().getPkValue());
        if (!Values.isEmptyPk(pk)) {
            data.addAll(AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key));
        }
        JSONArray uploaded = uploaded().getJSONArray(key);
        for (int i = 0; uploaded != null && i < uploaded.size(); i++) {
            data.add(new LinkedHashMap<>(uploaded.getJSONObject(i)));
        }
        return data;
    }

    private String cacheKey(String prefix) {
        return prefix + view.getPageId();
    }

    private JSONObject uploaded() {
        String json = view.getPageCache().get(cacheKey("TampAttCache"));
        return json == null || json.isEmpty() ? new JSONObject(true) : JSON.parseObject(json);
    }

    /** The user uploads a file; an unfinished upload stays running (and no listener hears it yet). */
    public void upload(String name, String description, boolean finished) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("uid", Attachments.newUid());
        attachment.put("name", name);
        byte[] content = name.getBytes(StandardCharsets.UTF_8);
        attachment.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 7200));
        attachment.put("size", content.length);
        if (description != null) {
            attachment.put("description", description);
        }
        if (!finished) {
            view.getPageCache().put(cacheKey("UploadingAtt"), JSON.toJSONString(attachment));
            log("uploading " + key + ": " + name);
            return;
        }
        JSONObject cache = uploaded();
        JSONArray list = cache.getJSONArray(key) == null ? new JSONArray() : cache.getJSONArray(key);
        list.add(attachment);
        cache.put(key, list);
        view.getPageCache().put(cacheKey("TampAttCache"), cache.toJSONString());
        log("upload " + key + ": " + name);
        UploadEvent e = new UploadEvent(this);
        listeners.forEach(l -> l.afterUpload(e));
    }

    /** The user removes a file: an uploaded one leaves the page cache, a saved one the attachment service. */
    public void remove(String name) {
        JSONObject cache = uploaded();
        JSONArray list = cache.getJSONArray(key);
        boolean removed = list != null && list.removeIf(a -> name.equals(((JSONObject) a).getString("name")));
        if (removed) {
            view.getPageCache().put(cacheKey("TampAttCache"), cache.toJSONString());
        } else {
            Object pk = Values.pk(view.getModel().getDataEntity().getPkValue());
            for (Map<String, Object> saved : AttachmentServiceHelper.getAttachments(view.getEntityId(), pk, key)) {
                if (name.equals(saved.get("name"))) {
                    AttachmentServiceHelper.remove(view.getEntityId(), pk, saved.get("uid"));
                }
            }
        }
        log("remove " + key + ": " + name);
        UploadEvent e = new UploadEvent(this);
        listeners.forEach(l -> l.afterRemove(e));
    }
}
