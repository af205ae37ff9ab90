// Stand-in of the host platform: the inline style of a shown form (kept, not applied).
package kd.bos.form;

public class StyleCss implements java.io.Serializable {

    private String width;
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
