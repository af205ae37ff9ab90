package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.CashFlowBuildHelper;

/**
 * The cash flow of a forward rate agreement: one settlement with one reset, the contract period from
 * the adjusted settle day to the adjusted end day. The rate is the index's fixing once its fixing day
 * (the trade's settle delay in working days before the settle day) is reached, else the forward rate of
 * the market's curve over the period. As the market settles an FRA, the difference to the contract
 * rate is paid on the settle day, discounted over the period at that rate; the pay rule "end" pays it
 * undiscounted at the end day (the code does not show the pay rule's values). A buyer receives when the
 * rate is above the contract rate, a seller pays.
 */
public class ForwRateAgreeCashFlowBuiler implements ICashFlowBuilder {

    private static final String PAY_AT_END = "end";

    @Override
    public List<Map<String, Object>> build(IFormView view, ModelAgent model) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject index = bill.getDynamicObject("referindex");
        Date start = bill.getDate("adjustsettledate");
        Date end = bill.getDate("adjustenddate");
        Date referDate = CashFlowBuildHelper.referDate(model);
        Date fixDate = TradeBusinessHelper.callSettleDelayDate((DynamicObjectCollection) bill.get("workcalendar"), start, -bill.getInt("settledelay"));
        BigDecimal rate = fixDate.after(referDate) ? null : MarketDataServiceHelper.referRate(index.getString("number"), fixDate);
        if (rate == null) {
            rate = CashFlowBuildHelper.forwardRate(bill.getDynamicObject("pricerule"), bill.getDynamicObject("market"), referDate, start, end);
        }
        BigDecimal fraction = CashFlowBuildHelper.yearFraction(start, end, bill.getString("basis"));
        BigDecimal settlement = CashFlowBuildHelper.interest(bill.getBigDecimal("amount"), rate.subtract(bill.getBigDecimal("contractrate")), fraction);
        if (TradeDirectionEnum.sell.getValue().equals(bill.getString("tradedirect"))) {
            settlement = settlement.negate();
        }
        boolean payAtEnd = PAY_AT_END.equals(bill.getString("payrule"));
        BigDecimal payAmount = payAtEnd ? settlement
                : settlement.divide(BigDecimal.ONE.add(CashFlowBuildHelper.interest(BigDecimal.ONE, rate, fraction)), 10, RoundingMode.HALF_UP);
        Date payDate = payAtEnd ? end : start;
        String direction = TradeDirectionEnum.sell.getValue().equals(bill.getString("tradedirect"))
                ? TradeDirectionEnum.sell.getValue() : TradeDirectionEnum.buy.getValue();
        Map<String, Object> parent = CashFlowBuildHelper.parent("1", CashFlowTypeEnum.floatrate.getValue(), direction, currency, payDate, referDate);
        parent.put("cfamount", CashFlowBuildHelper.round(settlement, currency));
        parent.put("cfpayamount", CashFlowBuildHelper.round(payAmount, currency));
        Map<Date, BigDecimal> dfs = CashFlowBuildHelper.discountFactors(view, bill.getDynamicObject("pricerule"), bill.getDynamicObject("market"),
                referDate, Collections.singletonList(payDate));
        parent.put("cfpv", CashFlowBuildHelper.presentValue(payAmount, payDate, referDate, dfs, currency));
        Map<String, Object> child = CashFlowBuildHelper.child(parent, 1);
        child.put("cfratefixdate", fixDate);
        child.put("cfratefixindex", index);
        child.put("cfadjstartdate", start);
        child.put("cfadjenddate", end);
        child.put("cfperioddays", TcDateUtils.getDiffDays(start, end));
        child.put("cfuserate", rate);
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(parent);
        rows.add(child);
        return rows;
    }
}
