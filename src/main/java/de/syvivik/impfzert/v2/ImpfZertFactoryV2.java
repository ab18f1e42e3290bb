/*
 * Builds a vaccination certificate document for a VaccinationInfo, and only does so when the
 * employee is a doctor whose LANR is present. If signing is enabled in the configuration and there
 * are vaccinations, it reads the signer's certificate common name, signs the content and encodes
 * it through SignedVaccinationEncoderV2 into a QR image and a link. Otherwise the form is built
 * without encoded data. The form generator turns the form data into a stream, and the part of the
 * link after '#' becomes the returned code. SignatureLogger is initialised before this work and
 * finished in a finally block, so logging is opened and closed around each call.
 */
package de.syvivik.impfzert.v2;

import de.syvivik.impfzert.api.ImpfZertConfiguration;
import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.ImpfZertFactory;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.api.SignerContext;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.common.utils.CertificateParser;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.model.ImpfZert;
import de.syvivik.impfzert.v2.encoder.EncodedSignedVaccinationV2;
import de.syvivik.impfzert.v2.encoder.SignedVaccinationEncoderV2;
import de.syvivik.impfzert.v2.model.BaseVaccinationContentV2;
import de.syvivik.impfzert.v2.model.SignedVaccinationV2;
import de.syvivik.impfzert.v2.pdf.ImpfZertFormDataV2;
import de.syvivik.impfzert.v2.pdf.ImpfZertFormGeneratorV2;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ImpfZertFactoryV2 implements ImpfZertFactory {
    @NotNull
    private final SignedVaccinationEncoderV2 signedVaccinationEncoder;
    @NotNull
    private final ImpfZertConfiguration configuration;
    @NotNull
    private final ImpfZertFormGeneratorV2 impfZertFormGenerator = new ImpfZertFormGeneratorV2();

    public ImpfZertFactoryV2(@NotNull ImpfZertConfiguration configuration) {
        this.configuration = configuration;
        // The encoder is built once with the configured validation base URL, which becomes the
        // prefix of every link it produces.
        signedVaccinationEncoder = new SignedVaccinationEncoderV2(configuration.getValidationBaseUrl());
    }

    @Override
    @NotNull
    public ImpfZert createImpfZert(@NotNull VaccinationInfo vaccinationInfo, @NotNull SignerContext signerContext)
            throws IOException {
        // Both conditions are checked before any logging starts; a non-doctor, or a doctor without
        // a LANR, goes straight to the OnlyDoctor exception.
        if (vaccinationInfo.getEmployee().isDoctor() && vaccinationInfo.getEmployee().getLanr().isPresent()) {
            // Logging is set up for each call and torn down in the finally block below, even when
            // signing or form generation throws.
            SignatureLogger.init(configuration.isSignatureLoggingEnabled());
            try {
                // Stays null when signing is disabled or the vaccination list is empty; the form
                // data then gets null, and the returned code is null too.
                EncodedSignedVaccinationV2 encodedSignedVaccination = null;

                if (configuration.isSignatureEnabled() && !vaccinationInfo.getVaccinations().isEmpty()) {
                    Signer signer = signerContext.getSigner();
                    // A certificate without a common name gives an empty issuer; the name is
                    // upper-cased before it goes into the signed content.
                    String certificateIssuer = CertificateParser
                            .parse(signer.queryCertificate())
                            .getCommonName()
                            .orElse("")
                            .toUpperCase();
                    String uvci = "";
                    SignedVaccinationV2 signedVaccination = new BaseVaccinationContentV2(
                            vaccinationInfo, certificateIssuer, uvci)
                            .withSigner(signer);
                    encodedSignedVaccination = this.signedVaccinationEncoder.encode(signedVaccination);
                }

                ImpfZertFormDataV2 impfZertFormData = new ImpfZertFormDataV2(
                        vaccinationInfo, encodedSignedVaccination);
                InputStream inputStream = this.impfZertFormGenerator.createForm(impfZertFormData);

                String code = null;
                if (encodedSignedVaccination != null) {
                    // Example: for a link "base#2-ABC" the index points at '#', so code becomes
                    // "2-ABC"; a link without '#' leaves code null.
                    int index = encodedSignedVaccination.getLink().indexOf("#");
                    if (index >= 0) {
                        code = encodedSignedVaccination.getLink()
                                .substring(index + 1);
                    }
                }

                return new ImpfZert(inputStream, code);
            } finally {
                SignatureLogger.finish();
            }
        } else {
            throw new ImpfZertException(ImpfZertException.Type.OnlyDoctor, "Nur ein Arzt mit LANR darf die Bestätigung austellen!", null);
        }
    }
}
