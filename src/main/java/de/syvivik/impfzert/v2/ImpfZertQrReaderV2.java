/*
 * Reads a decoded QR structure back into a certified vaccination after checking its signature
 * against known roots. The decoded bytes are split at the signature start. The bytes before it are
 * read as ISO-8859-1 text holding a query string, and the bytes after it form the certificate
 * section. getQueryParams parses the query into key/value pairs, which rebuild a
 * BaseVaccinationContentV2. Its Signer returns the certificate section from sign, so
 * validateSignature checks the content against the stored signature and KnownRoots. Only after
 * that is the content converted.
 */
package de.syvivik.impfzert.v2;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.syvivik.impfzert.QRStructure;
import de.syvivik.impfzert.api.ImpfZertQrReader;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.common.KnownRoots;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.v2.model.BaseVaccinationContentV2;
import de.syvivik.impfzert.v2.model.SignedVaccinationV2;
import de.impfsoft.ticonnector.Signature;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ImpfZertQrReaderV2 implements ImpfZertQrReader {
    @NotNull
    private final KnownRoots knownRoots;

    /**
     * The flag goes straight to KnownRoots, which supplies the roots that validateSignature checks
     * against.
     */
    public ImpfZertQrReaderV2(boolean isWithTests) {
        this.knownRoots = new KnownRoots(isWithTests);
    }

    @Override
    @NotNull
    public ImpfZertCertifiedVaccination read(@NotNull QRStructure qrStructure) {
        // The signature is validated inside readValidationQrCode, before the content is converted.
        return this.readValidationQrCode(qrStructure)
                .getBaseVaccinationContent()
                .toCertifiedVaccination();
    }

    @NotNull
    private SignedVaccinationV2 readValidationQrCode(@NotNull QRStructure qrStructure) {
        final byte[] decodedContent = qrStructure.getDecodedContent();

        int signatureBegin = qrStructure.getSignatureBegin();
        // Example: with signatureBegin 10, bytes 0 to 9 become the text and the certificate
        // section starts at byte 11, so the byte at signatureBegin belongs to neither part.
        final String code = new String(Arrays.copyOfRange(
                decodedContent,
                0,
                signatureBegin
        ), StandardCharsets.ISO_8859_1);
        final byte[] certSection = Arrays.copyOfRange(
                decodedContent,
                signatureBegin + 1,
                decodedContent.length
        );

        // Create fake URL to parse raw content
        String paramSection = "http:\\test.de" + code;
        Multimap<String, String> params = getQueryParams(paramSection);
        // toMap keeps one value per key and throws IllegalStateException if a key repeats, so a
        // duplicated parameter makes reading fail.
        Map<String, String> singleParams = params.entries()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));

        // create Signed Vaccination with mock signer
        SignedVaccinationV2 signedVaccination = new BaseVaccinationContentV2(singleParams)
                .withSigner(new Signer() {
                    @Override
                    public @NotNull Signature sign(@NotNull String content) {
                        // A fresh stream is built over the certificate section on each call, so
                        // every sign call reads it from the start.
                        ByteArrayInputStream bais = new ByteArrayInputStream(certSection);
                        return new Signature(bais, CardTypeType.HBA);
                    }

                    @Override
                    public @NotNull X509DataInfoListType.X509DataInfo queryCertificate() {
                        return null;
                    }
                });
        signedVaccination.validateSignature(knownRoots);
        return signedVaccination;
    }

    @NotNull
    private static Multimap<String, String> getQueryParams(@NotNull String url) {
        try {
            Multimap<String, String> params = ArrayListMultimap.create();

            // Only the text between the first and second '?' is parsed; anything after a second
            // '?' is ignored, and text without '?' yields an empty multimap.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    // A parameter without '=' gets an empty value, and so does "k=", because split
                    // drops trailing empty strings. For "a=b=c" the value is "b" and the rest is
                    // lost.
                    String[] pair = param.split("=");
                    // Decoded as ISO-8859-1, the charset SignedVaccinationEncoderV2 encodes with.
                    String key = URLDecoder.decode(pair[0], StandardCharsets.ISO_8859_1.name());
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], StandardCharsets.ISO_8859_1.name());
                    }
                    params.put(key, value);
                }
            }
            return params;
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform supports ISO-8859-1, so this checked exception is only wrapped
            // to satisfy the decode signature.
            throw new IllegalStateException(uee);
        }
    }
}
