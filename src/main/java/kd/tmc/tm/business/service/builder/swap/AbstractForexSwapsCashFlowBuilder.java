package kd.tmc.tm.business.service.builder.swap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.CashFlowBuildHelper;

/**
 * The cash flows of one currency of a forex swap: the near flow on the adjusted near settle day and the
 * far flow, the other way, on the adjusted far settle day. A swap bought buys its currency near and
 * sells it far, so that currency flows in near and out far, and the sold currency the other way round;
 * a swap sold reverses both. Each flow's present value comes from the currency's market curve.
 */
public abstract class AbstractForexSwapsCashFlowBuilder implements ICashFlowBuilder {

    /** The direction of the flows (the buy or the sell currency). */
    protected abstract TradeDirectionEnum getDirection();

    /** The fields of the currency, its market, its near amount and its far amount. */
    protected abstract String[] getFields();

    @Override
    public List<Map<String, Object>> build(IFormView view, ModelAgent model) {
        DynamicObject bill = model.getDataEntity();
        String[] fields = getFields();
        DynamicObject currency = bill.getDynamicObject(fields[0]);
        Date referDate = CashFlowBuildHelper.referDate(model);
        boolean bought = TradeDirectionEnum.buy.getValue().equals(bill.getString("tradedirect"));
        // the near flow comes in for the buy currency of a swap bought and for the sell currency of one sold
        BigDecimal nearSign = bought == (getDirection() == TradeDirectionEnum.buy) ? BigDecimal.ONE : BigDecimal.ONE.negate();
        Date nearDate = bill.getDate("adjustsettledate");
        Date farDate = bill.getDate("adjustsettledate_far");
        Map<Date, BigDecimal> dfs = CashFlowBuildHelper.discountFactors(view, bill.getDynamicObject("pricerule"), bill.getDynamicObject(fields[1]),
                referDate, Arrays.asList(nearDate, farDate));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(flow("1", nearSign.multiply(bill.getBigDecimal(fields[2])), nearDate, currency, referDate, dfs));
        rows.add(flow("2", nearSign.negate().multiply(bill.getBigDecimal(fields[3])), farDate, currency, referDate, dfs));
        return rows;
    }

    private Map<String, Object> flow(String no, BigDecimal amount, Date payDate, DynamicObject currency, Date referDate, Map<Date, BigDecimal> dfs) {
        Map<String, Object> row = CashFlowBuildHelper.parent(no, CashFlowTypeEnum.capital.getValue(), getDirection().getValue(), currency, payDate, referDate);
        BigDecimal rounded = CashFlowBuildHelper.round(amount, currency);
        row.put("cfamount", rounded);
        row.put("cfpayamount", rounded);
        row.put("cfpv", CashFlowBuildHelper.presentValue(rounded, payDate, referDate, dfs, currency));
        return row;
    }
}
