/*
 * Drives the combined request note form and list through scripted steps and checks the output
 * recorded for each step. Each run starts from NOTE, which fixes today and the data file, and adds
 * its own keys and steps. Section 0 holds what the opened page shows, and section n holds what
 * step n produced. Sections past the last step are read for the rows and bills left afterwards.
 * The first test covers entry visibility and org handling, and the second covers the two push
 * operations from one bill and from the list.
 */
package kd.tmc.tm.formplugin.combreqnote;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class CombReqNoteTest {

    /**
     * The string is left open so that each caller can close it with its own pk, list flag and step
     * array.
     */
    private static final String NOTE = "{'today':'2024-03-01','data':'data/combreqnote.json','form':'tm_combreqnote',";

    /** The product types give the entries and their orgs; the header org re-points the rows; the org pickers. */
    @Test
    void productTypesEntriesAndOrgs() {
        // The steps, in order: two product types, a direction on spot row 0, header org 200, the
        // spot-org picker, the product-type picker, an emptied header org, and the swaps-org
        // picker on row 1.
        Runner.Run run = Play.run(NOTE + "'steps':[{'set':'producttype','value':[1001,1003]},{'set':'spotbusinesstype','row':0,'value':'buy'},"
                + "{'set':'org','value':[200]},{'f7':'spotorg','row':0},{'f7':'producttype'},{'set':'org','value':[]},{'f7':'swapsorg','row':1}]}");
        assertTrue(has(run.section(0), "value pricerule = md_pricerule#501(PR1)"));
        assertTrue(has(run.section(0), "value org = [bos_org#100(ORG1)]"));
        assertTrue(has(run.section(1), "visible true: spotinfolist"));
        assertTrue(has(run.section(1), "visible true: swapsinfolist"));
        assertTrue(has(run.section(1), "value spotorg[0] = bos_org#100(ORG1)"));
        assertTrue(has(run.section(1), "value end[1] = farend"));
        // The row picker is limited to header org 200, set in step 3, and not to org 100, which
        // the row held after step 1.
        assertTrue(has(run.section(4), "f7 spotorg: list bos_org (MainNewTabPage) filters [id in [200]]"));
        assertTrue(has(run.section(5), "tree filters [(parent.number = 01FOREX or number = 01FOREX)]"));
        // With the header org emptied in step 6, the swaps-org picker gives this tip.
        assertTrue(has(run.section(7), "tip: 交易主体不能为空。"));
        assertTrue(has(run.section(8), "spotinfo[0] {seq=1, spotorg=bos_org#200(ORG2)}"));
        assertTrue(has(run.section(8), "swapsinfo[1] {seq=2, swapsorg=bos_org#200(ORG2), end=farend}"));
    }

    /** The follow-up push from the bill and the list: options of one date, pair and org make an option combination; each row pushes its trade. */
    @Test
    void pushesTradesOrCombination() {
        Runner.Run bill = Play.run(NOTE + "'pk':5001,'steps':[{'operate':'pushcombtradeop'},{'operate':'pushtrade'},{'hyperlink':'optionsbill','row':1}]}");
        assertTrue(has(bill.section(1), "operation pushoptioncomb: success"));
        // One pushtrade must give exactly two refresh successes, so a missing refresh or a third
        // one fails.
        assertEquals(2, bill.section(2).stream().filter(l -> l.contains("operation refresh: success")).count());
        assertTrue(has(bill.section(3), "show form tm_forex_options (MainNewTabPage, VIEW, pk 100006)"));
        assertTrue(has(bill.section(5), "org=bos_org#100(ORG1), reqno=CRN-001, asset=USD/CNY, assettype=tm_forex_options"));
        assertTrue(has(bill.section(5), "source=combreqnote_spotinfo, sourcebillid=604, reqnoteno=CRN-001"));
        assertTrue(has(bill.section(5), "source=combreqnote_optionsinfo, sourcebillid=602, reqnoteno=CRN-001"));
        Runner.Run list = Play.run(NOTE + "'list':true,'steps':[{'filterF7':'org.name'},{'operate':'pushtrade'},{'select':[5002]},{'operate':'pushtrade'},"
                + "{'operate':'pushcombtradeop'},{'select':[5001]},{'operate':'pushtrade'}]}");
        assertTrue(has(list.section(0), "filter org.fbasedataid.name: items [] defaults [100]"));
        assertTrue(has(list.section(0), "filter column org.id choices: [id in [100, 200]]"));
        assertTrue(has(list.section(0), "list filters: [org.fbasedataid.id in [100], "));
        assertTrue(has(list.section(0), "list rows: [5001 CRN-001, 5002 CRN-002]"));
        assertTrue(has(list.section(1), "filter f7 org.name: params {orgFuncId=08} filters [id in [100, 200]]"));
        // Nothing is selected yet, so this pushtrade is cancelled.
        assertTrue(has(list.section(2), "operation pushtrade cancelled"));
        assertTrue(has(list.section(4), "tip: 只能对已审核状态的交易申请单进行操作，请重新选择数据。"));
        // The bill's pushcombtradeop on 5001 reports pushoptioncomb, but the same key on list row
        // 5002 reports pushcombtrade. It succeeds even though pushtrade on 5002 was refused one
        // step earlier.
        assertTrue(has(list.section(5), "operation pushcombtrade: success"));
        assertTrue(has(list.section(7), "list billlistap refreshed"));
        assertTrue(has(list.section(9), "tm_combtrade#100002 {org=[bos_org#100(ORG1)], reqnoteno=CRN-002"));
    }
}
