/*
 * Turns a decoded QR payload back into a certified vaccination. It splits the bytes at the
 * signature offset into a text part, which carries query parameters, and a trailing signature
 * section. The parameters are parsed into a map, and the signed content is rebuilt with a signer
 * that replays the stored signature bytes. The signature is validated against the known roots
 * before the content is converted.
 */
package de.syvivik.impfzert.v1;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.syvivik.impfzert.QRStructure;
import de.syvivik.impfzert.api.ImpfZertQrReader;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.common.KnownRoots;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.v1.model.BaseVaccinationContentV1;
import de.syvivik.impfzert.v1.model.SignedVaccinationV1;
import de.impfsoft.ticonnector.Signature;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ImpfZertQrReaderV1 implements ImpfZertQrReader {

    @NotNull
    private final KnownRoots knownRoots;

    /**
     * The flag is handed to KnownRoots, which selects the root set used for every later
     * validation.
     */
    public ImpfZertQrReaderV1(boolean isWithTests) {
        this.knownRoots = new KnownRoots(isWithTests);
    }

    @Override
    @NotNull
    public ImpfZertCertifiedVaccination read(@NotNull QRStructure qrStructure) {
        // Conversion happens only after readValidationQrCode has run validateSignature on the
        // rebuilt content.
        return readValidationQrCode(qrStructure).getBaseVaccinationContent().toCertifiedVaccination();
    }

    @NotNull
    private SignedVaccinationV1 readValidationQrCode(@NotNull QRStructure qrStructure) {
        byte[] decodedContent = qrStructure.getDecodedContent();
        int signatureBegin = qrStructure.getSignatureBegin();

        // Byte ranges: text is [0, signatureBegin), the byte at signatureBegin is skipped, and the
        // signature is the rest. For a 10-byte payload with signatureBegin 6, the text is bytes 0
        // to 5 and certSection is bytes 7 to 9.
        String code = new String(Arrays.copyOfRange(decodedContent, 0, signatureBegin), StandardCharsets.UTF_8);
        final byte[] certSection = Arrays.copyOfRange(decodedContent, signatureBegin+1, decodedContent.length);

        // dummy URL prefix so the code can be parsed as a query string
        String paramSection = "http:\\test.de" + code;
        Multimap<String, String> params = getQueryParams(paramSection);
        // Collectors.toMap throws IllegalStateException on a repeated key, so each parameter may
        // appear only once in the code.
        Map<String, String> singleParams = params.entries().stream().collect(Collectors.toMap(
                Map.Entry::getKey, Map.Entry::getValue
        ));
        final SignedVaccinationV1 signedVaccination = new BaseVaccinationContentV1(singleParams).withSigner(new Signer() {
            @Override
            @NotNull
            public Signature sign(@NotNull String content) {
                // A new stream over certSection is created on every sign call, so repeated calls
                // each read the signature from its first byte.
                ByteArrayInputStream bais = new ByteArrayInputStream(certSection);
                return new Signature(bais, CardTypeType.HBA);
            }

            @Override
            @NotNull
            public X509DataInfoListType.X509DataInfo queryCertificate() {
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
            // Only the text between the first and second '?' is parsed. Each pair is split on '=':
            // "a=b=c" yields key "a" and value "b", and a bare "a" yields value "".
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=");
                    String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                    }
                    params.put(key, value);
                }
            }

            return params;
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException(uee);
        }
    }
}
