// Stand-in of the host platform: an error code with its message.
package kd.bos.exception;

public class ErrorCode implements java.io.Serializable {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
