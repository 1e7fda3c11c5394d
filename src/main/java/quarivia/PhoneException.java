/*
 * Checked throwable that extends Throwable directly rather than Exception, so catch blocks for
 * Exception miss it. Its constructors only forward message and cause.
 */
package quarivia;

//************************************************************************
public class PhoneException extends java.lang.Throwable {
  public PhoneException() {
    super();
  }

  public PhoneException(String s) {
    super(s);
  }

  public PhoneException(String message, Throwable cause)
  { super(message, cause); }

  public PhoneException(Throwable cause)
  { super(cause); }

}
