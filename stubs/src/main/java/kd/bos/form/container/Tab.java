// Stand-in of the host platform: a tab container; its listeners hear the page selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** The page shown: the one selected last, else the first page the metadata's "tabs" names. */
    public String getCurrentTab() {
        if (currentTab == null) {
            com.alibaba.fastjson.JSONObject tabs = ((kd.bos.mvc.form.FormView) view).getMeta().json.getJSONObject("tabs");
            currentTab = tabs == null || tabs.getJSONArray(key) == null ? null : tabs.getJSONArray(key).getString(0);
        }
        return currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        log("active tab " + key + " = " + tabKey);
        currentTab = tabKey;
    }

    /** The user selects a page of the tab. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(e);
        }
    }
}
