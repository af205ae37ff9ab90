// Stand-in of the host platform: runs an operation of an entity on records, without a page.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] records, OperateOption option) {
        return Operations.execute(entity, operateKey, records, option);
    }
}
