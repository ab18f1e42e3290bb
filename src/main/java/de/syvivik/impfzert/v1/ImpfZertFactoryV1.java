/*
 * Builds a vaccination certificate document for a doctor with a LANR. When signing is enabled and
 * there are vaccinations, it signs the data, encodes it into an image and a validation link, and
 * fills the PDF form with the result. The text after the link's '#' is returned as the code.
 * Signature logging is started before this work and always finished in the finally block, even
 * when a step throws.
 */
package de.syvivik.impfzert.v1;

import de.syvivik.impfzert.api.ImpfZertConfiguration;
import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.ImpfZertFactory;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.api.SignerContext;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.common.utils.CertificateParser;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.model.ImpfZert;
import de.syvivik.impfzert.v1.encoder.EncodedSignedVaccinationV1;
import de.syvivik.impfzert.v1.encoder.SignedVaccinationEncoderV1;
import de.syvivik.impfzert.v1.model.BaseVaccinationContentV1;
import de.syvivik.impfzert.v1.model.SignedVaccinationV1;
import de.syvivik.impfzert.v1.pdf.ImpfZertFormDataV1;
import de.syvivik.impfzert.v1.pdf.ImpfZertFormGeneratorV1;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public class ImpfZertFactoryV1 implements ImpfZertFactory {

    @NotNull
    private final ImpfZertConfiguration configuration;

    /**
     * A single form generator is created per factory and reused for every createImpfZert call.
     */
    @NotNull
    private final ImpfZertFormGeneratorV1 impfZertFormGenerator = new ImpfZertFormGeneratorV1();

    /**
     * Built once in the constructor from the configured validation base URL, so every link this
     * factory produces shares that base.
     */
    @NotNull
    private final SignedVaccinationEncoderV1 signedVaccinationEncoder;

    public ImpfZertFactoryV1(@NotNull ImpfZertConfiguration configuration) {
        this.configuration = configuration;
        this.signedVaccinationEncoder = new SignedVaccinationEncoderV1(configuration.getValidationBaseUrl());
    }

    @Override
    @NotNull
    public ImpfZert createImpfZert(@NotNull VaccinationInfo vaccinationInfo, @NotNull SignerContext signerContext) throws IOException {
        // Both conditions are required: the employee must be flagged as a doctor and must have a
        // LANR. Failing either throws before SignatureLogger.init, so there is no logging session
        // to finish.
        if (!vaccinationInfo.getEmployee().isDoctor() || !vaccinationInfo.getEmployee().getLanr().isPresent()) {
            throw new ImpfZertException(ImpfZertException.Type.OnlyDoctor, "Nur ein Arzt mit LANR darf die Bestätigung austellen!", null);
        }

        // init sits outside the try and finish sits in the finally block, so every session that is
        // started is also closed.
        SignatureLogger.init(configuration.isSignatureLoggingEnabled());
        try {
            EncodedSignedVaccinationV1 encodedSignedVaccination = null;
            // With signing disabled or an empty vaccination list, encodedSignedVaccination stays
            // null. The form is then built without signed content, and the returned code is null.
            if (configuration.isSignatureEnabled() && !vaccinationInfo.getVaccinations().isEmpty()) {
                Signer signer = signerContext.getSigner();
                // The issuer is the certificate's common name in upper case, or an empty string
                // when there is no common name.
                String certificateIssuer = CertificateParser.parse(signer.queryCertificate()).getCommonName().orElse("").toUpperCase();
                String uvci = "";
                SignedVaccinationV1 signedVaccination = new BaseVaccinationContentV1(vaccinationInfo, certificateIssuer, uvci)
                        .withSigner(signer);
                encodedSignedVaccination = signedVaccinationEncoder.encode(signedVaccination);
            }

            ImpfZertFormDataV1 impfZertFormData = new ImpfZertFormDataV1(vaccinationInfo, encodedSignedVaccination);
            InputStream inputStream = impfZertFormGenerator.createForm(impfZertFormData);

            // the code is the fragment part of the validation link
            String code = null;
            if (encodedSignedVaccination != null) {
                // A link ending in "#abc" gives code "abc", because the substring starts one
                // character after the '#'. A link with no '#' leaves code null.
                int index = encodedSignedVaccination.getLink().indexOf("#");
                if (index >= 0) {
                    code = encodedSignedVaccination.getLink().substring(index + 1);
                }
            }
            return new ImpfZert(inputStream, code);
        } finally {
            SignatureLogger.finish();
        }
    }
}
