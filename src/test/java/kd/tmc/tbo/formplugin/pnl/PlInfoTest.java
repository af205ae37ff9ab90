/*
 * Covers the P&L info form's provision, layout, history and permission paths. These include making
 * a provision bill from the day's history row, opening layouts and detail forms by trade type, and
 * listing, opening and deleting history rows. They also include converting P&L at the local rate
 * and calculating a missing day before provisioning. Section 0 holds the opening output and
 * section n what step n caused, while run.lines() joins all sections.
 */
package kd.tmc.tbo.formplugin.pnl;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class PlInfoTest {

    private static final String PL = "{'today':'2024-03-15','data':'data/plinfo.json','form':'tbo_plinfo',";

    /** The provision bill from the day's history row, rounded by currency; an empty P&L currency is refused. */
    @Test
    void provisionBillFromHistoryRow() {
        // Provisioning on a day that has a history row builds a new provision bill from that row
        // without a dialog.
        Runner.Run run = Play.run(PL + "'pk':900,'steps':[{'operate':'singleprovision','options':{'provisionDate':'2024-03-15'}}]}");
        assertTrue(has(run.section(1), "show form tbo_pl_provision (MainNewTabPage, ADDNEW, pk 100003)"));
        assertTrue(has(run.lines(), "billno=PROV-0001"));
        // The totals are rounded to the P&L currency's precision.
        assertTrue(has(run.lines(), "tradetypes=[tbd_tradetype#1002(02FOREXFORWARD)], org=bos_org#100(ORG1), type=provision, "
                + "writeoffstatus=unwriteoff, plprovisioncurrency=bd_currency#1(USD), totalprovisionamt=1234.57"));
        // The entry row links both the history row and the trade, and the P&L bill links back to
        // bill 900.
        assertTrue(has(run.lines(), "plcurrencyfloatplamt=1234.57, plinfo=tbo_plinfo_history#901, tradebill=tm_trade#500, localcurrencyfloatplamt=8800.01"));
        assertTrue(has(run.lines(), "provision=1, plbill=tbo_plinfo#900"));
        assertTrue(has(run.lines(), "plprovisionamt=1234.57"));
        Runner.Run empty = Play.run(PL + "'pk':905,'steps':[{'operate':'singleprovision','options':{'provisionDate':'2024-03-15'}}]}");
        // Bill 905 has no P&L currency, so provisioning stops with a message naming the bill.
        assertTrue(has(empty.section(1), "单据PLH-005的损益币种为空，请检查。"));
    }

    /** The layout by trade type, the detail links, the history list with its link (a deposit's too), deletion and count. */
    @Test
    void layoutLinksAndHistoryList() {
        // Steps: open the trade, open the quote, follow history row 0, close that page, delete
        // with nothing selected, select 901, delete, confirm Yes, then list the history. Sections
        // 1 to 9 follow them.
        Runner.Run run = Play.run(PL + "'pk':900,'steps':[{'f7detail':'tradebill'},{'f7detail':'forexquote'},"
                + "{'list':'historybilllist','hyperlink':'updatedate','row':0},{'page':'tbo_plinfo_h_forexfwd_l','operate':'close'},"
                + "{'operate':'deletehistory'},{'list':'historybilllist','select':[901]},{'operate':'deletehistory'},"
                + "{'confirm':'deletehistory','result':'Yes'},{'operate':'viewhistorylist'}]}");
        assertTrue(has(run.section(0), "[tbo_plinfo_forexfwd_l] open tbo_plinfo_forexfwd_l (MainNewTabPage, EDIT, pk 900)"));
        // The P&L currency is locked while history rows exist, and deleting the only one in
        // section 8 unlocks it.
        assertTrue(has(run.section(0), "enable false: plcurrency"));
        assertTrue(has(run.section(0), "list historybilllist columns billno, updatedate, floatplamt, floatpllocalamt, voucher_pl, "
                + "plprovisioninfo.billno; rows [901 PLH-001]"));
        assertTrue(has(run.section(1), "show form tm_forex_forward_l (MainNewTabPage, VIEW, pk 500)"));
        assertTrue(has(run.section(1), "[tm_forex_forward_l] value billno_v = FWD-001"));
        assertTrue(has(run.section(2), "show form md_forexquote (MainNewTabPage, VIEW, pk 601)"));
        // The history row opens in the trade type's history layout in edit status, and closing it
        // returns through this callback.
        assertTrue(has(run.section(3), "show form tbo_plinfo_h_forexfwd_l (MainNewTabPage, ADDNEW, pk 901, bill status EDIT) "
                + "caption \"浮动损益详情\" callback PlInfoEdit:history"));
        // Closing the history page reloads the history rows.
        assertTrue(has(run.section(4), "rows [901 PLH-001]"));
        assertTrue(has(run.section(5), "tip: 请先选择需要删除的数据。"));
        assertTrue(has(run.section(7), "confirm deletehistory (OKCancel): 是否确认删除？"));
        assertTrue(has(run.section(8), "success: 删除成功。"));
        assertTrue(has(run.section(8), "enable true: plcurrency"));
        // With row 901 gone, the history list is empty.
        assertTrue(has(run.section(9), "tip: 暂无历史数据。"));
        Runner.Run deposit = Play.run(PL + "'pk':941,'steps':[{'list':'historybilllist','hyperlink':'updatedate','row':0}]}");
        // A deposit's history row opens the deposit layout, which limits the calculation date.
        assertTrue(has(deposit.section(1), "[tbo_pl_structdeposit_l] open tbo_pl_structdeposit_l (MainNewTabPage, ADDNEW, pk 942, "
                + "bill status EDIT)"));
        assertTrue(has(deposit.section(1), "max date floatplamtcalcdate = 2024-06-29"));
    }

    /** The local rate from the quote converts the P&L; a day with history and a locked P&L currency are refused. */
    @Test
    void localRateAndConvertedPl() {
        // Steps: clear the quote, set 601, post back an update day that already has history, then
        // try another P&L currency.
        Runner.Run run = Play.run(PL + "'pk':900,'steps':[{'set':'forexquote','value':null},{'set':'forexquote','value':601},"
                + "{'postback':'updatedate','value':'2024-03-15'},{'set':'plcurrency','value':3}]}");
        assertTrue(has(run.section(2), "value fxquote_local = USD/CNY"));
        assertTrue(has(run.section(2), "value exrate_local = 7.11"));
        assertTrue(has(run.section(2), "value floatpllocalamt = 711.00"));
        // The converted P&L is written twice: first 711.00 (100 × 7.11), then the recalculated
        // −80.00 × 7.11 = −568.8000.
        assertTrue(has(run.section(2), "value floatpllocalamt = -568.8000"));
        // The day already has a history row, so the postback is cancelled.
        assertTrue(has(run.section(3), "error: 该日期已存在浮动损益数据，请重新选择。"));
        assertTrue(has(run.section(3), "post back updatedate cancelled"));
        assertTrue(has(run.section(4), "当前损益单据的损益币种不允许修改。"));
    }

    /** Calculate skips an existing day; the date dialog, the day's P&L generated on demand, provision, trace, save permission. */
    @Test
    void provisionCalculateTraceAndPermission() {
        // Save permission on tbo_plinfo is denied for the last step. Steps: calculate an existing
        // day, provision a day before the trade date, provision without a day, pick a day in the
        // dialog, press OK, accept generating that day's P&L, trace the provisions, open history
        // row 0, and save it.
        Runner.Run run = Play.run(PL + "'pk':900,'denied':[{'entity':'tbo_plinfo','perm':'0=KX5+QVF5+R'}],'steps':["
                + "{'operate':'calculate','options':{'updatedate':'2024-03-15'}},"
                + "{'operate':'singleprovision','options':{'provisionDate':'2024-01-01'}},{'operate':'singleprovision'},"
                + "{'page':'tbo_select_date_dialog','set':'date','value':'2024-03-14'},{'page':'tbo_select_date_dialog','clickControl':'btnok'},"
                + "{'confirm':'singleprovision','result':'Yes'},{'operate':'traceplprovision'},"
                + "{'list':'historybilllist','hyperlink':'updatedate','row':0},{'page':'tbo_plinfo_h_forexfwd_l','operate':'save'}]}");
        // Calculating a day that already has P&L skips the bill and names it.
        assertTrue(has(run.section(1), "validate: {\"already_exist_bills\":[\"PL-001\"]}"));
        assertTrue(has(run.section(1), "日的浮动损益，更新跳过。"));
        assertTrue(has(run.section(2), "计提日小于交易日，请重新选择。"));
        // Without a provision day, the date dialog opens with its field caption passed as
        // date_title.
        assertTrue(has(run.section(3), "show form tbo_select_date_dialog (Modal, EDIT) caption \"损益计提\" params {date_title=计提日}"));
        assertTrue(has(run.section(5), "confirm singleprovision (YesNo): 不存在2024-03-14日期的浮动损益的交易，是否自动生成该日浮动损益？"));
        // Accepting runs calculate for the picked day on the bill, then reruns singleprovision for
        // that day with validate_finished set.
        assertTrue(has(run.section(6), "operation calculate {updatedate=2024-03-14} on 1 record(s): success"));
        assertTrue(has(run.section(6), "operation singleprovision {provisionDate=2024-03-14, validate_finished=true}: success"));
        // The generated history row is named by the bill number with the day appended, and it
        // carries the quote's rate of 1.09.
        assertTrue(has(run.lines(), "billno=PL-001-20240314, tradebill=tm_trade#500, issuedate=2024-03-01, referexrate=1.09"));
        assertTrue(has(run.lines(), "floatplamt=-80.00"));
        assertTrue(has(run.lines(), "floatpllocalamt=-568.8000"));
        assertTrue(has(run.lines(), "totalprovisionamt=-80.00"));
        // the day's booking P&L at the day's EUR/CNY and USD/CNY: 8000 x 7.8 - 8800 x 7.11
        assertTrue(has(run.lines(), "localcurrencyfloatplamt=-168.00"));
        // Tracing lists the provisions whose entries point at this bill's history rows, the old
        // 901 and the new one, under the bill's org.
        assertTrue(has(run.section(7), "show form list tbo_pl_provision (MainNewTabPage) params {orgId=100} filters [entryentity.plinfo in [901, 100009]]"));
        assertTrue(has(run.section(7), "list rows: [100010 PROV-0001]"));
        // The denied permission blocks saving the history row.
        assertTrue(has(run.section(9), "无“损益信息”的“保存”权限，请联系管理员。"));
    }
}
