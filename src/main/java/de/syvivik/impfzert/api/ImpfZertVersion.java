/*
 * V1 and V2 select the tagged QR encoders; EU is handled by EuCertificateQrDecoder.
 */
package de.syvivik.impfzert.api;

public enum ImpfZertVersion {
    V1,
    V2,
    EU
}
