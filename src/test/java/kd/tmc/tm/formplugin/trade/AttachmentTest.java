/*
 * Exercises the attachment panel of a forward trade and the confirmation upload dialog opened from
 * the trade list. DATA seeds trade 900 with one stored file, uid a1, and signs in user 1 of org
 * 10. In the dialog, the removal and the upload are both carried out at its attachsave step. The
 * trade's stored attachment flag is read from the last section of each run.
 */
package kd.tmc.tm.formplugin.trade;

import static kd.tmc.test.Play.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Runner;
import kd.tmc.test.Play;

class AttachmentTest {

    /**
     * Ends with a comma, so each script appends the form and its steps.
     */
    private static final String DATA = "{'data':'data/tradetabs.json','user':{'id':1,'org':10},"
            + "'attachments':[{'form':'tm_forex_forward','pk':900,'panel':'attachmentpanel','uid':'a1','name':'a.pdf'}],";

    /** The trade's attachment flag follows its panel; attachsave hands on the uploaded files, not while one is uploading. */
    @Test
    void attachmentPanel() {
        // Step 4 starts c.pdf without finishing it, so the save in step 5 is refused while that
        // upload is pending.
        Runner.Run run = Play.run(DATA + "'form':'tm_forex_forward','pk':900,'appId':'tm','steps':["
                + "{'removeFile':'attachmentpanel','name':'a.pdf'},{'upload':'attachmentpanel','name':'b.pdf'},{'operate':'attachsave'},"
                + "{'upload':'attachmentpanel','name':'c.pdf','done':false},{'operate':'attachsave'}]}");
        assertTrue(has(run.section(1), "remove tm_forex_forward#900: a1"));
        assertTrue(has(run.section(2), "value isupattch = 1"));
        // The save hands on only b.pdf, the finished upload, together with the bill number, id,
        // form and app.
        assertTrue(has(run.section(3), "operation attachsave {AttachmentPanel={\"AttachmentInfo\":{\"attachmentpanel\":[{\"uid\":\"rc-upload-1\","
                + "\"size\":5,\"name\":\"b.pdf\",\"url\":\"tempfile/download.do?id=2&name=b.pdf\"}]},\"BillNo\":\"FF-900\",\"PkId\":900,"
                + "\"FormId\":\"tm_forex_forward\",\"AppId\":\"tm\"}}: success"));
        assertTrue(has(run.section(3), "update view: attachmentpanel"));
        assertTrue(has(run.section(5), "tip: 附件上传中，请稍后再试。"));
        assertTrue(has(run.section(5), "operation attachsave cancelled"));
        assertTrue(has(run.section(run.sections.size() - 1), "isupattch=0"));
    }

    /** Confirmations uploaded from the list: the old file goes, the new one is stored with its note; a finished trade refused. */
    @Test
    void uploadFromList() {
        // Trade 901 is refused in its current state. For trade 900 the dialog opens with the trade
        // id and form, and closing it refreshes the trade form.
        Runner.Run run = Play.run(DATA + "'form':'tm_forex_forward','list':true,'steps':[{'select':[901]},{'operate':'uploadattach'},"
                + "{'select':[900]},{'operate':'uploadattach'},{'page':'tm_attachupload','removeFile':'attachmentpanel','name':'a.pdf'},"
                + "{'page':'tm_attachupload','upload':'attachmentpanel','name':'证实书.pdf','description':'签字版'},"
                + "{'page':'tm_attachupload','operate':'attachsave'},{'page':'tm_attachupload','operate':'close'}]}");
        assertTrue(has(run.section(2), "tip: 当前状态不允许上传证实书。"));
        assertTrue(has(run.section(4), "show form tm_attachupload (Modal, ADDNEW) params {id=900, formid=tm_forex_forward}"));
        assertTrue(has(run.section(4), "value tradeid = 900"));
        assertTrue(has(run.section(7), "remove tm_forex_forward#900: a1"));
        assertTrue(has(run.section(7), "upload tm_forex_forward#900 attachmentpanel: 证实书.pdf (/tm/tm_forex_forward/900/证实书.pdf)"));
        // The description typed with the upload is stored against the new file's uid.
        assertTrue(has(run.section(7), "mark rc-upload-2: 签字版"));
        assertTrue(has(run.section(8), "[tm_forex_forward] operation refresh: success"));
        assertTrue(has(run.section(run.sections.size() - 1), "isupattch=1"));
    }
}
