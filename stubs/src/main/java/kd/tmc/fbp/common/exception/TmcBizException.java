// Replacement of the outside shared library kd.tmc.fbp: a business error of the treasury apps, its
// message the error code's filled with the arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
