// Stand-in of the host platform: an operation on the records of an entity.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class EntityOperate extends FormOperate {

    public EntityOperate(String operateKey, String operateType, OperateOption option, IFormView view) {
        super(operateKey, operateType, option, view);
    }
}
