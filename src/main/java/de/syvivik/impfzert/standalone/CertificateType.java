/*
 * Names the certificate kinds a request can target.
 */
package de.syvivik.impfzert.standalone;

public enum CertificateType {
    IBM_VACCINATION,
    IBM_RECOVERY,
    IBM_TEST,
    ZOLLSOFT
}
