// Stand-in of the host platform: a tab container; its listeners hear the page selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        log("active tab " + key + " = " + tabKey);
    }

    /** The user selects a page of the tab. */
    public void select(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(e);
        }
    }
}
