// Stand-in of the host platform: an operation invoked on a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final IFormView view;

    protected AbstractOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type as the host names it ("push" for a push to any target). */
    public String getType() {
        int colon = operateType.indexOf(':');
        return colon < 0 ? operateType : operateType.substring(0, colon);
    }

    /** The kind declared in the metadata, with a push's target ("push:tm_x"). */
    public String getKind() {
        return operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return view.getEntityId();
    }
}
