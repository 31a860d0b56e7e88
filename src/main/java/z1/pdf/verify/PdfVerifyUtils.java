/*
 * Accepts an in-memory PDF only if it has exactly one signature that covers the whole file, has
 * text on page one, and passes certificate-period, signature and timestamp checks. These checks
 * run in order, and the first rule that fails throws PdfVerifyTerminateException. Returning
 * normally means the file passed. A static block registers the Bouncy Castle provider when the
 * class loads.
 */
package z1.pdf.verify;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtils {

    static {
        //注册bc Provider
        Security.addProvider(new BouncyCastleProvider());
    }

    public static void verify(byte[] filePdf) throws Exception {
        if (filePdf == null) {
            throw new PdfVerifyTerminateException("参数不能为空");
        }
        // The first three bytes must be the ASCII "%PD" header, checked before any parsing; the
        // length test keeps shorter arrays from indexing out of bounds.
        boolean isPdf = filePdf.length >= 3 && filePdf[0] == 0x25 && filePdf[1] == 0x50 && filePdf[2] == 0x44;//%PD
        if (!isPdf) {
            throw new PdfVerifyTerminateException("文件格式不是PDF");
        }

        PdfReader reader = new PdfReader(filePdf);
        AcroFields acroFields = reader.getAcroFields();
        List<String> signatureNames = acroFields.getSignatureNames();
        // Both zero and more than one signature are rejected, so the loop below runs exactly once.
        if (signatureNames.isEmpty()) {
            throw new PdfVerifyTerminateException("未找到PDF中的签章信息");
        }
        if (signatureNames.size() > 1) {
            throw new PdfVerifyTerminateException("文件不合规,检测到多个签章");
        }
        String page1Text = PdfTextExtractor.getTextFromPage(reader, 1);
        // Only an exactly empty string fails, so text made only of whitespace passes.
        if ("".equals(page1Text)) {
            throw new PdfVerifyTerminateException("文件不合规,票面文本信息缺失");
        }
        for (String sn : signatureNames) {
            PdfPKCS7 signatureInfo = acroFields.verifySignature(sn);
            boolean signatureCoversWholeDocument = acroFields.signatureCoversWholeDocument(sn);
            // This is false when the signed byte range stops before the end of the file, for
            // example when content was appended after signing.
            if (!signatureCoversWholeDocument) {
                throw new PdfVerifyTerminateException("文件被篡改");
            }
            long signTime = signatureInfo.getSignDate().getTime().getTime();
            long notBefore = signatureInfo.getSigningCertificate().getNotBefore().getTime();
            long notAfter = signatureInfo.getSigningCertificate().getNotAfter().getTime();
            // The claimed signing time must fall within the certificate's validity period with
            // both ends inclusive, so a time equal to notAfter passes.
            if (signTime < notBefore) {
                throw new PdfVerifyTerminateException("签章时间早于签章证书有效起始时间");
            }
            if (signTime > notAfter) {
                throw new PdfVerifyTerminateException("签章时间超过签章证书有效截止时间");
            }
            boolean verify = signatureInfo.verify();
            if (!verify) {
                throw new PdfVerifyTerminateException("签名验证无效");
            }
            // Checking against the current clock only prints a message, so a certificate that has
            // expired since signing does not reject the file.
            try {
                signatureInfo.getSigningCertificate().checkValidity();
            } catch (CertificateExpiredException e) {
                System.out.println("证书过期");
            } catch (CertificateNotYetValidException e) {
                System.out.println("证书未到起始有效期");
            }
            boolean hasTimeStamp = signatureInfo.getTimeStampToken() != null;
            // A missing timestamp is allowed, but one that is present must match the signature's
            // imprint.
            if (hasTimeStamp && !signatureInfo.verifyTimestampImprint()) {
                throw new PdfVerifyTerminateException("签章时间戳证书无效");
            }
        }
    }

}
