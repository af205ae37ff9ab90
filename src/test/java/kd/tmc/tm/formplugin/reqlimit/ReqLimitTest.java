/*
 * Drives the request-limit form and its usage list through scripted runs and checks the recorded
 * output section by section. Each script is single-quoted JSON. LIMIT fixes today's date and the
 * data file, and each test appends the form, a pk or list flag, and the steps. Section 0 holds the
 * form's opening and section n the output of the n-th step.
 */
package kd.tmc.tm.formplugin.reqlimit;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class ReqLimitTest {

    /**
     * Left open with a trailing comma, so every script must append its remaining members and the
     * closing brace.
     */
    private static final String LIMIT = "{'today':'2024-03-01','data':'data/combreqnote.json',";

    /** The validity span from start and term or end; a term needs its start; the currency and product pickers. */
    @Test
    void dateSpansAndPickers() {
        // Step 3 sets the term 1y from the start 2024-03-04, which gives the end 2025-03-04. Step
        // 4 then sets the end to 2024-09-04, which turns the term back to 6m. Step 5 changes the
        // term while no trade start date is set, so it is refused.
        Runner.Run run = Play.run(LIMIT + "'form':'tm_reqlimit','pk':7002,'steps':[{'set':'applydate','value':'2024-03-01'},"
                + "{'set':'valistdate','value':'2024-03-04'},{'postback':'valiterm','value':'1y'},{'postback':'valienddate','value':'2024-09-04'},"
                + "{'postback':'setterm','value':'2m'},{'f7':'currency','row':1},{'f7':'producttype'},{'operate':'lookupuse'}]}");
        assertTrue(has(run.section(1), "min date setstdate = 2024-03-01"));
        assertTrue(has(run.section(2), "min date valienddate = 2024-03-04"));
        assertTrue(has(run.section(3), "value valienddate = 2025-03-04"));
        assertTrue(has(run.section(4), "value valiterm = 6m"));
        assertTrue(has(run.section(5), "tip: 先填写交易日期开始日期。"));
        assertTrue(has(run.section(5), "post back setterm cancelled"));
        assertTrue(has(run.section(6), "f7 currency: list bd_currency (MainNewTabPage) filters [id not in [1, 3]]"));
        assertTrue(has(run.section(7), "tree filters [longnumber like TRADE.01FOREX%]"));
        assertTrue(has(run.section(8), "show form list tm_reqlimit_use (MainNewTabPage) params {limitbillId=7002}"));
        assertTrue(has(run.section(8), "[bos_list] open list tm_reqlimit_use"));
    }

    /** Usage details open for an audited limit only; the usage rows carry the limit's amounts and link to their bill. */
    @Test
    void usageView() {
        Runner.Run list = Play.run(LIMIT + "'form':'tm_reqlimit','list':true,'steps':[{'select':[7002]},{'operate':'lookupuse'},"
                + "{'select':[7001]},{'operate':'lookupuse'}]}");
        // Limit 7002 is not audited, so its usage view is refused. Limit 7001 opens the view with
        // its id as limitbillId.
        assertTrue(has(list.section(2), "tip: 审核状态才能查看使用详情。"));
        assertTrue(has(list.section(4), "show form list tm_reqlimit_use (MainNewTabPage) params {limitbillId=7001}"));
        assertTrue(has(list.section(4), "[bos_list] list rows: [7101]"));
        Runner.Run use = Play.run(LIMIT + "'form':'tm_reqlimit_use','list':true,'params':{'limitbillId':7001},'steps':[{'hyperlink':'bill','row':0}]}");
        assertTrue(has(use.section(0), "list rows: [7101]"));
        // The remaining amount is the limit less the used amount: 1000000 - 300000 = 700000.
        assertTrue(has(use.section(0), "list data 7101: currency=bd_currency#1(USD), limitamt=1000000, useamt=300000, remainamt=700000"));
        assertTrue(has(use.section(1), "show form tm_reqnote (MainNewTabPage, VIEW, pk 5102, bill status VIEW)"));
        assertTrue(has(use.section(1), "hyperlink bill cancelled"));
    }
}
