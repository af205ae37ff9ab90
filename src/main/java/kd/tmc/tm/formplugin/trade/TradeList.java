/*
 * Serves as the list plugin for trade bills. It sends an opened bill to the form of its product
 * type, after a function permission check when the list entity is tm_trade. The viewpl operation
 * opens the profit-and-loss records of the selected trades, but only when every selected trade has
 * at least one record and the user may view the records' orgs. Submit is blocked when trades with
 * and without composeaudit are mixed, and option-combination picking requires matching adjusted
 * expiry dates. The list is narrowed to the trade type configured in tbd_tradeset for the bill
 * form, and custom params on the show parameter switch UI modes.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.tm.common.resource.TeBizResource;

public class TradeList extends AbstractTmcListPlugin {

    /**
     * Custom parameter keys whose presence marks the list as opened for picking an option
     * combination or a combination trade. Only the key is tested, never its value, by beforeClick,
     * beforeCreateListColumns and disableDoubleClick.
     */
    private static final String PARAM_KEY_IS_OPTIONCOMBTRADE = "isOptionCombTrade";
    private static final String PARAM_KEY_IS_COMBTRADE = "isCombTrade";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Queries the bill's org and protecttype and, when protecttype maps to a ProductTypeEnum,
     * shows the bill in that product's form instead of the generic one. The permission check runs
     * only when this list's entity is tm_trade; it uses the product's own entity, the caller's app
     * id (or "tm" when none is given) and the bill's org. An empty pkId, a missing row or an
     * unknown type leaves the show parameter untouched.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Object pkId = e.getParameter().getPkId();
        if (!EmptyUtil.isEmpty(pkId)) {
            DynamicObject info = QueryServiceHelper.queryOne("tm_trade", "org, protecttype",
                    new QFilter("id", "=", pkId).toArray());
            if (info != null) {
                ProductTypeEnum productType = ProductTypeEnum.getEnumById(info.getString("protecttype"));
                if (productType != null) {
                    e.getParameter().setFormId(productType.getFormId());
                    String srcEntity = ((IListView) this.getView()).getListModel().getEntityId();
                    if ("tm_trade".equals(srcEntity)) {
                        String entity = productType.getEntity();
                        String appid = EmptyUtil.isEmpty(e.getParameter().getAppId()) ? "tm"
                                : e.getParameter().getAppId();
                        Long orgid = info.getLong("org");
                        TmcOrgDataHelper.checkFunctionPermission(appid, RequestContext.get().getCurrUserId(), orgid,
                                entity, "47150e89000000ac");
                    }
                }
            }
        }
    }

    /**
     * Handles only viewpl. Each step that fails shows a tip and returns: an empty selection,
     * trades with no P&L record, or a failed permission check.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("viewpl".equals(key)) {
            ListSelectedRowCollection selectedRows =
                    ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TradeList_1", "tmc-tm-formplugin"));
                return;
            }
            // Primary keys go into a Set, so a trade selected twice counts once in the size
            // comparison below.
            Set tradeIds = (Set) selectedRows.stream()
                    .map(row -> row.getPrimaryKeyValue()).collect(Collectors.toSet());
            QFilter filter = new QFilter("tradebill", "in", tradeIds);
            DynamicObjectCollection plInfos = QueryServiceHelper.query("tbo_plinfo", "id,org,tradebill",
                    filter.toArray());
            // Counts the distinct trades that have at least one P&L row. For example, 3 selected
            // trades with rows for only 2 give size 2, which is less than 3, so the user is asked
            // to reselect. Several rows for one trade still count once.
            long size = plInfos.stream().map(pl -> pl.getLong("tradebill")).distinct().count();
            if (tradeIds.size() > size) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("已选交易的单据状态下损益尚未生成，无法查看损益，请重新选择单据。",
                                "TradeList_2", "tmc-tm-formplugin")
                );
                return;
            }
            // 校验“损益信息”权限
            if (!this.validatePlPermission(plInfos)) {
                return;
            }

            // The first P&L row alone decides the form id. With more than one row, a list filtered
            // by the same tradebill filter is opened; otherwise the single record opens in view
            // mode in a new main tab.
            Object plBillId = plInfos.get(0).get("id");
            String formId = this.getFormId(plBillId, plInfos.size());
            if (plInfos.size() > 1) {
                ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 0,false);
                parameter.setCaption(ResManager.loadKDString("损益信息列表", "TradeList_5", "tmc-tm-formplugin"));
                parameter.getListFilterParameter().getQFilters().add(filter);
                DynamicObjectCollection tradeCol =
                        QueryServiceHelper.query("tm_trade", "org",
                                new QFilter("id", "in", tradeIds).toArray());
                // The distinct orgs of the selected trades, as strings, are passed to the opened
                // list under trade_org_ids.
                parameter.setCustomParam("trade_org_ids", tradeCol.stream()
                        .map(trade -> String.valueOf(trade.getLong("org")))
                        .distinct().toArray(String[]::new));
                this.getView().showForm(parameter);
            } else {
                BillShowParameter param = new BillShowParameter();
                param.setStatus(OperationStatus.VIEW);
                param.setFormId(formId);
                param.setCaption(ResManager.loadKDString("损益信息", "TradeList_4", "tmc-tm-formplugin"));
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setPkId(plBillId);
                this.getView().showForm(param);
            }

        }
    }

    /**
     * Maps the tradetype of the given P&L record to a form id. Forex spot, forward and swaps share
     * the forex forward form, and forex option also uses it when several records are shown,
     * otherwise its own option form. Swap and forward rate agreement share the swap form,
     * structured deposit has its own, and any other type falls back to tbo_plinfo.
     */
    private String getFormId(Object plBillId, int plInfoCount) {
        DynamicObject plBill = QueryServiceHelper.queryOne("tbo_plinfo", "tradetype",
                new QFilter("id", "=", plBillId).toArray());
        if (ProductTypeEnum.FOREXSPOT.getId().equals(plBill.getString("tradetype"))
                || ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getString("tradetype"))
                || ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getString("tradetype"))) {
            return "tbo_plinfo_forexfwd_l";
        }else if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getString("tradetype"))) {
                if(plInfoCount > 1){
                    return "tbo_plinfo_forexfwd_l";
                }else{
                    return "tbo_plinfo_forexoption_l";
                }
        } else if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(plBill.getString("tradetype"))) {
            return "tbo_pl_structdeposit_l";
        } else if (ProductTypeEnum.SWAP.getId().equals(plBill.getString("tradetype"))) {
            return "tbo_plinfo_swap_l";
        } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getString("tradetype"))) {
            return "tbo_plinfo_swap_l";
        } else {
            return "tbo_plinfo";
        }
    }

    /**
     * When the records span more than one org, every record with a non-empty org must have its org
     * in the permitted list. A null list means permission on all orgs, so the loop is skipped.
     * With a single org, only the first record's org is checked through checkPermission, where a
     * result of 0 counts as no permission. Returns false after showing the tip, otherwise true.
     */
    private boolean validatePlPermission(DynamicObjectCollection plInfos) {
        if (plInfos.stream().map(o -> o.get("org")).distinct().count() > 1) {
            List<Long> allPermOrgIds = this.getAllPermOrgIds("tm", "tbo_plinfo");
            if (allPermOrgIds != null) {
                for (DynamicObject plInfo : plInfos) {
                    if (EmptyUtil.isNoEmpty(plInfo.get("org")) && !allPermOrgIds.contains(plInfo.getLong("org"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。",
                                "TradeList_3", "tmc-tm-formplugin"));
                        return false;
                    }
                }
            }
        } else {
            if (plInfos.size() > 1) {
                if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        plInfos.get(0).getLong("org"),
                        "tm", "tbo_plinfo", "47150e89000000ac") == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。",
                            "TradeList_3", "tmc-tm-formplugin"));
                    return false;
                }
            } else {
                if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                        plInfos.get(0).getLong("org"),
                        "tm", "tbo_plinfo", "47150e89000000ac") == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无该组织损益信息的“查看”权限。",
                            "TradeList_3", "tmc-tm-formplugin"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the user has permission on every org in the bank-roll org view, otherwise
     * the explicit list of permitted org ids.
     */
    private List<Long> getAllPermOrgIds(String appId, String entityNum) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId()
                , OrgViewTypeEnum.IS_BANKROLL.getViewType(),
                appId, entityNum, "47150e89000000ac");
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }

    /**
     * When the list is opened with custom param billFormId equal to tm_trade_l, the listed toolbar
     * items are hidden after data binding.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("billFormId") && "tm_trade_l"
                .equals(this.getView().getFormShowParameter().getCustomParam("billFormId"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel", "tblsubmit", "tblcheck",
                    "bar_tradecfg", "uploadattach", "bar_trace", "bar_viewflow", "tblprint", "baritemap"});
        }
    }
    
    /**
     * On submit, reads composeaudit of each selected trade. If all are true, the WF option
     * variable is set to TRUE. If some are true and some false, a tip is shown and the operation
     * is cancelled. If none are true, submit proceeds unchanged. When the query returns no rows,
     * allMatch is true, so WF is set.
     */
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
		super.beforeDoOperation(args);
		  AbstractOperate abstractOperate = (AbstractOperate) args.getSource();
		  String operate = abstractOperate.getOperateKey();
		  // Other operation keys pass through after the super call without any check.
		  if ("submit".equals(operate)) {
			  List<Long> selectedIdList = getSelectedIdList();
			  QFilter filter = new QFilter("id", "in", selectedIdList);
			  DynamicObjectCollection trades = QueryServiceHelper.query(
						"tm_trade", "composeaudit", filter.toArray());
			  boolean composeaudit = trades.stream().allMatch(e->e.getBoolean("composeaudit"));
			  boolean nocomposeaudit = trades.stream().noneMatch(e->e.getBoolean("composeaudit"));
			  if(composeaudit) {
				  final FormOperate source = (FormOperate)args.getSource();
				  source.getOption().setVariableValue("WF", "TRUE");
			  }else if(!nocomposeaudit) {
				  getView().showTipNotification(ResManager.loadKDString("组合审批和非组合审批不能一起提交，请检查。", "TradeList_6", "tmc-tm-formplugin"));
				  args.setCancel(true);
			  }
		  }
	}

    /**
     * In option-combination mode, OK is cancelled unless every selected tm_forex_options row has
     * the same adjexpiredate after DateUtils.truncateDate. With one row or no rows it passes. A
     * null first date fails as soon as a second row exists, because opDate stays null.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            FormShowParameter param = this.getView().getFormShowParameter();
            if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] idList = new Object[selectedRows.size()];
                for (int i = 0; i < selectedRows.size(); i++) {
                    idList[i] = selectedRows.get(i).getPrimaryKeyValue();
                }
                QFilter idQF = new QFilter("id", "in", idList);
                DynamicObjectCollection options = QueryServiceHelper.query("tm_forex_options", "adjexpiredate", new QFilter[]{idQF}, null);
                if (options != null && options.size() > 0) {
                    Date opDate = options.get(0).getDate("adjexpiredate");
                    opDate = DateUtils.truncateDate(opDate);
                    // Each later date is compared with the first truncated date, so any mismatch
                    // stops at the first differing row.
                    for (int i = 1; i < options.size(); i++) {
                        Date nextDate = options.get(i).getDate("adjexpiredate");
                        if (opDate == null || !opDate.equals(DateUtils.truncateDate(nextDate))) {
                            this.getView().showErrorNotification(TeBizResource.noOptionStruct());
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * In either combination mode every list column loses its hyperlink, so clicking a cell does
     * not open the bill.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE) || param
                .getCustomParams().containsKey(PARAM_KEY_IS_COMBTRADE)) {
            for (IListColumn col : args.getListColumns()) {
                col.setHyperlink(false);
            }
        }
    }

    /**
     * Double-click is disabled in the same two modes that turn off the column hyperlinks.
     */
    protected boolean disableDoubleClick() {
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param.getCustomParams().containsKey(PARAM_KEY_IS_OPTIONCOMBTRADE) || param
                .getCustomParams().containsKey(PARAM_KEY_IS_COMBTRADE)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the tbd_tradeset row whose bill equals this list's bill form id. When one is found,
     * its tradetype is cached under protecttype in the page cache and the list is restricted to
     * trades of that protecttype. With no matching setting, the list is not filtered by type.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = new QFilter("bill", "=", this.getBillFormId());
        DynamicObject tradeset = QueryServiceHelper.queryOne("tbd_tradeset",
                "tradetype", filter.toArray());
        if (EmptyUtil.isNoEmpty(tradeset)) {
            getPageCache().put("protecttype", tradeset.getString("tradetype"));
            QFilter fi = new QFilter("protecttype.id", "=",
                    tradeset.get("tradetype"));
            e.getCustomQFilters().add(fi);
        }

    }
}
