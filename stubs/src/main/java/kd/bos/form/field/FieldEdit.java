// Stand-in of the host platform: the edit control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * Stores and logs caption and must-input; setCaption needs a non-null caption.
 */
public class FieldEdit extends Control {

    private LocaleString caption;
    private boolean mustInput;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
        log("caption " + key + " = " + caption.getLocaleValue());
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        log("must input " + key + " = " + mustInput);
    }
}
