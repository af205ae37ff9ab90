/*
 * Form plugin for a foreign-exchange trade request note with four entry grids: forward, spot, swap
 * and option. On a new note it fills in defaults: the product type from the form id, each row's
 * business date from the apply date, and the price rule flagged as default. It refreshes exchange
 * quotes from market data whenever currencies or the price rule change. It also validates rate
 * bounds and dates, and limits currency pickers to the currencies configured for the trading org.
 * Most helpers take field keys and a row index, so one routine serves every entry.
 * initDealInfoPane reads linked downstream deal bills and copies their results into the row whose
 * id equals each bill's source id.
 */
package kd.tmc.tm.formplugin.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * 交易申请单
 */
public class RequestNoteEdit extends AbstractFormPlugin {

    /**
     * Columns loaded from the tbd_excurrency record in getCurrType; the excurrency column is the
     * one later read to collect the allowed currency ids.
     */
    private static String[] propArr = new String[]{"excurrency", "org", "defcurrency"};

    /**
     * 双货币刷新汇率
     */
    private void updateExQuote(int focusRow, String currenin, String currenout, String quote, String priceruleName) {
        // The price rule is a header field, so it is read without a row index, while both
        // currencies come from the focused entry row.
        DynamicObject pricerule = (DynamicObject) getModel().getValue(priceruleName);
        DynamicObject currentypein = (DynamicObject) getModel().getValue(currenin, focusRow);
        DynamicObject currentypeout = (DynamicObject) getModel().getValue(currenout, focusRow);
        // If the rule or either currency is empty, the quote cell is left as it was; no lookup and
        // no clearing happen.
        if (!EmptyUtil.isAnyoneEmpty(pricerule, currentypein, currentypeout)) {
            String currInno = (String) currentypein.get("number");
            String currOutno = (String) currentypeout.get("number");
            // A pair of identical currencies has no exchange quote, so the cell is cleared instead
            // of querying market data.
            if (StringUtils.equals(currInno, currOutno)) {
                getModel().setValue(quote, null, focusRow);
                return;
            }
            // The pair is built as "in/out" from the currency numbers. For example, in "USD" and
            // out "CNY" give "USD/CNY", looked up under the rule's forexquote id at the current
            // date.
            String currenpair = currInno + "/" + currOutno;
            long id = pricerule.getLong("forexquote.id");
            ForexQuoteInfo quoteinfo = null;
            try {
                quoteinfo = MarketDataServiceHelper.getForexQuoteInfo(id, currenpair, null, new Date());
            } catch (Exception e) {
                getView().showTipNotification(e.getMessage());
                getModel().setValue(quote, null, focusRow);
                return;
            }
            getModel().setValue(quote, quoteinfo.getFxquote(), focusRow);
        }
    }

    /**
     * 币种变更后清空金额并刷新报价
     */
    protected void doAfterCurrChange(int focusRow, String foAmountIn, String currencytypeIn, String currencytypeOut, String exQuotation) {
        // The entered amount is cleared first because it was entered against the old currency,
        // then the price rule is checked and the quote refreshed for the same row.
        getModel().setValue(foAmountIn, null, focusRow);
        priceRuleNotify();
        updateExQuote(focusRow, currencytypeIn, currencytypeOut, exQuotation, "pricerule");
    }

    /**
     * 设置报价价格是否可编辑
     */
    protected void setRateEnable(int focusRow, String quotName, String rateBot, String rateTop) {
        // The lower and upper rate bound cells are usable only while the row has a quote; an empty
        // quote locks both.
        if (EmptyUtil.isEmpty(getModel().getValue(quotName, focusRow))) {
            getView().setEnable(false, focusRow, rateBot);
            getView().setEnable(false, focusRow, rateTop);
        } else {
            getView().setEnable(true, focusRow, rateBot);
            getView().setEnable(true, focusRow, rateTop);
        }
    }

    /**
     * 定价规则提示
     */
    private void priceRuleNotify() {
        // Only a warning is shown; callers continue to updateExQuote, which does nothing without a
        // rule.
        if (EmptyUtil.isEmpty(getModel().getValue("pricerule"))) {
            getView().showTipNotification(ResManager.loadKDString("请填写定价规则获取货币对的外汇报价方式。", "RequestNoteEdit_2", "tmc-tm-formplugin"));
        }
    }

    /**
     * 更新报价 定价规则
     */
    protected void updateQuotePR() {
        // Quotes are refreshed only on the combined tm_reqnote form with a product type chosen.
        // Dispatch compares the product type's id here, whereas setListVisible compares its
        // number.
        if (getModel().getValue("producttype") == null) {
            return;
        }
        String dataEntity = getModel().getDataEntity().getDataEntityType().getName();
        if (!"tm_reqnote".equals(dataEntity)) {
            return;
        }
        DynamicObject productType = (DynamicObject) getModel().getValue("producttype");
        if (ProductTypeEnum.FOREXFORWARD.getId().equals(productType.getString("id"))) {
            updateExQuoteByFormId("forwardinfo", "currencytypein", "currencytypeout", "exchangequotation");
        } else if (ProductTypeEnum.FOREXSPOT.getId().equals(productType.getString("id"))) {
            updateExQuoteByFormId("spotinfo", "spotcurrencytypein", "spotcurrencytypeout", "spotexchangequotation");
        } else if (ProductTypeEnum.FOREXOPTION.getId().equals(productType.getString("id"))) {
            updateExQuoteByFormId("optionsinfo", "opcurrin", "opcurrout", "opquote");
        } else if (ProductTypeEnum.FOREXSWAPS.getId().equals(productType.getString("id"))) {
            // Swaps use near/far row pairs, so they go through updateSwExQuote instead of the
            // plain per-row loop.
            updateSwExQuote();
        }
    }

    /**
     * 更新外汇互换报价
     */
    private void updateSwExQuote() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("swapsinfo");
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        // Each row marked "nearend" refreshes itself and the row after it. Rows are assumed to
        // come in near/far pairs, e.g. rows 0 and 1, then rows 2 and 3.
        for (int i = 0; i < entryEntity.size(); i++) {
            String end = (String) getModel().getValue("end", i);
            if ("nearend".equals(end)) {
                updateExQuote(i, "currin", "currout", "quote", "pricerule");
                updateExQuote(i + 1, "currin", "currout", "quote", "pricerule");
            }
        }
    }

    /**
     * Refreshes the quote on every row of the named entry, using the header price rule; an empty
     * entry does nothing.
     */
    protected void updateExQuoteByFormId(String forwardinfo, String currencytypeIn, String currencytypeOut, String exQuotation) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(forwardinfo);
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            updateExQuote(i, currencytypeIn, currencytypeOut, exQuotation, "pricerule");
        }
    }

    /**
     * 判断汇率上限和下限的报价
     */
    protected void checkRate(int focusRow, String botName, String topName, String focusCol) {
        // Both bounds must be filled before comparing; with either empty the check is skipped.
        BigDecimal ratebottom = (BigDecimal) getModel().getValue(botName, focusRow);
        BigDecimal ratetop = (BigDecimal) getModel().getValue(topName, focusRow);
        if (EmptyUtil.isEmpty(ratebottom) || EmptyUtil.isEmpty(ratetop)) {
            return;
        }
        // Equal bounds pass. With bottom 6.90 and top 6.80 the compare is negative, so the cell
        // the user just edited (focusCol) is cleared, not necessarily the top bound.
        if (ratetop.compareTo(ratebottom) < 0) {
            getView().showTipNotification(ResManager.loadKDString("下限必须小于上限。", "RequestNoteEdit_4", "tmc-tm-formplugin"));
            getModel().setValue(focusCol, null, focusRow);
        }
    }

    /**
     * 修改交易日/到期日 交割日不能早于交易日
     */
    protected void checkDelDate(int focusRow, String foBizdate, String foDeliverydate) {
        // The check only runs when both dates are present in the same row.
        Date fobizdate = (Date) getModel().getValue(foBizdate, focusRow);
        Date fodeldate = (Date) getModel().getValue(foDeliverydate, focusRow);
        if (EmptyUtil.isEmpty(fobizdate) || EmptyUtil.isEmpty(fodeldate)) {
            return;
        }
        // Delivery on the trade day itself is allowed; only a business date strictly after the
        // delivery date clears the delivery date.
        if (fobizdate.after(fodeldate)) {
            getView().showTipNotification(ResManager.loadKDString("交割日不得早于交易日。", "RequestNoteEdit_3", "tmc-tm-formplugin"));
            getModel().setValue(foDeliverydate, null, focusRow);
        }
    }

    /**
     * 将申请日期默认给业务日期
     */
    protected void setDeftBizdate() {
        // The apply date is copied into the business date of every existing row in all four
        // entries, whichever product is active; a null apply date clears those dates.
        Date appdate = (Date) getModel().getValue("applydate");
        DynamicObjectCollection cols = getModel().getEntryEntity("forwardinfo");
        for (int i = 0; i < cols.size(); i++) {
            getModel().setValue("fobizdate", appdate, i);
        }
        cols = getModel().getEntryEntity("spotinfo");
        for (int i = 0; i < cols.size(); i++) {
            getModel().setValue("spbizdate", appdate, i);
        }
        cols = getModel().getEntryEntity("swapsinfo");
        for (int i = 0; i < cols.size(); i++) {
            getModel().setValue("swbizdate", appdate, i);
        }
        cols = getModel().getEntryEntity("optionsinfo");
        for (int i = 0; i < cols.size(); i++) {
            getModel().setValue("opbizdate", appdate, i);
        }
    }

    /**
     * 根据产品类型显示对应的分录
     */
    protected void setListVisible() {
        // With no product type, all four lists are hidden before any other check.
        if (Objects.isNull(getModel().getValue("producttype"))) {
            getView().setVisible(false, "forwardinfolist", "spotinfolist", "swapsinfolist", "optionsinfolist");
            return;
        }
        if (getModel().getValue("producttype") == null) {
            return;
        }
        // Only the combined tm_reqnote form switches lists; single-product forms keep their
        // layout.
        String dataEntity =
                getModel().getDataEntity().getDataEntityType().getName();
        if (!"tm_reqnote".equals(dataEntity)) {
            return;
        }
        DynamicObject producttype = (DynamicObject) getModel().getValue("producttype");
        // The product number selects exactly one visible list; an unknown number hides all four.
        String productno = (String) producttype.get("number");
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(productno)) {
            getView().setVisible(true, "forwardinfolist");
            getView().setVisible(false, "spotinfolist", "swapsinfolist", "optionsinfolist");
        } else if (ProductTypeEnum.FOREXSPOT.getValue().equals(productno)) {
            getView().setVisible(true, "spotinfolist");
            getView().setVisible(false, "forwardinfolist", "swapsinfolist", "optionsinfolist");
        } else if (ProductTypeEnum.FOREXSWAPS.getValue().equals(productno)) {
            getView().setVisible(false, "forwardinfolist", "spotinfolist", "optionsinfolist");
            getView().setVisible(true, "swapsinfolist");
        } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(productno)) {
            getView().setVisible(true, "optionsinfolist");
            getView().setVisible(false, "forwardinfolist", "spotinfolist", "swapsinfolist");
        } else {
            getView().setVisible(false, "forwardinfolist", "spotinfolist", "swapsinfolist", "optionsinfolist");
        }
    }

    /**
     * 改变金额大于0，清空另一币种金额
     */
    protected void clearAmount(int focusRow, String changeColumn, String clearColumn) {
        // Only a strictly positive amount clears the opposite amount. For example, entering 1000
        // in the buy amount empties the sell amount, while 0 or a negative value leaves it alone.
        BigDecimal amount = (BigDecimal) getModel().getValue(changeColumn, focusRow);
        if (EmptyUtil.isNoEmpty(amount) && amount.compareTo(BigDecimal.ZERO) > 0) {
            getModel().setValue(clearColumn, null, focusRow);
        }
    }

    /**
     * 设置日期控件最小值
     */
    protected void setDateStart() {
        // The apply date becomes the earliest selectable date for the delivery date control and
        // for the four business date controls.
        Date applydate = (Date) getModel().getValue("applydate");
        DateEdit dateforward = this.getView().getControl("deliverydate");
        dateforward.setMinDate(applydate);
        DateEdit fobizdate = this.getView().getControl("fobizdate");
        fobizdate.setMinDate(applydate);
        DateEdit spbizdate = this.getView().getControl("spbizdate");
        spbizdate.setMinDate(applydate);
        DateEdit swbizdate = this.getView().getControl("swbizdate");
        swbizdate.setMinDate(applydate);
        DateEdit opbizdate = this.getView().getControl("opbizdate");
        opbizdate.setMinDate(applydate);
    }

    /**
     * For each target entity of the current product, loads the downstream bills linked to this
     * note's id and writes each bill's deal results back into its source row.
     */
    protected void initDealInfoPane() {
        String currEntity = getcurrEntity();
        List<String> targetEntities = getTargetEntities();
        for (String targetEntity : targetEntities) {
            DynamicObject[] targetBills = TmcBotpHelper.getTargetBills(currEntity, getModel().getValue("id"), targetEntity, null);
            if (EmptyUtil.isEmpty(targetBills)) {
                continue;
            }
            for (DynamicObject bill : targetBills) {
                // The bill's entity type name is mapped through ReqNoteEnum to the entry to search
                // and to the request-note form that owns it.
                String bizbill = bill.getDataEntityType().getName();
                String entryName = ReqNoteEnum.getEntryByBizBill(bizbill);
                String entity = ReqNoteEnum.getEntityByBizBill(bizbill);
                String billno = bill.getString("billno");
                String billstatus = bill.getString("billstatus");
                Date bizdate = bill.getDate("bizdate");
                BigDecimal spotrate = bill.getBigDecimal("spotrate");
                Long counptyId = bill.getLong(StringUtils.join(new String[]{"counterparty", ".", "id"}));
                Long sourcebillid = bill.getLong("sourcebillid");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryName);
                String pair = bill.getString("pair");
                // The currency pair is split on "/"; forward, spot and option use only the first
                // part, while swaps receive the whole array.
                String[] pairs = pair.split("/");
                // A row matches when its id equals the bill's sourcebillid. The Long is unboxed to
                // compare numerically, and the scan stops at the first match for that bill.
                for (DynamicObject row : entryEntity) {
                    long id = row.getLong("id");
                    if ("tm_reqnote_forward".equals(entity)) {
                        if (sourcebillid == id) {
                            // Row index is seq minus one; the hook runs before the shared fields
                            // are written.
                            setExtraEntryProperty(targetEntity, bill, row.getInt("seq") - 1);
                            initFoInfo(bill, billno, billstatus, bizdate, spotrate, counptyId, pairs[0], row);
                            break;
                        }

                    } else if ("tm_reqnote_spot".equals(entity)) {
                        if (sourcebillid == id) {
                            setExtraEntryProperty(targetEntity, bill, row.getInt("seq") - 1);
                            initSpInfo(bill, billno, billstatus, bizdate, spotrate, counptyId, pairs[0], row);
                            break;
                        }

                    } else if ("tm_reqnote_swaps".equals(entity)) {
                        if (sourcebillid == id) {
                            setExtraEntryProperty(targetEntity, bill, row.getInt("seq") - 1);
                            // Swap write-back also needs the whole entry, because the far leg goes
                            // into the row after the matched near row.
                            initSwInfo(bill, billno, billstatus, bizdate, spotrate, counptyId, entryEntity, pairs, row);
                            break;
                        }
                    } else if ("tm_reqnote_options".equals(entity)) {
                        if (sourcebillid == id) {
                            setExtraEntryProperty(targetEntity, bill, row.getInt("seq") - 1);
                            initOpInfo(bill, billno, billstatus, bizdate, spotrate, counptyId, pairs[0], row);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Extension hook called with the target entity name, the bill and the zero-based row; by
     * default it does nothing, and subclasses can copy extra fields.
     */
    protected void setExtraEntryProperty(String entry, DynamicObject bill, int rowIndex) {
    }

    /**
     * Returns at most one entity: the one ProductTypeEnum maps from the product number, or an
     * empty list on single-product forms or without a product type.
     */
    protected List<String> getTargetEntities() {
        if (getModel().getValue("producttype") == null) {
            return Collections.emptyList();
        }
        String dataEntity =
                getModel().getDataEntity().getDataEntityType().getName();
        if (!"tm_reqnote".equals(dataEntity)) {
            return Collections.emptyList();
        }
        DynamicObject productType = (DynamicObject) getModel().getValue("producttype");
        List<String> products = new ArrayList<>(1);
        products.add(ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity());
        return products;
    }

    /**
     * Entity passed as the source when looking up linked bills; subclasses can override it to use
     * their own form.
     */
    protected String getcurrEntity() {
        return "tm_reqnote";
    }

    /**
     * Writes the near leg into the matched row: settle date, spot rate, counterparty, and buy/sell
     * amounts and currencies, then hands over to setfarRow for the far leg.
     */
    private void initSwInfo(DynamicObject bill, String billno, String billstatus, Date bizdate, BigDecimal spotrate, Long counptyId, DynamicObjectCollection entry, String[] split, DynamicObject row) {
        Date adjustsettledate = bill.getDate("settledate");
        Date addatefar = bill.getDate("adjustsettledate_far");
        BigDecimal forrate = bill.getBigDecimal("forwrate");
        IDataModel model = getModel();
        int rowno = row.getInt("seq") - 1;
        model.setValue("bizbillno", billno, rowno);
        model.setValue("swapsbill", bill.getString("id"), rowno);
        model.setValue("bizdate", bizdate, rowno);
        model.setValue("swstatus", billstatus, rowno);
        model.setValue("swrate", spotrate, rowno);
        model.setValue("swcounpty", counptyId, rowno);
        model.setValue("swdelidate", adjustsettledate, rowno);
        model.setValue("swamtin", bill.getBigDecimal("buy_amount"), rowno);
        model.setValue("swfincurrin", bill.getDynamicObject("buy_currency"), rowno);
        model.setValue("swamtout", bill.getBigDecimal("sell_amount"), rowno);
        model.setValue("swfincurrout", bill.getDynamicObject("sell_currency"), rowno);
        setfarRow(bill, forrate, addatefar, split, entry, row);
    }

    /**
     * The far leg is the row whose seq is one greater than the near row's. For example, near seq 3
     * writes far data into seq 4, which is row index 3.
     */
    private void setfarRow(DynamicObject bill, BigDecimal forrate, Date addatefar, String[] split, DynamicObjectCollection entry, DynamicObject row) {
        long seq = row.getLong("seq");
        IDataModel model = getModel();
        for (DynamicObject farrow : entry) {
            int farseq = farrow.getInt("seq");
            int farrowno = farseq - 1;
            if (farseq == seq + 1) {
                model.setValue("swdelidate", addatefar, farrowno);
                model.setValue("swrate", forrate, farrowno);
                model.setValue("swapsbill", bill.getString("id"), farrowno);
                model.setValue("bizbillno", bill.getString("billno"), farrowno);
                model.setValue("bizdate", bill.getDate("bizdate"), farrowno);
                model.setValue("swstatus", bill.getString("billstatus"), farrowno);
                // Far-leg values come from the bill's far_* fields and its forward rate, while
                // bill number, status, date and counterparty repeat the near leg's values.
                model.setValue("swcounpty", bill.getLong("counterparty.id"), farrowno);
                model.setValue("swamtin", bill.getBigDecimal("far_buy_amount"), farrowno);
                model.setValue("swfincurrin", bill.getDynamicObject("far_buy_currency"), farrowno);
                model.setValue("swamtout", bill.getBigDecimal("far_sell_amount"), farrowno);
                model.setValue("swfincurrout", bill.getDynamicObject("far_sell_currency"), farrowno);
            }
        }
    }

    /**
     * Copies spot deal results into the spot row; the pair part passed in is not read here.
     */
    private void initSpInfo(DynamicObject bill, String billno, String billstatus, Date bizdate, BigDecimal spotrate, Long counptyId, String s, DynamicObject row) {
        Date adjustsettledate = bill.getDate("settledate");
        IDataModel model = getModel();
        int rowno = row.getInt("seq") - 1;
        model.setValue("spottransactionno", billno, rowno);
        model.setValue("spotbill", bill.getLong("id"), rowno);
        model.setValue("spfinalbizdate", bizdate, rowno);
        model.setValue("spotstatus", billstatus, rowno);
        model.setValue("spotexchangerate", spotrate, rowno);
        model.setValue("spfinalcounpty", counptyId, rowno);
        model.setValue("spotdeliverydate", adjustsettledate, rowno);
        model.setValue("spotamtin", bill.getBigDecimal("buy_amount"), rowno);
        model.setValue("spfincurrin", bill.getDynamicObject("buy_currency"), rowno);
        model.setValue("spotamtout", bill.getBigDecimal("sell_amount"), rowno);
        model.setValue("spfincurrout", bill.getDynamicObject("sell_currency"), rowno);
    }

    private void initFoInfo(DynamicObject bill, String billno, String billstatus, Date bizdate, BigDecimal spotrate, Long counptyId, String pl, DynamicObject row) {
        Date adjustsettledate = bill.getDate("adjustsettledate");
        Date stdateStart = bill.getDate("adjsettledate_start");
        Date stdateEnd = bill.getDate("adjsettledate_end");
        IDataModel model = getModel();
        int rowno = row.getInt("seq") - 1;
        model.setValue("transactionno", billno, rowno);
        model.setValue("fwdbill", bill.getLong("id"), rowno);
        model.setValue("fofinalbizdate", bizdate, rowno);
        model.setValue("forwardstatus", billstatus, rowno);
        model.setValue("forwardexchangerate", spotrate, rowno);
        model.setValue("focounptyid", counptyId, rowno);
        //区间交割日回写
        if (bill.getBoolean("isdaterange")) {
            model.setValue("adstartdate", stdateStart, rowno);
            model.setValue("adenddate", stdateEnd, rowno);
        } else {
            model.setValue("adjustdeliverydate", adjustsettledate, rowno);
        }
        model.setValue("fofinalamtin", bill.getBigDecimal("buy_amount"), rowno);
        model.setValue("fofincurrin", bill.getDynamicObject("buy_currency"), rowno);
        model.setValue("fofinalamtout", bill.getBigDecimal("sell_amount"), rowno);
        model.setValue("fofincurrout", bill.getDynamicObject("sell_currency"), rowno);
    }

    /**
     * Copies option deal results, including premium currency and amount and the expiry and settle
     * dates, into the matched option row.
     */
    private void initOpInfo(DynamicObject bill, String billno, String billstatus, Date bizdate, BigDecimal spotrate, Long counptyId, String s, DynamicObject row) {
        Date settledate = bill.getDate("adjexpiredate");
        BigDecimal exrate = bill.getBigDecimal("exchangerate");
        Date adjsetdate = bill.getDate("adjustsettledate");
        DynamicObject opcurr = bill.getDynamicObject("premiumcurrency");
        BigDecimal opfee = bill.getBigDecimal("premium");
        IDataModel model = getModel();
        int rowno = row.getInt("seq") - 1;
        model.setValue("opbizbillno", billno, rowno);
        model.setValue("optionsbill", bill.getLong("id"), rowno);
        model.setValue("opfinbizdate", bizdate, rowno);
        model.setValue("opstatus", billstatus, rowno);
        model.setValue("exefinrate", spotrate, rowno);
        model.setValue("opfincounpty", counptyId, rowno);
        model.setValue("opfinsettledate", settledate, rowno);
        model.setValue("exefinrate", exrate, rowno);
        model.setValue("adjdelidate", adjsetdate, rowno);
        model.setValue("opfincurrency", opcurr, rowno);
        model.setValue("finoptionfee", opfee, rowno);
        model.setValue("opfinamtin", bill.getBigDecimal("buy_amount"), rowno);
        model.setValue("opfincurrin", bill.getDynamicObject("buy_currency"), rowno);
        model.setValue("opfinamtout", bill.getBigDecimal("sell_amount"), rowno);
        model.setValue("opfincurrout", bill.getDynamicObject("sell_currency"), rowno);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Product type is set first and without a change event, then every row gets the apply date
        // as its business date.
        setProductType();
        setDeftBizdate();
        // When the swap entry has at least two rows, rows 0 and 1 are labelled near and far
        // without firing change handling, which gives updateSwExQuote and checkSwSettleDate their
        // pairing.
        if (getModel().getEntryRowCount("swapsinfo") >= 2) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "end", "nearend", 0);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "end", "farend", 1);
        }
        // The price rule flagged defaultrule is loaded and assigned by primary key; if none exists
        // the field stays empty.
        DynamicObject defaultPriceRule = TmcDataServiceHelper.loadSingle("md_pricerule",
                "id,defaultrule", new QFilter[]{new QFilter("defaultrule",
                        "=", true)});
        if (EmptyUtil.isNoEmpty(defaultPriceRule)) {
            getModel().setValue("pricerule", defaultPriceRule.getPkValue());
        }
    }

    private void setProductType() {
        // Each single-product form id fixes its product type; any other form id, such as the
        // combined note, leaves the field untouched.
        String formId = getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "tm_reqnote_spot":
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "producttype", ProductTypeEnum.FOREXSPOT.getId());
                break;
            case "tm_reqnote_forward":
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "producttype", ProductTypeEnum.FOREXFORWARD.getId());
                break;
            case "tm_reqnote_swaps":
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "producttype", ProductTypeEnum.FOREXSWAPS.getId());
                break;
            case "tm_reqnote_options":
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "producttype", ProductTypeEnum.FOREXOPTION.getId());
                break;
            default:
                break;
        }
    }

    /**
     * 默认带出交易币种（按业务类型）
     */
    protected void setDeftCurrency(String entity, ChangeData changeData) {
        // The org may be resolved per row through getOrg using the entry's extend name; with no
        // org the user is prompted and nothing changes.
        int focusRow = changeData.getRowIndex();
        DynamicObject org = getOrg(focusRow, changeData.getDataEntity().getDataEntityType().getExtendName());
        if (EmptyUtil.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("请先填写交易主体。", "RequestNoteEdit_5", "tmc-tm-formplugin"));
            return;
        }
        QFilter filter = new QFilter("org", "=", org.getLong("id"));
        DynamicObject currencytbd = BusinessDataServiceHelper.loadSingle("tbd_excurrency", "excurrency,org,defcurrency", filter.toArray());
        Long defcurrency = null;
        // The org's default currency id is taken from its tbd_excurrency record; with no record it
        // stays null and is written as null below.
        if (!Objects.isNull(currencytbd)) {
            DynamicObject obj = (DynamicObject) currencytbd.get("defcurrency");
            defcurrency = obj.getLong("id");
        }
        // The swap entry is not handled here, so swaps get no default currency from this method.
        if ("forwardinfo".equals(entity)) {
            setDeftCurrByBizType(focusRow, defcurrency, "businesstype", "currencytypein", "currencytypeout");
        } else if ("spotinfo".equals(entity)) {
            setDeftCurrByBizType(focusRow, defcurrency, "spotbusinesstype", "spotcurrencytypein", "spotcurrencytypeout");
        } else if ("optionsinfo".equals(entity)) {
            setDeftCurrByBizType(focusRow, defcurrency, "opbustype", "opcurrin", "opcurrout");
        }
    }
    /**
     * The default ignores both arguments and returns the header org; overriding it allows a
     * per-row org.
     */
    protected DynamicObject getOrg(int rowIndex,String entryName){
        return (DynamicObject) getModel().getValue("org");
    }

    private void setDeftCurrByBizType(int focusRow, Long defcurrency, String bizTypeKey, String currencyInKey, String currencyOutKey) {
        String businesstype = (String) getModel().getValue(bizTypeKey, focusRow);
        if (businesstype == null) {
            return;
        }
        // "buy" puts the default currency on the paying side and clears the receiving side. "sell"
        // does the opposite, "diff" clears both, and any other value changes nothing.
        switch (businesstype) {
            case "buy":
                getModel().setValue(currencyInKey, null, focusRow);
                getModel().setValue(currencyOutKey, defcurrency, focusRow);
                break;
            case "sell":
                getModel().setValue(currencyInKey, defcurrency, focusRow);
                getModel().setValue(currencyOutKey, null,
                        focusRow);
                break;
            case "diff":
                getModel().setValue(currencyInKey, null, focusRow);
                getModel().setValue(currencyOutKey, null, focusRow);
                break;
            default:
                break;
        }
    }

    /**
     * 交易币种按交易主体过滤 【公共】
     */
    protected void getCurrType(BeforeF7SelectEvent evt, String qcp) {
        IDataEntityProperty property = evt.getProperty();
        // The org is resolved for the row and entry that own the picked field; without one, the
        // picker is cancelled after a prompt.
        DynamicObject org = getOrg(evt.getRow(), property.getParent().getExtendName());
        if (EmptyUtil.isEmpty(org)) {
            getView().showTipNotification(ResManager.loadKDString("请先填写交易主体。", "RequestNoteEdit_5", "tmc-tm-formplugin"));
            evt.setCancel(true);
            return;
        }
        Set<Long> idSet = new HashSet<>(16);
        // Only an enabled currency record for the org is read; with no such record the method
        // returns and the picker keeps its normal list.
        DynamicObject currencytbd = BusinessDataServiceHelper.loadSingle("tbd_excurrency", StringUtils.join(propArr, ","),
                new QFilter[]{new QFilter("org", "=", org.getLong("id")),
                        new QFilter("enable", "=", '1')});
        if (Objects.isNull(currencytbd)) {
            return;
        }
        // Each row of the excurrency multi-select holds the chosen currency in fbasedataid; its
        // primary key is collected as an allowed id.
        DynamicObjectCollection rows = (DynamicObjectCollection) currencytbd.get("excurrency");
        for (DynamicObject row : rows) {
            DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
            Long basedataid = (Long) basedataObj.getPkValue();
            idSet.add(basedataid);
        }
        // The operator comes from the caller as qcp, so the same set can be used to include or
        // exclude those currency ids in the picker list.
        QFilter currfilter = new QFilter("id", qcp, idSet);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(currfilter);
    }

    /**
     * 校验录入数据
     */
    protected void verifyInput(final String key, final Object value, final BeforeFieldPostBackEvent e) {
        // Dispatches by field key; keys other than the two listed pass through unchecked.
        switch (key) {
            case "spotapplydeliverydate":
                checkDeliveryDate(value, e);
                break;
            case "swsettledate":
                checkSwSettleDate(e, value);
                break;
        }
    }

    private void checkSwSettleDate(BeforeFieldPostBackEvent e, Object value) {
        int focusRow = e.getRowIndex();
        // Clearing the date is always accepted, and near-end rows are not compared.
        if (EmptyUtil.isEmpty(value)) {
            return;
        }
        String end = (String) getModel().getValue("end", focusRow);
        if ("farend".equalsIgnoreCase(end)) {
            // The posted value arrives as a "yyyy-MM-dd" string and is compared with the near
            // settle date in the row above, which assumes the far row directly follows its near
            // row.
            Date fardate = TcDateUtils.stringToDate(String.valueOf(value), "yyyy-MM-dd");
            Date neardate = (Date) getModel().getValue("swsettledate", focusRow - 1);
            if (EmptyUtil.isNoEmpty(neardate)) {
                // A far date on or before the near date is refused, e.g. near and far both on the
                // same day cancels the post-back.
                if (!fardate.after(neardate)) {
                    getView().showTipNotification(ResManager.loadKDString("远端交割日只能选择近端交割日后的日期。", "RequestNoteEdit_6", "tmc-tm-formplugin"));
                    e.setCancel(true);
                }
            }
            // The cell is redrawn from the model's value after the check, whether or not the
            // post-back was cancelled.
            getView().updateView("swsettledate", focusRow);
        }
    }

    /**
     * 录入即期交割日时校验交易日已填写
     */
    private void checkDeliveryDate(Object value, BeforeFieldPostBackEvent e) {
        int index = e.getRowIndex();
        // A spot delivery date is accepted only when the row already has a business date;
        // otherwise spbizdate is flagged as required and the entry is cancelled.
        if (value != null) {
            Date bizDate = (Date) getModel().getValue("spbizdate", index);
            if (bizDate == null) {
                TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "spbizdate");
                e.setCancel(true);
            }
            getView().updateView("spotapplydeliverydate", index);
        }
    }

}
