/*
 * Form plugin for the trade bill edit page that sets up, guards and follows up on operations for a
 * trade record. Before opening, it checks the stored status and opens surviving or finished bills
 * in audit status. On new data it fills protect type, price rule, reference and business dates, a
 * generated id and an investment variety. Before business operations it asks the bill-audit
 * service for a bill type and a veto, then puts billType and operate on the operation option.
 * After success it opens profit-and-loss forms, closes after delete, or refreshes after
 * configuration operations.
 */
package kd.tmc.tm.formplugin.trade;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.tm.business.service.bizbill.BizBillAuditServiceFactory;
import kd.tmc.tm.business.service.bizbill.IBizBillAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class TradeBillEdit extends AbstractTmcBillEdit {


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (e.getSource() instanceof BillShowParameter) {
            // A caller that passes protecttype is opening the form for a chosen product type, so
            // the status check is skipped.
            if (!((BillShowParameter) e.getSource()).getCustomParams().containsKey("protecttype")) {
                Object billId = ((BillShowParameter) e.getSource()).getPkId();
                if (billId == null) {
                    return;
                }
                // A new bill has no stored row to read a status from.
                if (OperationStatus.ADDNEW.equals(((BillShowParameter) e.getSource()).getStatus())) {
                    return;
                }
                DynamicObject info = QueryServiceHelper.queryOne("tm_trade", "billStatus", new QFilter("id", "=", billId).toArray());
                if (info == null) {
                    return;
                }
                String billStatus = info.getString("billstatus");
                // Surviving or finished trades are opened in audit status instead of their normal
                // edit status.
                if (TcBillStatusEnum.SURVIVAL.getValue().equals(billStatus) || TcBillStatusEnum.FINISH.getValue().equals(billStatus)) {
                    ((BillShowParameter) e.getSource()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter carries the protect type id as a string, so it is converted to Long
        // before it is set on the basedata field.
        String protecttype = (String) getView().getFormShowParameter().getCustomParam("protecttype");
        if (!EmptyUtil.isEmpty(protecttype)) {
            this.getModel().setValue("protecttype", Long.valueOf(protecttype));
        }
        String sSQL = "Select FPriceRuleId From T_Tbd_Default";
        // Only the first row of the default table is used; a null or empty FPriceRuleId leaves
        // pricerule unset.
        DataSet ds = DB.queryDataSet("default", DBRouteConst.TC, sSQL);
        if (!ds.isEmpty()) {
            Iterator<Row> it = ds.iterator();
            if (it.hasNext()) {
                Row row = it.next();
                if (EmptyUtil.isNoEmpty(row.getLong("FPriceRuleId"))) {
                    this.getModel().setValue("pricerule", row.getLong("FPriceRuleId"));
                }
            }
        }
        // The dataset is closed on both the empty and non-empty paths.
        ds.close();
        //设置参考日期和业务日期
        getModel().setValue("referdate", TcDateUtils.getCurrentDate());
        getModel().setValue("bizdate",  TcDateUtils.getCurrentDate());
        //设置主键
        Long id = DBServiceHelper.genGlobalLongId();
        getModel().setValue("id", id);
        //设置默认定价规则
        DynamicObject defaultPriceRule = TmcDataServiceHelper.loadSingle("md_pricerule", "id,defaultrule", new QFilter[]{new QFilter("defaultrule", "=", Boolean.TRUE)});
        if (EmptyUtil.isNoEmpty(defaultPriceRule)) {
            this.getModel().setValue("pricerule", defaultPriceRule.getPkValue());
        }
        //设置默认投资品种
        setDefaultVariety();
    }

    /**
     * Fills variety from the protect type: any of the four forex product types gives the localized
     * forex label, and swap or forward rate agreement gives the interest-rate label. A missing
     * protect type returns early.
     */
    private void setDefaultVariety(){
        DynamicObject protecttype = (DynamicObject)getModel().getValue("protecttype");
        if(EmptyUtil.isEmpty(protecttype)){
            return;
        }
        ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumById(String.valueOf(protecttype.getPkValue()));
        // Product types not listed in the cases leave variety unchanged.
        switch (productTypeEnum){
            case FOREXSPOT:
            case FOREXFORWARD:
            case FOREXSWAPS:
            case FOREXOPTION:
                getModel().setValue("variety",ResManager.loadKDString("外汇","TradeBillEdit_0", "tmc-tm-formplugin", new Object[0]));
                break;
            case SWAP:
            case FORWRATEAGREE:
                getModel().setValue("variety",ResManager.loadKDString("利率","TradeBillEdit_1", "tmc-tm-formplugin", new Object[0]));
                break;

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operate = op.getOperateKey();
        //开启工作流审批
        if ("submit".equals(operate)) {
            DynamicObject dataEntity = getModel().getDataEntity();
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            // getValue is called only when the entity type declares composeaudit, so entities
            // without that field skip the workflow flag.
            boolean hasComposeaudit = dataEntityType.getProperties().containsKey("composeaudit");
            if(hasComposeaudit) {
                boolean composeAudit = (Boolean)getModel().getValue("composeaudit");
                if(composeAudit){
                    FormOperate source = (FormOperate)args.getSource();
                    // The WF variable on the submit option is set to "TRUE" only when combined
                    // audit is ticked.
                    source.getOption().setVariableValue("WF", "TRUE");
                }
            }
        }
        // Operations that BizOperateEnum cannot name return here, so no operate or billType
        // variable is added for them.
        if(EmptyUtil.isEmpty(BizOperateEnum.getName(operate))){
            return;
        }
        // When billType is already on the option, the service lookup and verification are skipped.
        if(!op.getOption().containsVariable("billType")){
            String entity = this.getModel().getDataEntityType().getName();
            IBizBillAuditService service = BizBillAuditServiceFactory.createTradeFactory(entity);
            String billType = service.getBizBillTypeId(operate);
            if(EmptyUtil.isNoEmpty(billType)){
                // A veto from the service cancels the operation before billType is attached.
                if(!verify((Long)getModel().getValue("id"),service,operate)){
                    args.setCancel(true);
                    return;
                }
                op.getOption().setVariableValue("billType", billType);
            }
        }
        // Every operation known to BizOperateEnum gets its key stored as the operate variable,
        // even when no bill type was found.
        op.getOption().setVariableValue("operate", operate);
    }

    /**
     * Returns true when the service returns an empty or null map, or a map without a tip. Returns
     * false only when the tip is non-empty, after showing that tip to the user.
     */
    protected boolean verify(Long id, IBizBillAuditService service, String operate){
        Map<String, Object> result = service.verifyBeforeDo(id, operate);
        if(EmptyUtil.isEmpty(result)){
            return true;
        }
        String tip = (String)result.get("tip");
        if(EmptyUtil.isNoEmpty(tip)){
            this.getView().showTipNotification(tip);
            return false;
        }
        return true;

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Follow-up actions run only when an operation result exists and reports success.
        if(args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            switch (opKey) {
                case "viewpl":
                    if (EmptyUtil.isEmpty(this.getModel().getDataEntity().getPkValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("未查询到损益信息。", "FindNotPlInfo", "tmc-tm-formplugin", new Object[0]));
                    } else {
                        QFilter filter = new QFilter("tradebill", "=", this.getModel().getDataEntity().getPkValue());
                        if (TmcDataServiceHelper.exists("tbo_plinfo", new QFilter[]{filter})) {
                            DynamicObject[] plInfos = TmcDataServiceHelper.load("tbo_plinfo", "id", new QFilter[]{filter});
                            Object plBillId = plInfos[0].get("id");
                            // The target form is chosen from the trade type of the first
                            // profit-and-loss record and the total record count.
                            String formId = this.getFormId(plBillId, plInfos.length);
                            // Several records open a list filtered to this trade. A single record
                            // opens directly in view mode in a new main tab.
                            if (plInfos.length > 1) {
                                ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, true, 0, false);
                                parameter.setCaption(ResManager.loadKDString("损益信息列表", "TradeList_5", "tmc-tm-formplugin", new Object[0]));
                                parameter.getListFilterParameter().getQFilters().add(filter);
                                DynamicObject trade = QueryServiceHelper.queryOne("tm_trade", "org", (new QFilter("id", "=", this.getModel().getValue("id"))).toArray());
                                // The trade's organization id is passed to the list as a string
                                // custom parameter named trade_org_id.
                                parameter.setCustomParam("trade_org_id", String.valueOf(trade.getLong("org")));
                                this.getView().showForm(parameter);
                            } else {
                                BillShowParameter param = new BillShowParameter();
                                param.setStatus(OperationStatus.VIEW);
                                param.setFormId(formId);
                                param.setCaption(ResManager.loadKDString("损益信息", "TradeList_4", "tmc-tm-formplugin", new Object[0]));
                                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                param.setPkId(plBillId);
                                this.getView().showForm(param);
                            }

                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("未查询到损益信息。", "FindNotPlInfo", "tmc-tm-formplugin", new Object[0]));
                        }
                    }
                    break;
                case "delete":
                    // The changed flag is cleared first so closing the view after a successful
                    // delete does not treat the page as having unsaved edits.
                    this.getView().getModel().setDataChanged(false);
                    this.getView().close();
                    break;
                case "tradecfg":
                case "cancelcfg":
                    // After configuration or its cancellation, the form reloads its data through
                    // the refresh operation.
                    this.getView().invokeOperation("refresh");

            }
        }

    }

    @Override
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            case "term":
                //校验期限格式
                if (!TermUtils.isRightFormat(getModel(), getView(), value.toString())) {
                    e.setCancel(true);
                    this.getView().updateView(key);
                }
                break;
        }
    }

    /**
     * Maps the trade type of a profit-and-loss record to a list form id. Forex spot, forward and
     * swaps use tbo_plinfo_forexfwd_l. Forex option uses the same form when more than one record
     * exists, for example a count of 3, and tbo_plinfo_forexoption_l for a single record.
     * Structured deposit, swap and forward rate agreement each have their own form, and any other
     * type falls back to tbo_plinfo.
     */
    private String getFormId(Object plBillId, int plInfoCount) {
        DynamicObject plBill = QueryServiceHelper.queryOne("tbo_plinfo", "tradetype", (new QFilter("id", "=", plBillId)).toArray());
        if (!ProductTypeEnum.FOREXSPOT.getId().equals(plBill.getString("tradetype")) && !ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getString("tradetype"))) {
            if (ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getString("tradetype"))) {
                return "tbo_plinfo_forexfwd_l";
            } else {
                if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getString("tradetype"))) {
                    if (plInfoCount > 1) {
                        return "tbo_plinfo_forexfwd_l";
                    } else {
                        return "tbo_plinfo_forexoption_l";
                    }
                } else if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(plBill.getString("tradetype"))) {
                    return "tbo_pl_structdeposit_l";
                } else {
                    if (ProductTypeEnum.SWAP.getId().equals(plBill.getString("tradetype"))) {
                        return "tbo_plinfo_swap_l";
                    } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getString("tradetype"))) {
                        return "tbo_plinfo_forwrateag_l";
                    } else {
                        return "tbo_plinfo";
                    }
                }
            }
        } else {
            return "tbo_plinfo_forexfwd_l";
        }
    }
}
