package kd.hrmp.bes.business.domain.evaltask;

/**
 * @description: 参数转换异常(RuntimeException)
 */
public class ParamTransferException extends RuntimeException{
    /**
     * Constructs a new runtime exception with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link #initCause}.
     *
     * @param message the detail message. The detail message is saved for
     *                later retrieval by the {@link #getMessage()} method.
     */
    public ParamTransferException(String message) {
        // Unchecked, so it can be thrown through call sites that declare no exceptions.
        super(message);
    }

    /**
     * Constructs a new runtime exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * {@code cause} is <i>not</i> automatically incorporated into
     * this runtime exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is
     *                permitted, and indicates that the cause is nonexistent or
     *                unknown.)
     */
    public ParamTransferException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace is kept with the
        // conversion error.
        super(message, cause);
    }
}
