// Stand-in of the host platform: listens to the filters of a list before its rows are read.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
