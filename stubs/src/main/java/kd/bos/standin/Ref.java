// Stand-in of the host platform: an unresolved reference (entity and pk), read from the store on first use.
package kd.bos.standin;

public final class Ref {

    final String entity;
    final Object pk;

    public Ref(String entity, Object pk) {
        this.entity = entity;
        this.pk = pk;
    }

    public Object getPk() {
        return pk;
    }

    @Override
    public String toString() {
        return entity + "#" + pk;
    }
}
