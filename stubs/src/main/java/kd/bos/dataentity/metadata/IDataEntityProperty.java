// Stand-in of the host platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    int getOrdinal();

    /** The column of the property in the store's table; empty for a property that is not stored. */
    String getAlias();

    /** The type that holds the property (the bill, or an entry row). */
    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
