/*
 * Form plugin for a page that edits the attachments of a single trade bill. When the page opens,
 * it reads the target entity and id from the show parameters, stores them on the model, and caches
 * a copy of the existing attachments as JSON under a key tied to the page id. On the attachsave
 * operation, it deletes every stored attachment of the trade, re-uploads whatever the panel now
 * holds, sets the trade's isupattch flag to match, and saves the trade.
 */
package kd.tmc.tm.formplugin.attachment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.TcAttachmentHelper;

/**
 * 交易单附件上传编辑页面
 */
public class AttachmentUploadEdit extends AbstractFormPlugin implements UploadListener {

	private static final String ATTACHMENTPANEL = "attachmentpanel";

	/**
	 * The prefix is joined with the page id, so two open instances of this page keep separate
	 * cache entries.
	 */
	private static final String UPLOAD_CACHE = "TampAttCache";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANEL);
		attachmentPanel.addUploadListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// The opener must pass formid and a Long id. A missing formid throws here, and an id of
		// another type fails the cast.
		String entityId = customParams.get("formid").toString();
		Long tradeId = (Long)customParams.get("id");
		this.getModel().setValue("tradeid", tradeId);
		this.getModel().setValue("entityid", entityId);
		List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId,tradeId, ATTACHMENTPANEL);
		List<Map<String, Object>> attaList = TcAttachmentHelper.copyAttachment(attachments, "tm_attachupload");
		Map<String, Object> attachementInfo = new HashMap<>(16);
		attachementInfo.put(ATTACHMENTPANEL, attaList);
		IPageCache pageCache = this.getView().getPageCache();
		pageCache.put(UPLOAD_CACHE + this.getView().getPageId(),
				SerializationUtils.toJsonString(attachementInfo));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opkey = args.getOperateKey();
		if("attachsave".equals(opkey)) { //保存
			String entityId = (String)this.getModel().getValue("entityid");
			// The id is parsed from its string form, so the value works whatever numeric type the
			// model returns.
			Long tradeId = Long.valueOf(this.getModel().getValue("tradeid").toString());
			AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANEL);
			List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
			List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityId,tradeId, ATTACHMENTPANEL);
			// The trade is loaded before any attachments are removed; it is written only at the
			// end, to update the flag.
			DynamicObject trade = TmcDataServiceHelper.loadSingle(tradeId, entityId);
			//全部删除
			for(Map<String, Object> attachment: attachments) {
				AttachmentServiceHelper.remove(entityId, tradeId, attachment.get("uid"));
			}
			if(attachmentData.size() > 0) {
				trade.set("isupattch", "1");
				//全部新增
				for(Map<String, Object> att: attachmentData) {
					// Each temporary upload URL is moved into the file service and replaced in
					// place, so the following upload call receives permanent paths.
					String file = AttachmentServiceHelper.saveTempToFileService(att.get("url").toString(), "tm", entityId, tradeId, att.get("name").toString());
					att.put("url", file);
				}
				AttachmentServiceHelper.upload(entityId, tradeId, ATTACHMENTPANEL, attachmentData);
				//附注
				for(Map<String, Object> attachment: attachmentData) {
					String description = (String)attachment.get("description");
					if(EmptyUtil.isNoEmpty(description)) {
						AttachmentServiceHelper.mark(attachment.get("uid").toString(), description);
					}
				}
			} else {
				trade.set("isupattch", "0");
			}
			// The trade is saved on both branches, so clearing every attachment also resets
			// isupattch to "0".
			SaveServiceHelper.save(new DynamicObject[] {trade});
		}
	}
}
