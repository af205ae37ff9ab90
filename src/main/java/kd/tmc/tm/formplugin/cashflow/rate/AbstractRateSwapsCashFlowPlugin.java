/*
 * Recomputes a rate swap leg's cash flow rows when the reference date changes, and serves as the
 * shared base for the pay and receive plugins. Only a bill in survival status is recomputed. For
 * it, each row's pay date and one date derived from it are collected, discount factors for those
 * dates are read from the pricing rule's curve for the leg's market, and the saved tm_rateswap
 * bill is reloaded. RateSwapCFCalHelper then recalculates the rows, which are rebuilt in the grid
 * and left unmarked as edits. Subclasses supply the market through getMarket and the leg direction
 * through ispay.
 */
package kd.tmc.tm.formplugin.cashflow.rate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.helper.RateSwapCFCalHelper;
import kd.tmc.tm.formplugin.cashflow.AbstractCashFlowPlugin;

/**
 * @description:<<tm_cashflow>> 利率互换表单基类，一些利率互换算法公共方法
 */
public abstract class AbstractRateSwapsCashFlowPlugin extends AbstractCashFlowPlugin {
    private static final Log logger = LogFactory.getLog(AbstractRateSwapsCashFlowPlugin.class);
    private FreqPeriodListBean freqPeriodResolver = null;



    /**
     * 参考日期改变
     */
    protected void referdateChanged_Swap(){
        // The status decides the branch: survival recomputes, finish only clears the changed flag,
        // and any other status leaves the form untouched.
        String billstatus = this.getModel().getDataEntity().getString("billstatus");
        //只有存续期的，才计算
        if(TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)){
            //重新计算现金流参数
            logger.info("参考日期改变，开始计算现金流");
            DynamicObjectCollection colls = (DynamicObjectCollection) getModel().getValue(this.getCashFlowTable());
            DataEntityPropertyCollection cashFlowEntryProps = colls.getDynamicObjectType().getProperties();
            DynamicObject[] cashFlows = this.getCashFlows(cashFlowEntryProps);

            // Each row adds two dates, so the capacity is twice the row count; four rows give
            // eight dates.
            List<Date> dateList = new ArrayList<>(cashFlows.length*2);
            //1. 估值曲线-获取折现因子
            for (DynamicObject cashflow : cashFlows) {
                Date payDate = cashflow.getDate("cfpaydate");
                dateList.add(payDate);
                // The derived date is requested alongside the pay date so that both have a
                // discount factor in the returned map.
                dateList.add(TcDateUtils.getLastDay(payDate, 1));
            }

            DynamicObject priceRule = (DynamicObject) this.getModel().getValue("pricerule");
            Date referDate = (Date) this.getModel().getValue("referdate");
            Long market = getMarket();
            // Only this leg's market is passed, so the result holds a single yield curve.
            PriceRuleInfo prInfo = MarketDataHelper.getDiscfactor(getView(), referDate, priceRule,
                    new Long[]{market}, dateList.toArray(new Date[]{}));
            // The map is keyed by the requested dates and read by the helper through those dates.
            Map<Date, BigDecimal> dfs = prInfo.getYieldCurve()[0].getDfMap();

            //2.查询交易单据数据
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"),"tm_rateswap");

            // The helper's results are read back from the same cashFlows array, which is then
            // turned into table values.
            RateSwapCFCalHelper.calCashFlows_swap(cashFlows,referDate,tradeBill,dfs,this.ispay());
            TableValueSetter vs = buildCashFlow(cashFlowEntryProps, cashFlows);
            // Existing rows are deleted before the batch insert; without this the recalculated
            // rows would be appended to the old ones.
            getModel().deleteEntryData(this.getCashFlowTable());
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(this.getCashFlowTable(), vs);
            expandAndBgColor();

            DynamicObjectCollection entrys = getModel().getEntryEntity(this.getCashFlowTable());
            // The recalculation is not a user edit, so every row and then the model are marked
            // clean and the form is not reported as changed.
            entrys.forEach(e->e.getDataEntityState().setDirty(false));
            this.getModel().setDataChanged(false);
            this.getView().updateView(this.getCashFlowTable());
            logger.info("参考日期改变，结束计算现金流");
        }else if(TcBillStatusEnum.FINISH.getValue().equals(billstatus)){
            //终结不允许变更
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Id of the market whose curve supplies the discount factors.
     */
    protected abstract Long getMarket();
    /**
     * Leg direction handed to the helper: true for the pay leg, false for the receive leg.
     */
    protected abstract Boolean ispay();
}
