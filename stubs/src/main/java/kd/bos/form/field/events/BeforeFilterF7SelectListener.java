// Stand-in of the host platform: listens to a filter-panel column opening its selection list.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
