/*
 * Tests the standalone generator on the example request. The command line writes a PDF whose QR
 * code, scanned off the rendered page, validates as a second-format certificate, and the generator
 * class returns the PDF as a stream. A missing element gives an error text and no file, and a QR
 * text changed after signing is rejected.
 */
package de.syvivik.impfzert.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.ImpfZertValidator;
import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.v2.encoder.QRCodeEncoderV2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.time.LocalDate;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpfZertGeneratorStandaloneTest {

    private static final Path EXAMPLE = Path.of("examples/impfung.xml");

    @TempDir
    Path dir;

    @BeforeAll
    static void registerProvider() {
        // Registers BouncyCastle once for the class before any test signs or validates;
        // addProvider returns -1 and changes nothing if the provider is already present.
        Security.addProvider(new BouncyCastleProvider());
    }

    /** Scans the QR code off the first page, as a reader app does with a printout. */
    static String scanQrCode(InputStream pdf) throws Exception {
        // Renders page 0 at 300 DPI, turns it into black and white with HybridBinarizer, and
        // decodes with TRY_HARDER for a more thorough search. The method is package-visible so
        // that EuCertificateTest scans with it too; closing the document closes the stream as
        // well.
        try (PDDocument document = PDDocument.load(pdf)) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(new PDFRenderer(document).renderImageWithDPI(0, 300))));
            return new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        }
    }

    private String createPdf(String xml) throws Exception {
        Path input = dir.resolve("in.xml");
        Files.writeString(input, xml);
        // Returns the text from createPdf unchanged; "" means success.
        return ImpfZertGeneratorStandalone.createPdf(input.toString(), dir.resolve("out.pdf").toString());
    }

    private static ImpfZertCertifiedVaccination validate(String qrText) {
        return new ImpfZertValidator(false).validateZollsoftCert(ImpfZertQrAnalyzer.determineQRStructure(qrText, ImpfZertVersion.V2));
    }

    @Test
    void signedCertificateFromTheCommandLineValidates() throws Exception {
        assertEquals("", createPdf(Files.readString(EXAMPLE)));

        String qrText = scanQrCode(Files.newInputStream(dir.resolve("out.pdf")));
        // The "2-" prefix marks the second format, which validate() tells the analyzer to expect.
        assertTrue(qrText.startsWith("2-"));
        ImpfZertCertifiedVaccination vaccination = validate(qrText);
        assertEquals("Jürgen", vaccination.getPatientFirstname());
        assertEquals("Müller", vaccination.getPatientLastname());
        assertEquals(LocalDate.of(1970, 3, 15), vaccination.getPatientBirthday());
        assertEquals(LocalDate.of(2021, 6, 14), vaccination.getVaccinationDate());
        assertEquals("2 of 2", vaccination.getDosis());
    }

    @Test
    void generatorClassReturnsTheSignedPdf() throws Exception {
        InputStream pdf = new ImpfZertGenerator().createPdf(new ByteArrayInputStream(Files.readAllBytes(EXAMPLE)));

        assertEquals("Jürgen", validate(scanQrCode(pdf)).getPatientFirstname());
    }

    @Test
    void requestWithoutBirthdayGivesTheMessage() throws Exception {
        // Removes the pgeb element with its content and leaves the rest of the example request
        // unchanged.
        String xml = Files.readString(EXAMPLE).replaceAll("<pgeb>.*</pgeb>", "");

        assertEquals("Fehler bei der Zertifikat Erzeugung:  XML Parse Exception: Der Wert für 'pgeb' wurde nicht übergeben.", createPdf(xml));
        // A failed run must leave no out.pdf behind.
        assertFalse(new File(dir.toFile(), "out.pdf").exists());
    }

    @Test
    void qrTextChangedAfterSigningFailsValidation() throws Exception {
        createPdf(Files.readString(EXAMPLE));
        String qrText = scanQrCode(Files.newInputStream(dir.resolve("out.pdf")));
        QRCodeEncoderV2 encoder = new QRCodeEncoderV2();
        // substring(2) drops the "2-" prefix before decoding; ISO-8859-1 maps each byte to one
        // char and back unchanged, so only the replaced field differs in the re-encoded payload.
        String payload = new String(encoder.decode(qrText.substring(2)), StandardCharsets.ISO_8859_1);
        // Nothing is signed again, so the forged text keeps whatever signature the original
        // carried while its first name differs.
        String forged = "2-" + encoder.encode(payload.replace("fn=J%FCrgen", "fn=Peter").getBytes(StandardCharsets.ISO_8859_1));

        ImpfZertException e = assertThrows(ImpfZertException.class, () -> validate(forged));
        assertEquals(ImpfZertException.Type.Unknown, e.getType());
    }
}
