// Replacement of the outside shared library kd.tmc.fbp: error codes of the treasury apps; COMMON shows
// the message it is given.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}
