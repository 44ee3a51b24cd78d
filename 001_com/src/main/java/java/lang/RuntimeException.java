package java.lang;

public class RuntimeException extends Exception {

  /**
   * Constructs a <code>RuntimeException</code> with no detail message.
   */
  public RuntimeException() {
  }

  /**
   * Constructs a <code>RuntimeException</code> with the specified
   * detail message.
   *
   * @param   s   the detail message.
   */
  public RuntimeException(String s) {
    super(s);
  }

  public RuntimeException(String s, Throwable t) {
    // The cause's message is appended, e.g. "read failed: timeout"; a null t throws
    // NullPointerException here.
    super(String.format("%s: %s", s, t.getMessage()));
    initCause(t);
  }
}
