/*
 * Fills each target business bill pushed from a forex spot trade on expiry. It follows the same
 * steps as the forward variant: it stamps the spot product type, the spot expiry bill type and the
 * operation, loads the trade and its open business records for today, and copies base fields from
 * the first record. It computes no execution rate or profit-and-loss amount. The profit-and-loss
 * currency is always the trade's sell currency, and the local currency is used for the base
 * currency and the voucher panel flag.
 */
package kd.tmc.tm.formplugin.convert;

import java.math.BigDecimal;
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

/**
 * @description 即期期满 ---> 业务单
 */
public class ForexSpot2ExpireDeyConvertPlugin extends AbsForexTrade2ExpireDeyConvertPlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The date is read once, so the record query and the inherited helpers share the same day
        // for every bill.
        Date currentDate = DateUtils.getCurrentDate();
        //产品类型为即期
        DynamicObject protectType = TmcDataServiceHelper.loadSingle(ProductTypeEnum.FOREXSPOT.getId(), "tbd_tradetype", "id");
        // 业务类型
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.c_expiredey.getId(), "bos_billtype", "id");
        String descEntity = getTgtMainType().getName();

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        // Each entity of the main target type is filled independently from its own ConvertSource
        // rows.
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject bizBill = dataEntity.getDataEntity();//业务单
            // 产品类型
            bizBill.set("protecttype", protectType);
            // 业务类型
            bizBill.set("billtype", billType);
            // 业务操作
            bizBill.set("operate", BizOperateEnum.expiredey.getValue());

            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // The trade id is taken from the first source row only.
            Object trade_id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));

            // 交易单
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(trade_id,getSrcMainType().getName(),
                    "billNo,priceRule,deliveryWay,tradeDirect,bizDate,buy_currency,buy_amount,sell_currency,sell_amount,currency,sellCurrency,settleCurrency,pair,fxQuote,adjustSettleDate");

            // Keeps records of this trade with a remaining amount above zero that are either dated
            // today without an end date or span today; lv then seqNo order fixes which record
            // comes first.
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

            // Called before get(0), which needs at least one matching record.
            validate(currentDate, tradeBill, bizRecordCol);

            // 取第一条记录
            DynamicObject bizRecord = bizRecordCol.get(0);

            DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
            DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");

            // 基础赋值
            set(bizBill, tradeBill, bizRecord, currentDate);

            // 盈亏币别 卖出币
            bizBill.set("plcurrency", tradeBill.get("sellcurrency"));
            // The local currency is stored as basecurrency and compared against both sides of the
            // pair below.
            DynamicObject localCurrency = queryLocalCurrency(bizBill);
            long local_currency = localCurrency.getLong("id");
            bizBill.set("basecurrency", localCurrency);

            // 显示凭证信息
            long left_currency = leftCurrency.getLong("id");
            long right_currency = rightCurrency.getLong("id");
            // Unlike the forward case, the delivery way is not checked: the panel shows whenever
            // neither currency is local, so pair ids 1 and 2 with local id 3 give true, and local
            // id 1 gives false.
            boolean show_voucher_pl_panel = left_currency != local_currency && right_currency != local_currency;
            bizBill.set("show_voucher_pl_panel", show_voucher_pl_panel);
            if (show_voucher_pl_panel) {
                setVoucherPl(currentDate, bizBill, tradeBill, localCurrency);
            }
        }
    }

}
