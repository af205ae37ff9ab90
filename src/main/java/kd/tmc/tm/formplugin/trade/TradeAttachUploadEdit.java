/*
 * Handles the attachment panel on a trade edit form. Uploads and removals keep the trade's
 * isupattch flag in step with whether any attachment exists. The panel and the attachsave button
 * are turned off for finished, closed and adjusted trades and in view mode. For attachsave,
 * beforeDoOperation stops while an upload is still running. Otherwise it packs the pending
 * attachment info from the page cache into an operation variable. After a successful save, every
 * attachment panel found in the form metadata is refreshed.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mservice.svc.attach.IAttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeAttachUploadEdit extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The upload listener is attached only when the form has an attachmentpanel control.
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        if(attachmentPanel != null){
            attachmentPanel.addUploadListener(this);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // After an upload the flag is set to "1". Its bizChanged state is then reset through the
        // property's ordinal, so that this flag alone doesn't count as a business edit of the
        // trade.
        this.getModel().setValue("isupattch","1");
        int propOrdinal = this.getModel().getProperty("isupattch").getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(propOrdinal, false);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        List<Map<String,Object>> list = attachmentPanel.getAttachmentData();
        // The flag is cleared only when the last attachment is removed. If the trade is already
        // stored, it is also saved straight to the database. Otherwise only the model is changed.
        if(list.size() == 0){
            Object pkId = this.getView().getModel().getDataEntity().getPkValue();
            // Only id and isupattch are loaded and saved, so no other stored field of the trade is
            // rewritten. A new trade with no row in the database skips the save.
            DynamicObject trade = TmcDataServiceHelper.loadSingle(this.getModel().getDataEntityType().getName(),"id,isupattch",
                    new QFilter[]{new QFilter("id","=",pkId)});
            if(EmptyUtil.isNoEmpty(trade)){
                trade.set("isupattch","0");
                SaveServiceHelper.save(new DynamicObject[]{trade});
                // The model is set as well, so the open form agrees with the stored value.
                this.getModel().setValue("isupattch","0");
            }else{
                this.getModel().setValue("isupattch","0");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        //交易单状态为完成、关闭、已调整或查看状态时，禁用附件面板并隐藏保存按钮
        List noUploadList = new ArrayList(10);
        noUploadList.add(TcBillStatusEnum.FINISH.getValue());
        noUploadList.add(TcBillStatusEnum.CLOSE.getValue());
        noUploadList.add(TcBillStatusEnum.ADJUST.getValue());
        // One flag drives both the panel and the attachsave button, so they are always enabled or
        // disabled together.
        boolean noupload = noUploadList.contains(this.getModel().getValue("billstatus"))
                || this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW;

        this.getView().setEnable(!noupload,"attachmentpanel");
        this.getView().setVisible(!noupload,"attachsave");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the attachsave operation is handled here, and other operations pass through
        // unchanged.
        if (StringUtils.equals(operateKey, "attachsave")) {
            // 上传中检查
            IPageCache pageCache = this.getPageCache();
            // A non-empty "UploadingAtt" entry for this page means an upload is still running, so
            // the save is cancelled with a tip.
            String uploadingAttJson = pageCache.get("UploadingAtt" + this.getView().getPageId());
            if (EmptyUtil.isNoEmpty(uploadingAttJson)) {
                this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请稍后再试。", "TradeAttachUploadEdit_0", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Map<String, Object> attachmentPanel = new HashMap(4);
            String appId = this.getView().getFormShowParameter().getFormConfig().getAppId();
            Object pkId = this.getView().getModel().getDataEntity().getPkValue();
            String formId = this.getView().getModel().getDataEntityType().getName();
            String cacheJsonString = pageCache.get("TampAttCache" + this.getView().getPageId());
            // With no pending attachment info in the cache, the operation goes on without the
            // AttachmentPanel variable.
            if(EmptyUtil.isEmpty(cacheJsonString)){
                return;
            }
            String billno = "";
            MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
            if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType)dataEntityType).getBillNo())) {
                billno = this.getView().getModel().getDataEntity().getString(((BillEntityType)dataEntityType).getBillNo());
            }

            // The cached JSON is nested inside one map with the app id, pk id, form id and bill
            // number. The map is then sent as a single JSON option variable named AttachmentPanel.
            Map<String, Object> attachmentInfo = (Map)SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            attachmentPanel.put("AppId", appId);
            attachmentPanel.put("PkId", pkId);
            attachmentPanel.put("FormId", formId);
            attachmentPanel.put("BillNo", this.getModel().getDataEntity().getString("billno"));
            attachmentPanel.put("AttachmentInfo", attachmentInfo);
            formOperate.getOption().setVariableValue("AttachmentPanel", SerializationUtils.toJsonString(attachmentPanel));
            // The cache entry is removed once it has been packed into the option, so the next
            // attachsave doesn't send the same pending attachments again.
            pageCache.remove("TampAttCache" + this.getView().getPageId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult opResult = args.getOperationResult();
        String opKey = args.getOperateKey();
        // The panels are only refreshed after an attachsave that succeeded, and a failed save
        // leaves the view as it was.
        if (opResult != null && opResult.isSuccess()) {
            if ("attachsave".equals(opKey)) {
                String formId = this.getView().getFormShowParameter().getFormId();
                // The walk starts from the cached root control of this form's metadata, so it
                // finds panels inside nested containers as well.
                List<Control> controls = FormMetadataCache.getRootControl(formId).getItems();
                List<String> attaPanelKeys = new ArrayList(5);
                this.getAttachmentPanelKeys(controls, attaPanelKeys);
                attaPanelKeys.forEach((v) -> {
                    this.getView().updateView(v);
                });
            }
        }

    }

    /**
     * Depth-first walk of the control tree. Attachment panels are recorded and not descended into,
     * while containers are descended into. Keys come out in metadata order and are added to the
     * caller's list.
     */
    private void getAttachmentPanelKeys(List<Control> controls, List<String> panelKeys) {
        Iterator iter = controls.iterator();

        while(iter.hasNext()) {
            Control control = (Control)iter.next();
            if (control instanceof IAttachmentPanel) {
                panelKeys.add(control.getKey());
            } else if (control instanceof Container) {
                controls = ((Container)control).getItems();
                this.getAttachmentPanelKeys(controls, panelKeys);
            }
        }
    }
}
