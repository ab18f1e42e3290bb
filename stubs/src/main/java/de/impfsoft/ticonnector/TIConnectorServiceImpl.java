/*
 * Stand-in for the TI connector client library's service (not the real library, no SOAP): the
 * connector, its card terminal and its smart cards are a device that cannot be had here. It holds
 * one HBA (a doctor) and one SMC-B (the practice), each with its own RSA key and a certificate
 * issued by a stand-in CA (ticonnector/cards.p12; the CA certificate lies under roots/), and signs
 * for real with those keys.
 */
package de.impfsoft.ticonnector;

import de.gematik.ws.conn.cardservice.v8.CardInfoType;
import de.gematik.ws.conn.cardservice.v8.Cards;
import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;
import de.gematik.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.gematik.ws.conn.eventservice.v7.GetCardsResponse;
import de.gematik.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class TIConnectorServiceImpl implements TIConnectorService {

    private static final String CARDS = "ticonnector/cards.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static final List<CardInfoType> CARD_LIST = Arrays.asList(
            new CardInfoType("80276001011699900001", CardTypeType.HBA),
            new CardInfoType("80276001011699900002", CardTypeType.SMC_B));

    private final KeyStore cards;

    /**
     * The flag of the real library's constructor changes nothing here.
     */
    public TIConnectorServiceImpl(boolean flag) {
        try (InputStream in = TIConnectorServiceImpl.class.getClassLoader().getResourceAsStream(CARDS)) {
            cards = KeyStore.getInstance("PKCS12");
            cards.load(in, PASSWORD);
        } catch (Exception e) {
            throw new ConnectorException("Kartendaten nicht lesbar: " + e, ConnectorException.ExceptionType.CONNECTOR_ERROR);
        }
    }

    @Override
    public GetCardsResponse queryCards(TIConnectorConfiguration configuration) {
        return new GetCardsResponse(new Cards(CARD_LIST));
    }

    @Override
    public X509DataInfoListType.X509DataInfo queryCertificateViaCardInfoType(TIConnectorConfiguration configuration,
                                                                              CardInfoType card, List<CertRefEnum> certRefs) {
        try {
            // The certRefs list is ignored: each card holds one certificate, which is returned
            // whichever certificate references are asked for.
            return new X509DataInfoListType.X509DataInfo(certificate(find(card.getIccsn())).getEncoded());
        } catch (Exception e) {
            throw new ConnectorException(e.toString(), ConnectorException.ExceptionType.CONNECTOR_ERROR);
        }
    }

    @Override
    public Signature signTextDocument(TIConnectorConfiguration configuration, String iccsn, InputStream document) {
        try {
            final CardInfoType card = find(iccsn);
            final X509Certificate certificate = certificate(card);
            final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey(card)), certificate));
            generator.addCertificate(new JcaX509CertificateHolder(certificate));
            final byte[] cms = generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(document)), false).getEncoded();
            return new Signature(new ByteArrayInputStream(cms), card.getCardType());
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e.toString(), ConnectorException.ExceptionType.CONNECTOR_ERROR);
        }
    }

    @Override
    public Signature signPdfDocument(TIConnectorConfiguration configuration, String iccsn, InputStream document) {
        // PDFs are signed like text, giving a detached CMS over the file's bytes, whereas a
        // connector returns a signed PDF for PDF documents.
        return signTextDocument(configuration, iccsn, document);
    }

    @Override
    public ExternalAuthenticateResponse externalAuthenticate(TIConnectorConfiguration configuration, CardInfoType card,
                                                             String challenge) {
        try {
            final java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey(find(card.getIccsn())));
            signature.update(challenge.getBytes(StandardCharsets.UTF_8));
            return new ExternalAuthenticateResponse(signature.sign());
        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e.toString(), ConnectorException.ExceptionType.CONNECTOR_ERROR);
        }
    }

    private CardInfoType find(String iccsn) {
        return CARD_LIST.stream().filter(c -> c.getIccsn().equals(iccsn)).findFirst()
                .orElseThrow(() -> new ConnectorException("Keine Karte mit ICCSN " + iccsn, ConnectorException.ExceptionType.NO_CARD));
    }

    private static String alias(CardInfoType card) {
        return card.getCardType() == CardTypeType.SMC_B ? "smcb" : "hba";
    }

    private X509Certificate certificate(CardInfoType card) throws Exception {
        return (X509Certificate) cards.getCertificate(alias(card));
    }

    private PrivateKey privateKey(CardInfoType card) throws Exception {
        return (PrivateKey) cards.getKey(alias(card), PASSWORD);
    }
}
