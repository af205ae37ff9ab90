// Stand-in of the host platform: an entity type whose properties are found by name without case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private LocaleString displayName;
    private String extendName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Adds the property; one of a name the type holds replaces it in its place. */
    public void addProperty(DynamicProperty property) {
        DynamicProperty replaced = properties.get(property.getName().toLowerCase());
        property.setOrdinal(replaced != null ? replaced.getOrdinal() : properties.size());
        property.setParent(this);
        properties.put(property.getName().toLowerCase(), property);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase());
    }

    /**
     * This stub always takes the property named "id" as the key, or null when the type has none;
     * the platform's type returns the property it marks as its primary key, whatever its name.
     */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    @Override
    public String toString() {
        return name;
    }
}
