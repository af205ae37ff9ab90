package kd.tmc.tm.business.service.builder.structdeposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.CashFlowBuildHelper;

/**
 * The three cash flows of a structured deposit: 1 the amount placed on the interest day, 2 the interest
 * and 3 the amount repaid, both on the adjusted settle day. The interest is amount x rate x days / year
 * days / 100 over the days from the interest day to the adjusted settle day, at the annual rate of the
 * return zone that applies. Which zone applies cannot be read from the code: here the zones, in their
 * order, split the underlying's price at their upper bounds (pricey), the last zone taking every higher
 * price, and the mark price picks the zone.
 */
public class StructDepositCashFlowBuilder implements ICashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(IFormView view, ModelAgent model) {
        DynamicObject bill = model.getDataEntity();
        DynamicObject currency = bill.getDynamicObject("currency");
        BigDecimal amount = bill.getBigDecimal("amount");
        Date start = bill.getDate("intdate");
        Date end = bill.getDate("adjustsettledate");
        Date referDate = CashFlowBuildHelper.referDate(model);
        String direction = TradeDirectionEnum.buy.getValue();
        BigDecimal rate = zoneRate(bill.getDynamicObjectCollection("zone"), bill.getBigDecimal("markprice"));
        BigDecimal interest = CashFlowBuildHelper.interest(amount, rate, CashFlowBuildHelper.yearFraction(start, end, bill.getString("basis")));
        Map<Date, BigDecimal> dfs = CashFlowBuildHelper.discountFactors(view, bill.getDynamicObject("pricerule"), bill.getDynamicObject("market"),
                referDate, Arrays.asList(start, end));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(flow("1", CashFlowTypeEnum.capital, amount.negate(), start, direction, currency, referDate, dfs));
        Map<String, Object> interestFlow = flow("2", CashFlowTypeEnum.fixedrate, interest, end, direction, currency, referDate, dfs);
        rows.add(interestFlow);
        Map<String, Object> period = CashFlowBuildHelper.child(interestFlow, 1);
        period.put("cfadjstartdate", start);
        period.put("cfadjenddate", end);
        period.put("cfperioddays", TcDateUtils.getDiffDays(start, end));
        period.put("cfuserate", rate);
        rows.add(period);
        rows.add(flow("3", CashFlowTypeEnum.capital, amount, end, direction, currency, referDate, dfs));
        return rows;
    }

    /** The rate of the first zone whose upper bound the price does not pass, else of the last zone. */
    private static BigDecimal zoneRate(DynamicObjectCollection zones, BigDecimal price) {
        for (int i = 0; i < zones.size() - 1; i++) {
            if (price.compareTo(zones.get(i).getBigDecimal("pricey")) <= 0) {
                return zones.get(i).getBigDecimal("rate");
            }
        }
        return zones.isEmpty() ? BigDecimal.ZERO : zones.get(zones.size() - 1).getBigDecimal("rate");
    }

    private static Map<String, Object> flow(String no, CashFlowTypeEnum type, BigDecimal amount, Date payDate, String direction,
                                            DynamicObject currency, Date referDate, Map<Date, BigDecimal> dfs) {
        Map<String, Object> row = CashFlowBuildHelper.parent(no, type.getValue(), direction, currency, payDate, referDate);
        BigDecimal rounded = CashFlowBuildHelper.round(amount, currency);
        row.put("cfamount", rounded);
        row.put("cfpayamount", rounded);
        row.put("cfpv", CashFlowBuildHelper.presentValue(rounded, payDate, referDate, dfs, currency));
        return row;
    }
}
