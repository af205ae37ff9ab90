// Stand-in of the host platform: the metadata of entities, from the forms' metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.require(entity).type();
    }
}
