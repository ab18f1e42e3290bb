/*
 * Drives the client side of the EU certificate flow against an OpenID Connect server and a
 * certificate issuer, sharing one HTTP client and one JSON mapper across all steps. A caller first
 * calls getChallenge, signs the returned challenge itself, passes the signature and certificate to
 * submitSignedChallenge, trades the resulting AuthLink for a Token in tokenExchange (or renews a
 * Token with refreshToken), and finally posts certification data with that token to getPdf. Each
 * request method treats any status other than the one it expects as a ChallengeError carrying the
 * response body, and consumes the response entity in a finally block on success and failure alike.
 */
package de.syvivik.impfzert.eu;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.eu.data.AuthLink;
import de.syvivik.impfzert.eu.data.Challenge;
import de.syvivik.impfzert.eu.data.Token;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.model.ImpfZert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.util.Timeout;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the communication with the EU certificate server
 * and the certificate issuer.
 */
public class EuCertService {
    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Unknown JSON properties are ignored, so token responses with fields that Token does not
     * declare still deserialize.
     */
    @NotNull
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * A SecureRandom source supplies the nonce digits drawn by randomDigitString.
     */
    @NotNull
    private final SecureRandom random = new SecureRandom();

    private final EuImpfZertConfiguration euImpfZertConfiguration;
    /**
     * One client is built per service and reused by every request; it follows redirects by
     * default, which submitSignedChallenge turns off for its own request.
     */
    private final HttpClient client = HttpClientBuilder.create().build();

    /**
     * Creates the service with the given {@link EuImpfZertConfiguration}.
     */
    public EuCertService(@NotNull final EuImpfZertConfiguration euImpfZertConfiguration) {
        this.euImpfZertConfiguration = euImpfZertConfiguration;
    }

    /**
     * Check if the server services are available
     *
     * @param url of the eu-cert-server that should be checked
     * @return true if the server answered, false on any error or timeout
     */
    public boolean checkIfServiceIsAvailable(@NotNull final String url) {
        log.info("check if service is available at " + url);
        // Connect, response and connection-pool waits are each capped at three seconds, so an
        // unreachable host fails the check quickly instead of hanging.
        final RequestConfig config = RequestConfig
            .custom()
            .setConnectTimeout(Timeout.ofSeconds(3))
            .setResponseTimeout(Timeout.ofSeconds(3))
            .setConnectionRequestTimeout(Timeout.ofSeconds(3))
            .build();
        final HttpGet request = new HttpGet(url);
        request.setConfig(config);

        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            // Any HTTP answer counts as available, including 404 or 500; only a thrown error such
            // as a timeout or an unresolvable host yields false.
            return true;
        } catch (final Throwable t) {
            // Catching Throwable means even runtime errors are logged and reported as unavailable
            // rather than propagated.
            log.error(t.toString(), t);
            return false;
        } finally {
          if (response != null) {
              // Consuming the entity releases the connection back to the shared client so later
              // requests can reuse it.
              EntityUtils.consumeQuietly(response.getEntity());
          }
        }
    }

    /**
     * This step is sent to the eu-certification server
     *
     * @return We receive a challenge-string and the location to submit the signed challenge to
     * @throws IOException
     */
    @NotNull
    public Challenge getChallenge() throws IOException {
        // both servers must be reachable before a challenge is requested
        if (!checkIfServiceIsAvailable(euImpfZertConfiguration.getServerUrl())
            || !checkIfServiceIsAvailable(euImpfZertConfiguration.getIssuerUrl())) {
            // Both hosts are probed before any OAuth call, so an unreachable issuer fails here
            // too, with a user-facing German message and no cause.
            throw new ImpfZertException(ImpfZertException.Type.NoConnection,
                "Entschuldigung! Der Server zur Ausstellung der EU-Zertifikate kann nicht erreicht werden. "
                    + "Wahrscheinlich ist die entsprechende Route nicht gesetzt oder die Einstellungen für den TI-Konnektor sind nicht korrekt."
                    + "Bitte überprüfen Sie ob die Route gesetzt ist und Ihre TI-Einstellungen korrekt sind. Falls Sie unsicher sind, wenden Sie sich bitte an Ihren IT-Administrator. "
                    + "Falls alle Einstellungen korrekt sind, probieren Sie es bitte später nochmals.",
                null);
        }


        // A 30-digit string, leading zeros kept because it is text, serves as the OpenID Connect
        // nonce for this attempt.
        final String nonce = randomDigitString(30);
        // With server URL S and realm R this yields S/auth/realms/R/protocol/openid-connect/auth.
        final String challengeUrl = String.format("%s/auth/realms/%s/protocol/openid-connect/auth",
            euImpfZertConfiguration.getServerUrl(), euImpfZertConfiguration.getRealm());
        // The redirect_uri and client_id sent here are repeated verbatim in tokenExchange, as the
        // authorization code grant expects the same values in both requests.
        final ClassicHttpRequest request = ClassicRequestBuilder
            .get(challengeUrl)
            .addParameter("redirect_uri", "connector://authenticated")
            .addParameter("response_type", "code")
            .addParameter("scope", "openid")
            .addParameter("client_id", euImpfZertConfiguration.getClientId())
            .addParameter("nonce", nonce)
            .build();

        log.debug("getChallenge with nonce {} from {}", nonce, challengeUrl);

        // The response is declared outside try so the finally block can consume whatever entity
        // arrived, including on the error path.
        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            // Only a 200 response is accepted; on any other code the body is read solely to build
            // the error message.
            if (response.getCode() != HttpStatus.SC_OK) {
                final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                // The exception carries the request URL, the status code and the raw response
                // text, and no cause.
                throw new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    String.format("GetChallenge to %s failed with error %d and message %s",
                        challengeUrl,
                        response.getCode(),
                        result
                    ),
                    null);
            }

            log.debug("request suceeded");

            // The challenge text comes from the X-Auth-Challenge header and the submission target
            // from Location, each taken as the first occurrence of its header.
            final String challenge = response.getFirstHeader("X-Auth-Challenge").getValue();
            final String location = response.getFirstHeader("Location").getValue();

            final Challenge result = new Challenge(challenge, location);
            log.debug(result.toString());

            return result;
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * This step submits the signed challenge together with the signing certificate.
     *
     * @param challenge
     * @param signature
     * @param certificate
     * @return the {@link AuthLink}-String as {@link AuthLink} that is required for the last exchange
     * @throws IOException for failed Communication
     * @throws URISyntaxException for not parsable url
     */
    @NotNull
    public AuthLink submitSignedChallenge(
        @NotNull final Challenge challenge,
        @NotNull final byte[] signature,
        @NotNull final byte[] certificate)
        throws IOException, URISyntaxException {
        // Redirects are disabled so the 302 answer reaches the status check below and its Location
        // can be read instead of being followed.
        final RequestConfig config = RequestConfig
            .custom()
            .setRedirectsEnabled(false).build();

        // The Location returned by getChallenge is called directly, and the signature and
        // certificate travel Base64-encoded in request headers rather than in a body.
        final HttpGet request = new HttpGet(challenge.getLocation());
        request.addHeader("x-auth-signed-challenge", Base64.getEncoder().encodeToString(signature));
        request.addHeader("x-auth-certificate", Base64.getEncoder().encodeToString(certificate));
        request.setConfig(config);

        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            // Success here is a 302 redirect; a 200 or any other code is treated as a failed
            // challenge.
            if (response.getCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
                final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    String.format("SubmitSignedChallenge to %s failed with error %d and message %s",
                        challenge.getLocation(),
                        response.getCode(),
                        result
                    ),
                    null);
            }

            log.debug("request suceeded");

            // The first Location header becomes the AuthLink URI; a missing header raises a
            // ChallengeError and a malformed one a URISyntaxException from the URI constructor.
            return new AuthLink(new URI(Arrays.stream(response.getHeaders("Location"))
                .findFirst()
                .orElseThrow(() -> new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    "no location found in AuthLink", null)
                ).getValue()));
        } catch (final SocketTimeoutException ste) {
            // A SocketTimeoutException on this request is reported as ServiceUnavailable with a
            // user-facing message, distinct from the ChallengeError used for bad status codes.
            throw new ImpfZertException(ImpfZertException.Type.ServiceUnavailable,
                "Der Server zur Ausstellung der EU-Zertifikaten antwortet nicht. Eventuell ist dieser überlastet oder es gibt "
                    + "eine Störung im Netzwerk. Bitte versuchen Sie es später noch einmal.",
                ste);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * Exchanges the {@link AuthLink} for a token for authentication.
     *
     * @param authLink The {@link AuthLink} that has been returned by {@link EuCertService#submitSignedChallenge(Challenge, byte[], byte[])}
     * @return A {@link Token}
     * @throws IOException for failed communication
     */
    @NotNull
    public Token tokenExchange(@NotNull final AuthLink authLink) throws IOException {
        // This is the same token endpoint that refreshToken uses, built from the server URL and
        // realm.
        final String tokenUrl = String.format("%s/auth/realms/%s/protocol/openid-connect/token",
            euImpfZertConfiguration.getServerUrl(), euImpfZertConfiguration.getRealm());

        // The authorization_code grant redeems the code and session_state carried by the AuthLink;
        // redirect_uri and client_id must match those sent in getChallenge.
        final ClassicHttpRequest request = ClassicRequestBuilder
            .post(tokenUrl)
            .addParameter("grant_type", "authorization_code")
            .addParameter("redirect_uri", "connector://authenticated")
            .addParameter("client_id", euImpfZertConfiguration.getClientId())
            .addParameter("session_state", authLink.getSessionState())
            .addParameter("code", authLink.getCode())
            .addHeader("Content-Type", "application/x-www-form-urlencoded").build();

        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            if (response.getCode() != HttpStatus.SC_OK) {
                final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    String.format("tokenExchange to %s failed with error %d and message %s",
                        tokenUrl,
                        response.getCode(),
                        result
                    ),
                    null);
            }

            log.debug("request suceeded");

            // The body is read only after the status check, buffered into a string and mapped onto
            // Token, with extra properties ignored by the mapper's configuration.
            final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            return mapper.readerFor(Token.class).readValue(result);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * Use a {@link Token} to request a new access token without requiring
     * the user to sign another challenge.
     *
     * @param token The {@link Token} returned by a {@link EuCertService#tokenExchange(AuthLink)}
     * @return A new {@link Token}
     * @throws IOException
     */
    @NotNull
    public Token refreshToken(@NotNull final Token token) throws IOException {
        final String tokenUrl = String.format("%s/auth/realms/%s/protocol/openid-connect/token",
            euImpfZertConfiguration.getServerUrl(), euImpfZertConfiguration.getRealm());

        // The refresh_token grant needs no new signed challenge; it reuses the refresh token from
        // an earlier Token together with the same client_id.
        final ClassicHttpRequest request = ClassicRequestBuilder
            .post(tokenUrl)
            .addParameter("grant_type", "refresh_token")
            .addParameter("refresh_token", token.getRefreshToken())
            .addParameter("redirect_uri", "connector://authenticated")
            .addParameter("client_id", euImpfZertConfiguration.getClientId())
            .addHeader("Content-Type", "application/x-www-form-urlencoded").build();

        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            // Failures here are reported with the same message prefix as tokenExchange.
            if (response.getCode() != HttpStatus.SC_OK) {
                final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    String.format("tokenExchange to %s failed with error %d and message %s",
                        tokenUrl,
                        response.getCode(),
                        result
                    ),
                    null);
            }

            log.debug("request suceeded");

            final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            // The new Token is only returned to the caller; this service keeps no token state in
            // its fields.
            return mapper.readerFor(Token.class).readValue(result);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    /**
     * This step sends the token and the certification data to the issuer,
     * which returns a pdf with the data inside.
     *
     * @param token
     * @param certificationData
     * @return an {@link ImpfZert} with the pdf
     * @throws IOException
     */
    @NotNull
    public ImpfZert getPdf(@NotNull final Token token, @NotNull final CertificationData certificationData) throws IOException {
        // The certification data is serialized with the shared mapper and logged in full at debug
        // level.
        final String json = mapper.writeValueAsString(certificationData);
        log.debug("JSON is: " + json);
        // The access token goes in a Bearer header, the body is declared as
        // application/vnd.dgc.v1+json, and a PDF answer is requested.
        final ClassicHttpRequest request = ClassicRequestBuilder
            .post(euImpfZertConfiguration.getIssuerUrl())
            .addHeader("Authorization", "Bearer " + token.getAccessToken())
            .addHeader("Accept", "application/pdf")
            .addHeader("Content-Type", "application/vnd.dgc.v1+json")
            .setEntity(new StringEntity(json, StandardCharsets.UTF_8)).build();

        CloseableHttpResponse response = null;
        try {
            response = (CloseableHttpResponse) client.execute(request);
            if (response.getCode() != HttpStatus.SC_OK) {
                final String result = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new ImpfZertException(ImpfZertException.Type.ChallengeError,
                    String.format("tokenExchange to %s failed with error %d and message %s",
                        euImpfZertConfiguration.getIssuerUrl(),
                        response.getCode(),
                        result
                    ),
                    null);
            }

            log.debug("request suceeded");

            // The whole PDF is buffered in memory because the finally block consumes the entity,
            // after which its stream could no longer be read by the caller.
            final byte[] result = IOUtils.toByteArray(response.getEntity().getContent());
            // The returned ImpfZert wraps that buffer, with null passed as its second argument.
            return new ImpfZert(new ByteArrayInputStream(result), null);
        } finally {
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
            }
        }
    }

    //String aus zufälligen Ziffern in vorgegebener Länge erzeugen
    private String randomDigitString(final int len) {
        // ints(len, 0, 10) draws len values from 0 to 9, each turned into one character; for len 4
        // the draws 0, 4, 7, 1 give "0471".
        return random.ints(len, 0, 10)
            .mapToObj(Integer::toString)
            .collect(Collectors.joining());
    }
}
