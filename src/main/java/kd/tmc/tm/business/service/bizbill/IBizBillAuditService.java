package kd.tmc.tm.business.service.bizbill;

import java.util.Map;

/**
 * Answers, for the trades of one product, which business bill a business operation generates and
 * whether a trade allows the operation now.
 */
public interface IBizBillAuditService {

    /** The bos_billtype id of the business bill the operation generates, or "" when it needs none. */
    String getBizBillTypeId(String operate);

    /** Empty when the trade allows the operation; otherwise a map whose "tip" tells the user why not. */
    Map<String, Object> verifyBeforeDo(Long tradeId, String operate);
}
