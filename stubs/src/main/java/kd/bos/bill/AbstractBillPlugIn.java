// Stand-in of the host platform: the base of bill plug-ins.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    /** The host's import loaded one row into the model; the bill is saved unless this throws. */
    public void afterImportData(ImportDataEventArgs e) {
    }
}
