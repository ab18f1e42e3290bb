/*
 * Drives the standalone command line against a local EuCertServer and checks the PDFs it writes.
 * Each test gets its own server, rewrites the example request to point at that server's port and
 * to choose a certificate type, and writes the PDF. It then checks the page size and either scans
 * and validates the QR code or reads the certificate data back from the PDF. One test calls the
 * factory directly and restarts the server between two certificates.
 */
package de.syvivik.impfzert.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.impfsoft.ticonnector.TIConnectorServiceImpl;
import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.ImpfZertValidator;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.eu.EuImpfZertConfiguration;
import de.syvivik.impfzert.eu.ImpfZertFactoryEu;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.eu.json.RecoveryData;
import de.syvivik.impfzert.eu.json.VaccinationData;
import de.syvivik.impfzert.eu.util.EuCertificateDesc;
import de.syvivik.impfzert.eu.util.EuCertificateReader;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import stubs.EuCertServer;

class EuCertificateTest {

    @TempDir
    Path dir;

    private EuCertServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 is passed here; request() rewrites the address to whatever getPort reports, and
        // stopServer ends this instance after each test.
        server = new EuCertServer(0);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    private String request(String type, String extra) throws Exception {
        // Three textual replacements on the example file: the fixed address gets the server's
        // port, the type marker gets the requested certificate type, and extra elements go in just
        // before the closing root tag.
        return Files.readString(Path.of("examples/eu-impfung.xml"))
                .replace("127.0.0.1:8089", "127.0.0.1:" + server.getPort())
                .replace("IBM_VACCINATION", type)
                .replace("</impfzert>", extra + "</impfzert>");
    }

    /** Writes the PDF of the request the way the command line does and returns the written file. */
    private Path createPdf(String xml) throws Exception {
        Path input = dir.resolve("in.xml");
        Files.writeString(input, xml);
        // An empty string from createPdf means success; on failure it returns the error text
        // instead, as the missing-settings test shows.
        assertEquals("", ImpfZertGeneratorStandalone.createPdf(input.toString(), dir.resolve("out.pdf").toString()));
        return dir.resolve("out.pdf");
    }

    private static PDRectangle pageSize(Path pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // The media box of the first page gives its size in PDF points.
            return document.getPage(0).getMediaBox();
        }
    }

    /** Scans the QR code of the page and validates its text as an EU certificate. */
    private static CertificationData scanAndValidate(Path pdf) throws Exception {
        String qrText = ImpfZertGeneratorStandaloneTest.scanQrCode(Files.newInputStream(pdf));
        assertTrue(qrText.startsWith("HC1:"));
        // Only text with the HC1: prefix gets this far; determineQRStructure parses it as
        // ImpfZertVersion.EU before validateEuCert checks it.
        return new ImpfZertValidator(false).validateEuCert(ImpfZertQrAnalyzer.determineQRStructure(qrText, ImpfZertVersion.EU));
    }

    @Test
    void vaccinationCertificateIsLaidOntoTheTemplate() throws Exception {
        Path pdf = createPdf(request("IBM_VACCINATION", ""));

        PDRectangle pageSize = pageSize(pdf);
        // The vaccination and recovery pages share this 1000 by 1411 size; the test certificate
        // instead has A4 height.
        assertEquals(1000f, pageSize.getWidth());
        assertEquals(1411f, pageSize.getHeight());
        CertificationData data = scanAndValidate(pdf);
        assertEquals("Müller, Jürgen", data.getName());
        assertEquals("1970-03-15", data.getBirthday());
        VaccinationData vaccination = data.getVaccinationData().orElseThrow();
        assertEquals("2 / 2", vaccination.getDoses());
        assertEquals("2021-06-14", vaccination.getVaccinationDate());
        // Only the UVCI prefix is fixed; the rest of the identifier is not checked.
        assertTrue(vaccination.getUvci().startsWith("URN:UVCI:01DE/"), vaccination.getUvci());
        assertEquals("DE", vaccination.getCountry());
    }

    @Test
    void recoveryCertificateIsLaidOntoTheTemplate() throws Exception {
        // The recovery fields are appended as extra elements to the otherwise unchanged example
        // request.
        Path pdf = createPdf(request("IBM_RECOVERY",
                "<rfirstpositiv>2021-03-01</rfirstpositiv><rvalidfrom>2021-03-29</rvalidfrom><rvaliduntil>2021-08-28</rvaliduntil>"));

        assertEquals(1411f, pageSize(pdf).getHeight());
        CertificationData data = scanAndValidate(pdf);
        assertEquals("Müller, Jürgen", data.getName());
        RecoveryData recovery = data.getRecoveryData().orElseThrow();
        assertEquals("2021-03-01", recovery.getFirstPositiveResultDate());
        assertEquals("2021-03-29", recovery.getValidFrom());
        assertEquals("2021-08-28", recovery.getValidUntil());
        assertTrue(recovery.getUvci().startsWith("URN:UVCI:01DE/"), recovery.getUvci());
    }

    @Test
    void testCertificateIsTheServersPdf() throws Exception {
        Path pdf = createPdf(request("IBM_TEST", "<ttype>LP217198-3</ttype><tname>Schnelltest</tname><tmanufacturer>1232</tmanufacturer>"
                + "<tsampletime>2021-06-01T10:15:00</tsampletime><tresulttime>2021-06-01T10:45:00</tresulttime><tpositive>false</tpositive>"));

        // A4 height, unlike the 1411-point template pages; the data is read back with
        // EuCertificateReader from the PDF itself rather than by scanning a QR code.
        assertEquals(PDRectangle.A4.getHeight(), pageSize(pdf).getHeight());
        EuCertificateDesc desc = new EuCertificateReader().readEuCertificate(Files.newInputStream(pdf));
        assertEquals("Müller, Jürgen", desc.getCertificationData().getName());
        // Neither vaccination nor recovery data may be present, leaving only the test part.
        assertFalse(desc.getCertificationData().getVaccinationData().isPresent());
        assertFalse(desc.getCertificationData().getRecoveryData().isPresent());
    }

    @Test
    void ibmRequestWithoutServerSettingsGivesItsMessage() throws Exception {
        Path input = dir.resolve("in.xml");
        // The ".*" pattern removes the server URL element together with its content, provided both
        // sit on one line.
        Files.writeString(input, request("IBM_VACCINATION", "").replaceAll("<ibmserverurl>.*</ibmserverurl>", ""));

        // The expected text must match character for character, the double space included.
        assertEquals("Fehler bei der Zertifikat Erzeugung:  Keine Konfigurationsdaten zur Ausstellung von IBM-Zertifikaten hinterlegt.",
                ImpfZertGeneratorStandalone.createPdf(input.toString(), dir.resolve("out.pdf").toString()));
    }

    @Test
    void tokenTheIssuerRefusesIsReplaced() throws Exception {
        // Builds the factory and its inputs from the parsed request, so that the same objects
        // serve both createImpfZert calls below.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request("IBM_VACCINATION", "").getBytes("UTF-8"))).getDocumentElement();
        CertificationData data = ImpfZertXmlParser.parseIBMCertificationData(root).orElseThrow();
        ImpfZertFactoryEu factory = new ImpfZertFactoryEu(new TIConnectorServiceImpl(true));
        EuImpfZertConfiguration euConfiguration = ImpfZertXmlParser.parseIBMConfiguration(root).orElseThrow();
        TiConnectorConfigurationStandalone connectorConfiguration = ImpfZertXmlParser.parseTiConfiguration(root);
        // The first certificate is made against the first server instance; its result is not
        // checked.
        factory.createImpfZert(data, euConfiguration, connectorConfiguration);

        // a server started anew knows none of the tokens it gave before
        int port = server.getPort();
        server.stop();
        // Reusing the port keeps the server address in euConfiguration valid for the second call.
        server = new EuCertServer(port);
        // The second call must still return a PDF that EuCertificateReader can read, even though
        // the new server never issued the earlier tokens.
        byte[] pdf = factory.createImpfZert(data, euConfiguration, connectorConfiguration).getPdf();

        assertEquals("Müller, Jürgen", new EuCertificateReader().readEuCertificate(new ByteArrayInputStream(pdf)).getCertificationData().getName());
    }
}
