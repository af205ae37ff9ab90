/*
 * Drives a staged profit-and-loss provision flow on the P&L bill list, plus a trace action. For
 * singleprovision and batchprovision, beforeDoOperation cancels the first toolbar call, validates
 * the selection and opens a date dialog. closedCallBack checks the date and re-invokes the same
 * operation with a stage flag. That pass may offer to run the calculate operation for bills
 * lacking a history row on the date, then re-invokes once more. Once an uncancelled pass succeeds,
 * afterDoOperation builds and saves provision bills from that date's history rows and opens them.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.model.OpConfirmDialogInfo;
import kd.tmc.tbo.formplugin.common.helper.Validator;
import kd.tmc.tbo.formplugin.pnl.common.PlProvisionHelper;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

/**
 * 损益单列表损益计提插件
 */
public class PlInfoProvisionList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(PlInfoProvisionList.class);
    /**
     * Name of the OperateOption variable that tells beforeDoOperation which pass it is handling;
     * it is absent on the first call from the toolbar.
     */
    private static final String VALIDATE_FLAG = "validateFlag";
    /**
     * Set by closedCallBack after the date dialog returns and validateProvisionDate passes;
     * beforeDoOperation then checks for missing history rows.
     */
    private static final String TRADE_VALIDATE_FINISHED = "tradeValidateFinished";
    /**
     * Set only after autoGenPl has run; beforeDoOperation lets a pass with this value through
     * without further checks.
     */
    private static final String VALIDATE_FINISHED = "validateFinished";
    /**
     * Callback ids come in pairs, and the suffix records the operation that opened the dialog, so
     * closedCallBack knows whether to re-invoke singleprovision or batchprovision.
     */
    private static final String AUTO_GEN_PL_DIALOG = "autoGenPlDialog";
    private static final String AUTO_GEN_PL_DIALOG_OPEN_BY_BATCH_PROVISION = "autoGenPlDialogOpenByBatchProvision";
    private static final String PL_PROVISION_DATE_FORM = "plProvisionDateForm";
    private static final String PL_PROVISION_DATE_FORM_OPEN_BY_BATCH_PROVISION = "plProvisionDateFormOpenByBatchProvision";

    /**
     * Handles up to three passes of the same provision operation, told apart by the validateFlag
     * variable: none, tradeValidateFinished and validateFinished. Operation keys other than the
     * two provision keys are left untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "singleprovision":
            case "batchprovision": {
                // The same source object as formOperate, cast to AbstractOperate to reach its
                // OperateOption, where closedCallBack stores the flag and the date.
                AbstractOperate op = (AbstractOperate) args.getSource();
                String validateFlag = null;
                if (op.getOption().containsVariable(VALIDATE_FLAG)) {
                    validateFlag = op.getOption().getVariableValue(VALIDATE_FLAG);
                }

                // On the first call from the toolbar there is no flag. The operation is always
                // cancelled here, and validateSelectedBills ends by opening the date dialog,
                // whose close re-invokes the operation with tradeValidateFinished.
                if (EmptyUtil.isEmpty(validateFlag)) {
                    args.setCancel(true);
                    validateSelectedBills(operateKey);
                } else if (TRADE_VALIDATE_FINISHED.equals(validateFlag)) {
                    String provisionDateStr = op.getOption().getVariableValue("provisionDate");
                    // The date travels as yyyy-MM-dd text, the format closedCallBack writes it in.
                    Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
                    // This stage is reached only after the date passed validateProvisionDate.
                    // It asks which selected bills have no history row for that date, and the
                    // operation continues unchanged only when there are none.
                    Set<Object> noPlDataIds = getBillsWithoutPlOnDate(provisionDate);
                    if (EmptyUtil.isNoEmpty(noPlDataIds)) {
                        // Cancelling here means provisioning resumes only if the user confirms the
                        // dialog; closing it without confirming ends the flow.
                        args.setCancel(true);
                        // 判断是否有所选据未生成损益计算单,若存在则打开对话框由用户自行选择是否自动生成
                        this.getView().getPageCache().put("provisionDate", provisionDateStr);
                        // The callback id records which operation to re-invoke once the confirm
                        // dialog closes.
                        String callBackId = "singleprovision".equals(operateKey)
                                ? AUTO_GEN_PL_DIALOG : AUTO_GEN_PL_DIALOG_OPEN_BY_BATCH_PROVISION;

                        // noPlDataIds holds tbo_plinfo primary keys, so the lookup matches on id
                        // and fetches only what the dialog displays.
                        DynamicObjectCollection plBills = QueryServiceHelper.query("tbo_plinfo", "billno,tradebill.number",
                                new QFilter("id", QCP.in, noPlDataIds).toArray());
                        // 准备损益单列表
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("tbo_op_confirm_dialog");
                        String tipText = ResManager.loadKDString("下列损益单没有生成 %s 日的浮动损益，是否自动生成？", "PlInfoProvisionList_0",
                                "tmc-tm-formplugin", provisionDateStr);
                        // Each column pairs a key with its header; the keys must match those used
                        // in every row map below, billNo and tradeNo, or the cells stay empty.
                        List<String[]> columns = new ArrayList<>(1);
                        columns.add(new String[]{"billNo", ResManager.loadKDString("损益单号", "PlInfoProvisionList_1",
                                "tmc-tm-formplugin")});
                        columns.add(new String[]{"tradeNo", ResManager.loadKDString("交易号", "PlInfoProvisionList_2",
                                "tmc-tm-formplugin")});
                        List<Map<String, String>> data = new ArrayList<>(8);
                        for (DynamicObject plBill : plBills) {
                            Map<String, String> rowMap = new HashMap<>(1);
                            rowMap.put("billNo", plBill.getString("billno"));
                            rowMap.put("tradeNo", plBill.getString("tradebill.number"));
                            data.add(rowMap);
                        }
                        OpConfirmDialogInfo dialogInfo = new OpConfirmDialogInfo(tipText, columns, data);
                        showParameter.setCustomParam("dialogInfo", dialogInfo);
                        showParameter.setCaption(ResManager.loadKDString("操作确认", "PlInfoProvisionList_3",
                                "tmc-tm-formplugin"));
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setStatus(OperationStatus.VIEW);
                        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
                        showParameter.setCloseCallBack(closeCallBack);
                        this.getView().showForm(showParameter);
                    }
                } else if (!VALIDATE_FINISHED.equals(validateFlag)) {
                    throw new KDBizException("unKnown validateFlag : " + validateFlag);
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts only on a successful operation. For the two provision keys, that can happen only on a
     * pass beforeDoOperation did not cancel, so the provisionDate variable is set. Each branch
     * re-reads the history rows of that date for the current selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // 操作成功则打开损益计提页面
        if ("singleprovision".equals(operateKey) && opResult.isSuccess()) {
            String provisionDateStr = op.getOption().getVariableValue("provisionDate");
            Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
            // Throws a KDBizException when no history row matches the selection and date, so the
            // loop below never runs on an empty array.
            DynamicObject[] plBills = queryHistoryFloatPlBills(provisionDate);
            List<DynamicObject> plProvisionBills = new ArrayList<>(1);
            List<String> tipRows = new ArrayList<>(1);
            // Single mode builds one provision bill per history row, skipping rows whose amount
            // rounds to zero.
            for (DynamicObject plBill : plBills) {
                DynamicObject currency = plBill.getDynamicObject("localcurrency");
                BigDecimal amount = plBill.getBigDecimal("floatplamt");
                int precision = currency.getInt("amtprecision");
                // The amount is rounded to the local currency's precision before the zero test.
                // For example, with precision 2, 0.004 becomes 0.00 and is skipped, while 0.005
                // becomes 0.01 and is provisioned.
                BigDecimal newAmount = amount.setScale(precision, RoundingMode.HALF_UP);
                if (newAmount.compareTo(BigDecimal.ZERO) == 0) {
                    DynamicObject pl = plBill.getDynamicObject("plbill");
                    // At most 100 tip lines are collected, matching the 100-row selection limit of
                    // single mode; a zero row without a linked plbill adds no line.
                    if (pl != null && tipRows.size() < 100) {
                        tipRows.add(ResManager.loadKDString("损益单%s的浮动损益为0，无法生成计提单。", "PlInfoProvisionList_4",
                                "tmc-tm-formplugin", pl.getString("billno")));
                    }
                } else {
                    DynamicObject plProvisionBill = PlProvisionHelper.buildPlProvisionBill(provisionDate,
                            new DynamicObject[]{plBill});
                    plProvisionBills.add(plProvisionBill);
                }
            }
            // 提示浮动损益为0的损益单
            if (tipRows.size() > 0) {
                this.getView().showTipNotification(String.join("\n", tipRows));
            }
            // 生成计提清单
            if (plProvisionBills.size() > 0) {
                // Provision bills are saved first, then the history rows. The history rows are
                // saved only when at least one provision bill was built, and then all of them are
                // saved, zero-amount rows included.
                SaveServiceHelper.save(plProvisionBills.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(plBills);
            }
            // 打开计提单
            if (plProvisionBills.size() == 1) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("tbo_pl_provision");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setPkId(plProvisionBills.get(0).get("id"));
                this.getView().showForm(param);
            } else if (plProvisionBills.size() > 1) {
                // The ids are read after the save above, from the same objects that were saved.
                Object[] ids = plProvisionBills.stream().map(o -> o.get("id")).toArray();
                ListShowParameter parameter = ShowFormHelper.createShowListForm(
                        "tbo_pl_provision", true, 0, false);
                parameter.getListFilterParameter().getQFilters().add(
                        new QFilter("id", QCP.in, ids));
                this.getView().showForm(parameter);
            }
        }

        // Batch mode builds a single provision bill from every history row of the date, with no
        // zero-amount filter, and opens it in a new tab.
        if ("batchprovision".equals(operateKey) && opResult.isSuccess()) {
            String provisionDateStr = op.getOption().getVariableValue("provisionDate");
            Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
            DynamicObject[] plBills = queryHistoryFloatPlBills(provisionDate);
            // All rows go into one bill, which is why validateSelectedBills requires the bills to
            // share the trade org, the P&L currency and the local currency in batch mode.
            DynamicObject plProvisionBill = PlProvisionHelper.buildPlProvisionBill(provisionDate, plBills);
            SaveServiceHelper.save(new DynamicObject[]{plProvisionBill});
            SaveServiceHelper.save(plBills);

            // 打开计提单
            BillShowParameter param = new BillShowParameter();
            param.setFormId("tbo_pl_provision");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setPkId(plProvisionBill.get("id"));
            this.getView().showForm(param);
        }

        // Trace opens the provision bills whose entries reference any history row of the selected
        // P&L bill.
        if ("traceplprovision".equals(operateKey) && opResult.isSuccess()) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Only one row may be selected; more than one shows a tip and stops.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "PlInfoProvisionList_5",
                        "tmc-tm-formplugin"));
                return;
            }
            // History rows link a P&L bill to provision entries, so the selected bill's history
            // ids are collected first and used as the filter.
            DynamicObjectCollection plInfoHistoryCol = QueryServiceHelper.query(
                    "tbo_plinfo_history", "id,org",
                    new QFilter("plbill", QCP.equals, selectedRows.get(0).getPrimaryKeyValue()).toArray());
            Object[] ids = plInfoHistoryCol.stream().map(o -> o.get("id")).toArray();
            // The order matters: an empty id list short-circuits before the exists query and shows
            // the same tip as a bill with no provision.
            if (EmptyUtil.isEmpty(ids) || !QueryServiceHelper.exists("tbo_pl_provision",
                    new QFilter("entryentity.plinfo", QCP.in, ids).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("该损益单尚未进行损益计提，请重新选择。", "PlInfoProvisionList_6",
                        "tmc-tm-formplugin"));
                return;
            }
            ListShowParameter parameter = ShowFormHelper.createShowListForm(
                    "tbo_pl_provision", true, 0, false);
            parameter.getListFilterParameter().getQFilters().add(
                    new QFilter("entryentity.plinfo", QCP.in, ids));
            // The org of the first history row is passed to the list as the orgId custom
            // parameter.
            parameter.getCustomParams().put("orgId", plInfoHistoryCol.get(0).getString("org"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Loads, as full entity objects, the history rows of the selected bills whose updatedate
     * equals the provision date; afterDoOperation later saves these same objects back. An empty
     * result throws instead of returning an empty array, so callers never receive zero rows.
     */
    private  DynamicObject[] queryHistoryFloatPlBills(Date provisionDate) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        DynamicObject[] plBills = BusinessDataServiceHelper.load("tbo_plinfo_history",
                "plbill,billno,org,buycurrency,sellcurrency,plcurrency,localcurrency,tradebill,tradetype,floatplamt" +
                        ",voucher_pl,floatpllocalamt,provision,plprovisioninfo,plprovisioncurrency,plprovisionamt," +
                        "plcalcmethod",
                new QFilter("plbill", QCP.in, selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet()))
                        .and("updatedate", QCP.equals, provisionDate).toArray());
        if (EmptyUtil.isEmpty(plBills)) {
            throw new KDBizException(ResManager.loadKDString("损益计提，根据所选数据和计提日未查询到浮动损益数据。", "PlInfoProvisionList_7",
                    "tmc-tm-formplugin"));
        }
        return plBills;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value means the dialog was closed without confirming, and then nothing
        // happens. Both callbacks re-invoke the operation only after their own step succeeds: a
        // KDBizException from validateProvisionDate or autoGenPl stops the flow there.
        String actionId = closedCallBackEvent.getActionId();
        if ((PL_PROVISION_DATE_FORM.equals(actionId) || PL_PROVISION_DATE_FORM_OPEN_BY_BATCH_PROVISION.equals(actionId))
                && closedCallBackEvent.getReturnData() != null) {
            // The date dialog returns a Date object here, not text.
            Date provisionDate = (Date) closedCallBackEvent.getReturnData();
            validateProvisionDate(provisionDate);
            OperateOption option = OperateOption.create();
            // Formatted as yyyy-MM-dd, the same pattern beforeDoOperation and afterDoOperation use
            // to parse it back.
            option.setVariableValue("provisionDate", DateUtils.formatString(provisionDate, "yyyy-MM-dd"));
            option.setVariableValue(VALIDATE_FLAG, TRADE_VALIDATE_FINISHED);
            // The plain date-form id maps to singleprovision, and the id ending in
            // OpenByBatchProvision maps to batchprovision.
            this.getView().invokeOperation(StringUtils.equals(PL_PROVISION_DATE_FORM,
                    actionId) ? "singleprovision" : "batchprovision", option);
        }

        if ((StringUtils.equals(AUTO_GEN_PL_DIALOG, actionId) || StringUtils.equals(
                AUTO_GEN_PL_DIALOG_OPEN_BY_BATCH_PROVISION, actionId)) && closedCallBackEvent.getReturnData() != null) {
            // Calculation runs before the re-invoke, so the history rows for the date exist by the
            // time afterDoOperation queries them.
            autoGenPl();
            OperateOption option = OperateOption.create();
            String provisionDateStr = this.getView().getPageCache().get("provisionDate");
            option.setVariableValue("provisionDate", provisionDateStr);
            // This pass skips every check in beforeDoOperation, so neither the date check nor the
            // missing-row check runs again.
            option.setVariableValue(VALIDATE_FLAG, VALIDATE_FINISHED);
            this.getView().invokeOperation(StringUtils.equals(AUTO_GEN_PL_DIALOG,
                    actionId) ? "singleprovision" : "batchprovision", option);
        }
    }

    /**
     * Recomputes which selected bills lack a history row on the cached date, rather than reusing
     * the list shown in the dialog. It runs the tbo_plinfo calculate operation on them with
     * updatedate set to that date. On failure it throws a KDBizException whose text holds every
     * validation error message, one per line, or the result's own message when there are none.
     */
    private void autoGenPl() {
        String provisionDateStr = this.getView().getPageCache().get("provisionDate");
        Date provisionDate = DateUtils.stringToDate(provisionDateStr, "yyyy-MM-dd");
        Set<Object> noPlDataIds = getBillsWithoutPlOnDate(provisionDate);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("tbo_plinfo");
        DynamicObject[] bills = BusinessDataServiceHelper.load(noPlDataIds.toArray(), entityType);

        // 执行损益计算，生成计提日的浮动损益
        OperateOption op = OperateOption.create();
        op.setVariableValue("updatedate", provisionDateStr);
        OperationResult result = OperationServiceHelper.executeOperate("calculate", "tbo_plinfo",
                bills, op);
        if (!result.isSuccess()) {
            StringBuilder strBuilder = new StringBuilder();
            if (result.getValidateResult() != null && result.getValidateResult().getValidateErrors() != null) {
                for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
                    for (OperateErrorInfo operateErrorInfo : validateError.getAllErrorInfo()) {
                        strBuilder.append(operateErrorInfo.getMessage());
                        strBuilder.append("\n");
                    }
                }
            }
            // The result message is the fallback when no validation error message was collected,
            // so the exception text is not left empty by the validation errors alone.
            if (strBuilder.length() == 0) {
                strBuilder.append(result.getMessage());
            }
            throw new KDBizException(strBuilder.toString());
        }
    }

    /**
     * Performs two checks, each throwing a KDBizException: the date may not precede the latest
     * trade business date among the selected bills, and no provision bill may already exist on
     * that date for any selected bill.
     */
    private void validateProvisionDate(Date provisionDate) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 计提日不可小于选定交易的交易日
        DynamicObjectCollection selectPlBills = QueryServiceHelper.query("tbo_plinfo", "billno,tradebizdate",
                new QFilter("id", QCP.in, selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet()))
                        .and(QFilter.isNotNull("tradebizdate")).toArray(), "tradebizdate desc", 1);
        // The query sorts by tradebizdate descending and keeps one row, so only the latest trade
        // date is fetched. Bills without a trade date are excluded, and if none has one, this
        // check is skipped.
        if (EmptyUtil.isNoEmpty(selectPlBills)) {
            Date bizDate = selectPlBills.get(0).getDate("tradebizdate");
            logger.info("validateBeforeProvision：交易日最大的损益单号={}，交易日={}", selectPlBills.get(0).getString("billno"), bizDate);
            // Only a strictly earlier date throws; a provision date equal to the latest trade date
            // passes.
            if (provisionDate.compareTo(bizDate) < 0) {
                throw new KDBizException(ResManager.loadKDString("计提日小于选定交易的交易日，请重新选择。", "PlInfoProvisionList_8", "tmc-tm-formplugin"));
            }
        }
        // 交易在该日期已发生过损益计提，则不可再计提
        if (QueryServiceHelper.exists("tbo_pl_provision",
                new QFilter("provisiondate", QCP.equals, provisionDate)
                        .and("entryentity.plinfo.plbill", QCP.in, selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet())).toArray())) {
            // The match runs through provision entries to their history row's plbill, so an
            // existing provision for any one selected bill on that date blocks the whole
            // selection.
            throw new KDBizException(ResManager.loadKDString("选定的交易在该日期已发生过损益计提，请重新选择。", "PlInfoProvisionList_9", "tmc-tm-formplugin"));
        }
    }

    /**
     * Returns the primary keys of the selected rows that have no history row whose updatedate
     * equals the date, that is, the selection minus the plbill values found. For example,
     * selecting bills 1, 2 and 3 with rows only for 1 and 3 returns {2}; an empty set means every
     * bill already has its row. It decides both whether to show the confirm dialog and which bills
     * autoGenPl calculates.
     */
    private Set<Object> getBillsWithoutPlOnDate(Date provisionDate) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        DynamicObjectCollection bills = QueryServiceHelper.query("tbo_plinfo_history", "plbill,plbill.billno,updatedate",
                new QFilter("plbill", QCP.in, selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet()))
                        .and("updatedate", QCP.equals, provisionDate).toArray());
        Set<Long> plBillIds = bills.stream().map(o -> o.getLong("plbill")).collect(Collectors.toSet());
        return selectedRows.stream().filter(o -> !plBillIds.contains(o.getPrimaryKeyValue())).
                map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
    }

    /**
     * Checks the selection for the given operation key and opens the date dialog only if every
     * check passes. Any failure throws a KDBizException, which ends the flow because
     * beforeDoOperation has already cancelled the operation.
     */
    private void validateSelectedBills(String op) {
        // 至少选择一条所选数据
        if (this.getSelectedRows().size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "PlInfoProvisionList_10",
                    "tmc-tm-formplugin"));
        }

        // 逐笔生成计提时,所选数据不得超过100行
        if ("singleprovision".equals(op) && this.getSelectedRows().size() > 100) {
            throw new KDBizException(ResManager.loadKDString("选择的交易笔数超出限制，请重新选择数据。", "PlInfoProvisionList_11",
                    "tmc-tm-formplugin"));
        }

        // 合并生成计提时,所选数据不得超过500行
        if ("batchprovision".equals(op) && this.getSelectedRows().size() > 500) {
            // Exactly 500 rows still pass; only counts above the limit throw, as with the limit of
            // 100 above.
            throw new KDBizException(ResManager.loadKDString("选择的交易笔数超出限制，请重新选择数据。", "PlInfoProvisionList_11",
                    "tmc-tm-formplugin"));
        }

        // 外汇远期、外汇掉期、外汇期权的未交割金额不得为0；交易状态不得为非存续
        // 外汇即期、即期对即期的外汇掉期、即期对远期外汇掉期的近端无需计提；结构性存款不支持计提
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Loaded rather than queried, so tradebill, tradetype and the currencies come back as
        // objects whose fields, such as billstatus, swaptype and org, are read below.
        DynamicObject[] selectPlBills = BusinessDataServiceHelper.load("tbo_plinfo",
                "billno,tradebill,plcurrency,localcurrency,tradetype,swapdir,bizrestamt",
                new QFilter("id", QCP.in,
                        selectedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet())).toArray());
        Validator.validate(selectPlBills, "billno", "tradebill", "tradetype", "plcurrency", "localcurrency", "org");
        // Each bill is tested in turn; the first failing check throws and the remaining bills are
        // not examined.
        for (DynamicObject selectPlBill : selectPlBills) {
            DynamicObject tradeType = selectPlBill.getDynamicObject("tradetype");
            // 外汇远期、外汇掉期、外汇期权的未交割金额为0时无需计提
            if ((ProductTypeEnum.FOREXFORWARD.getId().equals(tradeType.getString("id"))
                    || ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                    || ProductTypeEnum.FOREXOPTION.getId().equals(tradeType.getString("id")))
                    && selectPlBill.getBigDecimal("bizrestamt").compareTo(BigDecimal.ZERO) == 0) {
                logger.info("validateBeforeProvision：未交割金额为0，损益单={}", selectPlBill.getString("billno"));
                throw new KDBizException(ResManager.loadKDString("选择的交易中存在外汇即期/外汇掉期近端（远端）为即期/未交割金额为0/非存续状态" +
                                "的交易，无需进行损益计提，请重新选择数据。", "PlInfoProvisionList_12",
                        "tmc-tm-formplugin"));
            }
            DynamicObject tradeBill = selectPlBill.getDynamicObject("tradebill");
            // A trade bill not in survival status is rejected whatever its product type.
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradeBill.get("billstatus"))) {
                logger.info("validateBeforeProvision：非存续状态，损益单={}", selectPlBill.getString("billno"));
                throw new KDBizException(ResManager.loadKDString("选择的交易中存在外汇即期/外汇掉期近端（远端）为即期/未交割金额为0/非存续状态" +
                                "的交易，无需进行损益计提，请重新选择数据。", "PlInfoProvisionList_12",
                        "tmc-tm-formplugin"));
            }
            // Spot trades, spot-to-spot swaps and the near leg of a spot-to-forward swap are
            // rejected. The far leg of a spot-to-forward swap passes, as do other swap types.
            if (ProductTypeEnum.FOREXSPOT.getId().equals(tradeType.getString("id"))
                    || (ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                    && ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(tradeBill.get("swaptype")))
                    || (ProductTypeEnum.FOREXSWAPS.getId().equals(tradeType.getString("id"))
                    && ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradeBill.get("swaptype"))
                    && "isnear".equals(selectPlBill.get("swapdir")))) {
                logger.info("validateBeforeProvision：非“外汇即期”且存续状态，损益单={}，产品类型={}，掉期类型={}，近远端={}",
                        selectPlBill.getString("billno"), tradeType.get("name"), tradeBill.get("swaptype"),
                        selectPlBill.get("swapdir"));
                throw new KDBizException(ResManager.loadKDString("选择的交易中存在外汇即期/外汇掉期近端（远端）为即期/未交割金额为0/非存续状态" +
                                "的交易，无需进行损益计提，请重新选择数据。", "PlInfoProvisionList_12",
                        "tmc-tm-formplugin"));
            }
            // 产品为结构性存款时，不支持损益计提
            if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(tradeType.getString("id"))) {
                throw new KDBizException(ResManager.loadKDString("结构性存款当前不支持损益计提，请重新选择数据。", "PlInfoProvisionList_13",
                        "tmc-tm-formplugin"));
            }
        }

        // The first bill is the reference: any bill whose trade org, P&L currency or local
        // currency differs throws. For example, a first bill in USD against CNY followed by a bill
        // in EUR against CNY fails on the P&L currency.
        if ("batchprovision".equals(op) && selectPlBills.length > 0) {
            String billNo = selectPlBills[0].getString("billno");
            long orgId = selectPlBills[0].getDynamicObject("tradebill").getDynamicObject("org").getLong("id");
            String orgName = selectPlBills[0].getDynamicObject("tradebill").getDynamicObject("org").getString("name");
            long plCurrencyId = selectPlBills[0].getDynamicObject("plcurrency").getLong("id");
            String plCurrencyName = selectPlBills[0].getDynamicObject("plcurrency").getString("name");
            long localCurrencyId = selectPlBills[0].getDynamicObject("localcurrency").getLong("id");
            String localCurrencyName = selectPlBills[0].getDynamicObject("localcurrency").getString("name");
            logger.info("validateBeforeProvision：第一行损益单的单据编号={}，组织={}，损益币种={}，本位币={}",
                    billNo, orgId+"/"+orgName, plCurrencyId+"/"+plCurrencyName,
                    localCurrencyId+"/"+localCurrencyName);
            for (DynamicObject selectPlBill : selectPlBills) {
                long tempOrgId = selectPlBill.getDynamicObject("tradebill").getDynamicObject("org").getLong("id");
                long tempPlCurrencyId = selectPlBill.getDynamicObject("plcurrency").getLong("id");
                long tempLocalCurrencyId = selectPlBill.getDynamicObject("localcurrency").getLong("id");
                if (orgId != tempOrgId || plCurrencyId != tempPlCurrencyId || localCurrencyId != tempLocalCurrencyId) {
                    String tempBillNo = selectPlBill.getString("billno");
                    String tempOrgName = selectPlBill.getDynamicObject("tradebill").getDynamicObject("org").getString("name");
                    String tempPlCurrencyName = selectPlBill.getDynamicObject("plcurrency").getString("name");
                    String tempLocalCurrencyName = selectPlBill.getDynamicObject("localcurrency").getString("name");
                    logger.warn("validateBeforeProvision：不一致的损益单的单据编号={}，组织={}，损益币种={}，本位币={}",
                            tempBillNo, tempOrgId+"/"+tempOrgName, tempPlCurrencyId+"/"+tempPlCurrencyName,
                            tempLocalCurrencyId+"/"+tempLocalCurrencyName);
                    throw new KDBizException(ResManager.loadKDString("选择交易的交易主体或损益币种不一致，请重新选择数据。", "PlInfoProvisionList_14",
                            "tmc-tm-formplugin"));
                }
            }
        }

        // 展示日期录入页面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tbo_select_date_dialog");
        String caption = "singleprovision".equals(op) ? ResManager.loadKDString("损益计提-逐笔计提", "PlInfoProvisionList_15",
                "tmc-tm-formplugin") : ResManager.loadKDString("损益计提-合并计提", "PlInfoProvisionList_16",
                "tmc-tm-formplugin");
        showParameter.setCaption(caption);
        showParameter.setCustomParam("date_title", ResManager.loadKDString("计提日", "PlInfoProvisionList_17",
                "tmc-tm-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        // The callback id encodes the mode, so closedCallBack re-invokes the matching operation
        // with the date the dialog returns.
        CloseCallBack closeCallBack = new CloseCallBack(this, "singleprovision".equals(op) ? PL_PROVISION_DATE_FORM
                : PL_PROVISION_DATE_FORM_OPEN_BY_BATCH_PROVISION);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
