/*
 * Splits scanned QR text into an optional short version tag and the payload, decides the
 * certificate version, decodes the payload to bytes and finds the offsets of the code and
 * signature parts. An EU version skips the encoders and hands the whole text to
 * EuCertificateQrDecoder, with both offsets set to 0. V1 and V2 payloads go through the matching
 * QRCodeEncoder, and the bytes are scanned for the first two '?' markers.
 */
package de.syvivik.impfzert;

import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.common.encoder.QRCodeEncoder;
import de.syvivik.impfzert.eu.util.EuCertificateQrDecoder;
import de.syvivik.impfzert.v1.encoder.QRCodeEncoderV1;
import de.syvivik.impfzert.v2.encoder.QRCodeEncoderV2;

import org.jetbrains.annotations.NotNull;

public class ImpfZertQrAnalyzer {
    public static QRStructure determineQRStructure(@NotNull String content, @NotNull ImpfZertVersion defaultImpfzertVersion) {
        ImpfZertVersion impfZertVersion;
        String versionTag = "";
        String actualContent = content;
        int versionSeparatorIndex = content.indexOf('-');
        // A tag is taken only when the first '-' sits at index 1 to 3: "2-ABC" gives tag "2" and
        // payload "ABC", while "-ABC" or "1234-ABC" keep the whole text and fall back to the
        // default version.
        if(versionSeparatorIndex > 0 && versionSeparatorIndex<4) {
            versionTag = content.substring(0, versionSeparatorIndex);
            actualContent = content.substring(versionSeparatorIndex+1);
        }
        switch (versionTag) {
            case "1":
                impfZertVersion = ImpfZertVersion.V1;
                break;
            case "2":
                impfZertVersion = ImpfZertVersion.V2;
                break;
            default:
                impfZertVersion = defaultImpfzertVersion;
                break;
        }
        // The EU decoder receives the original content, including any unrecognised prefix, not the
        // stripped payload.
        if(impfZertVersion.equals(ImpfZertVersion.EU))
            return new QRStructure(0, 0, impfZertVersion, EuCertificateQrDecoder.qrContentToByte(content));

        QRCodeEncoder generator;
        // Every version other than V1 reaching here uses the V2 encoder.
        if(impfZertVersion.equals(ImpfZertVersion.V1))
            generator = new QRCodeEncoderV1();
        else
            generator = new QRCodeEncoderV2();

        byte[] decodedContent = generator.decode(actualContent);

        // Both offsets stay 0 when a marker is missing: for bytes "ab?cd?ef" codeBegin is 2 and
        // signatureBegin is 5, and with one '?' only codeBegin is set.
        int signatureBegin=0;
        int codeBegin = 0;
        boolean codeBeginFound = false;

        // the first '?' marks the start of the code, the second one the start of the signature
        for(int i=0;i<decodedContent.length;i++) {
            if(!codeBeginFound) {
                if(decodedContent[i]=='?') {
                    codeBeginFound = true;
                    codeBegin = i;
                }
            } else if(decodedContent[i]=='?') {
                signatureBegin = i;
                break;
            }
        }

        return new QRStructure(signatureBegin, codeBegin, impfZertVersion, decodedContent);
    }
}
