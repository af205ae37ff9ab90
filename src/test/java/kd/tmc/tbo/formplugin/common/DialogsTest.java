/*
 * Drives two dialog forms through Play.run, which takes a script of a form, its params and steps,
 * and returns a Run whose section 0 holds the output of opening the form and section n the output
 * of step n. Each test asserts on those lines with has.
 */
package kd.tmc.tbo.formplugin.common;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class DialogsTest {

    /** The grid, the tip and the buttons come from dialogInfo; OK returns "ok". */
    @Test
    void confirmDialogShowsTheGivenRows() {
        // The second data row carries an extra key that is not a column, and showBtnList names
        // only btnclose.
        Runner.Run run = Play.run("{'form':'tbo_op_confirm_dialog','params':{'dialogInfo':{'tipText':'下列损益单已跳过处理：',"
                + "'columns':[['billNo','损益单号'],['reason','原因']],"
                + "'data':[{'billNo':'PL-001','reason':'R1'},{'billNo':'PL-002','reason':'R2','extra':'x'}],'showBtnList':['btnclose']}},"
                + "'steps':[{'clickControl':'btnok'}]}");
        List<String> open = run.section(0);
        assertTrue(has(open, "grid datagrid columns: billNo \"损益单号\", reason \"原因\""));
        // Rows keep only the declared columns and gain rk counting from 0 and seq counting from 1.
        assertTrue(has(open, "grid datagrid row: {rk=0, seq=1, billNo=PL-001, reason=R1}"));
        assertTrue(has(open, "grid datagrid row: {rk=1, seq=2, billNo=PL-002, reason=R2}"));
        assertTrue(has(open, "value tiptext = 下列损益单已跳过处理："));
        assertTrue(has(open, "visible false: btncancel"));
        assertTrue(has(open, "visible false: btnok"));
        assertFalse(has(open, "visible false: btnclose"));
        // Clicking btnok still returns "ok" though the button is hidden.
        assertTrue(has(run.section(1), "return to parent: ok"));
    }

    /** The caption comes from date_title; OK without a date keeps the dialog open, with one returns it. */
    @Test
    void dateDialogReturnsTheChosenDate() {
        Runner.Run run = Play.run("{'form':'tbo_select_date_dialog','params':{'date_title':'计提日'},"
                + "'steps':[{'clickControl':'btnok'},{'set':'date','value':'2024-03-15'},{'clickControl':'btnok'}]}");
        assertTrue(has(run.section(0), "caption date = 计提日"));
        // With no date, OK yields the error as the section's single line and nothing goes back to
        // the parent.
        assertEquals(1, run.section(1).size());
        assertTrue(has(run.section(1), "error: 请选择日期。"));
        assertTrue(has(run.section(3), "return to parent: 2024-03-15"));
        assertTrue(has(run.section(3), "closed"));
    }
}
