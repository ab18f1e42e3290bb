/*
 * Stand-in for the answer to an external authentication of the TI connector's schema types (not
 * the real generated code): the raw signature bytes.
 */
package de.gematik.ws.conn.signatureservice.v7;

/**
 * Unlike the generated schema type, this stub carries no Status, only the signature.
 */
public class ExternalAuthenticateResponse {
    private final SignatureObject signatureObject;

    public ExternalAuthenticateResponse(byte[] signature) {
        this.signatureObject = new SignatureObject(signature);
    }

    public SignatureObject getSignatureObject() {
        return signatureObject;
    }

    public static class SignatureObject {
        private final Base64Signature base64Signature;

        public SignatureObject(byte[] value) {
            this.base64Signature = new Base64Signature(value);
        }

        public Base64Signature getBase64Signature() {
            return base64Signature;
        }
    }

    public static class Base64Signature {
        private final byte[] value;

        public Base64Signature(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }
    }
}
