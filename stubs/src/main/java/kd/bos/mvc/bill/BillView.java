// Stand-in of the host platform: the page of a bill or a dynamic form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Meta;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    public String getFormId() {
        return parameter.getFormId();
    }
}
