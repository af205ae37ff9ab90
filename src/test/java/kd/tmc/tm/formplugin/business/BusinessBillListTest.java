/*
 * Checks the business bill list: a row opens in its operation's own form, trace up follows a
 * declared link, and filters come from the productType parameter or from opening the list out of a
 * trade.
 */
package kd.tmc.tm.formplugin.business;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class BusinessBillListTest {

    private static final String LIST = "{'data':'data/bizbill.json','form':'tm_businessbill','list':true,";

    /** A settling spot expiry opens read-only in the spot form with its caption; trace up needs a selected row. */
    @Test
    void openInItsForm() {
        // links declares trade 5003 as the source of bill 9001; trace up with no row selected logs
        // nothing, as the empty section 1 shows.
        Runner.Run run = Play.run(LIST + "'links':[['tm_forex',5003,'tm_businessbill',9001]],'steps':[{'click':'tbluptrace'},"
                + "{'select':[9001]},{'click':'tbluptrace'},{'open':9001}]}");
        assertTrue(run.section(1).isEmpty());
        assertTrue(has(run.section(3), "show form tm_forex (MainNewTabPage, VIEW, pk 5003)"));
        assertTrue(has(run.section(4), "show form tm_businessbill_forex_s (MainNewTabPage, EDIT, pk 9001, bill status AUDIT) caption \"外汇即期到期交割\""));
        assertTrue(has(run.section(4), "[tm_businessbill_forex_s] value restamt_biz[0] = 1000"));
    }

    /** The trade-type filter, the order, the F7 of the type column and the operation variable; opened from a trade, the trade's org only. */
    @Test
    void filtersAndOrg() {
        Runner.Run run = Play.run(LIST + "'params':{'productType':'forex'},'steps':[{'filterF7':'protecttype.id','filters':[]},"
                + "{'select':[9003]},{'operate':'settle'}]}");
        assertTrue(has(run.section(0), "filter protecttype.name: items [1001 \"外汇即期\", 1002 \"外汇远期\", 2002 \"利率互换\"] defaults [1001, 1002, 1003, 1004]"));
        assertTrue(has(run.section(0), "list filters: [protecttype.id in [1001, 1002, 1003, 1004]]"));
        // Rows come in descending id order.
        assertTrue(has(run.section(0), "list rows: [9003 BB-3, 9002 BB-2, 9001 BB-1]"));
        // Only a prefix of the F7 filter is matched, since Play.has looks for a substring.
        assertTrue(has(run.section(1), "filters [((isbiznode = 1 and number != 01RATEOPEN) and number != 02EXRATEOPEN), number in [01FOREXSPOT, "));
        assertTrue(has(run.section(3), "operation settle {operate=settle}: success"));
        assertTrue(has(run.section(3), "list billlistap refreshed"));
        // tracelife from forward 5001 opens the list limited to that trade and to its org 100.
        Runner.Run traced = Play.run("{'data':'data/bizbill.json','form':'tm_forex_forward','pk':5001,'steps':[{'operate':'tracelife'}]}");
        assertTrue(has(traced.section(1), "[tm_businessbill] list filters: [tradebill = 5001, org.id = 100]"));
        assertTrue(has(traced.section(1), "[tm_businessbill] list rows: [9003 BB-3, 9004 BB-4]"));
    }
}
