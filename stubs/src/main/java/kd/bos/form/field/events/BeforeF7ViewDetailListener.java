// Stand-in of the host platform: listens before a basedata field shows its record's detail.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
