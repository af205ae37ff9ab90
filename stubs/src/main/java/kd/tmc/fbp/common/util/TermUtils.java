// Replacement of the outside shared library kd.tmc.fbp: terms such as 7d, 2w, 3m, 1y.
package kd.tmc.fbp.common.util;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TermUtils {

    private static final String TERM = "\\d+[dDwWmMyY]";

    /** Whether the term is a count and a unit (d, w, m, y); if not, the view tells the user. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (term == null || term.isEmpty() || term.matches(TERM)) {
            return true;
        }
        view.showTipNotification("期限格式不正确，请输入数字加单位（d、w、m、y），例如 3m。");
        return false;
    }
}
