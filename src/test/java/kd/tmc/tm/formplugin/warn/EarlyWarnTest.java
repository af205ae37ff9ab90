/*
 * Checks the custom early-warning data source by running it as a warning against fixtures. Each
 * run names the data source's plug-in, a target entity and the custom settings. It then asserts
 * either on the filters the source built, on the rows it returned, or on the exception it threw.
 */
package kd.tmc.tm.formplugin.warn;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import kd.tmc.test.Play;

class EarlyWarnTest {

    /**
     * WARN is an open prefix. Runs close the custom, earlywarn and root objects themselves, or add
     * a data object that closes the root.
     */
    private static final String WARN = "{'earlywarn':{'plugin':'kd.tmc.tm.formplugin.warn.datasource.TmCustomEarlyWarnDataSource',";

    /** The filters of a due-date warning (from today, as the code takes it); break warnings skip configured trades; a wrong product. */
    @Test
    void customWarning() {
        DateTimeFormatter seconds = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDate today = LocalDate.now();
        String due = Play.run(WARN + "'dataSource':'tm_forex_forward','custom':{'producttype':'forwardinfo','billtype':'bizbill',"
                + "'busibillproduct':1000000000002,'warndays':3,'fieldname':'settledate',"
                + "'common_filter':\"{filterRow:[{fieldName:'billstatus',compareType:'=',value:'D'}]}\"}}}").section(0).get(0);
        // With warndays 3 the window runs from just before today's midnight to the last second of
        // the third day after today. This is why plusDays(4) minus one second is used, and why the
        // expected text is built from the clock.
        assertTrue(due.contains("filters of tm_forex_forward: [billstatus = D, protecttype.id = 1000000000002, (settledate < "
                + today.plusDays(4).atStartOfDay().minusSeconds(1).format(seconds) + " and settledate > "
                + today.atStartOfDay().minusSeconds(1).format(seconds) + ")]"));
        // Trades 2201 and 2202 have first break dates, and 2203 has none. 2202 also has a
        // rate-configuration business bill in status C.
        String data = "'data':{'tbd_tradetype':[{'id':1000000000002,'number':'02SWAP','name':'利率互换'}],"
                + "'tm_rateswap':[{'id':2201,'billno':'RS-2201','protecttype':1000000000002,'firstbreakdate':'2024-09-01'},"
                + "{'id':2202,'billno':'RS-2202','protecttype':1000000000002,'firstbreakdate':'2024-10-01'},"
                + "{'id':2203,'billno':'RS-2203','protecttype':1000000000002}],"
                + "'tm_businessbill':[{'id':801,'operate':'ratecfg','billstatus':'C','tradebill':2202}]}}";
        // Only 2201 is returned: 2203 lacks a break date and 2202 is excluded by its configuration
        // bill.
        assertTrue(has(Play.run(WARN + "'dataSource':'tm_rateswap','custom':{'producttype':'rateswap','billtype':'break',"
                + "'busibillproduct':1000000000002,'common_filter':'{}'}}," + data).section(0), "rows: [2201 RS-2201]"));
        // A spot product type on the forward target is refused with a business exception.
        assertTrue(has(Play.run(WARN + "'dataSource':'tm_forex_forward','custom':{'producttype':'spotinfo','billtype':'bizbill',"
                + "'busibillproduct':1000000000002,'warndays':3,'fieldname':'settledate','common_filter':'{}'}}}").section(0),
                "exception KDBizException: 请选择与预警对象对应的产品类型。如预警对象为外汇远期，产品类型选择外汇远期。"));
    }
}
