/*
 * Drives a tree-and-list view of trade bills whose tree nodes are trade types from
 * "tbd_tradetype". A node click records the node's long number, whether it is a business node and,
 * for business nodes, its id in the page cache; buildTreeListFilter then reads those cache entries
 * to narrow the bill list, so it reflects only the last click. beforeShowBill reuses the cache to
 * pass the selected type to the opened bill and opens survival or finished bills read-only, and
 * beforeDoOperation blocks refresh on the root. The remaining overrides give the base tree-list
 * plugin its control key, node entity, filter field, root name and node filter.
 */
package kd.tmc.tm.formplugin.trade;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易类型 - treeListView
 *
 */
public class TradeTreeList extends AbstractTreeListPlugin {
    // 根节点ID
    private static String root = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public void treeNodeClick(TreeNodeEvent e) {
        // A root click empties the cached long number, so buildTreeListFilter adds no condition
        // and the list is not narrowed by type.
        if (root.equals(e.getNodeId())) {
            getPageCache().put("protecttype_longnumber", "");
            //根节点无业务类型
            getPageCache().put("isbiznode", "false");
        }
        // Every non-root click first resets the business flag to false, so a business node chosen
        // earlier cannot leave the flag set for an ordinary node.
        if (EmptyUtil.isNoEmpty(e.getParentNodeId())) {
            String nodeId = (String) e.getNodeId();
            getPageCache().put("isbiznode", "false");
            // The node id is parsed as a long, so a non-numeric node id throws
            // NumberFormatException here.
            DynamicObject tradetype = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(nodeId), "tbd_tradetype", "id,number,name,isbiznode,longnumber");
            getPageCache().put("protecttype_longnumber",tradetype.getString("longnumber"));
            // Only business nodes overwrite the cached "protecttype" id; on other nodes the old id
            // stays in the cache, but the list filter reads it only while the flag is "true".
            if (EmptyUtil.isNoEmpty(tradetype) && tradetype.getBoolean("isbiznode")) {
                //业务节点
                getPageCache().put("protecttype", tradetype.getString("id"));
                getPageCache().put("protecttype_longnumber",tradetype.getString("longnumber"));
                getPageCache().put("isbiznode", "true");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //根节点下取消刷新操作
        Object source = args.getSource();
        AbstractOperate op = (AbstractOperate) source;
        // Only refresh on the root node is cancelled; refresh on any other node and every other
        // operation go ahead.
        if ("refresh".equalsIgnoreCase(op.getOperateKey()) && root.equals(getTreeModel().getCurrentNodeId())) {
            args.setCancel(true);
        }
    }


    /**
     * 未注册具体单据form时取消打开单据
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String formId = e.getParameter().getFormId();
        // A bill with no form id, or with the generic "tm_trade" form, is never opened; the "trade
        // type not set" tip is shown only while a business node is selected.
        if (EmptyUtil.isEmpty(formId) || formId.equals("tm_trade")) {
            e.setCancel(true);
            if ("true".equals(getPageCache().get("isbiznode"))) {
                getView().showTipNotification(ResManager.loadKDString("交易类型未设置。", "TradeTreeList_0", "tmc-tm-formplugin", new Object[0]));

            }
        }
        // This runs even when opening was cancelled, and it passes whatever type id is cached,
        // which can come from an earlier business-node click.
        e.getParameter().setCustomParam("protecttype", getPageCache().get("protecttype"));
        // 非新增时，存续、完结状态的单据直接以只读态打开
        Object billId = e.getParameter().getPkId();
        // A null primary key means a new bill, so the status lookup is skipped; otherwise the
        // status is read from the list's own entity.
        if (billId != null) {
            BillList billList = (BillList)this.getControl("billlistap");
            String entity = billList.getEntityId();
            DynamicObject info = QueryServiceHelper.queryOne(entity, "id, billstatus", new QFilter[]{new QFilter("id", "=", billId)});
            String billStaus = info.getString("billstatus");
            // For example, opening an existing bill whose status equals SURVIVAL or FINISH in edit
            // mode switches it to VIEW, while ADDNEW status is left unchanged.
            if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus()) &&
                    (billStaus.equals(TcBillStatusEnum.SURVIVAL.getValue()) || billStaus.equals(TcBillStatusEnum.FINISH.getValue()))) {
                e.getParameter().setStatus(OperationStatus.VIEW);
            }
        }
        // The base handler runs only after the custom parameter and status have been set.
        super.beforeShowBill(e);
    }

    @Override
    protected String getTreeViewControl() {
        return "treeview";
    }

    @Override
    protected String getTreeNodeEntity() {
        return "tbd_tradetype";
    }

    @Override
    protected String getTreeNodeFilterField() {
        return "protecttype";
    }

    @Override
    protected String getRootNodeName() {
        return ResManager.loadKDString("产品类型", "TradeTreeList_1", "tmc-tm-formplugin", new Object[0]);
    }

    @Override
    protected QFilter getFilter() {
        // The tree shows only enabled trade types, leaving out the types with long number TRADE or
        // BONDISSUE and any type whose long number contains BIZOPEN.
        return new QFilter("enable", "=", true)
                .and(new QFilter("longnumber", "!=", "TRADE"))
                .and(new QFilter("longnumber", "!=", "BONDISSUE"))
                .and(new QFilter("longnumber", "not like", "%BIZOPEN%"));
    }

    /**
     * 构建树形列表过滤条件时调用
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String protecttypeLongnumber=getPageCache().get("protecttype_longnumber");
        // With an empty long number (root click or no click yet) or a BIZOPEN prefix, no filter is
        // added.
        if(EmptyUtil.isNoEmpty(protecttypeLongnumber)&&!protecttypeLongnumber.startsWith("BIZOPEN")){
            String isbiznode = getPageCache().get("isbiznode");
            // A business node matches bills by exact type id, and a missing cached id adds
            // nothing.
            if (EmptyUtil.isNoEmpty(isbiznode) && Boolean.parseBoolean(isbiznode)) {
                String protectTypeCache = getPageCache().get("protecttype");
                if (!EmptyUtil.isEmpty(protectTypeCache)) {
                    QFilter fi = new QFilter("protecttype.id", "=", Long.valueOf(protectTypeCache));
                    e.getFilters().add(fi);
                }
            } else {
                // Other nodes match by prefix: long number "FX" gives "FX%", which keeps bills of
                // that type and of every type whose long number starts with "FX".
                QFilter fi = new QFilter("protecttype.longnumber", "like", protecttypeLongnumber + "%");
                e.getFilters().add(fi);
            }
        }
    }
}
