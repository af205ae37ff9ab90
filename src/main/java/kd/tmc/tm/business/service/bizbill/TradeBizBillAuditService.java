package kd.tmc.tm.business.service.bizbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * The business-bill audit service of a trade entity. An operation generates the business bill of its
 * base operation (a swap leg's _n/_f ignored); a spot trade's expiry delivery has a type of its own.
 * A trade allows an operation when it is surviving and has no unaudited business bill.
 */
public class TradeBizBillAuditService implements IBizBillAuditService {

    private final String entity;

    public TradeBizBillAuditService(String entity) {
        this.entity = entity;
    }

    @Override
    public String getBizBillTypeId(String operate) {
        if (BizOperateEnum.getName(operate) == null) {
            return "";
        }
        String base = operate.endsWith("_n") || operate.endsWith("_f") ? operate.substring(0, operate.length() - 2) : operate;
        if (BizOperateEnum.expiredey.getValue().equals(base) && ProductTypeEnum.FOREXSPOT.getEntity().equals(entity)) {
            return BizBillTypeEnum.c_expiredey.getId();
        }
        for (BizBillTypeEnum type : BizBillTypeEnum.values()) {
            if (type.name().equals(base)) {
                return type.getId();
            }
        }
        return "";
    }

    @Override
    public Map<String, Object> verifyBeforeDo(Long tradeId, String operate) {
        Map<String, Object> result = new HashMap<>(1);
        DynamicObject trade = QueryServiceHelper.queryOne("tm_trade", "billstatus", new QFilter("id", "=", tradeId).toArray());
        if (trade == null) {
            result.put("tip", ResManager.loadKDString("交易不存在。", "TradeBizBillAuditService_0", "tmc-tm-business"));
        } else if (!TcBillStatusEnum.SURVIVAL.getValue().equals(trade.getString("billstatus"))) {
            result.put("tip", ResManager.loadKDString("只有存续状态的交易才能进行业务处理。", "TradeBizBillAuditService_1", "tmc-tm-business"));
        } else if (QueryServiceHelper.exists("tm_businessbill", new QFilter("tradebill", "=", tradeId)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).toArray())) {
            result.put("tip", ResManager.loadKDString("该交易有未审核的业务处理单，请先处理。", "TradeBizBillAuditService_2", "tmc-tm-business"));
        }
        return result;
    }
}
