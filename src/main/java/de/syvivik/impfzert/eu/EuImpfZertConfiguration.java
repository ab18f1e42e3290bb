package de.syvivik.impfzert.eu;

import org.jetbrains.annotations.NotNull;

/**
 * The interface Eu impf zert configuration.
 */
public interface EuImpfZertConfiguration {

    /**
     * Gets server url.
     *
     * @return the server url
     */
    @NotNull
    String getServerUrl();

    /**
     * Gets realm.
     *
     * @return the realm
     */
    @NotNull
    String getRealm();

    /**
     * Gets client id.
     *
     * @return the client id
     */
    @NotNull
    String getClientId();

    /**
     * Gets issuer url.
     *
     * @return the issuer url
     */
    @NotNull
    String getIssuerUrl();

}
