/*
 * Drives the forex spot, forward and option forms and the spot list through scripted steps and
 * checks each step's recorded output. Section 0 is the opened page and section n is the result of
 * step n. SPOT opens a new spot trade with a fixed today and protect type 1001. PAIR adds five
 * steps that set org 100, buy direction and price rule 300, then pick currencies 1 and 2 as the
 * pair, so the later steps in SPOT runs start at index 6. The tests cover cash-flow panels and
 * locking, life-cycle tracing, list grouping, pair and amount conversion, the spot rate and
 * price-rule dialog, and the settle date over a work calendar.
 */
package kd.tmc.tm.formplugin.forex;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ForexFormTest {

    private static final String SPOT = "{'today':'2024-03-01','data':'data/forex.json','form':'tm_forex','params':{'protecttype':'1001'},";
    /**
     * A run that includes these five steps sees the currency picker in section 4 and the filled
     * pair in section 5.
     */
    private static final String PAIR = "{'set':'org','value':100},{'set':'tradedirect','value':'buy'},{'set':'pricerule','value':300},"
            + "{'clickControl':'pair'},{'closed':'selectPair','rows':[1,2]}";

    /** A surviving forward locks its fields; the cash-flow panels follow the delivery way and settle currency. */
    @Test
    void cashFlowPanelsAndLocking() {
        // The steps: settle currency 1, the deliverable delivery way, then unaudit.
        Runner.Run run = Play.run("{'data':'data/forex.json','form':'tm_forex_forward','pk':1101,'steps':["
                + "{'set':'settlecurrency','value':1},{'set':'deliveryway','value':'deliverable'},{'operate':'unaudit'}]}");
        // The saved forward opens with these fields disabled, and unaudit in step 3 enables the
        // same list again.
        assertTrue(has(run.section(0), "enable false: attachmentpanelT, contractnumber, spotrate, settledate, settledaterange"));
        assertTrue(has(run.section(0), "visible false: buycashflowpanel"));
        assertTrue(has(run.section(0), "collapseable sellcashflow = false"));
        // Settling in currency 1 hides the sell panel, and choosing deliverable in step 2 shows
        // both panels again.
        assertTrue(has(run.section(1), "visible false: sellcashflowpanel"));
        assertTrue(has(run.section(2), "visible true: buycashflowpanel, sellcashflowpanel"));
        assertTrue(has(run.section(3), "enable true: attachmentpanelT, contractnumber, spotrate, settledate, settledaterange"));
    }

    /** The life cycle of a trade opens the business-bill list filtered to it, from the form and from the list. */
    @Test
    void tracesLifeCycle() {
        // The single tracelife step opens the business-bill list filtered to this trade and leaves
        // the org in the page cache.
        Runner.Run form = Play.run("{'data':'data/forex.json','form':'tm_forex','pk':1001,'steps':[{'operate':'tracelife'}]}");
        assertTrue(has(form.section(1), "show form list tm_businessbill (MainNewTabPage) filters [tradebill = 1001]"));
        assertTrue(has(form.lines(), "page cache {org=100}"));
        // The steps: select 1002, trace, select 1001, trace. The trace on 1002 gets the no-data
        // tip, while the trace on 1001 also filters by its org.
        Runner.Run list = Play.run("{'data':'data/forex.json','form':'tm_forex','list':true,'steps':[{'select':[1002]},{'operate':'tracelife'},"
                + "{'select':[1001]},{'operate':'tracelife'}]}");
        assertTrue(has(list.section(2), "tip: 下查生命周期单，无数据。"));
        assertTrue(has(list.section(4), "[tm_businessbill] list filters: [tradebill = 1001, org.id = 100]"));
        assertTrue(has(list.section(4), "[tm_businessbill] list rows: [7001 BB-1]"));
    }

    /** Opened from tracking, the list hides its tree and groups the rows of one bill number. */
    @Test
    void listGroupsRowsByBillNumber() {
        // The tracking parameter hides the tree and split panel. Rows with the same bill number
        // come together, so 1003 follows 1001 and 1005 follows 1002.
        Runner.Run run = Play.run("{'data':'data/forex.json','form':'tm_forex','list':true,'params':{'bos_call_source_type':'botp_track'}}");
        assertTrue(has(run.section(0), "visible false: treeview, splitpanelap"));
        assertTrue(has(run.section(0), "collapseable splitpanelap = false"));
        assertTrue(has(run.section(0), "list rows: [1001 SPOT-A, 1003 SPOT-A, 1002 SPOT-B, 1005 SPOT-B, 1004 SPOT-C]"));
    }

    /** The pair picker fills the currencies and the two-row entry; amounts convert at the rate; the business type; one currency picked changes nothing. */
    @Test
    void buySellInfo() {
        // The steps after PAIR: amount 100 on row 0, amount 1424 on row 1, spot rate 7.2, the
        // market picker on row 0, the pair picker again, then a close with currency 1 alone.
        Runner.Run run = Play.run(SPOT + "'steps':[" + PAIR + ",{'set':'amount_bs','row':0,'value':100},{'set':'amount_bs','row':1,'value':1424},"
                + "{'set':'spotrate','value':7.2},{'f7':'market_bs','row':0},{'clickControl':'pair'},{'closed':'selectPair','rows':[1]}]}");
        assertTrue(has(run.section(4), "show form list bd_currency_tc (MainNewTabPage) params {billFormId=bd_currency_tc} filters [enable = true]"));
        assertTrue(has(run.section(5), "value pair = USD/CNY"));
        assertTrue(has(run.section(5), "value currency_bs[1] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(5), "value biztype = buy"));
        // PAIR leaves the spot rate at 7.12, as the next test asserts, so 100 on row 0 gives 100 ×
        // 7.12 = 712.00.
        assertTrue(has(run.section(6), "value sellamount = 712.00"));
        // Editing row 1 converts back to row 0: 1424 / 7.12 = 200, which also becomes the rest
        // amount.
        assertTrue(has(run.section(7), "value amount_bs[0] = 200.000000"));
        assertTrue(has(run.section(7), "value bizrestamt = 200.000000"));
        // The new rate 7.2 recomputes the sell side from row 0: 200 × 7.2 = 1440.
        assertTrue(has(run.section(8), "value sellamount = 1440.0000000"));
        // The market picker on row 0 is filtered to that row's currency, id 1.
        assertTrue(has(run.section(9), "f7 market_bs: list md_market (MainNewTabPage) filters [currency.id = 1]"));
        // Closing the pair picker with a single currency produces no output.
        assertTrue(run.section(11).isEmpty());
        // Price rule 301 has no forex quote, so closing the pair picker ends in an error and no
        // pair is set.
        Runner.Run noConfig = Play.run(SPOT + "'steps':[{'set':'org','value':100},{'set':'pricerule','value':301},{'clickControl':'pair'},{'closed':'selectPair','rows':[1,2]}]}");
        assertTrue(has(noConfig.section(4), "error: 该定价规则没有设置外汇报价。"));
        assertFalse(has(noConfig.section(4), "value pair"));
    }

    /** The spot rate from the price rule's quote by direction; the price-rule dialog checks and returns its choice. */
    @Test
    void spotRateAndPriceRuleDialog() {
        String dialog = "{'page':'tm_priceruledialog',";
        // The steps after PAIR: sell direction, open the dialog, clear its reference date,
        // confirm, enter a reference date, pick price rule 301, confirm, reopen the dialog, and
        // open the rule's detail.
        Runner.Run run = Play.run(SPOT + "'steps':[" + PAIR + ",{'set':'tradedirect','value':'sell'},{'click':'bar_pricerule'},"
                + dialog + "'set':'referdate','value':null}," + dialog + "'clickControl':'btnok'}," + dialog + "'set':'referdate','value':'2024-02-28'},"
                + dialog + "'set':'pricerule','value':301}," + dialog + "'clickControl':'btnok'},{'click':'bar_pricerule'}," + dialog + "'f7detail':'pricerule'}]}");
        assertTrue(has(run.section(5), "value spotrate = 7.12"));
        // Switching to sell takes the quote's other side: 7.08 instead of 7.12 for buy.
        assertTrue(has(run.section(6), "value spotrate = 7.08"));
        assertTrue(has(run.section(7), "[tm_priceruledialog] value pricerule = md_pricerule#300(PR1)"));
        // Confirming with no reference date leaves the dialog open with a field error.
        assertTrue(has(run.section(9), "field tip referdate (Error): 参考日期不能为空"));
        assertFalse(has(run.section(9), "closed"));
        // The confirmed rule and reference date are written back to the spot form, and rule 301
        // then raises the missing-quote error.
        assertTrue(has(run.section(12), "[tm_forex] value pricerule = md_pricerule#301(PR2)"));
        assertTrue(has(run.section(12), "error: 该定价规则没有设置外汇报价。"));
        assertTrue(has(run.section(12), "[tm_forex] value referdate = 2024-02-28"));
        // The detail opens rule 301, the rule now on the form, in view mode.
        assertTrue(has(run.section(14), "show form md_pricerule (MainNewTabPage, VIEW, pk 301)"));
    }

    /** The settle date from the trade date and the delay over the calendar, and the delay back from a settle date. */
    @Test
    void settleDateAndDelay() {
        // The steps: work calendar 41, a delay of 2, then a settle date picked directly.
        Runner.Run run = Play.run(SPOT + "'steps':[{'set':'workcalendar','value':[41]},{'set':'settledelay','value':2},{'set':'settledate','value':'2024-03-09'}]}");
        // The settle date is today moved by the delay over calendar 41, so the expected value
        // depends on that calendar in the data file.
        assertTrue(has(run.section(2), "value settledate = 2024-03-06"));
        // A settle date on a non-working day is accepted with a warning, and the delay is counted
        // back from it as 4.
        assertTrue(has(run.section(3), "tip: 注意：选择的交割日期为非工作日。"));
        assertTrue(has(run.section(3), "value settledelay = 4"));
    }

    /** A trade raised from a combination inquiry locks direction, trade type and combination review. */
    @Test
    void tradeFromInquiryIsLocked() {
        // Opening bill 1201 with no steps is enough, because the locks and the expiry-date limit
        // come from its saved data.
        Runner.Run run = Play.run("{'data':'data/forex.json','form':'tm_forex_options','pk':1201}");
        assertTrue(has(run.section(0), "enable false: tradedirect"));
        assertTrue(has(run.section(0), "enable false: tradetype"));
        assertTrue(has(run.section(0), "max date adjexpiredate = 2024-06-03"));
        assertTrue(has(run.section(0), "enable false: composeaudit"));
    }
}
