/*
 * Scripts three home-page forms through Play.run for user 1 in org 10 with data/home.json: the
 * project setting list, the histogram of bills per project type, and the trade-volume bar chart.
 * Assertions read the text each step leaves, including chart layouts and the list filters passed
 * on drill-down.
 */
package kd.tmc.tm.formplugin.home;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class HomeTest {

    /**
     * Left open so each test adds form and steps; the user's org 10 reappears as the org.id filter
     * in the drill-down.
     */
    private static final String DATA = "{'data':'data/home.json','user':{'id':1,'org':10},";
    /**
     * A filter condition, billstatus = D, with its display text. It is escaped twice because it
     * sits in a double-quoted value inside the script string: each \\\" in Java becomes \" in the
     * script.
     */
    private static final String CONDITION = "{\\\"exprDesc\\\":\\\"单据状态 等于 存续\\\",\\\"filterCondition\\\":{\\\"filterRow\\\":"
            + "[{\\\"fieldName\\\":\\\"billstatus\\\",\\\"compareType\\\":\\\"=\\\",\\\"value\\\":\\\"D\\\"}]}}";

    /** A row's condition is chosen on its project type's bill and kept with its text; a row without type is refused. */
    @Test
    void projectSet() {
        // Steps: open the condition, save, set project type 1002 on row 0, open the condition,
        // close it with CONDITION, then clear the row's condition text.
        Runner.Run run = Play.run(DATA + "'form':'tm_apphome_setting','steps':[{'clickControl':'projectcondition'},{'operate':'save'},"
                + "{'set':'projecttype','value':1002,'row':0},{'clickControl':'projectcondition'},"
                + "{'closed':'projectcondition','data':\"" + CONDITION + "\"},{'set':'projectcondition','value':'','row':0}]}");
        // Opening the condition before a project type is set is refused with a tip to set the type
        // first, and saving is cancelled.
        assertTrue(has(run.section(1), "tip: 请先设置项目类型。"));
        assertTrue(has(run.section(2), "operation save cancelled"));
        // Project type 1002 ties the row to the tm_forex_forward entity, and the condition form
        // opens for that entity.
        assertTrue(has(run.section(4), "value entity[0] = tm_forex_forward"));
        assertTrue(has(run.section(4), "show form tm_condition (Modal, ADDNEW) params {formula=, entitynumber=tm_forex_forward}"));
        // The returned condition's text is stored on the row.
        assertTrue(has(run.section(5), "value projectcondition[0] = 单据状态 等于 存续"));
        // Clearing the text also clears the row's condition number.
        assertTrue(has(run.section(6), "value conditionnumber[0] = "));
    }

    /** Bills per project type of the default setting in the user's org (an empty condition counts 0); a bar drills down to them. */
    @Test
    void projectChart() {
        // Clicking the 外汇远期 bar with value 2 drills into its bills, then btn_set opens the setting
        // list.
        Runner.Run run = Play.run(DATA + "'form':'tm_apphome_histogram','steps':[{'chart':'histogramchartap','name':'外汇远期','value':2},"
                + "{'clickControl':'btn_set'}]}");
        assertTrue(has(run.section(0), "combo items queryfield = [HS-01 \"HS-01\", HS-02 \"HS-02\"]"));
        // With no query field chosen, the two categories count 2 and 0.
        assertTrue(has(run.section(0), "chart histogramchartap: x category [外汇远期, 利率互换] {axisLabel={rotate=30}}, y value, "
                + "series [[2, 0] #45DAD1 width 25px labels hidden]"));
        // The drill-down list filters by the condition billstatus D, the user's org 10 and
        // protecttype 1002.
        assertTrue(has(run.section(1), "show form list tm_forex_forward_l (MainNewTabPage) params {billFormId=tm_forex_forward} "
                + "filters [((billstatus = D and org.id = 10) and protecttype = 1002)]"));
        assertTrue(has(run.section(1), "[bos_list] list filters: [((billstatus = D and org.id = 10) and protecttype = 1002), protecttype.id = 1002]"));
        assertTrue(has(run.section(2), "show form list tm_apphome_setting (MainNewTabPage) callback AppHomeHistogramChartPlugin:btn_set"));
        // Choosing HS-02 reorders the categories and their counts.
        Runner.Run other = Play.run(DATA + "'form':'tm_apphome_histogram','steps':[{'set':'queryfield','value':'HS-02'}]}");
        assertTrue(has(other.section(1), "x category [利率互换, 外汇远期] {axisLabel={rotate=30}}, y value, series [[0, 2] #45DAD1"));
    }

    /** Trade volume by currency in ten thousands, largest last, and the count of trades; no range, no bars. */
    @Test
    void tradeVolume() {
        // Sets the start, then the end, of the date range.
        Runner.Run run = Play.run(DATA + "'form':'tm_apphome_increased','steps':[{'set':'daterange_startdate','value':'2024-01-01'},"
                + "{'set':'daterange_enddate','value':'2024-03-31'}]}");
        // Before any range is set, the total is 0 and the chart has no categories.
        assertTrue(has(run.section(0), "text total = 0"));
        assertTrue(has(run.section(0), "y category [], series [[]"));
        // For the first quarter of 2024, four trades are counted and the volumes run in ascending
        // order, from 50.00 to 1123.00.
        assertTrue(has(run.section(2), "text total = 4"));
        assertTrue(has(run.section(2), "chart barchartap: x value, y category [欧元, 美元, 人民币], series [[50.00, 184.00, 1123.00] #40A9FF "
                + "width 15px labels shown right]"));
    }
}
