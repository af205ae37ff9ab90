/*
 * Exercises the P&L provision list and bill forms over a shared data set. Each run is built from
 * DATA plus its own list flag or pk, params and steps. Sections follow the steps, so section n
 * shows what step n caused.
 */
package kd.tmc.tbo.formplugin.plprovision;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class PlProvisionTest {

    /**
     * Left unclosed so each test appends its own keys and closes the JSON object.
     */
    private static final String DATA = "{'today':'2024-03-15','data':'data/pllist.json','form':'tbo_pl_provision',";

    /** Trade-type items and defaults, the org from the caller, the trade-type filter on the rows, the write-off link, submit, write-off and its undoing. */
    @Test
    void provisionList() {
        // Steps: filter by 2001, then by 1002, follow row 0's write-off link, close that page,
        // select 700, submit, write off, select 701, undo the write-off. Sections 1 to 9 match
        // them.
        Runner.Run run = Play.run(DATA + "'list':true,'params':{'productType':'forex','orgId':'100','trade_org_id':'100'},'steps':["
                + "{'search':true,'filters':[['tradetypefilter.id','in',[2001]]]},"
                + "{'search':true,'filters':[['tradetypefilter.id','in',[1002]]]},{'hyperlink':'writeoffbill_billno','row':0},"
                + "{'page':'tbo_pl_provision','operate':'close'},{'select':[700]},{'operate':'submit'},{'operate':'writeoff'},"
                + "{'select':[701]},{'operate':'unwriteoff'}]}");
        assertTrue(has(run.section(0), "filter tradetypefilter.name: items [1002 \"外汇远期\", 1004 \"外汇期权\", 2001 \"远期利率协议\", "
                + "2002 \"利率互换\"] defaults [1002, 1003, 1004]"));
        // The opening filters come from the caller's org and from the default trade types.
        assertTrue(has(run.section(0), "list filters: [org.id in [100], entryentity.tradetype.id in [1002, 1003, 1004], org.id = 100]"));
        assertTrue(has(run.section(1), "list filters: [entryentity.tradetype.id in [2001], org.id = 100]"));
        // Filtering by 2001 alone finds no provision, while 1002 in section 2 finds both bills.
        assertTrue(has(run.section(1), "list rows: []"));
        assertTrue(has(run.section(2), "list rows: [700 PROV-0700, 701 PROV-0701]"));
        // Row 0's write-off bill is 701, and closing it in section 4 refreshes the list through
        // this callback.
        assertTrue(has(run.section(3), "show form tbo_pl_provision (MainNewTabPage, ADDNEW, pk 701) callback PlProvisionList:close_view"));
        assertTrue(has(run.section(4), "operation refresh: success"));
        assertTrue(has(run.section(6), "operation submit {do_submit_by_list_view=yes}: success"));
        assertTrue(has(run.section(7), "list billlistap refreshed"));
        assertTrue(has(run.section(9), "operation refresh: success"));
        // run.lines() spans all sections, so these lines check the saved write-off status after
        // each operation.
        assertTrue(has(run.lines(), "writeoffstatus=writeoff"));
        assertTrue(has(run.lines(), "writeoffstatus=unwriteoff"));
    }

    /** The provision currency's choices and total; equal currencies keep both amounts in step; no currency gives no total; undoing a write-off closes the bill. */
    @Test
    void currencyAndTotals() {
        // Steps: open the currency picker, pick currency 1, then clear it.
        Runner.Run run = Play.run(DATA + "'pk':700,'steps':[{'f7':'plprovisioncurrency'},{'set':'plprovisioncurrency','value':1},"
                + "{'set':'plprovisioncurrency','value':null}]}");
        // The picker offers only currencies 1 and 2.
        assertTrue(has(run.section(1), "f7 plprovisioncurrency: list bd_currency (MainNewTabPage) filters [id in [1, 2]]"));
        assertTrue(has(run.section(2), "value totalprovisionamt = 150"));
        assertTrue(has(run.section(3), "value totalprovisionamt = 0"));
        Runner.Run same = Play.run(DATA + "'pk':701,'steps':[{'set':'plcurrencyfloatplamt','value':70,'row':1},{'operate':'unwriteoff'}]}");
        // On bill 701 the local amount of row 1 follows the P&L-currency amount, and the total
        // rises to 170.
        assertTrue(has(same.section(1), "value localcurrencyfloatplamt[1] = 70"));
        assertTrue(has(same.section(1), "value totalprovisionamt = 170"));
        assertTrue(has(same.section(2), "closed"));
    }

    /** An entry row's link opens the P&L info behind its history row, in the trade type's layout. */
    @Test
    void openPlInfoOfRow() {
        Runner.Run run = Play.run(DATA + "'pk':700,'steps':[{'hyperlink':'plinfo','row':0}]}");
        // Row 0 opens P&L info 900 read-only in the forward layout.
        assertTrue(has(run.section(1), "show form tbo_plinfo_forexfwd_l (MainNewTabPage, VIEW, pk 900) caption \"损益信息\""));
    }
}
