/*
 * Builds the shareable forms of a signed vaccination record. encode packs the record's fields and
 * binary certificate into one byte payload and turns it into text through QRCodeEncoderV1. It then
 * uses that same text both for a link under the configured base domain and for the barcode image,
 * logs both, and returns them together with the source record.
 */
package de.syvivik.impfzert.v1.encoder;

import de.syvivik.impfzert.common.encoder.QRCodeEncoder;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.v1.model.SignedVaccinationV1;

import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;
import org.jetbrains.annotations.NotNull;

public class SignedVaccinationEncoderV1 {
    private final @NotNull QRCodeEncoder generator;
    private final @NotNull String validationBaseDomain;

    public SignedVaccinationEncoderV1(@NotNull String validationBaseDomain) {
        this.validationBaseDomain = validationBaseDomain;
        this.generator = new QRCodeEncoderV1();
    }

    public @NotNull EncodedSignedVaccinationV1 encode(@NotNull SignedVaccinationV1 content) {
        // The payload is compressed and encoded to text only once; the link and the image below
        // reuse this string, so both carry identical content.
        String qrCodeContent = generator.encode(generateQRContent(content));
        String url = generateLink(qrCodeContent, validationBaseDomain);
        BufferedImage qrCode = generator.generate(qrCodeContent);
        SignatureLogger.logQrCode(qrCodeContent);
        SignatureLogger.logQrCodeDocument(qrCode);
        return new EncodedSignedVaccinationV1(qrCode, url, content);
    }

    /**
     * The encoded text follows a '#', e.g. base "V" and text "ABC$" give "V#ABC$".
     */
    private @NotNull String generateLink(@NotNull String encodedContent, @NotNull String validationBaseDomain) {
        return validationBaseDomain + "#" + encodedContent;
    }

    // Layout: "?key=value&...?" followed by the binary certificate
    private byte[] generateQRContent(@NotNull SignedVaccinationV1 content) {
        // Fields with an empty key are dropped, and values are URL-encoded as UTF-8, so '&', '='
        // and '?' inside them cannot break the layout; e.g. key n with value "a b&c" becomes
        // "n=a+b%26c". Keys are not encoded.
        List<String> params = content.getFields().stream()
                .filter(e -> !e.getKey().isEmpty())
                .map(e -> {
                    try {
                        return String.format("%s=%s", e.getKey(), URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException ex) {
                        throw new IllegalStateException(ex);
                    }
                })
                .collect(Collectors.toList());
        byte[] binaryCert = content.getBinaryCertificate();
        // The closing '?' marks where the text part ends and the certificate bytes begin; with no
        // fields the prefix is just "??".
        byte[] r = Arrays.concatenate(("?" + String.join("&", params) + "?").getBytes(StandardCharsets.UTF_8),
                binaryCert);
        SignatureLogger.logTiCertPart(binaryCert);
        return r;
    }
}
