/*
 * Reads the subject common name from an X.509 certificate given either as a record holding encoded
 * certificate bytes or as an already decoded certificate. Each parse overload returns an anonymous
 * CertificateData whose getCommonName does its work lazily, on every call. Failures are logged and
 * turned into an empty Optional instead of being thrown.
 */
package de.syvivik.impfzert.common.utils;

import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * The type Certificate parser.
 */
public class CertificateParser {

    /**
     * Parse certificate data.
     *
     * @param certInfo the cert info
     * @return the certificate data
     */
    public static @NotNull CertificateData parse(
        @NotNull final X509DataInfoListType.X509DataInfo certInfo) {
        return new CertificateData() {
            @Override
            public @NotNull Optional<String> getCommonName() {
                try  {
                    // The bytes are decoded afresh on each call, so repeated calls repeat the
                    // parsing and any error logging.
                    final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                    try (ByteArrayInputStream bais = new ByteArrayInputStream(certInfo.getX509Data().getX509Certificate())) {
                        final X509Certificate certificate = (X509Certificate) factory.generateCertificate(bais);
                        final X500Name subjectX500Name = new JcaX509CertificateHolder(certificate).getSubject();
                        // Only the first common name is used: a subject with two CN attributes
                        // yields the first one, and a subject with none falls through to an empty
                        // result.
                        final RDN[] rdns = subjectX500Name.getRDNs(BCStyle.CN);
                        if (rdns.length > 0) {
                            // getFirst takes the first attribute of a possibly multi-valued RDN,
                            // and valueToString renders its value as string text, escaping special
                            // characters.
                            return Optional.of(IETFUtils.valueToString(rdns[0].getFirst().getValue()));
                        }
                    }
                } catch (final CertificateException | IOException ce) {
                    // Decoding and stream errors are logged with their stack trace rather than
                    // thrown, so callers see only Optional.empty().
                    LoggerFactory.getLogger(getClass()).error(ce.toString(), ce);
                }
                return Optional.empty();
            }
        };
    }

    /**
     * Parse certificate data.
     *
     * @param certificate the certificate
     * @return the certificate data
     */
    public static @NotNull CertificateData parse(
        @NotNull final X509Certificate certificate) {
        return new CertificateData() {
            @Override
            public @NotNull Optional<String> getCommonName() {
                try  {
                    // The holder re-encodes the certificate to read its subject; a
                    // CertificateEncodingException there is logged and becomes an empty result
                    // below.
                    final X500Name subjectX500Name = new JcaX509CertificateHolder(certificate).getSubject();
                    final RDN[] rdns = subjectX500Name.getRDNs(BCStyle.CN);
                    if (rdns.length > 0) {
                        return Optional.of(IETFUtils.valueToString(rdns[0].getFirst().getValue()));
                    }
                } catch (final CertificateEncodingException ce) {
                    LoggerFactory.getLogger(getClass()).error(ce.toString(), ce);
                }
                return Optional.empty();
            }
        };
    }

    /**
     * The interface CertificateData.
     */
    public interface CertificateData {

        /**
         * Gets common name.
         *
         * @return the common name
         */
        @NotNull Optional<String> getCommonName();

    }
}
