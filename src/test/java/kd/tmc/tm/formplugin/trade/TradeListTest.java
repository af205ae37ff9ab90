package kd.tmc.tm.formplugin.trade;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class TradeListTest {

    private static final String DATA = "{'data':'data/trades.json',";

    /** A trade opens in its product's form; mixed workflow trades are not submitted together; option structures need one expiry day. */
    @Test
    void genericTradeList() {
        Runner.Run run = Play.run(DATA + "'form':'tm_trade','list':true,'steps':[{'open':900},{'select':[900,901]},{'operate':'submit'}]}");
        assertTrue(has(run.section(1), "open tm_forex_forward (MainNewTabPage, EDIT, pk 900, bill status AUDIT)"));
        assertTrue(has(run.section(3), "tip: 组合审批和非组合审批不能一起提交，请检查。"));
        Runner.Run comb = Play.run(DATA + "'form':'tm_trade','list':true,'params':{'isOptionCombTrade':true},"
                + "'steps':[{'select':[950,951]},{'clickControl':'btnok'},{'select':[950,952]},{'clickControl':'btnok'},{'open':950}]}");
        assertTrue(has(comb.section(0), "list columns without hyperlink: billno, protecttype.name, org.name"));
        assertTrue(comb.section(2).isEmpty());
        assertTrue(has(comb.section(4), "error: 所选期权的调整后到期日不一致，不能组成期权结构。"));
        assertTrue(has(comb.section(5), "double click cancelled"));
    }

    /** Business operations get their bill type from the selected trade; a trade opens read-only in its "_l" form. */
    @Test
    void businessDealList() {
        Runner.Run run = Play.run(DATA + "'form':'tm_trade_bizdeal','list':true,'steps':[{'operate':'flat'},{'select':[902]},{'operate':'flat'},{'open':902}]}");
        assertTrue(has(run.section(1), "operation flat cancelled"));
        assertTrue(has(run.section(3), "operation flat {billType=1103, operate=flat}: success"));
        assertTrue(has(run.section(4), "show form tm_forex_forward_l (MainNewTabPage, VIEW, pk 902)"));
        assertTrue(has(run.section(4), "[tm_forex_forward_l] value billno_v = FWD-902"));
    }

    /** The product-type tree, and the list filtered by a business node or a group node. */
    @Test
    void tradeTypeTree() {
        Runner.Run run = Play.run(DATA + "'form':'tm_trade_tree','list':true,'steps':[{'node':'1002'},{'open':900},{'node':'2'},"
                + "{'node':'8609760E-EF83-4775-A9FF-CCDEC7C0B689'},{'operate':'refresh'}]}");
        assertTrue(has(run.section(0), "\"产品类型\" |   2 \"外汇\" |     1001 \"外汇即期\""));
        assertTrue(has(run.section(1), "list rows: [900 FWD-900, 901 FWD-901, 902 FWD-902]"));
        assertTrue(has(run.section(2), "tip: 交易类型未设置。"));
        assertTrue(has(run.section(3), "list filters: [protecttype.longnumber like TRADE.01FOREX%]"));
        assertTrue(has(run.section(4), "list filters: []"));
        assertTrue(has(run.section(5), "operation refresh cancelled"));
    }

    /** The trade picker's filters, and OK returning each selected id with its entity. */
    @Test
    void tradePicker() {
        Runner.Run run = Play.run(DATA + "'form':'tm_trade_f7','list':true,'params':{'noFilterIds':[901],'isUnique':true,'isCombTrade':true,"
                + "'filterBillType':['1002'],'NeedBillType':'FORWARD,SWAP'},'steps':[{'select':[900,960]},{'clickControl':'btnok'}]}");
        assertTrue(has(run.section(0), "\"产品类型\" |   1002 \"外汇远期\" |   2002 \"利率互换\""));
        assertTrue(has(run.section(0), "list filters: [protecttype.id in [1002], id not in [901], portfolio = 0]"));
        assertTrue(has(run.section(2), "900=tm_forex_forward"));
        assertTrue(has(run.section(2), "960=mrm_rateopen"));
    }

    /** A product list shows its configured trade type and opens bills with it; without a configuration it shows nothing. */
    @Test
    void productListLayout() {
        Runner.Run run = Play.run(DATA + "'form':'tm_forex_forward','list':true,'params':{'isF7':true},'steps':[{'open':900}]}");
        assertTrue(has(run.section(0), "visible true: bar_ok"));
        assertTrue(has(run.section(0), "list rows: [900 FWD-900, 901 FWD-901, 902 FWD-902]"));
        assertTrue(has(run.section(1), "show form tm_forex_forward (MainNewTabPage, EDIT, pk 900, bill status AUDIT) params {protecttype=1002}"));
        Runner.Run none = Play.run(DATA + "'form':'tm_forex_options','list':true,'steps':[{'open':950}]}");
        assertTrue(has(none.section(0), "list filters: [1 = 2]"));
        assertTrue(has(none.section(1), "tip: 交易类型未设置。"));
    }

    /** The product-type filter offers the business types of forex, rate (but rate bounds) and structured deposits. */
    @Test
    void productTypeFilterChoices() {
        assertTrue(has(Play.run(DATA + "'form':'tm_trade','list':true}").section(0),
                "filter protecttype.name: items [1001 \"外汇即期\", 1002 \"外汇远期\", 1004 \"外汇期权\", 2002 \"利率互换\", 3001 \"结构性存款\"]"));
    }

    /** The forms that run only their base's behaviour open. */
    @Test
    void baseOnlyFormsOpen() {
        for (String form : new String[]{"mrm_exrateopen", "mrm_rateopen", "mrm_swapexrateopen", "tm_accrualpubval", "tm_cptradelimit"}) {
            Runner.Run run = Play.run("{'form':'" + form + "','steps':[{'set':'billno','value':'X-1'}]}");
            assertTrue(has(run.section(0), "open " + form), form);
            assertTrue(has(run.section(1), "value billno = X-1"), form);
        }
    }
}
