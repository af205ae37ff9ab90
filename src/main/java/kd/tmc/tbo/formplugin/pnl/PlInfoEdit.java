/*
 * Backs the edit form of a floating profit-and-loss record that is linked to a treasury trade.
 * Before opening, it swaps in the layout that matches the trade type. It keeps an embedded history
 * list of dated P&L snapshots, filtered to the current bill, and converts the P&L amount into
 * local currency from a forex quote whenever the currency, quote, date or amount changes.
 * Single-bill provision runs as a multi-pass flow. A first pass opens a date dialog,
 * closedCallBack reinvokes the operation with the chosen date, a confirm can auto-generate the
 * missing snapshot through the calculate operation, and afterDoOperation builds and saves the
 * provision bill. The page cache carries the provision date and a skip marker between these round
 * trips.
 */
package kd.tmc.tbo.formplugin.pnl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tbo.formplugin.pnl.common.PlProvisionHelper;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 * 浮动损益表单插件
 */
public class PlInfoEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(PlInfoEdit.class);
    /**
     * Operation key of the quote refresh; after it succeeds, afterDoOperation calls setLocalInfo
     * to fetch the local rate again.
     */
    public static final String REFRESH_FQ = "refreshfq";
    //删除历史
    private static final String DELETE_HISTORY = "deletehistory";
    /**
     * Operation key that opens the history list; cancelled when the embedded history list has no
     * rows, otherwise a list form is chosen by trade type.
     */
    private static final String VIEW_HISTORY_LIST = "viewhistorylist";

    @Override
    public void registerListener(EventObject e) {
        // Each of the five basedata fields below routes its F7 detail view through
        // beforeF7ViewDetail; Optional skips fields missing from the current layout.
        super.registerListener(e);
        BasedataEdit tradebill = this.getView().getControl("tradebill");
        Optional.ofNullable(tradebill).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit yieldcurve = this.getView().getControl("yieldcurve");
        Optional.ofNullable(yieldcurve).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit payyields = this.getView().getControl("payyields");
        Optional.ofNullable(payyields).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit recyields = this.getView().getControl("recyields");
        Optional.ofNullable(recyields).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

        // initHistoryBillListFilter does its own null check, so it is safe to call before the list
        // lookup below.
        initHistoryBillListFilter();
        BillList historyBillList = (BillList) this.getControl("historybilllist");
        // Layouts without the embedded history list stop here, so no hyperlink handling is
        // registered for them.
        if (historyBillList == null) return;
        // Two listeners are added: this plugin's hyperLinkClick handles the provision bill number
        // column, and the lambda below handles the update date column.
        historyBillList.addHyperClickListener(this);
        historyBillList.addHyperClickListener(evt -> {
            String fieldName = evt.getFieldName();
            BillList billList = (BillList) evt.getSource();
            if (StringUtils.equals("updatedate", fieldName)) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPkId(billList.getFocusRowPkId());
                // other trade types (structured deposits) open the history form, whose preOpenForm picks the layout
                parameter.setFormId("tbo_plinfo_history");

                // Only tradetype of the focused row is read; it decides which history layout
                // replaces the default form id set above.
                DynamicObject bill = QueryServiceHelper.queryOne("tbo_plinfo_history", "tradetype",
                        new QFilter("id", "=", billList.getFocusRowPkId()).toArray());
                // Spot, forward and swaps share one forex history layout, matching the history
                // branch of preOpenForm.
                if (ProductTypeEnum.FOREXSPOT.getId().equals(bill.getString("tradetype"))
                        || ProductTypeEnum.FOREXFORWARD.getId().equals(bill.getString("tradetype"))
                        || ProductTypeEnum.FOREXSWAPS.getId().equals(bill.getString("tradetype"))) {

                    parameter.setFormId("tbo_plinfo_h_forexfwd_l");
                } else if (ProductTypeEnum.FOREXOPTION.getId().equals(bill.getString("tradetype"))) {
                    parameter.setFormId("tbo_pl_h_forexoption_l");
                } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(bill.getString("tradetype"))) {
                    parameter.setFormId("tbo_pl_h_forwrateag_l");
                } else if (ProductTypeEnum.SWAP.getId().equals(bill.getString("tradetype"))) {
                    parameter.setFormId("tbo_plinfo_h_swap_l");
                }
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                final StyleCss css = new StyleCss();
                parameter.getOpenStyle().setInlineStyleCss(css);
                parameter.setBillStatus(BillOperationStatus.EDIT);
                // The "history" action id has no branch of its own in closedCallBack, so closing
                // the detail tab falls into its else branch and refreshes this history list.
                parameter.setCloseCallBack(new CloseCallBack(this, "history"));
                parameter.setCaption(ResManager.loadKDString("浮动损益详情", "PlInfoEdit_0", "tmc-tm-formplugin"));

                this.getView().showForm(parameter);
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Replaces the requested form id with the layout that fits the opened bill's trade type.
        // The entity type decides between history and main layouts. Example: an option bill opened
        // on the history entity gets tbo_pl_h_forexoption_l, and on the main entity it gets
        // tbo_plinfo_forexoption_l.
        super.preOpenForm(e);
        //动态修改显示的表单
        BillShowParameter showParam = (BillShowParameter) e.getFormShowParameter();
        String entityType = showParam.getFormConfig().getEntityTypeId();
        Object pkId = ((BillShowParameter) e.getFormShowParameter()).getPkId();
        // A new bill has no primary key and no stored trade type yet, so the requested layout is
        // kept.
        if (pkId == null) return;
        DynamicObject plBill = QueryServiceHelper.queryOne(entityType, "tradetype", new QFilter("id", "=", pkId).toArray());
        //获取不到损益单，不处理
        if (plBill == null) {
            return;
        }
        String layoutFm = e.getFormShowParameter().getFormId();
        // The same mapping serves both entities; this flag picks the history variant of each
        // layout.
        boolean isHisType = "tbo_plinfo_history".equals(entityType);
        if (ProductTypeEnum.FOREXSPOT.getId().equals(plBill.getString("tradetype"))
                || ProductTypeEnum.FOREXFORWARD.getId().equals(plBill.getString("tradetype"))
                || ProductTypeEnum.FOREXSWAPS.getId().equals(plBill.getString("tradetype"))) {

            layoutFm = isHisType ? "tbo_plinfo_h_forexfwd_l" : "tbo_plinfo_forexfwd_l";
        } else if (ProductTypeEnum.FOREXOPTION.getId().equals(plBill.getString("tradetype"))) {
            layoutFm = isHisType ? "tbo_pl_h_forexoption_l" : "tbo_plinfo_forexoption_l";
        } else if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(plBill.getString("tradetype"))) {
            // Structured deposits use one layout whether or not the entity is the history one.
            layoutFm = "tbo_pl_structdeposit_l";
        } else if (ProductTypeEnum.SWAP.getId().equals(plBill.getString("tradetype"))) {
            layoutFm = isHisType ? "tbo_plinfo_h_swap_l" : "tbo_plinfo_swap_l";
        } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(plBill.getString("tradetype"))) {
            layoutFm = isHisType ? "tbo_pl_h_forwrateag_l" : "tbo_plinfo_forwrateag_l";
        }

        // Trade types matched by no branch keep the form id that was requested.
        e.getFormShowParameter().setFormId(layoutFm);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The date dialog returns a Date. It is passed on as a yyyy-MM-dd option variable, so the
        // reinvoked singleprovision reaches the validation pass of beforeDoOperation. A cancelled
        // dialog returns null and drops to the else branch.
        if ("tbo_select_date_dialog".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Date provisionDate = (Date) closedCallBackEvent.getReturnData();
            OperateOption option = OperateOption.create();
            option.setVariableValue("provisionDate", DateUtils.formatString(provisionDate, "yyyy-MM-dd"));
            this.getView().invokeOperation("singleprovision", option);
        } else {
            // Any other callback, including the closed history detail tab, reloads the history
            // list so that edits made there show up.
            this.refreshHistoryBillList();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The filter listener must exist before the data binds, so the list's first query is
        // already restricted to this bill.
        this.initHistoryBillListFilter();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Editability of the P&L currency depends on the stored history and the bound rest amount,
        // so it can only be decided after binding.
        setEnable_pLCurrency();
    }

    private void setEnable_pLCurrency() {
        boolean isEnable = this.isEnable_pLCurrency();
        this.getView().setEnable(isEnable, "plcurrency");
    }

    private boolean isEnable_pLCurrency() {
        // Starts as editable only when no history snapshot references this bill; any saved
        // snapshot locks the P&L currency.
        boolean isEnable = !QueryServiceHelper.exists("tbo_plinfo_history", new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue()).toArray());
        //远期的损益信息，根据剩余本金判断是否可以修改
        BigDecimal bizRestAmt = (BigDecimal) this.getModel().getValue("bizrestamt");
        // tradetype is dereferenced without a check, so this method expects a bill that already
        // has its trade type set.
        DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
        //远期、掉期、期权没有剩余本金时不可修改
        if ((ProductTypeEnum.FOREXFORWARD.getId().equals(tradeType.getString("id"))
                || ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                || ProductTypeEnum.FOREXOPTION.getId().equals(tradeType.getString("id")))
                && EmptyUtil.isEmpty(bizRestAmt)) {
            isEnable = false;
        }
        //互换类型为rate时，损益币种不能改
        if (isEnable && ProductTypeEnum.SWAP.getId().equals(tradeType.getString("id"))) {
            String swapType = (String) this.getModel().getValue("swaptype");
            if ("rate".equals(swapType)) {
                isEnable = false;
            }
        }
        return isEnable;
    }

    @SuppressWarnings("unchecked")
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only the update date field is vetted here; every other key passes through unchanged.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "updatedate":
                if (e.getValue() != null) {
                    // Collects the dates of all existing snapshots of this bill, with time
                    // truncated, so the client's yyyy-MM-dd string is compared by day.
                    DynamicObjectCollection dateCol = QueryServiceHelper.query("tbo_plinfo_history", "updatedate", new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue()).toArray());
                    Set<Date> existDates = dateCol.stream().map(o -> TcDateUtils.truncateDate(o.getDate("updatedate"))).collect(Collectors.toSet());
                    if (existDates.contains(TcDateUtils.stringToDate((String) e.getValue(), "yyyy-MM-dd"))) {
                        // Cancelling keeps the duplicate date out of the model, and updateView
                        // redraws the field with the value still held in the model.
                        e.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("该日期已存在浮动损益数据，请重新选择。", "PlInfoEdit_1", "tmc-tm-formplugin"));
                        this.getView().updateView("updatedate");
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Runs first, so any edit on a record that was deleted elsewhere throws before values are
        // recomputed.
        aliveValidate();
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "floatplamt":
            case "exrate_local": {
                // A change of either input recomputes the local-currency P&L; setLocalInfo reaches
                // this branch indirectly when it sets exrate_local.
                this.calFloatPlLocalAmt();
                break;
            }
            case "plcurrency": {
                //损益币种不允许修改时直接报错
                boolean isEnable = this.isEnable_pLCurrency();
                if (!isEnable) {
                    throw new KDBizException(ResManager.loadKDString("当前损益单据的损益币种不允许修改。", "PlInfoEdit_2", "tmc-tm-formplugin"));
                }
                // Sets exrate_local through the model, which fires propertyChanged again and
                // recomputes floatpllocalamt.
                this.setLocalInfo();
                break;
            }
            case "forexquote":
                this.setLocalInfo();
                break;
            case "updatedate":
                // 取汇率失败时回退更新日期，并跳过由回退再次触发的属性改变
                String traceId = RequestContext.get().getTraceId();
                if (ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT.equals(this.getView().getPageCache().get(traceId)))
                    break;
                try {
                    this.setLocalInfo();
                } catch (Exception ex) {
                    if (EmptyUtil.isNoEmpty(traceId)) {
                        this.getView().getPageCache().put(traceId, ParamKeyConst.SKIP_PROPERTY_CHANGED_EVENT);
                        // Restoring the old date re-enters this case; the cached marker then makes
                        // that second pass break before fetching a rate again.
                        this.getModel().setValue("updatedate", e.getChangeSet()[0].getOldValue());
                        this.getView().showErrorNotification(ex.getMessage());
                        logger.error(ex);
                        break;
                    } else {
                        throw ex;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Guards every operation against acting on a record that was deleted elsewhere.
        aliveValidate();
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Applies only when saving a history snapshot that has an org; checkPermission must return
        // exactly 1 for the save to continue.
        if ("save".equals(op.getOperateKey()) &&
                "tbo_plinfo_history".equals(this.getView().getFormShowParameter().getFormConfig().getEntityTypeId())
                && this.getModel().getValue("org") != null) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", org.getLong("id"), "tm", "tbo_plinfo", "0=KX5+QVF5+R") != 1) {
                throw new KDBizException(ResManager.loadKDString("无“损益信息”的“保存”权限，请联系管理员。", "PlInfoEdit_22", "tmc-tm-formplugin"));
            }
        }

        if (op.getOperateKey().equals(DELETE_HISTORY)) {
            BillList historyBillList = (BillList) this.getControl("historybilllist");
            if (EmptyUtil.isEmpty(historyBillList.getSelectedRows())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的数据。", "PlInfoEdit_3", "tmc-tm-formplugin"));
                args.setCancel(true);
            }
        }
        if (op.getOperateKey().equals(VIEW_HISTORY_LIST)) {
            BillList historyBillList = (BillList) this.getControl("historybilllist");
            // queryBillDataCount counts rows under the list's current filter, which is this bill's
            // snapshots.
            if (historyBillList.queryBillDataCount() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无历史数据。", "PlInfoEdit_4", "tmc-tm-formplugin"));
                args.setCancel(true);
            }
        }

        if (op.getOperateKey().equals("refresh")) {
            // Unsaved bills have no id and skip the check; saved ones must still exist in
            // tbo_plinfo before the refresh reloads them.
            Long id = (Long) this.getModel().getValue("id");
            if (!EmptyUtil.isEmpty(id)) {
                QFilter qfilter = new QFilter("id", "=", id);
                if (!TmcDataServiceHelper.exists("tbo_plinfo", qfilter.toArray())) {
                    throw new TmcBizException(TmcErrorCode.COMMON,
                            new String[]{ResManager.loadKDString("您要读取的损益信息数据在系统中不存在，可能已经被删除。", "PlInfoEdit_5", "tmc-tm-formplugin")});
                }
            }
        }

        // singleprovision runs in up to three passes: no provisionDate opens the date dialog,
        // provisionDate without validate_finished validates, and validate_finished skips straight
        // to execution.
        if (op.getOperateKey().equals("singleprovision")) {
            DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
            DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
            //外汇即期不进行计提;外汇掉期近端（远端）为即期
            if (ProductTypeEnum.FOREXSPOT.getId().equals(tradeType.getString("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("外汇即期，无需进行损益计提。"
                        , "PlInfoEdit_6", "tmc-tm-formplugin"));
                args.setCancel(true);
                return;
            } else if (ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                    && ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.get("swaptype"))
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                    && ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradeBill.get("swaptype"))
                    && "isnear".equals(this.getModel().getValue("swapdir"))) {
                this.getView().showTipNotification(ResManager.loadKDString("外汇掉期近端（远端）为即期，无需进行损益计提。"
                        , "PlInfoEdit_7", "tmc-tm-formplugin"));
                args.setCancel(true);
                return;
            }
            if (!op.getOption().containsVariable("provisionDate")) {
                //尚未选择计提日，先弹出计提日选择框
                args.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tbo_select_date_dialog");
                String caption = ResManager.loadKDString("损益计提", "PlInfoEdit_8", "tmc-tm-formplugin");
                showParameter.setCaption(caption);
                showParameter.setCustomParam("date_title", ResManager.loadKDString("计提日", "PlInfoEdit_9", "tmc-tm-formplugin"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                CloseCallBack closeCallBack = new CloseCallBack(this, "tbo_select_date_dialog");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if (!op.getOption().containsVariable("validate_finished")) {
                String provisionDateStr = op.getOption().getVariableValue("provisionDate");
                Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
                Date bizDate = (Date) this.getModel().getValue("tradebizdate");

                //计提日不能早于交易日
                if (bizDate != null && provisionDate.compareTo(bizDate) < 0) {
                    throw new KDBizException(ResManager.loadKDString("计提日小于交易日，请重新选择。", "PlInfoEdit_10", "tmc-tm-formplugin"));
                }

                //校验损益计提
                if (QueryServiceHelper.exists("tbo_pl_provision",
                        new QFilter("provisiondate", "=", provisionDate).and("entryentity.plinfo.plbill", "=", this.getModel().getDataEntity().getPkValue()).toArray())) {
                    throw new KDBizException(ResManager.loadKDString("该日期已发生过损益计提，请重新选择。", "PlInfoEdit_11", "tmc-tm-formplugin"));
                }

                // When the snapshot for the date already exists, nothing is cancelled and the
                // operation proceeds to afterDoOperation.
                if (!QueryServiceHelper.exists("tbo_plinfo_history",
                        new QFilter("plbill", "=", this.getModel().getValue("id"))
                                .and("updatedate", "=", provisionDate).toArray())) {
                    args.setCancel(true);
                    // confirmCallBack receives no operation option, so the date is parked in the
                    // page cache for autoGenPl and the reinvocation.
                    this.getView().getPageCache().put("provisionDate", provisionDateStr);
                    this.getView().showConfirm(ResManager.loadKDString("不存在%s日期的浮动损益的交易，是否自动生成该日浮动损益？"
                            , "PlInfoEdit_12", "tmc-tm-formplugin", provisionDateStr),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("singleprovision", this));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String operateKey = args.getOperateKey();
        AbstractOperate op = (AbstractOperate) args.getSource();

        if ("traceplprovision".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // Gathers all history snapshot ids of this bill; provision entries reference
            // snapshots, not the bill itself.
            DynamicObjectCollection plInfoHistoryCol = QueryServiceHelper.query("tbo_plinfo_history", "id,org",
                    new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue()).toArray());
            Object[] ids = plInfoHistoryCol.stream().map(o -> o.get("id")).toArray();
            // The empty check also guarantees that get(0) below has a row to read the org from.
            if (EmptyUtil.isEmpty(ids) || !QueryServiceHelper.exists("tbo_pl_provision", new QFilter("entryentity.plinfo", "in", ids).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("该损益单尚未进行损益计提，请重新选择。", "PlInfoEdit_13", "tmc-tm-formplugin"));
                return;
            }
            ListShowParameter parameter = ShowFormHelper.createShowListForm("tbo_pl_provision", true, 0, false);
            parameter.getListFilterParameter().getQFilters().add(new QFilter("entryentity.plinfo", "in", ids));
            // The org of the first snapshot is passed to the provision list as orgId.
            parameter.getCustomParams().put("orgId", plInfoHistoryCol.get(0).getString("org"));
            this.getView().showForm(parameter);
        }
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // A save can change the history and rest amount, so the list and the currency lock are
            // both refreshed.
            this.refreshHistoryBillList();
            this.setEnable_pLCurrency();
        }

        if (REFRESH_FQ.equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.setLocalInfo();
        }
        if (DELETE_HISTORY.equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The operation itself only opens the confirm; deletion happens in confirmCallBack
            // when the user agrees.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_HISTORY, this);
            this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "PlInfoEdit_14", "tmc-tm-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
        DynamicObject tradetype = (DynamicObject) this.getModel().getValue("tradetype");
        String tradetypeId = tradetype.getString("id");
        // Maps the trade type to its history list entity; types with no branch, such as structured
        // deposits, keep tbo_plinfo_history.
        if (VIEW_HISTORY_LIST.equals(operateKey) && args.getOperationResult().isSuccess()) {
            String entity = "tbo_plinfo_history";
            if (ProductTypeEnum.SWAP.getId().equals(tradetypeId)) {
                entity = "tbo_plinfo_h_swap_l";
            } else if (ProductTypeEnum.FORWRATEAGREE.getId().equals(tradetypeId)) {
                entity = "tbo_pl_h_forwrateag_l";
            } else if (ProductTypeEnum.FOREXOPTION.getId().equals(tradetypeId)) {
                entity = "tbo_pl_h_forexoption_l";
            } else if (ProductTypeEnum.FOREXSPOT.getId().equals(tradetypeId)
                    || ProductTypeEnum.FOREXFORWARD.getId().equals(tradetypeId)
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(tradetypeId)) {
                entity = "tbo_plinfo_h_forexfwd_l";
            }

            ListShowParameter param = ShowFormHelper.createShowListForm(entity, true, 0, false);
            ListFilterParameter filterParameter = new ListFilterParameter();
            // Restricts the opened list to snapshots of this bill.
            filterParameter.setFilter(new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue()));
            param.setCaption(ResManager.loadKDString("浮动损益历史数据", "PlInfoEdit_15", "tmc-tm-formplugin"));
            param.setListFilterParameter(filterParameter);
            this.getView().showForm(param);
        }

        if ("calculate".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // The calculate operation reports skipped cases as a JSON message keyed by the reason;
            // an empty message means snapshots were written.
            String message = args.getOperationResult().getValidateResult().getMessage();
            if (EmptyUtil.isNoEmpty(message)) {
                // The notice names today's date, which is the date shown for either skip reason.
                String currentDateStr = DateUtils.formatString(new Date(), "yyyy-MM-dd");
                JSONObject messageJson = JSONObject.parseObject(message);
                if (messageJson.containsKey("already_provision_bills")) {
                    this.getView().showTipNotification(ResManager.loadKDString("%s已操作损益计提，无法更新浮动损益。", "PlInfoEdit_16", "tmc-tm-formplugin", currentDateStr));
                } else if (messageJson.containsKey("already_exist_bills")) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在%s日的浮动损益，更新跳过。", "PlInfoEdit_17", "tmc-tm-formplugin", currentDateStr));
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新浮动损益成功！", "PlInfoEdit_18", "tmc-tm-formplugin"));
                // Reloads the bill so that the values written by calculate appear on the form.
                this.getView().invokeOperation("refresh");
            }
        }

        if ("singleprovision".equals(operateKey) && args.getOperationResult().isSuccess()) {
            String provisionDateStr = op.getOption().getVariableValue("provisionDate");
            Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
            // Loads the snapshot for the provision date together with the provision fields;
            // absence means no P&L exists for that day yet.
            DynamicObject plBill = BusinessDataServiceHelper.loadSingle("tbo_plinfo_history",
                    "plbill,billno,org,buycurrency,sellcurrency,plcurrency,localcurrency,tradebill,tradetype,floatplamt,voucher_pl,floatpllocalamt,provision,plprovisioninfo,plprovisioncurrency,plprovisionamt,plcalcmethod",
                    new QFilter("plbill", "in", this.getModel().getDataEntity().getPkValue()).and("updatedate", "=", provisionDate).toArray());
            if (plBill == null) {
                throw new KDBizException(ResManager.loadKDString("请先生成今日浮动损益，再进行计提操作。", "PlInfoEdit_19", "tmc-tm-formplugin"));
            }

            DynamicObject currency = plBill.getDynamicObject("localcurrency");
            BigDecimal amount = plBill.getBigDecimal("floatplamt");
            //浮动金额按本位币精度处理
            int precision = currency.getInt("amtprecision");
            // The rounded amount is used only to test for zero. Example: floatplamt 0.004 with
            // local precision 2 becomes 0.00, so no provision is built; 12.345 becomes 12.35 and
            // passes.
            BigDecimal newAmount = amount.setScale(precision, RoundingMode.HALF_UP);

            DynamicObject pl = plBill.getDynamicObject("plbill");
            // The zero check is skipped when the snapshot carries no plbill reference.
            if (pl != null && newAmount.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("损益单%s的浮动损益为0，无法生成计提单。", "PlInfoEdit_20", "tmc-tm-formplugin", pl.getString("billno")));
                return;
            }

            DynamicObject plProvisionBill = PlProvisionHelper.buildPlProvisionBill(provisionDate, new DynamicObject[]{plBill});

            // The provision bill is saved before its id is read below to open it; the snapshot is
            // saved after it.
            SaveServiceHelper.save(new DynamicObject[]{plProvisionBill});
            SaveServiceHelper.save(new DynamicObject[]{plBill});

            BillShowParameter param = new BillShowParameter();
            param.setFormId("tbo_pl_provision");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPkId(plProvisionBill.get("id"));
            this.getView().showForm(param);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (DELETE_HISTORY.equals(messageBoxClosedEvent.getCallBackId())) {
            // Proceeds only on a Yes result; any other button leaves the history untouched.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                BillList historyBillList = (BillList) this.getControl("historybilllist");
                @SuppressWarnings("unchecked")
                Set<Object> selectedRowIds = historyBillList.getSelectedRows().stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
                //批量删除选中的历史损益
                if (EmptyUtil.isNoEmpty(selectedRowIds)) {
                    DynamicObject[] deleteRows = BusinessDataServiceHelper.load(selectedRowIds.toArray(), EntityMetadataCache.getDataEntityType("tbo_plinfo_history"));
                    // Deleting through the delete operation applies that operation's validations
                    // instead of removing rows directly.
                    OperationResult result = OperationServiceHelper.executeOperate("delete", "tbo_plinfo_history", deleteRows, OperateOption.create());
                    if (result.isSuccess()) {
                        this.refreshHistoryBillList();
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "PlInfoEdit_21", "tmc-tm-formplugin"));
                        historyBillList.clearSelection();
                        // Removing snapshots can lift the history lock, so the currency field's
                        // state is recomputed.
                        this.setEnable_pLCurrency();
                    } else {
                        StringBuilder strBuilder = new StringBuilder();
                        // Collects each validation error message on its own line; when there are
                        // none, the operation's overall message is shown instead.
                        if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
                            for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                                for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                                    strBuilder.append(operateErrorInfo.getMessage());
                                    strBuilder.append("\n");
                                }
                            }
                        }
                        if (strBuilder.length() == 0) {
                            strBuilder.append(result.getMessage());
                        }
                        this.getView().showErrorNotification(strBuilder.toString());
                    }
                }
            }
        }

        if (StringUtils.equals("singleprovision", messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            // autoGenPl throws on failure, which stops the flow before the operation is reinvoked.
            this.autoGenPl();
            OperateOption option = OperateOption.create();
            String provisionDateStr = this.getView().getPageCache().get("provisionDate");
            option.setVariableValue("provisionDate", provisionDateStr);
            // validate_finished makes beforeDoOperation skip its validation pass, so the confirm
            // is not asked again.
            option.setVariableValue("validate_finished", "true");
            this.getView().invokeOperation("singleprovision", option);
        }
    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        // Each handled field cancels the default detail view and opens the source record read-only
        // in a new main tab.
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();

        String key = source.getKey();
        if ("tradebill".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
            // Matched by trade type number against the enum value, not by id as elsewhere; types
            // with no branch open the generic tm_trade form.
            String number = tradeType.getString("number");
            String formid = "tm_trade";
            if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)) {
                formid = "tm_forex_l";
            } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)) {
                formid = "tm_forex_forward_l";
            } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
                formid = "tm_forex_swaps_l";
            } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
                formid = "tm_forex_options_l";
            } else if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number)) {
                formid = "tm_structdeposit_l";
            } else if (ProductTypeEnum.SWAP.getValue().equals(number)) {
                formid = "tm_rateswap_l";
            } else if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)) {
                formid = "tm_forwrateagree_l";
            }
            billShowParameter.setFormId(formid);
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        } else if ("forexquote".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        } else if ("yieldcurve".equals(key) || "payyields".equals(key) || "recyields".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_yieldline");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    private void refreshHistoryBillList() {
        // On every call, adds a listener that restricts rows to this bill's snapshots, then
        // reloads the list.
        BillList historyBillList = this.getControl("historybilllist");
        if (historyBillList == null) return;
        historyBillList.addSetFilterListener(evt -> {
            QFilter sourceIdFilter = new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue());
            evt.getQFilters().add(sourceIdFilter);
        });
        historyBillList.refreshData();
    }

    private void setLocalInfo() {
        logger.info("PlInfoEdit.setLocalInfo");
        // Spot trades return at once, leaving the local rate and quote as they are.
        DynamicObject tradeType = (DynamicObject) this.getModel().getValue("tradetype");
        String number = tradeType.getString("number");
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)) {
            return;
        }
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
        Date updateDate = (Date) this.getModel().getValue("updatedate");
        DynamicObject forexQuote = (DynamicObject) this.getModel().getValue("forexquote");
        // Needs P&L currency, local currency and a quote source; every type except structured
        // deposits also needs an update date.
        if (!EmptyUtil.isAnyoneEmpty(plCurrency, localCurrency, forexQuote)
                && (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number)
                || (!ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number) && EmptyUtil.isNoEmpty(updateDate)))) {

            if (localCurrency.getLong("id") != plCurrency.getLong("id")) {
                // Builds the pair as "P&L/local" from trimmed currency numbers and asks for the
                // quote on the update date.
                String pl_local_fq = plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim();
                ForexQuoteInfo pl_local_fqInfo = MarketDataServiceHelper.getForexQuoteInfo(forexQuote.getLong("id"), pl_local_fq, updateDate, null);
                DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");

                // The exratedir parameter of the trade's org decides which side of the quote is
                // used.
                String exRateDir = TmcParameterHelper.getAppStringParameter(TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir");
                BigDecimal exRate;
                if (ExRateDirEnum.MIDDLE_PRICE.getValue().equals(exRateDir)) {
                    exRate = pl_local_fqInfo.getMiddleprice();
                } else {
                    // Buy price when the returned pair has the P&L currency as its base, sell
                    // price when the service returned the inverse pair.
                    if (plCurrency.getString("number").equals(pl_local_fqInfo.getFxquote().split("/")[0])) {
                        exRate = pl_local_fqInfo.getBuyPrice();
                    } else {
                        exRate = pl_local_fqInfo.getSellPrice();
                    }
                }

                //设置报价不触发属性改变事件
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "fxquote_local", pl_local_fqInfo.getFxquote());
                // Setting the rate fires propertyChanged, which recomputes floatpllocalamt, so
                // fxquote_local must already hold the new pair at this point.
                this.getModel().setValue("exrate_local", exRate);
                // Issue time is copied only on the main entity and only for structured deposits.
                if ("tbo_plinfo".equals(this.getModel().getDataEntityType().getName()) && ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(number)) {
                    this.getModel().setValue("issuedate_local", pl_local_fqInfo.getIssuetime());
                }
            } else {
                //损益币种即本位币时，汇率置为0
                this.getModel().setValue("exrate_local", BigDecimal.ZERO);
            }
        } else {
            // Missing inputs also reset the rate to zero, which makes calFloatPlLocalAmt yield
            // zero in the divide branch.
            this.getModel().setValue("exrate_local", BigDecimal.ZERO);
        }
    }

    /**
     * 计算折本位币浮动损益
     */
    private void calFloatPlLocalAmt() {
        logger.info("PlInfoEdit.calFloatPlLocalAmt");
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
        // localcurrency is dereferenced without a check, so a local currency is required before
        // this runs.
        Long localCurrencyId = localCurrency.getLong("id");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        String fxquote_local = (String) this.getModel().getValue("fxquote_local");
        // Runs only when a quote pair and P&L currency exist and differ from local currency;
        // otherwise floatpllocalamt is left as it is.
        if (!EmptyUtil.isAnyoneEmpty(fxquote_local, plCurrency) && !localCurrencyId.equals(plCurrency.getLong("id"))) {
            BigDecimal exrate_local = (BigDecimal) this.getModel().getValue("exrate_local");
            //浮动金额
            BigDecimal floatPlAmt = (BigDecimal) this.getModel().getValue("floatplamt");
            BigDecimal floatPlLocalAmt;
            // Example: for pair X/Y with P&L in X, 100 × 7.1 = 710; for pair Y/X it is 100 / 7.1 =
            // 14.0845070423 at ten decimals, HALF_UP.
            if (plCurrency.getString("number").equals(fxquote_local.split("/")[0])) {
                //浮动金额*折算汇率
                floatPlLocalAmt = floatPlAmt.multiply(exrate_local);
            } else {
                // A zero rate yields zero instead of letting divide throw ArithmeticException.
                if (BigDecimal.ZERO.compareTo(exrate_local) == 0) {
                    floatPlLocalAmt = BigDecimal.ZERO;
                } else {
                    floatPlLocalAmt = floatPlAmt.divide(exrate_local, 10, RoundingMode.HALF_UP);
                }
            }
            logger.info("计算折本位币浮动损益：浮动损益：{}；折算汇率：{}；折本位币浮动损益：{}", floatPlAmt.toPlainString(), exrate_local.toPlainString(), floatPlLocalAmt.toPlainString());
            this.getModel().setValue("floatpllocalamt", floatPlLocalAmt);
        }
    }

    private void initHistoryBillListFilter() {
        BillList historyBillList = (BillList) this.getControl("historybilllist");
        if (historyBillList == null) return;
        // The filter reads the primary key when the list queries, so it always follows the bill
        // that is currently loaded.
        historyBillList.addSetFilterListener(evt -> {
            QFilter sourceIdFilter = new QFilter("plbill", "=", this.getModel().getDataEntity().getPkValue());
            evt.getQFilters().add(sourceIdFilter);
        });
    }

    @SuppressWarnings("unchecked")
    private void autoGenPl() {
        // Reads the date that beforeDoOperation parked in the page cache before showing the
        // confirm.
        String provisionDateStr = this.getView().getPageCache().get("provisionDate");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tbo_plinfo");
        // Loads the saved bill from the database, so calculate works on stored data, not on
        // unsaved form edits.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), entityType);
        OperateOption op = OperateOption.create();
        op.setVariableValue("updatedate", provisionDateStr);
        // Runs calculate for the provision date only, through the updatedate option variable.
        OperationResult result = OperationServiceHelper.executeOperate("calculate", "tbo_plinfo", new DynamicObject[]{bill}, op);
        if (!result.isSuccess()) {
            StringBuilder strBuilder = new StringBuilder();
            // Gathers every validation message, one per line, and falls back to the result
            // message, so the thrown error always carries text.
            if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
                for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                    for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                        strBuilder.append(operateErrorInfo.getMessage());
                        strBuilder.append("\n");
                    }
                }
            }
            if (strBuilder.length() == 0) {
                strBuilder.append(result.getMessage());
            }
            throw new KDBizException(strBuilder.toString());
        }
    }

    /**
     * 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Rejects clicks on a record that was deleted elsewhere.
        aliveValidate();
        String fieldName = evt.getFieldName();
        //打开所选历史损益关联的计提单
        if ("plprovisioninfo_billno".equals(fieldName)) {
            BillList historyBillList = (BillList) this.getControl("historybilllist");
            // Uses the list's current selected row to find the snapshot, then opens its linked
            // provision bill read from plprovisioninfo.
            Object primaryKeyValue = historyBillList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject currentPlRow = QueryServiceHelper.queryOne("tbo_plinfo_history", "plprovisioninfo", new QFilter("id", "=", primaryKeyValue).toArray());
            BillShowParameter param = new BillShowParameter();
            param.setFormId("tbo_pl_provision");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPkId(currentPlRow.get("plprovisioninfo"));
            this.getView().showForm(param);
        }
    }

    private void aliveValidate() {
        // Unsaved bills have no primary key and skip the check; saved ones must still exist in
        // their own entity.
        if (EmptyUtil.isNoEmpty(this.getModel().getDataEntity().getPkValue())) {
            // Checks existence by entity name and primary key, so both the main and history
            // entities are covered.
            if (!QueryServiceHelper.exists(this.getModel().getDataEntity().getDataEntityType().getName(), this.getModel().getDataEntity().getPkValue())) {
                throw new KDBizException(ResManager.loadKDString("数据已不存在，请刷新页面。", "PlInfoEdit_23", "tmc-tm-formplugin"));
            }
        }
    }
}
