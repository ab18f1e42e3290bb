/*
 * Holds the connector settings from parsed configuration and serves them through the
 * TIConnectorConfiguration interface. It supplies the endpoint URI, the call context, an optional
 * card ICCSN, a client key store for TLS and a trust store with the connector's server
 * certificate. Certificates arrive as Base64 text, which the constructor strips of line breaks and
 * spaces so wrapped input decodes. The key and trust stores are rebuilt on every getter call
 * rather than cached.
 */
package de.syvivik.impfzert.standalone;

import com.google.common.base.Strings;

import de.syvivik.impfzert.api.ImpfZertException;
import de.impfsoft.ticonnector.ConnectorException;
import de.impfsoft.ticonnector.TIConnectorConfiguration;
import de.impfsoft.ticonnector.TIConnectorContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Optional;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiConnectorConfigurationStandalone implements TIConnectorConfiguration {
    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(TiConnectorConfigurationStandalone.class);

    @NotNull
    final URL connectorUrl;
    @NotNull
    final String mandantId;
    @NotNull
    final String clientSystemId;
    @NotNull
    final String workplaceId;
    @NotNull
    final String userId;

    @NotNull
    final String clientcert;
    @NotNull
    final String servercert;
    @NotNull
    final String clientpwd;
    /**
     * When null, the key store password also serves as the private key password.
     */
    @Nullable
    final String clientprivatekeypwd;
    /**
     * Blank values are turned into null in the constructor, so getCardIccsn then reports empty.
     */
    @Nullable
    final String iccsn;

    public TiConnectorConfigurationStandalone(@NotNull final URL connectorUrl,
                                              @NotNull final String mandantId,
                                              @NotNull final String clientSystemId,
                                              @NotNull final String workplaceId,
                                              @NotNull final String userId,
                                              @NotNull final String servercert,
                                              @NotNull final String clientcert,
                                              @NotNull final String clientpwd,
                                              @Nullable final String clientprivatekeypwd,
                                              @Nullable final String iccsn) {
        this.connectorUrl = connectorUrl;
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.userId = userId;
        // Removes CRLF, CR, LF and spaces but keeps tabs; for example, "MIIB\r\nAbC" becomes
        // "MIIBAbC".
        this.servercert = servercert.replaceAll("\\r\\n|\\r|\\n| ", "");
        this.clientcert = clientcert.replaceAll("\\r\\n|\\r|\\n| ", "");
        this.clientpwd = clientpwd;
        this.clientprivatekeypwd = clientprivatekeypwd;

        if (iccsn != null && iccsn.trim().isEmpty()) {
            this.iccsn = null;
        } else {
            this.iccsn = iccsn;
        }
    }

    /**
     * Converts the checked URISyntaxException into an unchecked ConnectorException marked as a
     * configuration error.
     */
    @NotNull
    public URI getUri() {
        try {
            return connectorUrl.toURI();
        } catch (final URISyntaxException e) {
            throw new ConnectorException("Die URL des Connectors ist ungültig!", ConnectorException.ExceptionType.CONFIGURATION_ERROR);
        }
    }

    @NotNull
    @Override
    public Optional<String> getCardIccsn() {
        return Optional.ofNullable(iccsn);
    }

    @NotNull
    public TIConnectorContext getContext() {
        return new TIConnectorContext() {
            @NotNull
            public String getMandantId() {
                return TiConnectorConfigurationStandalone.this.mandantId;
            }

            @NotNull
            public String getClientSystemId() {
                return TiConnectorConfigurationStandalone.this.clientSystemId;
            }

            @NotNull
            public String getWorkplaceId() {
                return TiConnectorConfigurationStandalone.this.workplaceId;
            }

            // An empty userid, which the parser produces when the tag is missing, is reported as
            // no user.
            @NotNull
            public Optional<String> getUserId() {
                if (TiConnectorConfigurationStandalone.this.userId.isEmpty()) {
                    return Optional.empty();
                }
                return Optional.of(TiConnectorConfigurationStandalone.this.userId);
            }
        };
    }

    /**
     * Always empty, so no username and password credentials are offered to the connector.
     */
    @NotNull
    public Optional<UsernamePasswordCredentials> getCredentials() {
        return Optional.empty();
    }

    /**
     * Tries the JVM default key store type first and then PKCS12 explicitly, decoding the Base64
     * text into a fresh stream for each attempt. A Base64 decoding error also lands in the catch,
     * so both attempts fail. On failure it logs and returns empty rather than throwing.
     */
    @NotNull
    private Optional<KeyStore> getClientCertificateInternal() {
        if (Strings.isNullOrEmpty(clientcert) || Strings.isNullOrEmpty(clientpwd)) {
            logger.error("ClientZertikat oder Passwort sind plichtangaben");
            return Optional.empty();
        }

        try {
            final byte[] decoded = Base64.getDecoder().decode(clientcert);
            final InputStream is = new ByteArrayInputStream(decoded);
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            keyStore.load(is, clientpwd.toCharArray());

            return Optional.of(keyStore);

        } catch (Exception e) {

            try {

                final byte[] decoded = Base64.getDecoder().decode(clientcert);
                final InputStream is = new ByteArrayInputStream(decoded);
                final KeyStore keyStore = KeyStore.getInstance("pkcs12");

                keyStore.load(is, clientpwd.toCharArray());

                return Optional.of(keyStore);

            } catch (final Exception e2) {
                logger.error("Problem mit ClientZertifikat", e);

                return Optional.empty();
            }
        }
    }

    /**
     * Uses the dedicated private key password when one is set and falls back to the key store
     * password.
     */
    @NotNull
    private char[] getClientCertificatePrivateKeyPassword() {
        return clientprivatekeypwd != null ? clientprivatekeypwd.toCharArray() : clientpwd.toCharArray();
    }

    /**
     * Empty when the key store could not be loaded; otherwise the store is paired with the private
     * key password.
     */
    @NotNull
    public Optional<ClientCertificate> getClientCertificate() {
        return getClientCertificateInternal().map(ks -> new ClientCertificate(ks, getClientCertificatePrivateKeyPassword()));
    }

    /**
     * Starts from an empty in-memory PKCS12 store and adds the server certificate only when one is
     * configured, so an empty store is returned otherwise. Any failure, including bad Base64 or
     * input that is not X.509, is logged and rethrown as ImpfZertException of type Unknown.
     */
    @NotNull
    public KeyStore getTrustedCertificates() {
        try {
            final KeyStore trustStore = KeyStore.getInstance("PKCS12");

            // Loading with a null stream initializes the empty store, which setCertificateEntry
            // requires before it can add an entry.
            trustStore.load(null, "".toCharArray());
            if (Strings.isNullOrEmpty(servercert)) {
                logger.info("Kein KonnektorZertifikat angegeben");
            } else {
                final byte[] decoded = Base64.getDecoder().decode(servercert);
                final InputStream is = new ByteArrayInputStream(decoded);
                final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);

                trustStore.setCertificateEntry("fiddler" + is.available(), cert);
            }

            return trustStore;
        } catch (Throwable t) {
            logger.error("Problem mit KonnektorZertifikat", t);

            throw new ImpfZertException(ImpfZertException.Type.Unknown, "Problem mit KonnektorZertifikat", t);
        }
    }
}
