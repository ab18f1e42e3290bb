/*
 * Turns a signed vaccination into a QR image and a validation link that carry the same compressed
 * payload in two text forms. The payload is a query string "?k=v&...?" built from the fields whose
 * key is not empty, followed directly by the binary certificate bytes. QRCodeEncoderV2 compresses
 * this payload with its default dictionary. The QR content is "2-" plus Base44, and the link is
 * the base domain, '#', "2-" and Base32 with '$' in place of '='.
 */
package de.syvivik.impfzert.v2.encoder;

import de.syvivik.impfzert.common.encoder.QRCodeEncoder;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.v2.model.SignedVaccinationV2;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base32;
import org.bouncycastle.util.Arrays;
import org.jetbrains.annotations.NotNull;

public class SignedVaccinationEncoderV2 {
    @NotNull
    private final QRCodeEncoder generator;
    @NotNull
    private final String validationBaseDomain;

    public SignedVaccinationEncoderV2(@NotNull String validationBaseDomain) {
        this.validationBaseDomain = validationBaseDomain;
        this.generator = new QRCodeEncoderV2();
    }

    @NotNull
    public EncodedSignedVaccinationV2 encode(@NotNull SignedVaccinationV2 content) {
        // Both text forms below encode this same compressed array.
        byte[] compressedContent = generator.compress(this.generateQRContent(content));
        Base32 base32 = new Base32();
        final String qrCodeContent = "2-" + Base44.getEncoder().encodeToString(compressedContent);
        // Example: 10 compressed bytes give "2-" plus 16 Base32 characters, while 8 bytes give 13
        // characters and three '$'.
        final String linkContent = "2-" + base32.encodeAsString(compressedContent).replace('=', '$');

        final String url = this.generateLink(linkContent, this.validationBaseDomain);

        final BufferedImage qrCode = this.generator.generate(qrCodeContent);
        SignatureLogger.logQrCode(qrCodeContent);
        SignatureLogger.logQrCodeDocument(qrCode);

        return new EncodedSignedVaccinationV2(qrCode, url, content);
    }

    @NotNull
    private String generateLink(@NotNull String encodedContent, @NotNull String validationBaseDomain) {
        return validationBaseDomain + "#" + encodedContent;
    }

    private byte[] generateQRContent(@NotNull SignedVaccinationV2 content) {
        // Fields with an empty key are dropped. Keys are written as they are, and values are
        // URL-encoded in ISO-8859-1, the charset ImpfZertQrReaderV2 decodes with.
        List<String> params = content.getFields().stream()
                .filter(e -> !e.getKey().isEmpty())
                .map(e -> {
                    try {
                        return String.format("%s=%s", e.getKey(), URLEncoder.encode(e.getValue(), StandardCharsets.ISO_8859_1.name()));
                    } catch (UnsupportedEncodingException ex) {
                        throw new IllegalStateException(ex);
                    }
                })
                .collect(Collectors.toList());

        byte[] binaryCert = content.getBinaryCertificate();
        // The closing '?' ends the query text, so a reader that splits on '?' keeps the
        // certificate bytes out of the parameters.
        byte[] r = Arrays.concatenate(("?" + String.join("&", params) + "?").getBytes(StandardCharsets.ISO_8859_1), binaryCert);
        SignatureLogger.logTiCertPart(binaryCert);
        return r;
     }
}
