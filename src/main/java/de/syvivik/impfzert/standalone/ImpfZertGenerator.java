/*
 * Turns an XML request stream into a signed certificate PDF held in memory. The public createPdf
 * parses the stream with the shared parser, and the private overload reads connector settings and
 * payload from the root element, picks the IBM (EU) or zollsoft route, applies the EU customizer
 * and returns the PDF bytes as a stream. The zollsoft route signs through the connector adapter
 * via a Signer, while the IBM route hands the raw connector service and its configuration to the
 * EU factory. The constructor builds the parser and registers Bouncy Castle, so it must succeed
 * before any call.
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
import de.impfsoft.ticonnector.Signature;
import de.impfsoft.ticonnector.TIConnectorService;
import de.impfsoft.ticonnector.TIConnectorServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImpfZertGenerator {

    /**
     * Fixed to V2, so createZollsoftCertificate always takes the V2 branch.
     */
    private final ImpfZertVersion impfZertVersion = ImpfZertVersion.V2;

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(ImpfZertGenerator.class);

    /**
     * Built once and reused by every createPdf call; a DocumentBuilder is not meant for concurrent
     * use, so one instance should handle one parse at a time.
     */
    private final DocumentBuilder dBuilder;

    public ImpfZertGenerator() throws ParserConfigurationException {
        logger.info("init eu-zert pdf Generator");
        BouncyCastleProvider provider = new BouncyCastleProvider();
        // Registering only when no provider of that name exists keeps repeated construction from
        // adding it again.
        if (Security.getProvider(provider.getName()) == null) Security.addProvider(provider);
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities in the input xml
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references stay as nodes instead of being replaced by their content.
        dbFactory.setExpandEntityReferences(false);
        dBuilder = dbFactory.newDocumentBuilder();
    }

    @NotNull
    public InputStream createPdf(@NotNull InputStream xmlStream) throws Exception {
        Document doc = dBuilder.parse(xmlStream);
        // Normalizing merges adjacent text nodes so the parser helpers see each text value as one
        // node.
        doc.getDocumentElement().normalize();
        Element root = doc.getDocumentElement();
        return createPdf(root);
    }


    @NotNull
    private InputStream createPdf(@NotNull Element root) throws Exception {
        // A fresh connector service and adapter are built per request from the TI settings in the
        // XML, so no connector state is shared between calls.
        TIConnectorService tiConnectorService = new TIConnectorServiceImpl(true);
        TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter = new TiConnectorServiceAdapterStandalone(tiConnectorService, ImpfZertXmlParser.parseTiConfiguration(root));
        CertificationData data = ImpfZertXmlParser.parseIBMCertificationData(root).orElse(null);
        VaccinationInfo vaccinationInfo = ImpfZertXmlParser.parseZollsoftCertificationData(root).orElse(null);
        EuImpfZertConfiguration euImpfZertConfiguration = ImpfZertXmlParser.parseIBMConfiguration(root).orElse(null);

        ImpfZert impfZert;
        // IBM data takes priority: if both payloads are present the zollsoft data is ignored, and
        // IBM data without its configuration is rejected.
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

        // Customization is best effort: any Throwable is logged and the uncustomized certificate
        // is kept.
        try {
            impfZert = new EuCertCustomizer().customizeEuCertificate(impfZert);
        } catch (Throwable t) {
            logger.error("Customization of eu-zert failed. ", t);
        }

        return new ByteArrayInputStream(impfZert.getPdf());
    }

    @NotNull
    private ImpfZert createZollsoftCertificate(@NotNull VaccinationInfo vaccinationInfo, @NotNull TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter) throws Exception {
        // The signer delegates signing and certificate lookup to the adapter, so connector errors
        // surface from the factory call below.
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

        // The context returns this one signer every time.
        SignerContext signerContext = () -> signer;
        // These settings are the same for every request; none are read from the XML.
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
                // Unreachable with the fixed field, but keeps impfZertFactory definitely assigned.
                impfZertFactory = new ImpfZertFactoryV2(configuration);
        }

        return impfZertFactory.createImpfZert(vaccinationInfo, signerContext);
    }

    @NotNull
    private ImpfZert createIBMCertificate(@NotNull CertificationData certificationData, @NotNull EuImpfZertConfiguration euImpfZertConfiguration, @NotNull TiConnectorServiceAdapterStandalone tiConnectorServiceAdapter) throws Exception {
        // The EU factory works with the raw connector service and configuration rather than a
        // Signer.
        ImpfZertFactoryEu impfZertFactory = new ImpfZertFactoryEu(tiConnectorServiceAdapter.getTiConnectorService());
        return impfZertFactory.createImpfZert(certificationData, euImpfZertConfiguration, tiConnectorServiceAdapter.getTiConnectorConfiguration());
    }

}
