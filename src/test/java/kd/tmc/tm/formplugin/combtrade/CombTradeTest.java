/*
 * Drives the combined trade form, its list and the option combination form through scripted steps
 * and checks the output recorded for each step. Section 0 is the opened page and section n is the
 * result of step n. COMB denies org 300 on tm_combtrade, and the org filters and pickers asserted
 * with it offer only orgs 100 and 200; OPTION sets no denial. The tests cover choosing trades into
 * a combination, the cash-flow and P&L tabs built from those trades, the list's org limit, and
 * picking an option asset and option trades that must share one adjusted expiry date.
 */
package kd.tmc.tm.formplugin.combtrade;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class CombTradeTest {

    /**
     * The first denial names both an org and the entity; the later run in listOrgFilters names the
     * entity alone.
     */
    private static final String COMB = "{'data':'data/combtrade.json','denied':[{'org':300,'entity':'tm_combtrade'}],'form':'tm_combtrade',";
    private static final String OPTION = "{'data':'data/combtrade.json','form':'tm_optioncomb',";

    /** The trade picker's filter and preselection (a blank composeno is not combined), the rows it fills, the org F7 and links; no org, no picker. */
    @Test
    void chooseTrades() {
        // The steps: open the trade picker, close it returning trade 3001 as a forward, open the
        // org picker, follow row 0's bill-number link, clear the org, and open the picker again.
        Runner.Run run = Play.run(COMB + "'pk':5101,'steps':[{'operate':'addtrade'},{'closed':'addtrade','data':{'3001':'tm_forex_forward'}},"
                + "{'f7':'org'},{'hyperlink':'tradebillno','row':0},{'set':'org','value':[]},{'operate':'addtrade'}]}");
        // Opening the saved combination already warns that some trades in its definition have been
        // deleted.
        assertTrue(has(run.section(0), "tip: 组合定义中部分交易单已经被删除，请检查组合。"));
        assertTrue(has(run.section(1), "tip: 交易号：FF-002已不满足构建组合的条件。"));
        // The picker keeps trades of header org 100 in status C or D, or in status B when
        // combination review is set.
        assertTrue(has(run.section(1), "show form list tm_trade_f7 (MainNewTabPage) params {ismergerows=false, isF7=true, "
                + "NeedBillType=01FOREX,01FOREXSPOT,02FOREXFORWARD,03FOREXSWAPS,04FOREXOPTION,03RATE,02SWAP,05STRUCT,01STRUCTDEPOSIT, "
                + "isCombTrade=true, filterBillType=[1001, 1002, 1003, 1004, 2002, 3001]} filters [((((org.id in [100] and (billstatus in [C, D] "
                + "or (composeaudit = true and billstatus = B)))"));
        // Trades sourced from a combined note are excluded unless they are already in the
        // combination, as 3001 is; 3001 is also preselected. The closed step uses the same
        // addtrade key as this callback.
        assertTrue(has(run.section(1), "source not like combreqnote_%) or id in [3001])] selected [3001] callback CombTradeEdit:addtrade"));
        // Closing the picker with 3001 fills row 0 from that forward: its second currency, its
        // second amount and its counterparty.
        assertTrue(has(run.section(2), "value currency2[0] = bd_currency#2(CNY)"));
        assertTrue(has(run.section(2), "value amount2[0] = 712000"));
        assertTrue(has(run.section(2), "value counterparty[0] = tbd_counterparty#8001"));
        // Only orgs 100 and 200 are offered, and COMB denies org 300.
        assertTrue(has(run.section(3), "f7 org: list bos_org (MainNewTabPage) filters [id in [100, 200]]"));
        assertTrue(has(run.section(4), "show form tm_forex_forward (MainNewTabPage, VIEW, pk 3001)"));
        // With no org set, the second addtrade stops with this error, and section 7, one past the
        // six steps, has no entry rows.
        assertTrue(has(run.section(6), "error: 请先指定交易主体。"));
        assertFalse(has(run.section(7), "entryentity["));
    }

    /** The cash-flow and P&L tabs of the combination's trades, and the P&L link. */
    @Test
    void cashFlowAndPlTabs() {
        // The steps: the cash-flow tab, the P&L tab, then the bill link on P&L row 0.
        Runner.Run run = Play.run(COMB + "'pk':5101,'steps':[{'tab':'tabap','key':'cashflow_tab'},{'tab':'tabap','key':'plinfo_tab'},"
                + "{'hyperlink':'fplinfobillno','row':0}]}");
        assertTrue(has(run.section(1), "value cfpayamount[0] = 100000"));
        // The flows of the combined trades share one grid: row 0 pays a positive 100000 and row 1
        // a negative 712000, and row 1 also carries trade type 1002.
        assertTrue(has(run.section(1), "value cfpayamount[1] = -712000"));
        assertTrue(has(run.section(1), "value cfprotecttype[1] = tbd_tradetype#1002"));
        assertTrue(has(run.section(1), "value no[1] = 2"));
        assertTrue(has(run.section(2), "value ftradebill[0] = FF-001"));
        assertTrue(has(run.section(2), "value fplcontracttype[0] = defer"));
        assertTrue(has(run.section(2), "value floatpllocalamt[0] = 10680"));
        assertTrue(has(run.section(2), "value pllocalamt[0] = 2000"));
        assertTrue(has(run.section(3), "show form tbo_plinfo (MainNewTabPage, VIEW, pk 9101)"));
    }

    /** The list and its filter-panel org F7 keep to the authorised orgs; with none, nothing shows. */
    @Test
    void listOrgFilters() {
        // The steps: the org filter picker with the caller's own enable filter, opening bill 5101
        // from the list, then the org picker again with no extra filter.
        Runner.Run run = Play.run(COMB + "'list':true,'steps':[{'filterF7':'org.name','filters':[['enable','=','1']]},{'open':5101},{'filterF7':'org.name'}]}");
        assertTrue(has(run.section(0), "list rows: [5101 CT-1]"));
        // The caller's filter is kept, and the clause for the allowed orgs is added after it.
        assertTrue(has(run.section(1), "filter f7 org.name: params {orgFuncId=08} filters [enable = 1, id in [100, 200]]"));
        assertTrue(has(run.section(2), "show form tm_combtrade (MainNewTabPage, EDIT, pk 5101) params {mainOrgId=null}"));
        assertTrue(has(run.section(3), "filter f7 org.name: params {orgFuncId=08} filters [id in [100, 200]]"));
        // A denial with no org covers the whole entity, so the list filter becomes 1 != 1 and no
        // rows show.
        Runner.Run none = Play.run("{'data':'data/combtrade.json','denied':[{'entity':'tm_combtrade'}],'form':'tm_combtrade','list':true}");
        assertTrue(has(none.section(0), "list filters: [1 != 1]"));
        assertTrue(has(none.section(0), "list rows: []"));
    }

    /** The asset and the option trades of one exercise date, preselected again when not combined (blank composeno); no asset type, no picker. */
    @Test
    void optionAssetAndTrades() {
        // This is the prefix of a closed step for the option-trade picker. Its key joins tradenum
        // with the asset type, matching the callback asserted in section 9.
        String trades = "{'closed':'tradenumtm_forex_options','rows':";
        // The steps: an asset click with no asset type, org 100, the asset type, an asset click, a
        // close with rows 1 and 2, addtrade, a close with 4001 and 4002, a close with 4001 and
        // 4003, and addtrade again.
        Runner.Run run = Play.run(OPTION + "'steps':[{'clickControl':'asset'},{'set':'org','value':100},{'set':'assettype','value':'tm_forex_options'},"
                + "{'clickControl':'asset'},{'closed':'assettm_forex_options','rows':[1,2]},{'operate':'addtrade'},"
                + trades + "[4001,4002]}," + trades + "[4001,4003]},{'operate':'addtrade'}]}");
        assertTrue(has(run.section(1), "tip: 请先选择标的类型。"));
        assertTrue(has(run.section(3), "value variety = 外汇"));
        assertTrue(has(run.section(4), "show form list bd_currency_tc (MainNewTabPage) params {billFormId=bd_currency_tc, isOptionCombTrade=true} "
                + "filters [enable = 1] callback OptionComEditPlugin:assettm_forex_options"));
        assertTrue(has(run.section(5), "value asset = USD/CNY"));
        // Both branches need a blank composeno, org 100 and the chosen pair. The first allows
        // status B only with combination review, and the second allows status C or D. Trades from
        // a combined note are excluded.
        assertTrue(has(run.section(6), "show form list tm_forex_options (MainNewTabPage) params {billFormId=tm_forex_options, isOptionCombTrade=true} "
                + "filters [((((((composeno =   and billstatus = B) and composeaudit = 1) and org.id = 100) and pair = USD/CNY) or "
                + "(((composeno =   and billstatus in [C, D]) and org.id = 100) and pair = USD/CNY)) and source not like combreqnote_%)]"));
        assertTrue(has(run.section(7), "value protecttype[0] = european"));
        assertTrue(has(run.section(7), "value optiontype[1] = put"));
        assertTrue(has(run.section(7), "value strikeprice[0] = 7.12"));
        assertTrue(has(run.section(7), "value buyamount[1] = 712000"));
        // 4003's adjusted expiry date differs from 4001's, so the whole selection is refused and
        // no row value is written.
        assertTrue(has(run.section(8), "error: 所选期权的调整后到期日不一致，不能组成期权结构。"));
        assertFalse(has(run.section(8), "value "));
        // The reopened picker preselects only 4001 and 4002, the rows kept from step 7.
        assertTrue(has(run.section(9), "selected [4001, 4002] callback OptionComEditPlugin:tradenumtm_forex_options"));
    }

    /** A pushed option combination locks its trades; its cash-flow and P&L tabs and links; a deleted trade has no link. */
    @Test
    void optionTabsAndLinks() {
        // The steps: the cash-flow tab, the P&L tab, the trade links on rows 0 and 2, and the P&L
        // bill link on row 0.
        Runner.Run run = Play.run(OPTION + "'pk':6001,'steps':[{'tab':'tabap','key':'cashflow_tab'},{'tab':'tabap','key':'plinfo_tab'},"
                + "{'hyperlink':'tradenum','row':0},{'hyperlink':'tradenum','row':2},{'hyperlink':'plinfobillno','row':0}]}");
        // A pushed combination that has a deleted trade warns when opened and disables adding
        // trades, deleting entries, the org and the asset.
        assertTrue(has(run.section(0), "tip: 部分交易单已被删除，请删除本单据后重新下推。"));
        assertTrue(has(run.section(0), "enable false: addtrade, deleteentry, org, asset"));
        assertTrue(has(run.section(1), "value cfpayamount[0] = -5000"));
        assertTrue(has(run.section(1), "value cfbillno[0] = FO-001"));
        assertTrue(has(run.section(2), "value floatpllocalamt[0] = 300"));
        assertTrue(has(run.section(2), "value fplupdatedate[0] = 2024-05-31"));
        assertTrue(has(run.section(2), "value pllocalamt[0] = -35600"));
        assertTrue(has(run.section(2), "value pltradebill[0] = FO-001"));
        assertTrue(has(run.section(3), "show form tm_forex_options (MainNewTabPage, VIEW, pk 4001)"));
        // The trade on row 2 no longer exists, so its link shows this tip instead of a form.
        assertTrue(has(run.section(4), "tip: 数据不存在。"));
        assertTrue(has(run.section(5), "show form tbo_plinfo (MainNewTabPage, VIEW, pk 9201)"));
    }
}
