// Stand-in of the host platform: a label; the view records the text a plug-in gives it.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        log("text " + key + " = " + text);
    }
}
