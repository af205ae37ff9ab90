/*
 * Adds confirmation upload to the trade list. Before the uploadattach operation runs, it is
 * cancelled when no trade is selected or when the selected trade is finished, closed or adjusted.
 * After it runs, the tm_attachupload form opens modally with the trade's id and entity id. When
 * that form closes, the list is refreshed.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 交易单列表附件上传插件
 */
public class TradeAttachUploadList extends AbstractTmcListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if(operateKey.equals("uploadattach")){
            // getSelectedId comes from the base list plugin. An empty result cancels the operation
            // without a message.
            Long selectId = this.getSelectedId();
            if (EmptyUtil.isEmpty(selectId)) {
                // 当没有选择交易单时不启动上传附件界面
                args.setCancel(true);
            } else {
                // Only billstatus of the selected trade is loaded, which is enough for the status
                // check.
                DynamicObject selectTrade = TmcDataServiceHelper.loadSingle(selectId, this.getBillEntityId(),"billstatus");
                List noUploadList = new ArrayList(10);
                noUploadList.add(TcBillStatusEnum.FINISH.getValue());
                noUploadList.add(TcBillStatusEnum.CLOSE.getValue());
                noUploadList.add(TcBillStatusEnum.ADJUST.getValue());
                // These are the same three statuses that disable the attachment panel on the edit
                // form.
                boolean noupload = noUploadList.contains(selectTrade.getString("billstatus"));
                if(noupload){
                    getView().showTipNotification(ResManager.loadKDString("当前状态不允许上传证实书。","TradeAttachUploadList_0", "tmc-tm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        // 上传附件,出现上传证实书窗口
        if(operateKey.equals("uploadattach")){
            FormShowParameter showParam = new FormShowParameter();
            showParam.setFormId("tm_attachupload");
            Long selectId = this.getSelectedId();
            // The selected id and the list's entity id are passed as the custom params "id" and
            // "formid".
            showParam.getCustomParams().put("id", selectId);
            showParam.getCustomParams().put("formid", this.getBillEntityId());
            // The action id "attachment" is what closedCallBack matches to run the refresh.
            showParam.setCloseCallBack(new CloseCallBack(this, "attachment"));
            showParam.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParam);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if("attachment".equals(event.getActionId())){

            // The refresh runs however the upload form was closed, since the close event isn't
            // checked further.
            this.getView().invokeOperation("refresh");
        }
    }

    protected String getBillEntityId() {
        // The entity id is read from the billlistap control. It is used both to load the selected
        // trade's status and as the formid param of the upload form.
        BillList billList = (BillList)this.getControl("billlistap");
        return billList.getEntityId();
    }

}
