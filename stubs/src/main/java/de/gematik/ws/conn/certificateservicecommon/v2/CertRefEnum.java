/*
 * Stand-in for the certificate reference of the TI connector's schema types (not the real
 * generated code): only the constant that this project names.
 */
package de.gematik.ws.conn.certificateservicecommon.v2;

public enum CertRefEnum {
    C_AUT
}
