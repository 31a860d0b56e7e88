/*
 * Unit tests that build PDFs in memory with iText and sign them with a freshly generated
 * self-signed RSA certificate. They check that PdfVerifyUtils.verify accepts a single signature
 * covering the whole file and rejects each bad case with an exact message. The tamper cases rely
 * on the page text staying uncompressed, so it can be found and changed byte by byte.
 */
package z1.pdf.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import z1.pdf.verify.exception.PdfVerifyTerminateException;

public class PdfVerifyUtilsTest {

    /**
     * Builds a one-page PDF holding one paragraph; an empty text gives a page with no text
     * content.
     */
    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // No compression keeps the page text as plain bytes, which the tamper test finds and
        // overwrites.
        writer.setCompressionLevel(0);
        document.open();
        // Marks the page as non-empty so iText still writes a page when the paragraph is empty,
        // instead of failing on close.
        writer.setPageEmpty(false);
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    /**
     * Uses a new key on each call. The certificate is valid from one day before now to one day
     * after, so a days value of -2 or 2 puts the sign date outside that window, while 0 stays
     * inside it.
     */
    private static byte[] sign(byte[] pdf, int days) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        long now = System.currentTimeMillis(), day = 86400000L;
        X500Name name = new X500Name("CN=Test");
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(now - day), new Date(now + day), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode leaves earlier revisions untouched, so signing an already signed PDF gives
        // two signatures.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        Calendar signDate = Calendar.getInstance();
        signDate.add(Calendar.DATE, days);
        stamper.getSignatureAppearance().setSignDate(signDate);
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                new PrivateKeySignature(keys.getPrivate(), "SHA-256", null), new Certificate[]{certificate},
                null, null, null, 0, MakeSignature.CryptoStandard.CMS);
        return out.toByteArray();
    }

    /**
     * Requires verify to throw that exception type with exactly the given message.
     */
    private static void assertRejected(String message, byte[] pdf) {
        assertEquals(message, assertThrows(PdfVerifyTerminateException.class,
                () -> PdfVerifyUtils.verify(pdf)).getMessage());
    }

    @Test
    public void passesPdfSignedOnceOverWholeFile() throws Exception {
        PdfVerifyUtils.verify(sign(pdf("Invoice"), 0));
    }

    @Test
    public void rejectsInputWithoutSignature() throws Exception {
        assertRejected("参数不能为空", null);
        assertRejected("文件格式不是PDF", "Invoice".getBytes());
        assertRejected("未找到PDF中的签章信息", pdf("Invoice"));
    }

    @Test
    public void rejectsNonCompliantSignedPdf() throws Exception {
        assertRejected("文件不合规,检测到多个签章", sign(sign(pdf("Invoice"), 0), 0));
        assertRejected("文件不合规,票面文本信息缺失", sign(pdf(""), 0));
    }

    @Test
    public void rejectsSignedPdfChangedAfterSigning() throws Exception {
        byte[] signed = sign(pdf("Invoice"), 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing an append-mode stamper adds an incremental update after the signed revision, so
        // the signature no longer covers the whole file.
        new PdfStamper(new PdfReader(signed), out, '\0', true).close();
        assertRejected("文件被篡改", out.toByteArray());
        // Changes one byte of the page text inside the signed range and keeps the file layout
        // intact, so only the digest check fails.
        signed[new String(signed, StandardCharsets.ISO_8859_1).indexOf("Invoice")] = 'J';
        assertRejected("签名验证无效", signed);
    }

    @Test
    public void rejectsSignDateOutsideCertificateValidity() throws Exception {
        assertRejected("签章时间早于签章证书有效起始时间", sign(pdf("Invoice"), -2));
        assertRejected("签章时间超过签章证书有效截止时间", sign(pdf("Invoice"), 2));
    }
}
