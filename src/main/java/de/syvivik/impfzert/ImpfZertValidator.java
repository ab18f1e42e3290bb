/*
 * Reads a QRStructure into a result: Zollsoft-style structures go to a version-specific reader,
 * and EU structures are decoded straight from their compressed bytes. The test-certificate flag
 * given at construction is passed to each reader it creates.
 */
package de.syvivik.impfzert;

import de.syvivik.impfzert.api.ImpfZertQrReader;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.eu.util.EuCertificateQrDecoder;
import de.syvivik.impfzert.eu.util.EuCertificateReadException;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.v1.ImpfZertQrReaderV1;
import de.syvivik.impfzert.v2.ImpfZertQrReaderV2;

import org.jetbrains.annotations.NotNull;

public class ImpfZertValidator {

    /**
     * Replaced on every validateZollsoftCert call, so it only holds the reader of the most recent
     * call.
     */
    private ImpfZertQrReader impfzertQrReader;
    boolean isWithTests;

    public ImpfZertValidator(boolean isWithTests) {
        this.isWithTests = isWithTests;
    }


    @NotNull
    public ImpfZertCertifiedVaccination validateZollsoftCert(@NotNull QRStructure qrStructure) {
        switch(qrStructure.getVersion()) {
            case V1:
                impfzertQrReader = new ImpfZertQrReaderV1(isWithTests);
                break;
            // Covers V2 and also EU, so an EU structure passed here is read with the V2 reader.
            default:
                impfzertQrReader = new ImpfZertQrReaderV2(isWithTests);
                break;
        }

        return impfzertQrReader.read(qrStructure);
    }


    @NotNull
    public CertificationData validateEuCert(@NotNull QRStructure qrStructure) throws EuCertificateReadException {
        // Expects the bytes produced for the EU version by ImpfZertQrAnalyzer; decoding failures
        // surface as EuCertificateReadException.
        return EuCertificateQrDecoder.compressedContentToCertData(qrStructure.getDecodedContent());
    }
}
