// Stand-in of the host platform: one imported row, after it was loaded into the page's model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    /** The row as imported: a basedata value is a JSONObject with its "number". */
    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
