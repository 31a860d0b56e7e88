/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package z1.pdf.verify.exception;

public class VerifyTerminateException extends RuntimeException {

    public VerifyTerminateException(String message) {
        super(message);
    }

}
