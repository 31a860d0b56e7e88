/*
 * Reads the file named by the first argument, passes its bytes to PdfVerifyUtils.verify, and
 * prints a success line or the rejection message.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import z1.pdf.verify.PdfVerifyUtils;
import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class VerifyPdf {

    public static void main(String[] args) throws Exception {
        try {
            PdfVerifyUtils.verify(Files.readAllBytes(Paths.get(args[0])));
            System.out.println("验签通过: " + args[0]);
        } catch (PdfVerifyTerminateException e) {
            System.out.println(e.getMessage());
        }
    }

}
