package java.lang;

public class Exception extends Throwable {

  /**
   * Constructs an Exception with no specified detail message.
   */
  public Exception() {
  }

  /**
   * Constructs an Exception with the specified detail message.
   *
   * @param   message   the detail message (which is saved for later retrieval
   *          by the <code>getMessage()</code> method).
   */
  public Exception(String message) {
    super(message);
  }

  /**
   * Constructs a new exception with the specified detail message and
   * Cause.
   *
   * <p>Note that the detail message associated with <code>cause</code> is
   * <i>not</i> automatically incorporated in this exception's detail
   * message.
   *
   * @param   message the detail message (which is saved for later retrieval
   *                  by the <code>getMessage()</code> method).
   * @param   cause the Cause (which is saved for later retrieval by the
   *          <code>getCause()</code> method).
   */
  public Exception(String message, Throwable cause) {
    super(message);
    // The cause is set through initCause rather than a constructor, so any later initCause call on
    // this exception throws IllegalStateException.
    super.initCause(cause);
  }
}
