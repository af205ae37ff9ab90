/*
 * Handles the list's "lookupuse" operation. It reads the selected limit bill's status, and only
 * for an audited bill does it open the tm_reqlimit_use list in a new main tab, passing the bill id
 * as limitbillId for that list's filter.
 */
package kd.tmc.tm.formplugin.reqlimit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @description 额度维护单列表
 */
public class ReqLimitList extends AbstractTmcListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        if ("lookupuse".equals(operateKey)) {
            Long selectedId = getSelectedId();
            // With no single selected row the operation does nothing.
            if (selectedId == null) {
                return;
            }
            QFilter qFilter = new QFilter("id","=",selectedId);
            // Only id, billstatus and billno are queried, which is enough for the status check and
            // for the parameter passed on.
            DynamicObject reqlimit = QueryServiceHelper.queryOne("tm_reqlimit", "id,billstatus,billno", qFilter.toArray());
            String billStatus = reqlimit.getString("billstatus");
            // Any status other than the audit value stops here with a tip, and no usage list is
            // opened.
            if(!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("审核状态才能查看使用详情。", "ReqNoteLimitEdit_2", "tmc-tm-formplugin"));
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("tm_reqlimit_use");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("limitbillId", reqlimit.getLong("id"));
            getView().showForm(showParameter);
        }
    }
}
