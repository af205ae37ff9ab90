// Stand-in of the host platform: the filter panel of a list; its listeners hear a column's selection list open.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** A column's selection list opens: the listeners may add filters. */
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        for (BeforeFilterF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(e);
        }
    }
}
