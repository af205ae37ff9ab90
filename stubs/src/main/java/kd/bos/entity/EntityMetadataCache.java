// Stand-in of the host platform: the entity types, from the metadata.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) Meta.typeOf(entity);
    }
}
