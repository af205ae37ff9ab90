/*
 * Opens a new settlement setting as user 1 of org 10, with org 12 barred from this entity. It
 * checks the preset rows, the greyed and locked cells, the org picker and a refused row delete.
 * Section 0 is the opening, and sections 1 and 2 follow the two steps.
 */
package kd.tmc.tm.formplugin.setting;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class SettlementSettingTest {

    /** A new setting's preset rows, grey and locked cells, the org picker without used or barred orgs; rows stay. */
    @Test
    void presetRows() {
        Runner.Run run = Play.run("{'data':'data/tradetabs.json','user':{'id':1,'org':10},'form':'tm_settlement_setting',"
                + "'denied':[{'org':12,'entity':'tm_settlement_setting'}],'steps':[{'f7':'orgcol'},{'deleteRow':'forexsetting','row':0}]}");
        assertTrue(has(run.section(0), "value forex_op[4] = pl"));
        assertTrue(has(run.section(0), "value rate_module[4] = bizbillcurrencyswap"));
        assertTrue(has(run.section(0), "value rate_op[4] = capitalpay"));
        assertTrue(has(run.section(0), "value struct_setting[1] = recbill"));
        assertTrue(has(run.section(0), "cell style forexsetting: [forex_setting[0] #999999, forex_setting[4] #999999]"));
        assertTrue(has(run.section(0), "cell style ratesetting: [rate_setting[1] #999999, rate_setting[2] #999999]"));
        assertTrue(has(run.section(0), "enable false row 4: forex_module, forex_op"));
        assertTrue(has(run.section(0), "enable false row 1: struct_module, struct_op, struct_setting"));
        // Org 12, barred from the entity, appears in neither org filter.
        assertTrue(has(run.section(1), "f7 orgcol: list bos_org (MainNewTabPage) filters [id not in [10, 11], id in [10, 11]]"));
        // Preset rows cannot be deleted, so removing row 0 is cancelled.
        assertTrue(has(run.section(2), "delete row forexsetting[0] cancelled"));
    }
}
