/*
 * Builds a real CMS signature with BouncyCastle, parses it into a SignedDataTemplate, sends that
 * through toBase64 and fromBase64, and checks that the copy keeps each part. Values known in
 * advance, the certificate serial and the digest algorithm, are compared with constants. The other
 * parts change with each fresh key and signing time, so they are compared with the template parsed
 * from the original.
 */
package de.syvivik.impfzert.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class SignedDataTemplateTest {

    @Test
    void partsOfACardSignatureSurviveSerialization() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        // A new RSA key pair each run; the same private key signs both the certificate and the
        // content, so the certificate is self-signed.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        // Issuer and subject share one name, validity runs from now to one day later (86400000
        // ms), and the serial 4711 is what obj14011 must hold after the round trip.
        X509CertificateHolder certificate = new JcaX509v1CertificateBuilder(new X500Name("CN=Card"), BigInteger.valueOf(4711),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Card"), keys.getPublic()).build(signer);
        // a card's signature carries seven signed attributes: the three BouncyCastle adds, its
        // algorithm protection and three more
        AttributeTable extra = new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector() {{
            // The double-brace block is an anonymous ASN1EncodableVector subclass whose
            // initializer adds three attributes under the made-up OIDs 1.2.3.4.1 to 1.2.3.4.3,
            // each a set holding one UTF-8 string.
            for (int i = 1; i <= 3; i++) {
                add(new Attribute(new ASN1ObjectIdentifier("1.2.3.4." + i), new DERSet(new DERUTF8String("attribute " + i))));
            }
        }});
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // DefaultSignedAttributeTableGenerator adds the standard signed attributes on top of the
        // extra table, which brings the signature to its full attribute count.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(extra))
                .build(signer, certificate));
        generator.addCertificate(certificate);
        // false leaves the content out of the structure, giving a detached signature; only the
        // signer info and certificate matter to the template.
        CMSSignedData signedData = generator.generate(new CMSProcessableByteArray("text".getBytes(StandardCharsets.UTF_8)), false);

        SignedDataTemplate template = SignedDataTemplate.parseSignedData(signedData);
        // The copy is rebuilt from the Base64 text alone, so anything that toBase64 or fromBase64
        // drops shows up as a mismatch below.
        SignedDataTemplate copy = SignedDataTemplate.fromBase64(template.toBase64());

        assertEquals(BigInteger.valueOf(4711), copy.getObj14011().getValue());
        // The digest calculator picks SHA-256 for SHA256withRSA, so the first element of obj1402
        // must be that algorithm's OID.
        assertEquals(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256).getAlgorithm(), copy.getObj1402().getObjectAt(0));
        assertEquals(template.getObj11(), copy.getObj11());
        assertEquals(template.getObj12(), copy.getObj12());
        assertEquals(template.getObj14030(), copy.getObj14030());
        assertEquals(template.getObj14032(), copy.getObj14032());
        assertEquals(template.getObj14033(), copy.getObj14033());
        assertEquals(template.getObj14034(), copy.getObj14034());
        assertEquals(template.getObj14035(), copy.getObj14035());
        assertEquals(template.getObj14036(), copy.getObj14036());
        assertEquals(template.getObj1404(), copy.getObj1404());
    }
}
