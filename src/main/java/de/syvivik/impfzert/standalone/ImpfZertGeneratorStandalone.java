/*
 * Command-line entry point that reads an XML request file and writes the certificate PDF, or an
 * .err file holding a German error message. main checks the -i/-o arguments and file endings,
 * deletes any old .err file, then calls the static createPdf, which parses the XML, runs the
 * instance generation path and copies the PDF to disk. createPdf returns an empty string on
 * success and otherwise the message main writes to the error file. Generation builds its own
 * connector service per run, picks the IBM (EU) or zollsoft route from the XML and applies the EU
 * customizer on a best-effort basis.
 */
package de.syvivik.impfzert.standalone;

import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.syvivik.impfzert.api.ImpfZertConfiguration;
import de.syvivik.impfzert.api.ImpfZertFactory;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.api.SignerContext;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.eu.EuImpfZertConfiguration;
import de.syvivik.impfzert.eu.ImpfZertFactoryEu;
import de.syvivik.impfzert.eu.customizer.EuCertCustomizer;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.model.ImpfZert;
import de.syvivik.impfzert.v1.ImpfZertFactoryV1;
import de.syvivik.impfzert.v2.ImpfZertFactoryV2;
import de.impfsoft.ticonnector.ConnectorException;
import de.impfsoft.ticonnector.Signature;
import de.impfsoft.ticonnector.TIConnectorService;
import de.impfsoft.ticonnector.TIConnectorServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ImpfZertGeneratorStandalone {

    /**
     * Fixed to V2, so the zollsoft route always uses the V2 factory.
     */
    private final ImpfZertVersion impfZertVersion = ImpfZertVersion.V2;

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ImpfZertGeneratorStandalone.class);

    public static void main(@NotNull String[] args) {
        // Security.addProvider does not add a second copy if a provider of the same name is
        // already installed.
        Security.addProvider(new BouncyCastleProvider());
        logger.info("Starte pdf Generator");
        Options options = new Options();

        Option input = new Option("i", "input", true, "input xml-file");
        // Both options are required, so omitting either fails parsing and prints the help text.
        input.setRequired(true);
        options.addOption(input);

        Option output = new Option("o", "output", true, "output pdf-file");
        output.setRequired(true);
        options.addOption(output);

        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            logger.error(e.getMessage());
            formatter.printHelp("utility-name", options);
            // The process ends here, so cmd is never null below.
            System.exit(1);
        }

        String inputFilePath = cmd.getOptionValue("input");
        String outputFilePath = cmd.getOptionValue("output");

        // The input must exist and end in .xml; the output path is only checked for its .pdf
        // ending.
        if (!new File(inputFilePath).exists() || !inputFilePath.endsWith(".xml")) {
            logger.error("input muss eine .xml sein:  '{}'", inputFilePath);
            System.exit(1);
        }

        if (!outputFilePath.endsWith(".pdf")) {
            logger.error("input muss eine .pdf sein:  '{}'", outputFilePath);
            System.exit(1);
        }

        // Example: out/zert.pdf becomes out/zert.err; the $ anchor replaces only the trailing .pdf
        // that the check above guarantees.
        String errorFilePath = outputFilePath.replaceAll("\\.pdf$", ".err");
        File errorFile = new File(errorFilePath);
        // Removing an old error file first keeps a leftover from an earlier run from being read as
        // this run's result.
        if (errorFile.exists()) {
            errorFile.delete();
        }

        String errorString = createPdf(inputFilePath, outputFilePath);
        // No exit call follows, so a failed generation is reported through the .err file rather
        // than a nonzero exit status.
        if (errorString.length() > 0) {
            // The message is written as UTF-8; a failure while writing it is only logged.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(errorFile), StandardCharsets.UTF_8)) {
                writer.write(errorString);
            } catch (Exception e) {
                logger.error("Fehler beim error schreiben", e);
            }
        }

    }

    @NotNull
    public static String createPdf(@NotNull String inputFilePath, @NotNull String outputFilePath) {
        Element root;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // no external entities in the input xml
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // normalize merges adjacent text nodes for the parser helpers.
            Document doc = dBuilder.parse(inputFilePath);
            doc.getDocumentElement().normalize();
            root = doc.getDocumentElement();
        } catch (ParserConfigurationException | IOException | SAXException e) {
            logger.error("Fehler beim xml parsen", e);
            return "Interner Fehler beim xml parsen. Siehe Server log.";
        }
        try {
            ImpfZertGeneratorStandalone gen = new ImpfZertGeneratorStandalone();
            // The output file is opened only after this call has produced the PDF bytes, so a
            // failed generation neither creates nor truncates it.
            try (InputStream is = gen.createPdf(root)) {
                try {
                    File targetFile = new File(outputFilePath);
                    try (OutputStream outStream = new FileOutputStream(targetFile)) {
                        IOUtils.copy(is, outStream);
                    }
                } catch (Exception e) {
                    // Opening or copying errors are rewrapped: a ConnectorException cause gets the
                    // configuration hint, another cause is wrapped directly, and an exception with
                    // no cause is wrapped itself. Example: a bare IOException "disk full" becomes
                    // an Exception whose message is "java.io.IOException: disk full".
                    if (e.getCause() != null) {
                        if (e.getCause() instanceof ConnectorException) {
                            throw new Exception("Die Verbindung zum TI-Connetor ist scheinbar falsch konfiguriert:  " + e.getCause());
                        } else {
                            throw new Exception(e.getCause());
                        }
                    } else {
                        throw new Exception(e);
                    }
                }
                logger.info("Impfzertifikat nach '" + outputFilePath + "' geschrieben");
            } catch (Exception e) {
                // Generation runs in the resource header, outside the catch above, so a connector
                // failure while signing gets the same hint here; other errors pass on unchanged.
                if (e.getCause() instanceof ConnectorException) {
                    throw new Exception("Die Verbindung zum TI-Connetor ist scheinbar falsch konfiguriert:  " + e.getCause());
                }
                throw e;
            }
            // The empty string is the success signal that main tests with length().
            return "";
        } catch (Exception e) {
            logger.error("Fehler: ", e);
            // Example: the missing-mode IllegalArgumentException yields "Fehler bei der Zertifikat
            // Erzeugung:  Unbekannter Modus. ..." for the error file.
            return "Fehler bei der Zertifikat Erzeugung:  " + e.getLocalizedMessage();
        }
    }

    @NotNull
    private InputStream createPdf(@NotNull Element root) throws Exception {
        // A fresh connector service and adapter per run, configured from the TI settings in the
        // XML.
        TIConnectorService tiConnectorService = new TIConnectorServiceImpl(true);
        TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter = new TiConnectorServiceAdapterStandalone(tiConnectorService, ImpfZertXmlParser.parseTiConfiguration(root));
        CertificationData data = ImpfZertXmlParser.parseIBMCertificationData(root).orElse(null);
        VaccinationInfo vaccinationInfo = ImpfZertXmlParser.parseZollsoftCertificationData(root).orElse(null);
        EuImpfZertConfiguration euImpfZertConfiguration = ImpfZertXmlParser.parseIBMConfiguration(root).orElse(null);

        ImpfZert impfZert;
        // IBM data wins when both payloads exist; IBM data without its configuration, or no
        // payload at all, throws IllegalArgumentException, which createPdf above turns into
        // error-file text.
        if (data != null) {
            if (euImpfZertConfiguration == null) {
                throw new IllegalArgumentException("Keine Konfigurationsdaten zur Ausstellung von IBM-Zertifikaten hinterlegt.");
            }
            impfZert = createIBMCertificate(data, euImpfZertConfiguration, tiConnectorServiceAdapter);
        } else if (vaccinationInfo != null) {
            impfZert = createZollsoftCertificate(vaccinationInfo, tiConnectorServiceAdapter);
        } else {
            throw new IllegalArgumentException("Unbekannter Modus. Weder zollsoft noch IBM Zertifikat wurde gew\u00e4hlt");
        }

        // Any Throwable from customization is logged and the uncustomized certificate kept, so
        // customization never blocks output.
        try {
            impfZert = new EuCertCustomizer().customizeEuCertificate(impfZert);
        } catch (Throwable t) {
            logger.error("Customization of eu-zert failed. ", t);
        }

        return new ByteArrayInputStream(impfZert.getPdf());
    }

    @NotNull
    private ImpfZert createZollsoftCertificate(@NotNull VaccinationInfo vaccinationInfo, @NotNull TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter) throws Exception {
        // Signing and certificate lookup go through the adapter, so connector failures surface
        // from the factory call and can receive the connector hint in createPdf.
        Signer signer = new Signer() {
            @NotNull
            @Override
            public Signature sign(@NotNull String content) {
                return tiConnectorServiceAdapter.signTextDocument(content);
            }

            @NotNull
            @Override
            public X509DataInfoListType.X509DataInfo queryCertificate() {
                return tiConnectorServiceAdapter.queryCertificate();
            }
        };

        // The context hands out this one signer every time.
        SignerContext signerContext = () -> signer;
        // Signature on, signature logging off, fixed validation base URL; none of this is read
        // from the XML.
        ImpfZertConfiguration configuration = new ImpfZertConfiguration() {
            @Override
            public boolean isSignatureEnabled() {
                return true;
            }

            @Override
            public boolean isSignatureLoggingEnabled() {
                return false;
            }

            @NotNull
            @Override
            public String getValidationBaseUrl() {
                return "https://validation.example/";
            }
        };

        ImpfZertFactory impfZertFactory;
        switch (impfZertVersion) {
            case V1:
                impfZertFactory = new ImpfZertFactoryV1(configuration);
                break;
            case V2:
                impfZertFactory = new ImpfZertFactoryV2(configuration);
                break;
            default:
                // Unreachable with the fixed version, but keeps impfZertFactory definitely
                // assigned.
                impfZertFactory = new ImpfZertFactoryV2(configuration);
        }

        return impfZertFactory.createImpfZert(vaccinationInfo, signerContext);
    }

    @NotNull
    private ImpfZert createIBMCertificate(@NotNull CertificationData certificationData, @NotNull EuImpfZertConfiguration euImpfZertConfiguration, @NotNull TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter) throws Exception {
        // The EU route takes the raw connector service and its configuration instead of a Signer.
        ImpfZertFactoryEu impfZertFactory = new ImpfZertFactoryEu(tiConnectorServiceAdapter.getTiConnectorService());
        return impfZertFactory.createImpfZert(certificationData, euImpfZertConfiguration, tiConnectorServiceAdapter.getTiConnectorConfiguration());
    }

}
