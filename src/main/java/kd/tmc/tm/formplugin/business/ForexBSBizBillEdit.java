/*
 * Drives a forex business bill form. It lists the trade bill's business history records as cards
 * in entrybiz and copies the selected card into the header fields ending in _src. It then builds
 * or reloads a two-row entrydetail of delivery lines: row 0 is in the trade bill's currency and
 * row 1 is in its sellcurrency. Editing either row's amount recomputes the other row through the
 * exchange rate and updates bizamt1/bizamt2/restamt1/restamt2. beforeBindData must run
 * initBizRecord before building or loading, because building reads the _src values that
 * initBizRecord sets.
 */
package kd.tmc.tm.formplugin.business;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.helper.ForexOptionsHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for row clicks on the entrybiz card entry so that picking another history card re-points
 * the _src fields and the delivery lines.
 */
public class ForexBSBizBillEdit extends BizBillEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; then this plugin is attached as the row-click listener
        // of entrybiz.
        super.registerListener(e);
        //添加监听
        EntryGrid entryGrid = this.getView().getControl("entrybiz");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //分录行点击事件
        this.getModel().setValue("restamt_src", this.getModel().getValue("restamt_biz", evt.getRow()));
        this.getModel().setValue("exrate_src", this.getModel().getValue("exrate_biz", evt.getRow()));
        this.getModel().setValue("date_src", this.getModel().getValue("date_biz", evt.getRow()));
        this.getModel().setValue("enddate_src", this.getModel().getValue("enddate_biz", evt.getRow()));
        this.getModel().setValue("bizdate_src", this.getModel().getValue("bizdate_biz", evt.getRow()));
        this.getModel().setValue("bizrecordid", this.getModel().getValue("record_biz", evt.getRow()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs the base binding, then the swap direction, then the history cards, and only then
        // the delivery lines, which depend on the _src fields the cards set.
        super.beforeBindData(e);
        initSwapDir();
        initBizRecord();
        // A new bill that was not opened from a lifecycle apply gets fresh delivery lines built
        // from the selected record. Every other case reloads the amounts saved on the bill.
        if (OperationStatus.ADDNEW.getValue() == this.getView().getFormShowParameter().getStatus().getValue()
                && !isFromLifeCycleApply()) {
            //如果是新增, 设置收付行的初始值
            buildDeliveryInfo();
        } else {//编辑态, 查看态
            //载入收付行
            loadDeliveryInfo();
        }
        //自动计算收付行上为空的金额
        autoCalcBizAmtIfNull();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置选中的业务历史记录
        Long bizrecordid = (Long) this.getModel().getValue("bizrecordid");
        CardEntry grid = (CardEntry) this.getView().getControl("entrybiz");
        if (!EmptyUtil.isEmpty(bizrecordid)) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrybiz");
            for (int i = 0; i < entrys.size(); i++) {
                // The Long is unboxed here, so the check compares numeric values, not references.
                if (entrys.get(i).getLong("record_biz") == bizrecordid) {
                    grid.selectCard(i);
                    break;
                }
            }
        } else {
            grid.selectCard(0);
        }
        //重置修改
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // After a successful submit, unsubmit, audit or unaudit the form is refreshed. The bill
        // status changes on these operations, and initBizRecord picks between its two record
        // filters by that status.
        if ((StringUtils.equals("submit", formOperate.getOperateKey())
                || StringUtils.equals("unsubmit", formOperate.getOperateKey())
                || StringUtils.equals("audit", formOperate.getOperateKey())
                || StringUtils.equals("unaudit", formOperate.getOperateKey()))
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Checks a typed delivery amount against the most that can still be delivered for the selected
     * history record, with separate limits for row 0 and row 1.
     */
    @Override
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        //收付行明细输入值校验
        if (key.equals("bizamt_detail")) {
            // An emptied amount is accepted without a check.
            if (EmptyUtil.isEmpty(value)) {
                return;
            }
            int rowIndex = e.getRowIndex();
            BigDecimal restAmtSrc = (BigDecimal) getModel().getValue("restamt_src");//业务历史记录中的未交割金额
            // The posted-back value arrives as a String and is parsed here to compare it exactly.
            BigDecimal newValue = new BigDecimal((String) value);
            BigDecimal limitAmt;
            //最大可交割金额
            if (rowIndex == 0) {
                // Row 0 is in the record's own currency, so its limit is restamt_src rounded to
                // that currency's precision. For example, 1000.005 at precision 2 gives 1000.01.
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_detail", 0);
                limitAmt = restAmtSrc.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            } else {
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_detail", 1);
                BigDecimal exrateSrc = (BigDecimal) this.getModel().getValue("exrate_src");
                DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
                // Builds a small tolerance that is added to row 1's converted limit. The loop adds
                // precision minus 2 zeros, so precision 4 gives "0.001".
                StringBuilder minValBulder = new StringBuilder();
                minValBulder.append("0.");
                for (int i = 0; i < currency.getInt("amtprecision") - 2; i++) {
                    minValBulder.append("0");
                }
                minValBulder.append("1");
                String minValStr = minValBulder.toString();
                // isSameFx picks multiply or divide for row 1's limit. For example, with
                // restamt_src 1000 and rate 7, the same-ratio limit is 7000 plus the tolerance,
                // and the other case is 1000/7 = 142.8571 at precision 4, plus the tolerance.
                if (isSameFx(tradebill)) {//相同比例
                    limitAmt = restAmtSrc.multiply(exrateSrc).
                            add(new BigDecimal(minValStr));
                } else {
                    // Dividing uses the row 1 currency precision so the quotient has a defined
                    // scale.
                    limitAmt = restAmtSrc.divide(exrateSrc, currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP)
                            .add(new BigDecimal(minValStr));
                }
            }
            //如果输入值大于最大可交割金额或小等于0, 则提示修改
            if (newValue.compareTo(limitAmt) > 0
                    || newValue.compareTo(BigDecimal.ZERO) <= 0) {
                // Input above the limit, or zero or below, is refused with a tip.
                getView().showTipNotification(ResManager.loadKDString("请输入大于零且小于等于未交割金额的数值。", "BizForexDeliveryBizAmtVerify", "tmc-tm-formplugin", new Object[0]));
                e.setCancel(true);
                // After the cancel, the cell is redrawn so it shows the model's previous value
                // again instead of the rejected input.
                this.getView().updateView("bizamt_detail", rowIndex);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            case "bizamt_detail":
                // The change set's first row tells which delivery row (0 or 1) was edited, so the
                // other row is recomputed from it.
                bizAmtChange(args.getChangeSet()[0].getRowIndex());
                break;
            case "bizrecordid":
                // Selecting another history record rebuilds both delivery rows from that record's
                // full remaining amount.
                buildDeliveryInfo();
                break;
            case "spotrate_dey":
                // A new spot rate is handled by spotRateChange.
                spotRateChange();
                break;
            default:
                break;

        }
    }

    /**
     * When exactly one of the two delivery amounts is filled, derives the missing one. Passing 1
     * means row 1 is the source and row 0 is computed, and passing 0 does the reverse. If both or
     * neither are filled, nothing changes.
     */
    private void autoCalcBizAmtIfNull() {
        if (this.getModel().getEntryEntity("entrydetail").size() != 2) {
            return;
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("bizamt_detail", 0))
                && EmptyUtil.isNoEmpty(this.getModel().getValue("bizamt_detail", 1))) {
            //计算币别1的金额
            bizAmtChange(1);
        } else if (EmptyUtil.isNoEmpty(this.getModel().getValue("bizamt_detail", 0))
                && EmptyUtil.isEmpty(this.getModel().getValue("bizamt_detail", 1))) {
            //计算币别2的金额
            bizAmtChange(0);
        }
    }

    /**
     * Fills entrybiz with history records sorted by createtime. A saved bill that came from no
     * lifecycle apply (neither through the parent page nor as a source bill) lists every record of
     * its trade bill, filtered by swapdir when that is set. Any other bill shows only its own
     * bizrecordid.
     */
    private void initBizRecord() {
        //业务历史记录未交割金额不为0
        QFilter filter;
        boolean isAudit = false;
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (TcBillStatusEnum.SAVE.getValue().equals(billStatus)
                && !isFromLifeCycleApply()
                && TmcBotpHelper.getSourceBills("tm_businessbill", this.getModel().getValue("id"),
                "tm_lifecycle_apply", null) == null) {
            DynamicObject tradebill = (DynamicObject)this.getModel().getValue("tradebill");
            filter = new QFilter("tradebillid", "=", tradebill.getLong("id"));
            //添加换汇委托单方向过滤
            String swapDir = (String) this.getModel().getValue("swapdir");
            if (EmptyUtil.isNoEmpty(swapDir)) {
                QFilter filter_swap = new QFilter("swapdir", "=", swapDir);
                filter = filter.and(filter_swap);
            }
            // Only records with an undelivered amount left are offered for selection.
            filter = filter.and(new QFilter("restamt", "!=", 0));
        } else {
            isAudit = true;
            // In this branch the bill is already past save or tied to a lifecycle apply, so only
            // its own record is shown and isAudit adjusts that record's remaining amount later.
            Long bizRecordId = (Long) this.getModel().getValue("bizrecordid");
            filter = new QFilter("id", "=", bizRecordId);
        }
        DynamicObject[] bizrecords = TmcDataServiceHelper.load("tm_bizrecord",
                "id,bizdate,enddate,exrate,restamt,currency,desc,createtime,srcbizbill",
                new QFilter[]{filter}, "createtime");
        // Collects each record's source business bill id to look up those bills' business dates in
        // one query.
        Object[] srcBizBillIds = Arrays.stream(bizrecords).map(oneRecord -> oneRecord.get("srcbizbill")).toArray();
        Map<Object, Object> srcBizBillMap;
        // When the only record has source bill id 0, the lookup is skipped. With the empty map,
        // that card's bizdate_biz falls back to the trade bill's bizdate.
        if(srcBizBillIds.length == 1 && (long) srcBizBillIds[0] == 0){
            srcBizBillMap = Collections.EMPTY_MAP;
        }else {
            DynamicObjectCollection srcBizBillCol = QueryServiceHelper.query("tm_businessbill", "id,bizdate",new QFilter("id", "in", srcBizBillIds).toArray());
            srcBizBillMap = srcBizBillCol.stream().collect(Collectors.toMap(o -> o.get("id"), o -> o.get("bizdate")));
        }
        this.getModel().deleteEntryData("entrybiz");
        // Exactly one card is created per loaded record, so card i matches bizrecords[i].
        this.getModel().batchCreateNewEntryRow("entrybiz", bizrecords.length);
        int selectRowIndex=0;
        Long bizRecordId = (Long) this.getModel().getValue("bizrecordid");
        for (int i = 0; i < bizrecords.length; i++) {
            DynamicObject oneRecord = bizrecords[i];
            Long tempId = oneRecord.getLong("id");
            // selectRowIndex stays 0 when no record matches the current bizrecordid, so the first
            // card is used.
            if(tempId.equals(bizRecordId)){
                selectRowIndex=i;
            }
            this.getModel().setValue("record_biz", oneRecord.get("id"), i);
            this.getModel().setValue("title_biz",
                    BizRecordDescEnum.getName(oneRecord.getString("desc")), i);
            this.getModel().setValue("date_biz", oneRecord.get("bizdate"), i);
            this.getModel().setValue("enddate_biz", oneRecord.get("enddate"), i);
            this.getModel().setValue("exrate_biz", oneRecord.get("exrate"), i);
            this.getModel().setValue("restamt_biz", oneRecord.get("restamt"), i);
            this.getModel().setValue("currency_biz", oneRecord.get("currency"), i);
            if(srcBizBillMap.containsKey(oneRecord.get("srcbizbill"))){
                this.getModel().setValue("bizdate_biz", srcBizBillMap.get(oneRecord.get("srcbizbill")), i);
            }else{
                this.getModel().setValue("bizdate_biz", ((DynamicObject)this.getModel().getValue("tradebill")).get("bizdate") , i);
            }
            // The label is rewritten on each pass, so its final text follows the last record's
            // enddate: a single date if it is empty, a date range otherwise.
            if (EmptyUtil.isEmpty(oneRecord.get("enddate"))) {
                Label dateLab = this.getView().getControl("datelab");
                dateLab.setText(ResManager.loadKDString("调整交割日：", "ForexBSBizBillEdit_0", "tmc-tm-formplugin", new Object[0]));
            } else {
                Label dateLab = this.getView().getControl("datelab");
                dateLab.setText(ResManager.loadKDString("调整交割日区间：", "ForexBSBizBillEdit_1", "tmc-tm-formplugin", new Object[0]));
            }
        }
        // A saved bill's own record already has this bill's amount deducted. Adding it back shows
        // the amount before this bill; for example, bizamt1 300 and restamt1 700 show 1000, which
        // becomes the limit verifyInput uses.
        if (isAudit) {
            //查看时，选中的业务历史记录未交割金额=本次交易金额+未交割金额
            BigDecimal bizAmt1 = (BigDecimal) this.getModel().getValue("bizamt1");
            BigDecimal restAmt1 = (BigDecimal) this.getModel().getValue("restamt1");
            this.getModel().setValue("restamt_biz",bizAmt1.add(restAmt1),selectRowIndex);
        }
        // These copies skip property-changed events, so setting bizrecordid here does not run
        // buildDeliveryInfo and overwrite saved amounts before beforeBindData chooses to build or
        // load.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizrecordid", this.getModel().getValue("record_biz", selectRowIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "restamt_src", this.getModel().getValue("restamt_biz", selectRowIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exrate_src", this.getModel().getValue("exrate_biz", selectRowIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "date_src", this.getModel().getValue("date_biz", selectRowIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "enddate_src", this.getModel().getValue("enddate_biz", selectRowIndex));
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizdate_src", this.getModel().getValue("bizdate_biz", selectRowIndex));
    }

    /**
     * 判断是否从生命周期管理申请单中生成
     */
    private boolean isFromLifeCycleApply() {
        // True when the parent page is a bill view or a list view of tm_lifecycle_apply. && binds
        // tighter than ||, so each view type is paired with its own form-id check.
        return (this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()) instanceof BillView
                && "tm_lifecycle_apply".equals(((BillView) this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId())).getFormId())
                || this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()) instanceof ListView
                && "tm_lifecycle_apply".equals(((ListView) this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId())).getBillFormId()));
    }

    /**
     * 载入收付行
     */
    private void loadDeliveryInfo() {
        // Rebuilds the two delivery rows from the amounts saved on the bill header, keeping the
        // saved split instead of recomputing it.
        this.getModel().deleteEntryData("entrydetail");
        this.getModel().batchCreateNewEntryRow("entrydetail", 2);
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");

        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String number = protectType.getString("number");
        String dir = tradebill.getString("tradedirect");
        // For forex options, ForexOptionsHelper decides from the trade direction and trade type
        // whether row 0 buys. Other products use the trade direction alone.
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
            String tradeType = tradebill.getString("tradetype");
            if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
                this.getModel().setValue("direct_detail", "buy", 0);
                this.getModel().setValue("direct_detail", "sell", 1);
            } else {
                this.getModel().setValue("direct_detail", "sell", 0);
                this.getModel().setValue("direct_detail", "buy", 1);
            }
        } else if (TradeDirectionEnum.buy.getValue().equals(dir)) {
            this.getModel().setValue("direct_detail", "buy", 0);
            this.getModel().setValue("direct_detail", "sell", 1);
        } else {
            this.getModel().setValue("direct_detail", "sell", 0);
            this.getModel().setValue("direct_detail", "buy", 1);
        }
        String op = (String) this.getModel().getValue("operate");
        // An operate value containing "_f" after its first character overrides the directions set
        // above. For example, a buy trade then gets row 0 sell and row 1 buy.
        if (op.indexOf("_f") > 0) {
            if (TradeDirectionEnum.buy.getValue().equals(dir)) {
                this.getModel().setValue("direct_detail", "sell", 0);
                this.getModel().setValue("direct_detail", "buy", 1);
            } else {
                this.getModel().setValue("direct_detail", "buy", 0);
                this.getModel().setValue("direct_detail", "sell", 1);
            }
        }
        BigDecimal bizAmt1 = (BigDecimal) this.getModel().getValue("bizamt1");
        BigDecimal restAmt1 = (BigDecimal) this.getModel().getValue("restamt1");
        BigDecimal bizAmt2 = (BigDecimal) this.getModel().getValue("bizamt2");
        BigDecimal restAmt2 = (BigDecimal) this.getModel().getValue("restamt2");
        // Setting values between beginInit and endInit keeps the bizamt_detail change handling
        // from running, which would recompute and replace the saved remaining amounts.
        this.getModel().beginInit();
        this.getModel().setValue("currency_detail", tradebill.getDynamicObject("currency"), 0);
        this.getModel().setValue("bizamt_detail", bizAmt1, 0);
        this.getModel().setValue("restamt_detail", restAmt1, 0);
        this.getModel().setValue("currency_detail", tradebill.getDynamicObject("sellcurrency"), 1);
        this.getModel().setValue("bizamt_detail", bizAmt2, 1);
        this.getModel().setValue("restamt_detail", restAmt2, 1);
        this.getModel().endInit();
        // The rows were filled in init mode, so the entry is redrawn explicitly.
        this.getView().updateView("entrydetail");
    }

    /**
     * 根据选中的业务历史记录生成收付行。
     */
    private void buildDeliveryInfo() {
        this.getModel().deleteEntryData("entrydetail");
        this.getModel().batchCreateNewEntryRow("entrydetail", 2);
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        //收付行中默认显示：方向，币别，本次交易金额
        BigDecimal restamt_src = (BigDecimal) this.getModel().getValue("restamt_src");
        BigDecimal exrate_src = (BigDecimal) this.getModel().getValue("exrate_src");
        //指定操作下，汇率取即期汇率
        String op = (String) this.getModel().getValue("operate");
        // For delivery, defer and maturity-date operations in all their variants, the conversion
        // uses spotrate_dey instead of the record's rate.
        if (BizOperateEnum.bdelivery.getValue().equals(op) || BizOperateEnum.bdelivery_f.getValue().equals(op)
                || BizOperateEnum.bdelivery_n.getValue().equals(op)
                || BizOperateEnum.defer.getValue().equals(op) || BizOperateEnum.maudate.getValue().equals(op)
                || BizOperateEnum.defer_f.getValue().equals(op) || BizOperateEnum.maudate_f.getValue().equals(op)
                || BizOperateEnum.defer_n.getValue().equals(op) || BizOperateEnum.maudate_n.getValue().equals(op)) {
            exrate_src = (BigDecimal) this.getModel().getValue("spotrate_dey");
        }
        BigDecimal bizAmt2;
        if (isSameFx(tradebill)) {//相同比例
            // Same ratio multiplies and the other case divides at scale 10. For example, 1000 at
            // rate 7 gives 7000 or 142.8571428571, and an empty rate gives 0.
            bizAmt2 = restamt_src.multiply(exrate_src);
        } else {
            if (EmptyUtil.isEmpty(exrate_src)) {
                bizAmt2 = BigDecimal.ZERO;
            } else {
                bizAmt2 = restamt_src.divide(exrate_src, 10, BigDecimal.ROUND_HALF_UP);
            }
        }
        DynamicObject protectType = tradebill.getDynamicObject("protecttype");
        String number = protectType.getString("number");
        String dir = tradebill.getString("tradedirect");
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
            String tradeType = tradebill.getString("tradetype");
            if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
                this.getModel().setValue("direct_detail", "buy", 0);
                this.getModel().setValue("direct_detail", "sell", 1);
            } else {
                this.getModel().setValue("direct_detail", "sell", 0);
                this.getModel().setValue("direct_detail", "buy", 1);
            }
        } else if (TradeDirectionEnum.buy.getValue().equals(dir)) {
            this.getModel().setValue("direct_detail", "buy", 0);
            this.getModel().setValue("direct_detail", "sell", 1);
        } else {
            this.getModel().setValue("direct_detail", "sell", 0);
            this.getModel().setValue("direct_detail", "buy", 1);
        }
        if (op.indexOf("_f") > 0) {
            if (TradeDirectionEnum.buy.getValue().equals(dir)) {
                this.getModel().setValue("direct_detail", "sell", 0);
                this.getModel().setValue("direct_detail", "buy", 1);
            } else {
                this.getModel().setValue("direct_detail", "buy", 0);
                this.getModel().setValue("direct_detail", "sell", 1);
            }
        }
        // Both rows start with the record's whole remaining amount: row 0 as is, row 1 converted.
        this.getModel().beginInit();
        this.getModel().setValue("currency_detail", tradebill.getDynamicObject("currency"), 0);
        this.getModel().setValue("bizamt_detail", restamt_src, 0);
        this.getModel().setValue("currency_detail", tradebill.getDynamicObject("sellcurrency"), 1);
        this.getModel().setValue("bizamt_detail", bizAmt2, 1);
        this.getModel().endInit();
        this.getView().updateView("entrydetail");

        //设置本次交易金额和未交金额
        this.getModel().setValue("bizamt1", restamt_src);
        // The whole remaining amount is taken in this transaction, so both header remaining
        // amounts become zero.
        this.getModel().setValue("bizamt2", bizAmt2);
        this.getModel().setValue("restamt1", BigDecimal.ZERO);
        this.getModel().setValue("restamt2", BigDecimal.ZERO);
    }

    /**
     * Recomputes the row other than rowIndex and the remaining amounts. Transacted amounts convert
     * with exRate (the spot rate for the listed operations), while remaining amounts convert with
     * the record's exrate_src. Example for row 0, same ratio, precision 2: restamt_src 1000, input
     * 400, spot 7.1 and record rate 7 give row 1 = 2840.00, restAmt1 = 600 and restAmt2 = 4200.
     */
    private void bizAmtChange(int rowIndex) {
        DynamicObject tradebill = (DynamicObject) this.getModel().getValue("tradebill");
        BigDecimal exRateSrc = (BigDecimal) this.getModel().getValue("exrate_src");
        BigDecimal exRate = exRateSrc;
        String op = (String) this.getModel().getValue("operate");
        if (BizOperateEnum.bdelivery.getValue().equals(op) || BizOperateEnum.bdelivery_f.getValue().equals(op)
                || BizOperateEnum.bdelivery_n.getValue().equals(op)
                || BizOperateEnum.defer.getValue().equals(op) || BizOperateEnum.maudate.getValue().equals(op)
                || BizOperateEnum.defer_f.getValue().equals(op) || BizOperateEnum.maudate_f.getValue().equals(op)
                || BizOperateEnum.defer_n.getValue().equals(op) || BizOperateEnum.maudate_n.getValue().equals(op)) {
            exRate = (BigDecimal) this.getModel().getValue("spotrate_dey");
        }
        BigDecimal restAmtSrc1 = (BigDecimal) this.getModel().getValue("restamt_src");
        BigDecimal bizAmt1;
        BigDecimal restAmt1;
        BigDecimal bizAmt2;
        BigDecimal restAmt2;
        if (rowIndex == 0) {
            // The result lands in row 1, so it is rounded to row 1's currency precision.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_detail", 1);
            int amtPrecision = currency.getInt("amtprecision");
            bizAmt1 = (BigDecimal) this.getModel().getValue("bizamt_detail", 0);
            restAmt1 = restAmtSrc1.subtract(bizAmt1);
            if (isSameFx(tradebill)) {//相同比例
                bizAmt2 = bizAmt1.multiply(exRate);
                bizAmt2 = bizAmt2.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                restAmt2 = restAmt1.multiply(exRateSrc);
            } else {
                if (EmptyUtil.isEmpty(exRate)) {
                    bizAmt2 = BigDecimal.ZERO;
                } else {
                    // The division uses scale 10 before rounding to the currency precision, so
                    // small amounts do not collapse to zero early.
                    bizAmt2 = bizAmt1.divide(exRate, 10, BigDecimal.ROUND_HALF_UP);
                }
                bizAmt2 = bizAmt2.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                if (EmptyUtil.isEmpty(exRateSrc)) {
                    restAmt2 = BigDecimal.ZERO;
                } else {
                    restAmt2 = restAmt1.divide(exRateSrc, 10, BigDecimal.ROUND_HALF_UP);
                }
            }
            // Row 1 is written without change events, so this write does not re-enter bizAmtChange
            // for row 1 and loop back.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizamt_detail", bizAmt2, 1);
        } else {
            // The result lands in row 0, so it is rounded to row 0's currency precision.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_detail", 0);
            int amtPrecision = currency.getInt("amtprecision");
            bizAmt2 = (BigDecimal) this.getModel().getValue("bizamt_detail", 1);
            if (isSameFx(tradebill)) {//相同比例
                if (EmptyUtil.isEmpty(exRate)) {
                    bizAmt1 = BigDecimal.ZERO;
                } else {
                    // Same ratio here is the inverse of row 0's multiply. For example, 2840 / 7.1
                    // gives 400 for row 0.
                    bizAmt1 = bizAmt2.divide(exRate, 10, BigDecimal.ROUND_HALF_UP);
                }
                bizAmt1 = bizAmt1.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                restAmt1 = restAmtSrc1.subtract(bizAmt1);
                restAmt2 = restAmt1.multiply(exRateSrc);
            } else {
                // In the other case row 0 is row 1 times the rate, the inverse of the division
                // used from row 0.
                bizAmt1 = bizAmt2.multiply(exRate);
                bizAmt1 = bizAmt1.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                restAmt1 = restAmtSrc1.subtract(bizAmt1);
                if (EmptyUtil.isEmpty(exRateSrc)) {
                    restAmt2 = BigDecimal.ZERO;
                } else {
                    restAmt2 = restAmt1.divide(exRateSrc, 10, BigDecimal.ROUND_HALF_UP);
                }
            }
            // Row 0 is written without change events for the same reason as row 1 above.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "bizamt_detail", bizAmt1, 0);
        }
        //设置未交金额
        this.getModel().setValue("restamt_detail", restAmt1, 0);
        // The detail rows keep the remaining amounts unrounded. Only the header restamt1 below is
        // rounded, to row 0's currency precision.
        this.getModel().setValue("restamt_detail", restAmt2, 1);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency_detail", 0);

        //更新业务单据的本次交易金额和未交割金额
        this.getModel().setValue("bizamt1", bizAmt1);
        // The header fields mirror the delivery rows so the saved bill can be reloaded by
        // loadDeliveryInfo and reverse-added in initBizRecord.
        this.getModel().setValue("restamt1", restAmt1.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
        this.getModel().setValue("bizamt2", bizAmt2);
        this.getModel().setValue("restamt2", restAmt2);
    }
}
