/*
 * Signals a rejected PDF, passing its message to the VerifyTerminateException constructor.
 */
package z1.pdf.verify.exception;

public class PdfVerifyTerminateException extends VerifyTerminateException {

    public PdfVerifyTerminateException(String message) {
        super(message);
    }

}
