/*
 * Stand-in for the TI connector client library's settings (not the real library): what the
 * project's configuration implements.
 */
package de.impfsoft.ticonnector;

import java.net.URI;
import java.security.KeyStore;
import java.util.Optional;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;

public interface TIConnectorConfiguration {

    URI getUri();

    Optional<String> getCardIccsn();

    TIConnectorContext getContext();

    Optional<UsernamePasswordCredentials> getCredentials();

    Optional<ClientCertificate> getClientCertificate();

    KeyStore getTrustedCertificates();

    class ClientCertificate {
        private final KeyStore keyStore;
        private final char[] privateKeyPassword;

        public ClientCertificate(KeyStore keyStore, char[] privateKeyPassword) {
            this.keyStore = keyStore;
            this.privateKeyPassword = privateKeyPassword;
        }

        public KeyStore getKeyStore() {
            return keyStore;
        }

        public char[] getPrivateKeyPassword() {
            return privateKeyPassword;
        }
    }
}
