/*
 * Checks the request-note header: defaults of a new note, write-back after a pushed deal, header
 * edits, the limit picker, save checks and the price-rule dialog. SPOT ends right after 'pk':, so
 * a note id must follow. Section n holds the n-th step's output and section 0 the opening.
 * Sections past the last step show what comes after the steps, such as the created trade or the
 * saved data.
 */
package kd.tmc.tm.formplugin.requestnote;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class RequestNoteTest {

    private static final String NOTE = "{'today':'2024-05-06','data':'data/reqnote.json',";
    private static final String SPOT = NOTE + "'form':'tm_reqnote_spot','pk':";

    /** A new note's product, dates, near/far rows and price rule; a pushed deal is written back to its row; a swap pair pushes one trade. */
    @Test
    void newBillDefaultsAndDealWriteBack() {
        // No pk is given, so this opens a new swap note, and only the opening section 0 is
        // checked.
        Runner.Run created = Play.run(NOTE + "'form':'tm_reqnote_swaps'}");
        assertTrue(has(created.section(0), "value producttype = tbd_tradetype#1003(03FOREXSWAPS)"));
        assertTrue(has(created.section(0), "value swbizdate[1] = 2024-05-06"));
        assertTrue(has(created.section(0), "value end[1] = farend"));
        assertTrue(has(created.section(0), "value pricerule = md_pricerule#300(PR1)"));
        assertTrue(has(created.section(0), "visible true: swapsinfolist"));
        assertTrue(has(created.section(0), "min date opbizdate = 2024-05-06"));
        Runner.Run pushed = Play.run(SPOT + "5001,'steps':[{'operate':'pushtrade'}]}");
        assertTrue(has(pushed.section(0), "value spotexchangequotation[0] = USD/CNY"));
        assertTrue(has(pushed.section(1), "operation pushtrade: success"));
        assertTrue(has(pushed.section(1), "value spfinalbizdate[0] = 2024-05-06"));
        assertTrue(has(pushed.section(1), "value spotdeliverydate[0] = 2024-05-08"));
        // Section 3 lies past the single step and shows the new trade carrying the id of its
        // source row.
        assertTrue(has(pushed.section(3), "sourcebillid=11"));
        Runner.Run swap = Play.run(NOTE + "'form':'tm_reqnote_swaps','pk':5002,'steps':[{'operate':'pushtrade'}]}");
        // Note 5002 holds swap rows 22 and 23 as a pair. One trade is pushed, sourced from 22 with
        // the far settle date, and no trade names 23.
        assertTrue(has(swap.section(3), "sourcebillid=22, reqnoteno=RN-2, settledate_far=2024-08-08"));
        assertFalse(has(swap.section(3), "sourcebillid=23"));
    }

    /** A rule without the pair's quote clears it; the apply date moves the trade dates; the product type drops the limit. */
    @Test
    void headerEdits() {
        Runner.Run run = Play.run(SPOT + "5001,'steps':[{'set':'pricerule','value':301},{'set':'applydate','value':'2024-06-03'},"
                + "{'set':'producttype','value':1003}]}");
        // Rule 301 uses quote set FQ2, which has no USD/CNY quote, so the row's quote is cleared.
        assertTrue(has(run.section(1), "tip: 外汇报价FQ2中没有货币对USD/CNY的报价。"));
        assertTrue(has(run.section(1), "value spotexchangequotation[0] = null"));
        // The new apply date 2024-06-03 moves the delivery date to 2024-06-05 and the trade-date
        // floor to 2024-06-03.
        assertTrue(has(run.section(2), "value spotapplydeliverydate[0] = 2024-06-05"));
        assertTrue(has(run.section(2), "min date spbizdate = 2024-06-03"));
        assertTrue(has(run.section(3), "visible true: swapsinfolist"));
        assertTrue(has(run.section(3), "value limtno = null"));
    }

    /** The limit picker by product type and org, the limit's detail, the deal of a row; no product type, no picker. */
    @Test
    void limitAndLinkedDeal() {
        Runner.Run run = Play.run(SPOT + "5003,'steps':[{'f7':'limtno'},{'f7detail':'limtno'},{'hyperlink':'spotbill','row':0},"
                + "{'set':'producttype','value':null},{'f7':'limtno'}]}");
        // The limit picker filters by the note's product type 1001 and org 100.
        assertTrue(has(run.section(1), "f7 limtno: list tm_reqlimit (MainNewTabPage) filters [producttype.fbasedataid in [1001], org.id in [100]]"));
        assertTrue(has(run.section(2), "show form tm_reqlimit (MainNewTabPage, EDIT, pk 4001)"));
        assertTrue(has(run.section(3), "show form tm_forex (MainNewTabPage, VIEW, pk 8001)"));
        assertTrue(has(run.section(4), "visible false: forwardinfolist, spotinfolist, swapsinfolist, optionsinfolist"));
        // With the product type cleared in step 4, every entry grid is hidden and the limit picker
        // is cancelled.
        assertTrue(has(run.section(5), "tip: 请填写“产品类型”。"));
        assertTrue(has(run.section(5), "f7 limtno cancelled"));
    }

    /** No save without a bill number; a saved note keeps only its product's entry. */
    @Test
    void saveChecksAndPrunesEntries() {
        // An empty bill number fails the save with a field error. Restoring RN-2 lets the save
        // pass, and the saved data in section 6 keeps the swap rows but no spot entry.
        Runner.Run run = Play.run(NOTE + "'form':'tm_reqnote_swaps','pk':5002,'steps':[{'set':'billno','value':''},{'operate':'save'},"
                + "{'set':'billno','value':'RN-2'},{'operate':'save'}]}");
        assertTrue(has(run.section(2), "field tip billno (Error): 值不能为空"));
        assertTrue(has(run.section(2), "tip: 请按要求填写“申请单号”。"));
        assertTrue(has(run.section(2), "operation save cancelled"));
        assertTrue(has(run.section(4), "operation save: success"));
        assertTrue(has(run.section(6), "swapsinfo=[swapsinfo#22, swapsinfo#23]"));
        assertFalse(has(run.section(6), "spotinfo"));
    }

    /** The price-rule dialog starts from the note's rule and returns the one picked; an empty pick changes nothing. */
    @Test
    void priceRuleDialog() {
        String dialog = "{'page':'tm_pricerule_temp',";
        // The 'page' member aims steps at the tm_pricerule_temp dialog. In the first round the
        // dialog picks rule 301 and the note takes it. In the second the pick is cleared, so the
        // dialog returns null and the note keeps its rule.
        Runner.Run run = Play.run(SPOT + "5001,'steps':[{'click':'bar_pricerule'}," + dialog + "'set':'pricerule','value':301},"
                + dialog + "'operate':'ok'},{'click':'bar_pricerule'}," + dialog + "'set':'pricerule','value':null}," + dialog + "'operate':'ok'}]}");
        assertTrue(has(run.section(1), "show form tm_pricerule_temp (Modal, ADDNEW, bill status ADDNEW) params {pricerule=300} callback ReqNoteBaseEdit:pricerule"));
        assertTrue(has(run.section(1), "[tm_pricerule_temp] value pricerule = md_pricerule#300(PR1)"));
        assertTrue(has(run.section(3), "[tm_reqnote_spot] value pricerule = md_pricerule#301(PR2)"));
        assertTrue(has(run.section(6), "return to parent: null"));
        assertFalse(has(run.section(6), "[tm_reqnote_spot] value pricerule"));
    }
}
