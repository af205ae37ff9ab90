/*
 * Tracks profit and loss for a forward rate agreement on a bill form; every handler first checks
 * that the trade type's number is the forward-rate-agreement product value and does nothing
 * otherwise. On binding, the update date gets the trade bill's business date as its minimum and
 * defaults to today. When the update date changes, or after a successful refreshfq operation, the
 * first cash-flow entry is loaded and a yield curve is resolved from the agreement's price rule
 * and market. A predicted rate is then written into referexrate, whose change handler recomputes
 * floatplamt. A chosen forex quote is checked on postback against the currency pair, and its issue
 * time is copied into issuedate.
 */
package kd.tmc.tbo.formplugin.pnl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;

/**
 * @description 损益数据跟踪-远期利率协议编辑插件
 */
public class PlForwRateAgreeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The product-type guard runs before super, so for other trade types neither the base
        // listeners nor the two F7 listeners are registered.
        if (!validateProductType()) return;
        super.registerListener(e);

        BasedataEdit fieldEdit = (BasedataEdit) this.getControl("yieldcurve");
        fieldEdit.addBeforeF7SelectListener(this);

        BasedataEdit forexquote = (BasedataEdit) this.getControl("forexquote");
        forexquote.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!validateProductType()) return;
        String key = event.getProperty().getName();
        DynamicObject plcurrency = (DynamicObject) this.getModel().getValue("plcurrency");

        if ("yieldcurve".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // plcurrency must already be filled, because its primary key is read directly to limit
            // the list to curves in the P&L currency.
            QFilter filter = new QFilter("currency", "=", plcurrency.getPkValue()).and(new QFilter("enable", "=", "1")); // 启用的收益曲线
            showParameter.getListFilterParameter().setFilter(filter);
        } else if ("forexquote".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // This only sets a flag on the list parameters; any status filtering is left to
            // whatever reads need_status_filter.
            showParameter.setCustomParam("need_status_filter", true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (!validateProductType()) return;
        super.afterBindData(e);

        // 更新日期默认当天，且大于等于交易日期
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        // tradebill must be set, since its bizdate is read without a check.
        Date bizdate = tradeBill.getDate("bizdate");
        ((DateEdit) this.getView().getControl("updatedate")).setMinDate(bizdate);

        // The history entity keeps its stored update date; every other entity is reset to today.
        if (!this.getModel().getDataEntityType().getName().equals("tbo_plinfo_history")) {
            // The dirty flag is captured and restored, so defaulting the date alone does not mark
            // the form as modified.
            boolean dataChanged = this.getModel().getDataChanged();
            Date currentDate = DateUtils.getCurrentDate();
            this.getModel().setValue("updatedate", currentDate);
            this.getModel().setDataChanged(dataChanged);
        }

        // 是否外币字段必录
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        // Currencies are compared by id. When they differ, forexquote and exrate_local become
        // mandatory; referexrate is mandatory in every case.
        if (localCurrency.getLong("id") != plCurrency.getLong("id"))
            TmcViewInputHelper.registerMustInput(this.getView(), true, "forexquote", "exrate_local");
        TmcViewInputHelper.registerMustInput(this.getView(), true, "referexrate");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!validateProductType()) return;
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            case "referexrate":// 参考利率变化，重新计算浮动损益
                DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
                // The helper receives the whole data entity plus the trade bill id, and its result
                // replaces floatplamt.
                this.getModel().setValue("floatplamt", PlInfoCalculateHelper.calFloatPlAmt_ForwRateAgree(
                        this.getModel().getDataEntity(), tradeBill.getLong("id")));// 浮动损益
                break;
            case "forexquote":// 外汇报价变化，带出报价发布时间
                forexquoteChgEvt();
                break;
            // Both the predicted reference rate and the quote's issue time depend on updatedate,
            // so both are refreshed.
            case "updatedate":// 更新日期变化
                updateDateChangedEvt();
                forexquoteChgEvt();
                break;
            case "exrate_local":
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!validateProductType()) return;
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The two checks are independent, so an empty date and a missing quote can each show a tip
        // and cancel the operation.
        if ("refreshfq".equals(operateKey)) {
            DynamicObject forexquote = (DynamicObject) this.getModel().getValue("forexquote");
            Date updateDate = (Date) this.getModel().getValue("updatedate");
            DynamicObject localCurr = (DynamicObject) this.getModel().getValue("localcurrency");
            DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");

            if (EmptyUtil.isEmpty(updateDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("更新日期不能为空。", "PlRateSwapEdit_0", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // A forex quote is only required when the P&L currency differs from the local
            // currency.
            if (plCurrency.getLong("id") != localCurr.getLong("id") && EmptyUtil.isEmpty(forexquote)) {
                this.getView().showTipNotification(ResManager.loadKDString("外汇报价不能为空。", "PlRateSwapEdit_1", "tmc-tm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!validateProductType()) return;
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the yield curve and reference rate are refreshed here; the issue date is not
        // recomputed.
        if ("refreshfq".equals(operateKey) && args.getOperationResult().isSuccess())
            updateDateChangedEvt();
    }

    // 是否为远期利率协议
    private boolean validateProductType() {
        // Compares the trade type's number, not its id, with the enum value; tradetype must be
        // set, or every handler fails at this check.
        DynamicObject tradeType = (DynamicObject)this.getModel().getValue("tradetype");
        String number = tradeType.getString("number");
        return ProductTypeEnum.FORWRATEAGREE.getValue().equals(number);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only forexquote postbacks are validated; cancelling the event stops the new value from
        // being posted.
        if (!validateProductType()) return;
        Control control = (Control) e.getSource();
        String key = control.getKey();
        switch (key) {
            case "forexquote":// 判断外汇报价是否设置当前汇率查询使用的报价方式
                forexquoteChgValid(e);
                break;
            case "updatedate":
                break;
            default:
                break;
        }
    }

    // 更新日期变化
    private void updateDateChangedEvt() {
        // Only the first cash-flow entry of the trade bill is used for the rate calculation.
        DynamicObject tradeBill = (DynamicObject) this.getModel().getValue("tradebill");
        DynamicObject cashFlowEntry = getCashFlow(tradeBill.getLong("id"));// 现金流

        // 读取远期利率协议 价差规则、市场
        QFilter filter = new QFilter("id", "=", tradeBill.getPkValue());
        // tradeBill is reused to hold a query row with only pricerule and market; the earlier
        // object is not needed after its id was read.
        tradeBill = QueryServiceHelper.queryOne("tm_forwrateagree", "pricerule,market", filter.toArray());
        // 提取已带出的收益曲线字段
        DynamicObject yieldCurve = (DynamicObject) this.getModel().getValue("yieldcurve");
        Long pricerule = tradeBill.getLong("pricerule");
        // Without a price rule the current yieldcurve value is kept. With one, the field is
        // overwritten even when getYields finds no match, which clears it and makes the predicted
        // rate zero.
        if (EmptyUtil.isNoEmpty(pricerule)) {
            DynamicObject priceRuleInfo = TmcDataServiceHelper.loadSingle(pricerule, "md_pricerule");
            // 根据远期利率协议的市场、价差规则的收益率收益曲线，回写远期利率收益曲线字段
            Long market = tradeBill.getLong("market");
            yieldCurve = getYields(market, priceRuleInfo);
            this.getModel().setValue("yieldcurve", yieldCurve);
        }

        Date updateDate = (Date) this.getModel().getValue("updatedate");
        BigDecimal predictRate = getPredictRate(cashFlowEntry, yieldCurve, updateDate);// ①预测rate

        // 回写预测利率
        this.getModel().setValue("referexrate", predictRate);
    }

    // ①预测rate
    private BigDecimal getPredictRate(DynamicObject cashFlowEntry, DynamicObject yieldCurve, Date updateDate) {
        // Three outcomes are possible. If either date is empty, the result is zero. If updateDate
        // is strictly before the fixing date, the result is a forward rate taken from the curve.
        // Otherwise it is the cash flow's own cfuserate, so an update date equal to the fixing
        // date uses cfuserate.
        Date cfratefixdate = cashFlowEntry.getDate("cfratefixdate");
        DynamicObject cfratefixindex = cashFlowEntry.getDynamicObject("cfratefixindex");
        // cfratefixindex must be present, because its term is read before any date checks.
        String cfreferindexfreq = cfratefixindex.getString("term");
        BigDecimal referRate = BigDecimal.ZERO;

        if (!EmptyUtil.isAnyoneEmpty(updateDate, cfratefixdate))
            if (updateDate.before(cfratefixdate)) {
                // A missing curve, or one without a primary key, gives zero instead of a curve
                // lookup.
                if (yieldCurve == null || !EmptyUtil.isNoEmpty(yieldCurve.getPkValue()))
                    return BigDecimal.ZERO;
                // The index term code is mapped through its RateTermEnum name to a PayFrequeEnum,
                // which steps from the fixing date to the end of the forward period.
                Date nextDateByPayfreq = PayFrequeEnum.getNextDateByPayfreq(cfratefixdate, PayFrequeEnum.getEnumByName(RateTermEnum.getName(cfreferindexfreq)));//cfreferindexfreq tm_rateterm PayFrequeEnum md_freq
                // The reference curve is read as of updateDate for the forward rate between the
                // fixing date and that period end.
                referRate = MarketDataHelper.yieldCurve(yieldCurve.getLong("id"), YieldTypeEnum.ref, ReturnValTypeEnum.furrate, updateDate, cfratefixdate, nextDateByPayfreq);
            } else
                referRate = cashFlowEntry.getBigDecimal("cfuserate");

        return referRate;
    }

    private DynamicObject getCashFlow(Long tradeBillId) {
        // 读取现金流
        DynamicObject cashflowCol = TmcDataServiceHelper.loadSingle("tm_cashflow",
                "entrys.cfratefixdate,entrys.cfratefixindex,entrys.cfperioddays,entrys.cfuserate", new QFilter[]{
                        new QFilter("billid", "=", tradeBillId)});
        // The tm_cashflow record for the bill must exist and hold at least one entry; only entry 0
        // is returned.
        DynamicObjectCollection entrys = cashflowCol.getDynamicObjectCollection("entrys");
        return entrys.get(0);
    }

    // 判断外汇报价是否设置当前汇率查询使用的报价方式
    private void forexquoteChgValid(BeforeFieldPostBackEvent e) {
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");

        /* 汇率为本位--外币格式： 外币/本位
         * 汇率为外币--本位格式： 本位/外币*/
        if (localCurrency.getLong("id") != plCurrency.getLong("id")) {
            // For a P&L currency numbered USD and a local currency numbered CNY, this builds
            // "USD/CNY", and the reverse string below is "CNY/USD"; either direction is accepted.
            String fxquote_local = plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim();
            String fxquote_local_rev = localCurrency.getString("number").trim() + "/" + plCurrency.getString("number").trim();

            // A cleared field posts back an empty value, which skips the check entirely.
            DynamicObject forexquote = EmptyUtil.isEmpty(e.getValue()) ? null : BusinessDataServiceHelper.loadSingle(e.getValue(), "md_forexquote", "id,billno");
            if (EmptyUtil.isNoEmpty(forexquote)) {
                // The chosen quote is reloaded, restricted to its own id and to a quote type
                // matching either direction, so an empty result means neither pair is defined on
                // it.
                QFilter quotetype = (new QFilter("define.fquotetype", "=", fxquote_local)).or(new QFilter("define.fquotetype", "=", fxquote_local_rev));
                DynamicObject[] quotes = BusinessDataServiceHelper.load("md_forexquote", "id,issuetime,define.fquotetype", new QFilter[]{
                        new QFilter("id", "=", forexquote.getLong("id")), quotetype});
                // On failure the field is cleared and the postback cancelled, and the message
                // names the pair in P&L/local order together with the quote's billno.
                if (quotes == null || quotes.length == 0 || EmptyUtil.isEmpty(quotes[0])) {
                    this.getModel().setValue("forexquote", null);
                    e.setCancel(true);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("损益币种/本位币%1$s在外汇报价%2$s中未设置报价方式，请先设置或重新选择外汇报价", "PlForwRateAgreeEdit_0",
                            "tmc-tm-formplugin", new Object[0]), fxquote_local, forexquote.getString("billno")));
                }
            }
        }
    }

    // 外汇报价变化，取报价发布时间，赋值时不触发属性改变事件
    private void forexquoteChgEvt() {
        DynamicObject localCurrency = (DynamicObject) this.getModel().getValue("localcurrency");
        DynamicObject plCurrency = (DynamicObject) this.getModel().getValue("plcurrency");
        DynamicObject forexquote = (DynamicObject) this.getModel().getValue("forexquote");
        Date updateDate = (Date) this.getModel().getValue("updatedate");
        // Nothing happens unless all four values are present and the currencies differ; only the
        // P&L/local direction is used to look up the quote.
        if (!EmptyUtil.isAnyoneEmpty(plCurrency, localCurrency, forexquote, updateDate))
            if (localCurrency.getLong("id") != plCurrency.getLong("id")) {
                String fxquote_local = plCurrency.getString("number").trim() + "/" + localCurrency.getString("number").trim();
                ForexQuoteInfo fqInfo_local = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexquote.getLong("id"), fxquote_local, updateDate, null);
                // The value is written without raising a property-changed event, so setting
                // issuedate does not re-enter propertyChanged.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "issuedate", fqInfo_local.getIssuetime());
            }
    }

    private DynamicObject getYields(Long market, DynamicObject priceRule) {
        // Returns the yields curve of the first price-rule row whose market primary key equals
        // market and whose type is the reference type. The result is null when priceRule is null
        // or no row matches.
        if (priceRule != null) {
            DynamicObjectCollection yields = priceRule.getDynamicObjectCollection("yield");
            for (DynamicObject yield : yields) {
                DynamicObject yieldMarket = yield.getDynamicObject("market");
                if (yieldMarket.getPkValue().equals(market)) {
                    if (YieldTypeEnum.ref.getValue().equals(yield.get("type"))) {
                        return yield.getDynamicObject("yields");
                    }
                }
            }
        }
        return null;
    }
}
