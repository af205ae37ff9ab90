// Stand-in of the host platform: a container of controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        log("collapse " + key + " = " + collapse);
    }

    public void setCollapseable(boolean collapseable) {
        log("collapseable " + key + " = " + collapseable);
    }
}
