/*
 * Checks the trade bill form: which trades open in audit status, the defaults of a new trade,
 * guards around operations and the profit-and-loss views. Each run names the form and a trade pk;
 * section 0 is the opening and section n the output of step n. The P&L checks rely on three trades
 * in the data: 902 with a single P&L bill, 900 with several and 901 with none.
 */
package kd.tmc.tm.formplugin.trade;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class TradeBillTest {

    /** A surviving trade opens in audit status; a new one gets its product, rule, dates, id and variety. */
    @Test
    void opensTradesAndFillsNewOnes() {
        assertTrue(has(Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':900}").section(0), "bill status AUDIT"));
        assertFalse(has(Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':901}").section(0), "bill status AUDIT"));
        // Seeds T_Tbd_Default with price rule 500 and opens a new forward with product type 1002.
        List<String> open = Play.run("{'today':'2024-03-15','data':'data/trades.json','tables':{'T_Tbd_Default':[{'FPriceRuleId':500}]},"
                + "'form':'tm_forex_forward','params':{'protecttype':'1002'}}").section(0);
        assertTrue(has(open, "value protecttype = tbd_tradetype#1002"));
        assertTrue(has(open, "value pricerule = md_pricerule#500"));
        // Both rule 500 and rule 501 are set during the opening, so both values appear in section
        // 0.
        assertTrue(has(open, "value pricerule = md_pricerule#501"));
        assertTrue(has(open, "value referdate = 2024-03-15"));
        assertTrue(has(open, "value bizdate = 2024-03-15"));
        assertTrue(has(open, "value id = 1"));
        assertTrue(has(open, "value variety = 外汇"));
    }

    /** Workflow flag on submit, the business-bill type of an operation, the trade's check, the term check. */
    @Test
    void guardsOperations() {
        // Step 2 gives the term 3x, which is refused and the field redrawn; step 3 gives 3m, which
        // is kept. The trade-status check refuses step 5.
        Runner.Run run = Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':902,'steps':["
                + "{'operate':'flat'},{'postback':'term','value':'3x'},{'postback':'term','value':'3m'},{'operate':'submit'},{'operate':'expiredey'}]}");
        assertTrue(has(run.section(1), "operation flat {billType=1103, operate=flat}: success"));
        assertTrue(has(run.section(2), "post back term cancelled"));
        assertTrue(has(run.section(2), "update view: term"));
        assertTrue(has(run.section(3), "value term = 3m"));
        assertTrue(has(run.section(4), "operation submit: success"));
        assertTrue(has(run.section(5), "tip: 只有存续状态的交易才能进行业务处理。"));
        assertTrue(has(run.section(5), "operation expiredey cancelled"));
        // Trade 900 submits with the workflow flag, and deleting it closes the form.
        Runner.Run composed = Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':900,'steps':[{'operate':'submit'},{'operate':'delete'}]}");
        assertTrue(has(composed.section(1), "operation submit {WF=TRUE}: success"));
        assertTrue(has(composed.section(2), "closed"));
    }

    /** One P&L bill opens the bill, several open a list; the list checks the P&L org permission. */
    @Test
    void viewsProfitAndLoss() {
        assertTrue(has(Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':902,'steps':[{'operate':'viewpl'}]}").section(1),
                "show form tbo_plinfo_forexfwd_l (MainNewTabPage, VIEW, pk 73) caption \"损益信息\""));
        assertTrue(has(Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':900,'steps':[{'operate':'viewpl'}]}").section(1),
                "show form list tbo_plinfo_forexfwd_l (MainNewTabPage) caption \"损益信息列表\" params {trade_org_id=10} filters [tradebill = 900]"));
        assertTrue(has(Play.run("{'data':'data/trades.json','form':'tm_forex_forward','pk':901,'steps':[{'operate':'viewpl'}]}").section(1),
                "tip: 未查询到损益信息。"));
        // The %s slot takes an extra script member ending in a comma, or nothing. The second run
        // uses it to bar org 10 from viewing P&L.
        String list = "{'data':'data/trades.json','form':'tm_trade','list':true,%s'steps':[{'select':[900,902]},{'operate':'viewpl'}]}";
        assertTrue(has(Play.run(String.format(list, "")).section(2), "filters [tradebill in [900, 902]]"));
        assertTrue(has(Play.run(String.format(list, "'denied':[{'org':10,'entity':'tbo_plinfo'}],")).section(2), "tip: 无该组织损益信息的“查看”权限。"));
    }
}
