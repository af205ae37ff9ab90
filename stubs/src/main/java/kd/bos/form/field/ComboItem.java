// Stand-in of the host platform: an item of a combo (caption and value).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements java.io.Serializable {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    /** The host keeps an id beside the value; the stand-in needs only the value. */
    public void setId(String id) {
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " \"" + (caption == null ? "" : caption.getLocaleValue()) + "\"";
    }
}
