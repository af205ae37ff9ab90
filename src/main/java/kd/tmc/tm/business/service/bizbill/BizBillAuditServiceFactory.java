package kd.tmc.tm.business.service.bizbill;

/**
 * Creates the business-bill audit service of a trade entity.
 */
public class BizBillAuditServiceFactory {

    public static IBizBillAuditService createTradeFactory(String entityName) {
        return new TradeBizBillAuditService(entityName);
    }
}
