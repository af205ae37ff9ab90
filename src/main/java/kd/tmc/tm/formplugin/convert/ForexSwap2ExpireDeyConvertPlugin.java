/*
 * Fills each target business bill pushed from a forex swap when one leg expires. It loads the swap
 * trade and its open near-leg or far-leg records for today. The first record decides which leg the
 * bill covers, and its swapDir sets the operation, the far-leg flag of the rate lookup and the
 * sign of the result. Base fields, the sell-currency profit-and-loss currency and the voucher
 * panel flag are set for every leg. A profit-and-loss amount is computed only for the far leg of a
 * spot-to-forward swap or for either leg of a forward-to-forward swap.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

/**
 * @description 外汇掉期即远、远远期 ---> 业务单
 */
public class ForexSwap2ExpireDeyConvertPlugin extends AbsForexTrade2ExpireDeyConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        // The date is read once, so the query, validation and rate lookup all use the same day.
        Date currentDate = DateUtils.getCurrentDate();
        //产品类型为掉期
        DynamicObject protectType = TmcDataServiceHelper.loadSingle(ProductTypeEnum.FOREXSWAPS.getId(), "tbd_tradetype", "id");
        // 业务类型
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.expiredey.getId(), "bos_billtype", "id");
        String descEntity = getTgtMainType().getName();

        // Each entity of the main target type is filled from its own ConvertSource rows.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject bizBill = dataEntity.getDataEntity();//业务单
            // 产品类型
            bizBill.set("protecttype", protectType);
            // 业务类型
            bizBill.set("billtype", billType);

            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // The trade id is taken from the first source row only.
            Object trade_id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));

            // 交易单
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(trade_id,getSrcMainType().getName(),
                    "billNo,swapType,priceRule,deliveryWay,tradeDirect,bizDate,buy_currency,buy_amount,sell_currency,sell_amount,currency,sellCurrency,settleCurrency,pair,fxQuote,adjustSettleDate");

            // Uses the same open-record filter as the other expiry plugins, narrowed to swapDir
            // isnear or isfar; when both legs qualify, lv then seqNo order decides which leg comes
            // first and therefore which leg this bill covers.
            DynamicObjectCollection bizRecordCol = QueryServiceHelper.query("tm_bizrecord",
                    "id,swapDir,bizDate,endDate,exRate,restAmt",
                    new QFilter("tradeBillId", "=", trade_id)
                            .and("restAmt", ">", BigDecimal.ZERO)
                            .and("swapDir", "in", new String[]{"isnear", "isfar"})
                            .and(new QFilter("bizDate", "=", currentDate)
                                    .and(QFilter.isNull("endDate"))
                                    .or(new QFilter("bizDate", "<=", currentDate)
                                            .and("endDate", ">=", currentDate))
                            ).toArray(),
                    "lv,seqNo");

            // Runs before index 0 is read, which needs at least one matching record.
            validate(currentDate, tradeBill, bizRecordCol);

            // 取第一条记录
            DynamicObject bizRecord = bizRecordCol.get(0);

            String swapDir = bizRecord.getString("swapDir");
            // Any swapDir other than isnear, which given the filter can only be isfar, maps to the
            // far-leg expiry operation.
            if ("isnear".equals(swapDir)) {
                bizBill.set("operate", BizOperateEnum.expiredey_n.getValue());
            } else {
                bizBill.set("operate", BizOperateEnum.expiredey_f.getValue());
            }

            BigDecimal restAmt = bizRecord.getBigDecimal("restAmt");
            BigDecimal exRate = bizRecord.getBigDecimal("exRate");
            DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
            DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");

            // 基础赋值
            set(bizBill, tradeBill, bizRecord, currentDate);

            // 盈亏币别
            bizBill.set("plcurrency", tradeBill.get("sellcurrency"));
            // Read back from the bill so the precision and base-amount steps use the stored
            // currency.
            DynamicObject plCurrency = bizBill.getDynamicObject("plcurrency");
            DynamicObject localCurrency = queryLocalCurrency(bizBill);
            long local_currency = localCurrency.getLong("id");
            bizBill.set("basecurrency", localCurrency);

            // 显示凭证信息
            long left_currency = leftCurrency.getLong("id");
            long right_currency = rightCurrency.getLong("id");
            // As with spot trades, no delivery-way check applies: the panel shows when neither
            // pair currency is local, so ids 1 and 2 with local 3 give true.
            boolean show_voucher_pl_panel = left_currency != local_currency
                    && right_currency != local_currency;
            bizBill.set("show_voucher_pl_panel", show_voucher_pl_panel);
            if (show_voucher_pl_panel) {
                setVoucherPl(currentDate, bizBill, tradeBill, localCurrency);
            }

            // 即远期的远端及远远期需要计算盈亏
            if ((ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(tradeBill.getString("swapType")) && "isfar".equals(swapDir))
                    || ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(tradeBill.getString("swapType"))) {
                // 远期期满，执行汇率 = 即期市场汇率
                BigDecimal spotExRate = BusinessBillHelper.getExRate(tradeBill, currentDate, null,"isfar".equals(swapDir));
                // Reached only for the far leg of a spot-to-forward swap or either leg of a
                // forward-to-forward swap, so the near leg of a spot-to-forward swap gets no
                // execexrate or plamt; the rate lookup passes the far-leg flag when swapDir is
                // isfar.
                bizBill.set("execexrate", spotExRate);

                // 计算盈亏
                BigDecimal pl = BusinessBillHelper.calPlAmt(tradeBill, plCurrency, restAmt, spotExRate, exRate);
                // 远端盈亏取反
                if ("isfar".equals(swapDir)) {
                    // The far leg runs opposite to the near leg, so its result flips sign before
                    // rounding: a computed 500 becomes -500.
                    pl = pl.negate();
                }

                // 盈亏金额要根据币别精度要求设定小数位数并四舍五入（币别精度设定为0时为小数点0位，即整数）;
                int amtPrecision = plCurrency.getInt("amtPrecision");
                // Rounds HALF_UP to the currency's amtPrecision, so -12.345 becomes -12.35 at
                // precision 2 and -12 at precision 0.
                pl = pl.setScale(amtPrecision, RoundingMode.HALF_UP);
                bizBill.set("plamt", pl);

                // 基础赋值 盈亏币金额、本位币金额
                setBaseInfo_PL(currentDate, bizBill, tradeBill, plCurrency, localCurrency, pl);
            }
        }
    }

}
