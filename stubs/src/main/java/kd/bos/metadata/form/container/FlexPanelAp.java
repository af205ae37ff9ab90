// Stand-in of the host platform: the appearance of a flex panel (its layout and collapsing).
package kd.bos.metadata.form.container;

import java.util.Map;

/**
 * Keeps only the direction, alignment and collapse settings; the platform's flex panel appearance
 * has many more properties, which this stub neither stores nor emits.
 */
public class FlexPanelAp extends ContainerAp {

    private String direction;
    private String alignItems;
    private String justifyContent;
    private boolean defaultcollapse;
    private boolean collapsible;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
        this.defaultcollapse = defaultcollapse;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("type", "flexpanel");
        control.put("direction", direction);
        control.put("alignItems", alignItems);
        control.put("justifyContent", justifyContent);
        control.put("collapse", defaultcollapse);
        control.put("collapsible", collapsible);
        return control;
    }
}
