// Stand-in of the host platform: the type of a bill's main entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    /** The field of the bill number. */
    public String getBillNo() {
        return "billno";
    }
}
