package de.syvivik.impfzert.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.impfsoft.ticonnector.Signature;
import de.impfsoft.ticonnector.TIConnectorServiceImpl;
import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.ImpfZertValidator;
import de.syvivik.impfzert.api.ImpfZertConfiguration;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.model.ImpfZert;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.standalone.ImpfZertXmlParser;
import de.syvivik.impfzert.standalone.TiConnectorServiceAdapterStandalone;

import java.io.File;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ImpfZertFactoryV1Test {

    @Test
    void codeOfAFirstFormatCertificateValidates() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("examples/impfung.xml")).getDocumentElement();
        VaccinationInfo vaccinationInfo = ImpfZertXmlParser.parseZollsoftCertificationData(root).orElseThrow();
        TiConnectorServiceAdapterStandalone connector = new TiConnectorServiceAdapterStandalone(new TIConnectorServiceImpl(true), ImpfZertXmlParser.parseTiConfiguration(root));
        Signer signer = new Signer() {
            @Override
            public Signature sign(String data) {
                return connector.signTextDocument(data);
            }

            @Override
            public X509DataInfoListType.X509DataInfo queryCertificate() {
                return connector.queryCertificate();
            }
        };
        ImpfZertConfiguration configuration = new ImpfZertConfiguration() {
            public boolean isSignatureEnabled() {
                return true;
            }

            public boolean isSignatureLoggingEnabled() {
                return false;
            }

            public String getValidationBaseUrl() {
                return "https://validation.example/";
            }
        };

        ImpfZert impfZert = new ImpfZertFactoryV1(configuration).createImpfZert(vaccinationInfo, () -> signer);

        ImpfZertCertifiedVaccination vaccination = new ImpfZertValidator(false)
                .validateZollsoftCert(ImpfZertQrAnalyzer.determineQRStructure(impfZert.getCode().orElseThrow(), ImpfZertVersion.V1));
        assertEquals("Jürgen", vaccination.getPatientFirstname());
        assertEquals("Müller", vaccination.getPatientLastname());
        assertEquals("123456789", vaccination.getDoctorLanr());
    }
}
