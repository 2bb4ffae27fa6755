// Stand-in for the platform's KDBizException: an unchecked business error with a message, or a cause and an error code.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.toString(), cause);
    }
}
