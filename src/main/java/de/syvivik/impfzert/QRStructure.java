/*
 * Holds what ImpfZertQrAnalyzer extracts from a QR code: the decoded bytes, the detected version
 * and the byte offsets of the two '?' markers. Fields are final, but getDecodedContent returns the
 * stored array itself, so changes made through it are visible to every holder.
 */
package de.syvivik.impfzert;

import de.syvivik.impfzert.api.ImpfZertVersion;

public class QRStructure {
    /**
     * 0 when the marker was not found, and always 0 for EU structures.
     */
    private final int signatureBegin;
    private final int codeBegin;
    private final ImpfZertVersion version;
    private final byte[] decodedContent;


    public QRStructure(int signatureBegin, int codeBegin, ImpfZertVersion version, byte[] decodedContent) {
        this.signatureBegin = signatureBegin;
        this.codeBegin = codeBegin;
        this.version = version;
        this.decodedContent = decodedContent;
    }

    public int getSignatureBegin() {
        return signatureBegin;
    }

    public int getCodeBegin() {
        return codeBegin;
    }

    public ImpfZertVersion getVersion() {
        return version;
    }

    public byte[] getDecodedContent() {
        return decodedContent;
    }

}
