package de.syvivik.impfzert.eu;

import de.gematik.ws.conn.cardservice.v8.CardInfoType;
import de.gematik.ws.conn.cardservicecommon.v2.CardTypeType;
import de.gematik.ws.conn.certificateservicecommon.v2.CertRefEnum;
import de.gematik.ws.conn.certificateservicecommon.v2.X509DataInfoListType;
import de.gematik.ws.conn.signatureservice.v7.ExternalAuthenticateResponse;
import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.eu.customizer.EuCertCustomizer;
import de.syvivik.impfzert.eu.data.AuthLink;
import de.syvivik.impfzert.eu.data.Challenge;
import de.syvivik.impfzert.eu.data.Token;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.eu.util.TokenCache;
import de.syvivik.impfzert.model.ImpfZert;
import de.impfsoft.ticonnector.ConnectorException;
import de.impfsoft.ticonnector.TIConnectorConfiguration;
import de.impfsoft.ticonnector.TIConnectorService;

import java.io.IOException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create {@link ImpfZert} using the {@link EuCertService}
 * using the {@link TIConnectorService}.
 *
 */
public class ImpfZertFactoryEu {

	@NotNull
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@NotNull
	private final TIConnectorService tiConnectorService;
	@NotNull
	private final EuCertCustomizer certCustomizer = new EuCertCustomizer();
	private final TokenCache tokenCache = new TokenCache();

	public ImpfZertFactoryEu(@NotNull TIConnectorService tiConnectorService) {
		this.tiConnectorService = tiConnectorService;
	}

	/**
	 * Create a certificate using data from the {@link CertificationData}
	 * @param certificationData The data to use
	 * @param euImpfZertConfiguration Some required informations
	 * @param connectorConfiguration Configuration of the connector
	 * @return an {@link ImpfZert}
	 * @throws IOException
	 */
	@NotNull
	public synchronized ImpfZert createImpfZert(
			@NotNull CertificationData certificationData,
			@NotNull EuImpfZertConfiguration euImpfZertConfiguration,
			@NotNull TIConnectorConfiguration connectorConfiguration
	) throws IOException {
		// A new service is built per call from the given configuration; only the token cache
		// outlives the call.
		EuCertService service = new EuCertService(euImpfZertConfiguration);

		Token token = getToken(connectorConfiguration, service);

		// On any failure the cached token is dropped and exactly one retry runs with a freshly
		// obtained token; a second failure propagates to the caller.
		try {
			return service.getPdf(token, certificationData);
		} catch (Throwable t) {
			logger.info("An error occured during certification creation. token cache cleared. try again...");
			tokenCache.clear(token);
			Token newToken = getToken(connectorConfiguration, service);
			return service.getPdf(newToken, certificationData);
		}
	}

	/**
	 * Retrieve a Token instance
	 * @param connectorConfiguration
	 * @param service
	 * @return A valid Token instance from the cache or a new created Token,
	 * if there was no valid in the cache
	 */
	private Token getToken(@NotNull TIConnectorConfiguration connectorConfiguration, @NotNull EuCertService service) {
		return getToken(connectorConfiguration, service, 0);
	}

	/**
	 * Retrieve a Token instance
	 * @param connectorConfiguration
	 * @param service
	 * @param tries
	 * @return A valid Token instance from the cache or a new created Token,
	 * if there was no valid in the cache
	 */
	private Token getToken(@NotNull TIConnectorConfiguration connectorConfiguration, @NotNull EuCertService service, int tries) {
		// Allows the initial attempt plus one retry after an expired, unrefreshable token; a third
		// attempt throws instead of recursing further.
		if(tries > 1){
			throw new ImpfZertException(ImpfZertException.Type.InvalidIoken, "Token konnte im zweiten Versuch nicht abgerufen werden", null);
		}
		// With a configured ICCSN the cache is consulted before any card query, so a cache hit
		// needs no connector call.
		String predefinedIccsn = connectorConfiguration.getCardIccsn().orElse(null);
		final Token token;
		if(predefinedIccsn != null){
			logger.info("Use predefined icssn: " + predefinedIccsn);
			token = tokenCache.getToken(predefinedIccsn).orElseGet(() -> {
				CardInfoType cardInfoType = getCardInfoType(connectorConfiguration);
				return requestToken(service, connectorConfiguration, cardInfoType);
			});
		}else {
			// Without a configured ICCSN the card is queried first, because its ICCSN is the cache
			// key.
			CardInfoType cardInfoType = getCardInfoType(connectorConfiguration);
			logger.info("Use card with icssn: " + cardInfoType.getIccsn());
			token = tokenCache.getToken(cardInfoType.getIccsn()).orElseGet(() -> requestToken(service, connectorConfiguration, cardInfoType));
		}

		// An expired token is refreshed if possible; a failed refresh is only logged and falls
		// through to clearing the cache and requesting anew.
		if(token.isExpired()){
			if(token.isRefreshPossible()){
				try {
					return service.refreshToken(token);
				} catch (Throwable t) {
					logger.error(t.toString(), t);
				}
			}
			// Clearing before recursion ensures the next attempt cannot pick up the same expired
			// token.
			tokenCache.clear(token);
			return getToken(connectorConfiguration, service, tries + 1);
		}else {
			return token;
		}



	}

	/**
	 * read the card information
	 * @param connectorConfiguration
	 * @return
	 */
	private CardInfoType getCardInfoType(@NotNull TIConnectorConfiguration connectorConfiguration) {
		// Picks any SMC-B card with an ICCSN, restricted to the configured ICCSN when one is set;
		// if none match, the connector exception signals that no card is available.
		CardInfoType cardInfoType = tiConnectorService.queryCards(connectorConfiguration)
						.getCards()
						.getCard()
						.stream()
						.filter(c -> c.getCardType() == CardTypeType.SMC_B)
						.filter(c -> c.getIccsn() != null)
						.filter(c -> connectorConfiguration.getCardIccsn().map(x -> x.equals(c.getIccsn())).orElse(true))
						.findAny()
						.orElseThrow(() -> new ConnectorException("Es wurde keine geeignete SMC-B gefunden.", ConnectorException.ExceptionType.NO_CARD));
		return cardInfoType;
	}

	/** Create a certificate using data from the {@link CertificationData} and
	 * render it onto the customized template.
	 *
	 * @param certificationData The data to use
	 * @param euImpfZertConfiguration Some required informations
	 * @param connectorConfiguration Configuration of the connector
	 * @return an {@link ImpfZert}
	 * @throws IOException
	 */
	@NotNull
	public ImpfZert createCustomizedImpfZert(
			@NotNull CertificationData certificationData,
			@NotNull EuImpfZertConfiguration euImpfZertConfiguration,
			@NotNull TIConnectorConfiguration connectorConfiguration
	) throws IOException {
		ImpfZert originalCert = createImpfZert(certificationData, euImpfZertConfiguration, connectorConfiguration);

		try {
			return certCustomizer.customizeEuCertificate(originalCert);
		} catch (Throwable t) {
			// Customizing is best effort: any failure returns the uncustomized certificate instead
			// of failing the request.
			LoggerFactory.getLogger(getClass()).error(t.toString(), t);
			return originalCert;
		}
	}

	@NotNull
	private Token requestToken(
			@NotNull EuCertService service,
			@NotNull TIConnectorConfiguration connectorConfiguration,
			@NotNull CardInfoType cardInfoType
	){
		// Challenge-response: the card signs the server challenge, and the signature plus the
		// card's authentication certificate are exchanged for an auth link, then a token.
		try {
			Challenge challenge = service.getChallenge();

			ExternalAuthenticateResponse externalAuthenticateResponse = tiConnectorService.externalAuthenticate(
					connectorConfiguration,
					cardInfoType,
					challenge.getChallenge());

			byte[] signature =
					externalAuthenticateResponse.getSignatureObject().getBase64Signature().getValue();

			X509DataInfoListType.X509DataInfo certInfo = tiConnectorService.queryCertificateViaCardInfoType(
					connectorConfiguration,
					cardInfoType,
					Collections.singletonList(CertRefEnum.C_AUT)
			);

			byte[] certificate = certInfo.getX509Data().getX509Certificate();

			AuthLink authLink = service.submitSignedChallenge(challenge, signature, certificate);

			// The new token is cached under the card ICCSN so later calls for the same card reuse
			// it.
			return tokenCache.putToken(cardInfoType.getIccsn(), service.tokenExchange(authLink));
		}catch(ImpfZertException ize){
			throw ize;
		}
		catch (Throwable t) {
			throw new ImpfZertException(ImpfZertException.Type.ChallengeError, t.toString(), t);
		}

	}
}
