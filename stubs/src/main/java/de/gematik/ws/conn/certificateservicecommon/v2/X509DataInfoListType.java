/*
 * Stand-in for the certificate answer of the TI connector's schema types (not the real generated
 * code): one certificate as DER bytes.
 */
package de.gematik.ws.conn.certificateservicecommon.v2;

public class X509DataInfoListType {

    public static class X509DataInfo {
        private final X509Data x509Data;

        public X509DataInfo(byte[] x509Certificate) {
            this.x509Data = new X509Data(x509Certificate);
        }

        public X509Data getX509Data() {
            return x509Data;
        }

        public static class X509Data {
            private final byte[] x509Certificate;

            public X509Data(byte[] x509Certificate) {
                this.x509Certificate = x509Certificate;
            }

            public byte[] getX509Certificate() {
                return x509Certificate;
            }
        }
    }
}
