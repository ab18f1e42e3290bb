/*
 * Creates first-format certificate codes with ImpfZertFactoryV1 from the example request and
 * validates them. One test signs through the standalone connector adapter and expects the patient
 * and doctor data back. The other signs with a self-signed card certificate made on the spot and
 * expects validation to fail on its root. Both tests share the request parsed once and a fixed
 * configuration with signing switched on.
 */
package de.syvivik.impfzert.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.impfsoft.ticonnector.Signature;
import de.impfsoft.ticonnector.TIConnectorServiceImpl;
import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.ImpfZertValidator;
import de.syvivik.impfzert.api.ImpfZertConfiguration;
import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.standalone.ImpfZertXmlParser;
import de.syvivik.impfzert.standalone.TiConnectorServiceAdapterStandalone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ImpfZertFactoryV1Test {

    /**
     * Parsed once in readRequest; each test parses its certification data from this element anew.
     */
    private static Element root;

    /**
     * The three methods shown switch signing on and signature logging off, and give a placeholder
     * validation base URL.
     */
    private final ImpfZertConfiguration configuration = new ImpfZertConfiguration() {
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

    @BeforeAll
    static void readRequest() throws Exception {
        // BouncyCastle must be registered before any key, certificate or CMS work in the tests.
        Security.addProvider(new BouncyCastleProvider());
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("examples/impfung.xml")).getDocumentElement();
    }

    private ImpfZertCertifiedVaccination createAndValidate(Signer signer) throws Exception {
        // The factory receives its signer through a lambda returning the given Signer. getCode
        // must be present, or orElseThrow fails the test, and the code is then parsed as
        // ImpfZertVersion.V1 and validated.
        String code = new ImpfZertFactoryV1(configuration)
                .createImpfZert(ImpfZertXmlParser.parseZollsoftCertificationData(root).orElseThrow(), () -> signer)
                .getCode().orElseThrow();
        return new ImpfZertValidator(false).validateZollsoftCert(ImpfZertQrAnalyzer.determineQRStructure(code, ImpfZertVersion.V1));
    }

    @Test
    void codeOfAFirstFormatCertificateValidates() throws Exception {
        // The adapter wraps a TIConnectorServiceImpl and the connector settings from the same
        // request; the Signer below forwards both of its calls to it.
        TiConnectorServiceAdapterStandalone connector = new TiConnectorServiceAdapterStandalone(new TIConnectorServiceImpl(true), ImpfZertXmlParser.parseTiConfiguration(root));
        ImpfZertCertifiedVaccination vaccination = createAndValidate(new Signer() {
            public Signature sign(String data) {
                return connector.signTextDocument(data);
            }

            public X509DataInfoListType.X509DataInfo queryCertificate() {
                return connector.queryCertificate();
            }
        });

        assertEquals("Jürgen", vaccination.getPatientFirstname());
        assertEquals("Müller", vaccination.getPatientLastname());
        assertEquals("123456789", vaccination.getDoctorLanr());
    }

    @Test
    void signatureOfACardFromAnUnknownCaFailsValidation() throws Exception {
        // This key pair and v1 certificate belong to no known CA; the certificate has serial 1 and
        // is valid for one day.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X509CertificateHolder card = new JcaX509v1CertificateBuilder(new X500Name("CN=Fremde Karte"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Fremde Karte"), keys.getPublic()).build(contentSigner);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Only the default signed attributes are used, and this one generator serves every sign
        // call.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, card));
        generator.addCertificate(card);
        Signer foreignCard = new Signer() {
            public Signature sign(String data) {
                try {
                    // false makes the signature detached; the data is signed as its UTF-8 bytes
                    // and handed back as a Signature of card type HBA.
                    byte[] cms = generator.generate(new CMSProcessableByteArray(data.getBytes(StandardCharsets.UTF_8)), false).getEncoded();
                    return new Signature(new ByteArrayInputStream(cms), CardTypeType.HBA);
                } catch (Exception e) {
                    // sign and queryCertificate here declare no checked exceptions, so
                    // BouncyCastle failures are rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }

            public X509DataInfoListType.X509DataInfo queryCertificate() {
                try {
                    // The card certificate goes out as DER bytes, the form that
                    // getX509Data().getX509Certificate() returns.
                    return new X509DataInfoListType.X509DataInfo(card.getEncoded());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };

        // assertThrows covers both creating the code and validating it, so the exception may come
        // from either step; its cause carries the reason checked below.
        ImpfZertException e = assertThrows(ImpfZertException.class, () -> createAndValidate(foreignCard));
        // the signature itself verifies; only its issuer is not among the roots
        assertEquals("unknown root", e.getCause().getMessage());
    }
}
