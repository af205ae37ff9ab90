// Stand-in of the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    String getExtendName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getProperty(String name);
}
