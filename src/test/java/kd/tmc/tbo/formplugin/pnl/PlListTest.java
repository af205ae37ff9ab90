/*
 * Drives the P&L list and its neighbouring forms through scripted scenarios and checks the lines
 * each step logs. Every test builds a JSON scenario from the shared prefixes, hands it to Play.run
 * and reads the result by section: section 0 is the opening and section n is what step n of the
 * steps array logged. Assertions use Play.has, a substring match against any line, so an expected
 * string only needs to be part of one line. The fixed today value pins the scenario dates, which
 * keeps date checks such as a day before a trade reproducible.
 */
package kd.tmc.tbo.formplugin.pnl;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class PlListTest {

    /**
     * Left open with a trailing comma so each use appends its own keys and the closing brace.
     */
    private static final String DATA = "{'today':'2024-03-15','data':'data/pllist.json',";
    private static final String LIST = DATA + "'form':'tbo_plinfo','list':true,";
    /**
     * Expands to two steps, setting the dialog's date and pressing OK, so every use moves the
     * later section numbers on by two.
     */
    private static final String DATE = "{'page':'tbo_select_date_dialog','set':'date','value':'%s'},{'page':'tbo_select_date_dialog','clickControl':'btnok'}";

    /** Single provision through the date dialog and the generated day; nothing selected, mixed local currencies or a day before a trade are refused. */
    @Test
    void provisionFromList() {
        // Sections: 1 is refused with no selection, 3 opens the date dialog, 5 offers to generate
        // the missing 2024-03-14 floating P&L, 6 confirms, 8 rejects the mixed batch and 12
        // rejects the February date.
        Runner.Run run = Play.run(LIST + "'steps':[{'operate':'singleprovision'},{'select':[900]},{'operate':'singleprovision'},"
                + String.format(DATE, "2024-03-14") + ",{'page':'tbo_op_confirm_dialog','clickControl':'btnok'},"
                + "{'select':[900,902]},{'operate':'batchprovision'},{'select':[900,906]},{'operate':'singleprovision'},"
                + String.format(DATE, "2024-02-01") + "]}");
        assertTrue(has(run.section(1), "请选择要执行的数据。"));
        assertTrue(has(run.section(3), "show form tbo_select_date_dialog (Modal, EDIT) caption \"损益计提-逐笔计提\" params {date_title=计提日}"));
        assertTrue(has(run.section(5), "tipText=下列损益单没有生成 2024-03-14 日的浮动损益，是否自动生成？"));
        assertTrue(has(run.section(5), "grid datagrid row: {rk=0, seq=1, billNo=PL-001, tradeNo=FWD-001}"));
        // Calculate for the chosen day is logged before singleprovision in the same section, on
        // the one listed bill.
        assertTrue(has(run.section(6), "operation calculate {updatedate=2024-03-14} on 1 record(s): success"));
        assertTrue(has(run.section(6), "operation singleprovision {provisionDate=2024-03-14, validateFlag=validateFinished}: success"));
        assertTrue(has(run.section(6), "show form tbo_pl_provision (MainNewTabPage, ADDNEW, pk 100009)"));
        // These checks search every line of the run rather than one section.
        assertTrue(has(run.lines(), "tbo_pl_provision#100009 {billno=PROV-0001"));
        assertTrue(has(run.lines(), "provisiondate=2024-03-14"));
        assertTrue(has(run.lines(), "totalprovisionamt=-80.00"));
        assertTrue(has(run.lines(), "plprovisioninfo=tbo_pl_provision#100009"));
        assertTrue(has(run.section(8), "选择交易的交易主体或损益币种不一致，请重新选择数据。"));
        assertTrue(has(run.section(12), "计提日小于选定交易的交易日，请重新选择。"));
    }

    /** The provisions of one P&L bill open as a list; two rows or a bill never provisioned are refused. */
    @Test
    void traceProvisions() {
        // Sections 2, 4 and 6 are the three trace attempts: two rows, bill 902 alone, then bill
        // 900 alone.
        Runner.Run run = Play.run(LIST + "'steps':[{'select':[900,902]},{'operate':'traceplprovision'},{'select':[902]},"
                + "{'operate':'traceplprovision'},{'select':[900]},{'operate':'traceplprovision'}]}");
        assertTrue(has(run.section(2), "tip: 只能选择一条数据。"));
        assertTrue(has(run.section(4), "tip: 该损益单尚未进行损益计提，请重新选择。"));
        // The provision list is filtered by 901, the history record that bill 900 links as
        // maxhistoryplinfo in latestHistoryLink, not by 900 itself.
        assertTrue(has(run.section(6), "show form list tbo_pl_provision (MainNewTabPage) params {orgId=100} filters [entryentity.plinfo in [901]]"));
        assertTrue(has(run.section(6), "list rows: [700 PROV-0700]"));
    }

    /** Trade-type items and defaults by menu, the F7 restriction, the layout by trade type, the trade link. */
    @Test
    void navigationAndFilters() {
        // productType and trade_org_ids are passed as list parameters and give the trade-type and
        // org defaults checked on opening.
        Runner.Run run = Play.run(LIST + "'params':{'productType':'forex','trade_org_ids':[100]},'steps':[{'filterF7':'tradetype.name'},"
                + "{'open':900},{'hyperlink':'tradebill_number','row':0}]}");
        assertTrue(has(run.section(0), "filter tradetype.name: items [1001 \"外汇即期\", 1002 \"外汇远期\", 1004 \"外汇期权\", 2001 \"远期利率协议\", "
                + "2002 \"利率互换\", 3001 \"结构性存款\"] defaults [1001, 1002, 1003, 1004]"));
        assertTrue(has(run.section(0), "filter org.id: items [] defaults [100]"));
        assertTrue(has(run.section(0), "list filters: [tradetype.id in [1001, 1002, 1003, 1004], org.id in [100]]"));
        assertTrue(has(run.section(1), "filter f7 tradetype.name: params {} filters [id in [1001, 1002, 1003, 1004]]"));
        // Bill 900 is of type 1002 (see latestHistoryLink) and opens in the forward layout rather
        // than in tbo_plinfo.
        assertTrue(has(run.section(2), "show form tbo_plinfo_forexfwd_l (MainNewTabPage, EDIT, pk 900) caption \"损益信息\""));
        assertTrue(has(run.section(3), "show form tm_forex_forward (MainNewTabPage, VIEW, pk 500)"));
        // The trade form is shown and the grid's own hyperlink handling is cancelled in the same
        // section.
        assertTrue(has(run.section(3), "hyperlink tradebill_number cancelled"));
    }

    /** Floating P&L updated from the list for a chosen day, with the skipped bills; a day before a selected trade is refused. */
    @Test
    void updateFloatingPl() {
        // Sections: 2 shows the dialog, 4 refuses 2024-01-05 for bills 900 and 904, 7 updates for
        // 2024-03-15, and 11 refuses 2024-02-01 for 900 and 906.
        Runner.Run run = Play.run(LIST + "'steps':[{'select':[900,904]},{'operate':'calculate'}," + String.format(DATE, "2024-01-05")
                + ",{'operate':'calculate'}," + String.format(DATE, "2024-03-15") + ",{'select':[900,906]},{'operate':'calculate'},"
                + String.format(DATE, "2024-02-01") + "]}");
        assertTrue(has(run.section(2), "show form tbo_select_date_dialog (Modal, EDIT) caption \"浮动损益更新\" params {date_title=更新日期}"));
        assertTrue(has(run.section(4), "更新日期小于选定交易的交易日，请重新选择。"));
        assertTrue(has(run.section(7), "operation calculate {after_select_date=true, updatedate=2024-03-15}: success"));
        assertTrue(has(run.section(7), "show form tbo_op_confirm_dialog (Modal, VIEW) caption \"处理结果\""));
        // Both selected bills are skipped with a reason: PL-004 is already provisioned, and PL-001
        // already has floating P&L for 2024-03-15, the pinned today.
        assertTrue(has(run.section(7), "grid datagrid row: {rk=0, seq=1, billNo=PL-004, reason=已操作损益计提，无法更新浮动损益。}"));
        assertTrue(has(run.section(7), "grid datagrid row: {rk=1, seq=2, billNo=PL-001, reason=已存在该日的浮动损益，更新跳过。}"));
        // The result dialog hides its OK button, and the list is refreshed in the same section.
        assertTrue(has(run.section(7), "visible false: btnok"));
        assertTrue(has(run.section(7), "list billlistap refreshed"));
        assertTrue(has(run.section(11), "更新日期小于选定交易的交易日，请重新选择。"));
    }

    /** The latest-history link is cleared for a finished trade and a settled forward, kept for a spot trade. */
    @Test
    void latestHistoryLink() {
        // An empty steps array yields only section 0, the opening, with the list rows logged.
        Runner.Run run = Play.run(LIST + "'steps':[]}");
        assertTrue(has(run.section(0), "list data 900: billno=PL-001, tradetype=tbd_tradetype#1002(02FOREXFORWARD), bizrestamt=8000, maxhistoryplinfo=tbo_plinfo_history#901"));
        // Forwards 903 and 904 lose the link whether 100 or 0 remains, while spot 905 keeps it at
        // 0 and forward 900 keeps it with 8000 remaining.
        assertTrue(has(run.section(0), "list data 903: billno=PL-003, tradetype=tbd_tradetype#1002(02FOREXFORWARD), bizrestamt=100, maxhistoryplinfo=null"));
        assertTrue(has(run.section(0), "list data 904: billno=PL-004, tradetype=tbd_tradetype#1002(02FOREXFORWARD), bizrestamt=0, maxhistoryplinfo=null"));
        assertTrue(has(run.section(0), "list data 905: billno=PL-005, tradetype=tbd_tradetype#1001(01FOREXSPOT), bizrestamt=0, maxhistoryplinfo=tbo_plinfo_history#915"));
    }

    /** A history row opens in its trade type's layout (a deposit's on its own record), whatever row is ticked; its provision link. */
    @Test
    void historyList() {
        // Row 916 is ticked but row 901 is opened, and the layout follows 901.
        Runner.Run run = Play.run(DATA + "'form':'tbo_plinfo_history','list':true,'steps':[{'select':[916]},{'open':901},"
                + "{'hyperlink':'plprovisioninfo_billno','row':0}]}");
        assertTrue(has(run.section(2), "show form tbo_plinfo_h_forexfwd_l (MainNewTabPage, EDIT, pk 901) caption \"浮动损益详情\""));
        assertTrue(has(run.section(3), "show form tbo_pl_provision (MainNewTabPage, ADDNEW, pk 700)"));
        // A second run on another data file covers a structured deposit, opened on its own record.
        Runner.Run deposit = Play.run("{'data':'data/plinfo.json','form':'tbo_plinfo_history','list':true,'steps':[{'open':942}]}");
        assertTrue(has(deposit.section(1), "[tbo_pl_structdeposit_l] open tbo_pl_structdeposit_l (MainNewTabPage, EDIT, pk 942)"));
        // The deposit form also caps floatplamtcalcdate at 2024-06-29.
        assertTrue(has(deposit.section(1), "max date floatplamtcalcdate = 2024-06-29"));
    }

    /** The config list's org filters keep to the permitted orgs. */
    @Test
    void configListOrgs() {
        // Org 101 is denied for tbo_plconfig, so only org 100 is offered, both in the column
        // filter and in the F7.
        Runner.Run run = Play.run(DATA + "'form':'tbo_plconfig','list':true,'denied':[{'org':101,'entity':'tbo_plconfig'}],"
                + "'steps':[{'filterF7':'org.name'}]}");
        assertTrue(has(run.section(0), "filter column org.id choices: [id in [100]]"));
        assertTrue(has(run.section(1), "filter f7 org.name: params {} filters [id in [100]]"));
    }

    /** The config form opens its forex quote read-only. */
    @Test
    void configQuoteDetail() {
        // pk opens saved config 1 as a form rather than a list, and f7detail on forexquote opens
        // quote 601 in VIEW status.
        Runner.Run run = Play.run(DATA + "'form':'tbo_plconfig','pk':1,'steps':[{'f7detail':'forexquote'}]}");
        assertTrue(has(run.section(1), "show form md_forexquote (MainNewTabPage, VIEW, pk 601)"));
    }
}
