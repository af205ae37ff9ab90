// Stand-in of the host platform: the design-time definition of a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {

    @Override
    public String getType() {
        return "text";
    }
}
