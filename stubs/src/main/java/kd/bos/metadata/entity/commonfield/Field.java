// Stand-in of the host platform: the design-time definition of a field.
package kd.bos.metadata.entity.commonfield;

public abstract class Field {

    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The kind of the field, as the client knows it. */
    public abstract String getType();
}
