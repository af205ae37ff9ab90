/*
 * Fills each target business bill pushed from a forex forward trade when the trade expires. For
 * every target it stamps the forward product type, the expiry bill type and the expiry operation,
 * then loads the source trade and its open business records for today. The first record then
 * drives the base field copy, the profit-and-loss currency, the voucher panel flag and a
 * profit-and-loss amount measured against the spot rate. The inherited helpers run in a fixed
 * order, because later steps read fields that earlier steps set on the bill.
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
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.BusinessBillHelper;

/**
 * @description 远期期满 ---> 业务单
 */
public class ForexFwd2ExpireDeyConvertPlugin extends AbsForexTrade2ExpireDeyConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The date is read once and shared by the record query, validation and rate lookups, so
        // every bill in one push uses the same day; product type and bill type are likewise loaded
        // once and reused for every bill.
        Date currentDate = DateUtils.getCurrentDate();
        //产品类型为远期
        DynamicObject protectType = TmcDataServiceHelper.loadSingle(ProductTypeEnum.FOREXFORWARD.getId(), "tbd_tradetype", "id");
        // 业务类型
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.expiredey.getId(), "bos_billtype", "id");
        String descEntity = getTgtMainType().getName();

        // Only entities of the main target type are handled, and each carries its own
        // ConvertSource rows.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject bizBill = dataEntity.getDataEntity();//业务单
            // 产品类型
            bizBill.set("protecttype", protectType);
            // 业务类型
            bizBill.set("billtype", billType);
            // 业务操作
            bizBill.set("operate", BizOperateEnum.expiredey.getValue());

            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // The trade id comes from the first source row only, through the field property named
            // id; other source rows of the same target are not read.
            Object trade_id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));

            // 交易单
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(trade_id,getSrcMainType().getName(),
                    "billNo,priceRule,deliveryWay,tradeDirect,bizDate,buy_currency,buy_amount,sell_currency,sell_amount,currency,sellCurrency,settleCurrency,pair,fxQuote,adjustSettleDate");

            // Open records of this trade have a remaining amount above zero and are either dated
            // today with no end date or span today between bizDate and endDate; ordering by lv
            // then seqNo decides which record is first.
            DynamicObjectCollection bizRecordCol = QueryServiceHelper.query("tm_bizrecord",
                    "id,bizDate,endDate,exRate,restAmt",
                    new QFilter("tradeBillId", "=", trade_id)
                            .and("restAmt", ">", BigDecimal.ZERO)
                            .and(new QFilter("bizDate", "=", currentDate)
                                    .and(QFilter.isNull("endDate"))
                                    .or(new QFilter("bizDate", "<=", currentDate)
                                            .and("endDate", ">=", currentDate))
                            ).toArray(),
                    "lv,seqNo");

            // Runs before index 0 is read, and get(0) needs the query to have returned at least
            // one row.
            validate(currentDate, tradeBill, bizRecordCol);

            // 取第一条记录
            DynamicObject bizRecord = bizRecordCol.get(0);

            BigDecimal restAmt = bizRecord.getBigDecimal("restAmt");
            BigDecimal exRate = bizRecord.getBigDecimal("exRate");
            DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
            DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");

            // 基础赋值
            set(bizBill, tradeBill, bizRecord, currentDate);

            // 盈亏币别
            if (DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.get("deliveryway"))) {
                // Non-deliverable forwards report profit and loss in the settlement currency;
                // every other delivery way uses the sell currency.
                bizBill.set("plcurrency", tradeBill.get("settlecurrency"));
            } else {
                bizBill.set("plcurrency", tradeBill.get("sellcurrency"));
            }

            // Read back after the set so the precision and base-amount steps below use the object
            // the bill now holds.
            DynamicObject plCurrency = bizBill.getDynamicObject("plcurrency");
            DynamicObject localCurrency = queryLocalCurrency(bizBill);
            long local_currency = localCurrency.getLong("id");
            bizBill.set("basecurrency", localCurrency);

            // 显示凭证信息
            long left_currency = leftCurrency.getLong("id");
            long right_currency = rightCurrency.getLong("id");
            // The panel shows only when neither side of the pair is the local currency and the
            // trade is deliverable; for example, left id 1, right id 2 and local id 3 on a
            // deliverable trade gives true, while left id 3 gives false.
            boolean show_voucher_pl_panel = left_currency != local_currency
                    && right_currency != local_currency
                    && DeliveryWayEnum.deliverable.getValue().equals(tradeBill.getString("deliveryway"));
            bizBill.set("show_voucher_pl_panel", show_voucher_pl_panel);
            if (show_voucher_pl_panel) {
                setVoucherPl(currentDate, bizBill, tradeBill, localCurrency);
            }

            // 远期期满，执行汇率 = 即期市场汇率
            BigDecimal spotExRate = BusinessBillHelper.getExRate(tradeBill, currentDate, null,false);
            // The same spot rate is stored as the execution rate and passed to calPlAmt, together
            // with the record's contract exRate and its restAmt.
            bizBill.set("execexrate", spotExRate);

            // 计算盈亏
            BigDecimal pl = BusinessBillHelper.calPlAmt(tradeBill, plCurrency, restAmt, spotExRate, exRate);

            // 盈亏金额要根据币别精度要求设定小数位数并四舍五入（币别精度设定为0时为小数点0位，即整数）;
            int amtPrecision = plCurrency.getInt("amtPrecision");
            // Rounds HALF_UP to the currency's amtPrecision, so 123.455 becomes 123.46 at
            // precision 2 and 123 at precision 0.
            pl = pl.setScale(amtPrecision, RoundingMode.HALF_UP);
            bizBill.set("plamt", pl);

            // 基础赋值 盈亏币金额、本位币金额
            setBaseInfo_PL(currentDate, bizBill, tradeBill, plCurrency, localCurrency, pl);
        }
    }

}
