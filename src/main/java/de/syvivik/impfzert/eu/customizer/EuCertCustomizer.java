/*
 * Turns a finished EU certificate PDF into a restyled one: it parses the PDF into an
 * EuCertificateDesc and hands it to the vaccination or the recovery customizer, depending on which
 * data the certificate carries.
 */
package de.syvivik.impfzert.eu.customizer;

import de.syvivik.impfzert.eu.util.EuCertificateDesc;
import de.syvivik.impfzert.eu.util.EuCertificateReadException;
import de.syvivik.impfzert.eu.util.EuCertificateReader;
import de.syvivik.impfzert.model.ImpfZert;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Class that knows about {@link EuVaccinationCertCustomizer} and {@link EuRecoveryCertCustomizer}.
 *
 */
public class EuCertCustomizer {

	@NotNull
	private final EuRecoveryCertCustomizer recoveryCertCustomizer = new EuRecoveryCertCustomizer();
	@NotNull
	private final EuVaccinationCertCustomizer vaccinationCertCustomizer = new EuVaccinationCertCustomizer();
	@NotNull
	private final EuCertificateReader certificateReader = new EuCertificateReader();

	@NotNull
	public ImpfZert customizeEuCertificate(@NotNull ImpfZert euCert) throws EuCertificateReadException, IOException {
		// The property is read on every call, so it can be changed at runtime; any value other
		// than "true" (ignoring case) returns the input unchanged.
		boolean enableCustomizer = Boolean.parseBoolean(System.getProperty("impfzert.customizer.enabled", "true"));
		if(!enableCustomizer){
			return euCert;
		}

		EuCertificateDesc euCode = certificateReader.readEuCertificate(new ByteArrayInputStream(euCert.getPdf()));
		// Vaccination data is checked first, so it wins if both kinds are present; if neither is
		// present, the call fails.
		if (euCode.getCertificationData().getVaccinationData().isPresent()) {
			return vaccinationCertCustomizer.customizeVaccinationCertificate(euCode);
		} else if (euCode.getCertificationData().getRecoveryData().isPresent()) {
			return recoveryCertCustomizer.customizeRecoveryCertificate(euCode);
		}
		throw new IllegalArgumentException("unbekannter zertifikatstyp:"+euCode.getQrCodeContent());
	}

}
