package kd.tmc.tm.business.service.bizbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.test.Play;

class TradeBizBillAuditServiceTest {

    /** The bill type of an operation: a swap leg's base operation, the spot expiry's own type, none for non-bill operations. */
    @Test
    void billTypeOfOperations() {
        IBizBillAuditService swaps = BizBillAuditServiceFactory.createTradeFactory("tm_forex_swaps");
        assertEquals("1101", swaps.getBizBillTypeId("expiredey_f"));
        assertEquals("1103", swaps.getBizBillTypeId("flat_n"));
        assertEquals("", swaps.getBizBillTypeId("ratecfg"));
        assertEquals("", swaps.getBizBillTypeId("submit"));
        assertEquals("1102", BizBillAuditServiceFactory.createTradeFactory("tm_forex").getBizBillTypeId("expiredey"));
    }

    /** A surviving trade allows the operation unless it has an unaudited business bill; other statuses and missing trades do not. */
    @Test
    void tradeAllowsOperations() {
        Play.run("{'data':{'tm_forex':[{'id':1,'billstatus':'D'},{'id':2,'billstatus':'D'},{'id':3,'billstatus':'C'}],"
                + "'tm_businessbill':[{'id':9,'tradebill':2,'billstatus':'B'},{'id':10,'tradebill':1,'billstatus':'C'}]}}");
        IBizBillAuditService service = BizBillAuditServiceFactory.createTradeFactory("tm_forex");
        assertTrue(service.verifyBeforeDo(1L, "flat").isEmpty());
        assertEquals("该交易有未审核的业务处理单，请先处理。", service.verifyBeforeDo(2L, "flat").get("tip"));
        assertEquals("只有存续状态的交易才能进行业务处理。", service.verifyBeforeDo(3L, "flat").get("tip"));
        assertEquals("交易不存在。", service.verifyBeforeDo(4L, "flat").get("tip"));
    }
}
