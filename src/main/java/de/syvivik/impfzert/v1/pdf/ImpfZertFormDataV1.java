/*
 * Collects the values the v1 form generator places on the certificate page, either derived from a
 * VaccinationInfo plus an optional encoded signed vaccination or supplied directly. From the
 * vaccination list it keeps at most two entries: the earliest as first and the latest of the
 * remaining ones as second. The signed data supplies UVCI, issuer, QR image and link. Nullable
 * fields are exposed through Optional getters, and each vaccination is wrapped in
 * VaccinationFormData, which reads the date, vaccine name and manufacturer name for the page.
 */
package de.syvivik.impfzert.v1.pdf;

import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.model.ImpfZertPatient;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.KnownVaccine;
import de.syvivik.impfzert.v1.encoder.EncodedSignedVaccinationV1;
import de.syvivik.impfzert.v1.model.BaseVaccinationContentV1;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An impfzert v1 form containing all data needed by the {@link ImpfZertFormGeneratorV1}
 */
public class ImpfZertFormDataV1 {
    /**
     * Never null: filled from the signed content, or set to an empty string when no signed
     * vaccination is given.
     */
    @NotNull
    private final String UVCI;
    @NotNull
    private final String issuer;
    @Nullable
    private final BufferedImage qrCode;
    @Nullable
    private final String link;
    @NotNull
    private final ImpfZertPatient patient;
    @Nullable
    private final ImpfZertVaccination firstVaccination;
    @Nullable
    private final ImpfZertVaccination secondVaccination;

    public ImpfZertFormDataV1(@NotNull VaccinationInfo vaccinationInfo, @Nullable EncodedSignedVaccinationV1 encodedSignedVaccination) {
        patient = vaccinationInfo.getPatient();
        // Earliest vaccination by date, or null when the list is empty.
        firstVaccination = vaccinationInfo.getVaccinations().stream().min(Comparator.comparing(ImpfZertVaccination::getVaccinationDate)).orElse(null);
        // Latest vaccination among those not equal to the first. With dates in January, February
        // and March, the first is January, the second is March, and February is not shown; a
        // single vaccination leaves this null.
        secondVaccination = vaccinationInfo.getVaccinations().stream()
            .filter(v -> !v.equals(firstVaccination))
            .max(Comparator.comparing(ImpfZertVaccination::getVaccinationDate))
            .orElse(null);
        // Without a signed vaccination the form has no QR code or link, and UVCI and issuer become
        // empty strings so the non-null getters still hold.
        if(encodedSignedVaccination != null) {
            link = encodedSignedVaccination.getLink();
            qrCode = encodedSignedVaccination.getImage();
            issuer = encodedSignedVaccination.getSignedVaccination().getBaseVaccinationContent().getField(BaseVaccinationContentV1.Field.CERTIFICATE_ISSUER);
            UVCI = encodedSignedVaccination.getSignedVaccination().getBaseVaccinationContent().getField(BaseVaccinationContentV1.Field.UVCI);
        } else {
            this.link = null;
            this.qrCode = null;
            this.issuer = "";
            this.UVCI = "";
        }
    }

    /**
     * Takes the two vaccinations as given, without sorting or comparing them by date.
     */
    @SuppressWarnings("java:S107")
    public ImpfZertFormDataV1(@NotNull ImpfZertPatient patient, @Nullable ImpfZertVaccination firstVaccination, @Nullable ImpfZertVaccination secondVaccination, @NotNull String uvci, @NotNull String issuer, @Nullable BufferedImage qrCode, @Nullable String link) {
        this.UVCI = uvci;
        this.issuer = issuer;
        this.patient = patient;
        this.qrCode = qrCode;
        this.link = link;
        this.firstVaccination = firstVaccination;
        this.secondVaccination = secondVaccination;
    }

    @NotNull
    public LocalDate getBirthday() {
        return patient.getBirthday();
    }

    @NotNull
    public String getPatientLastnameFirstnameTitle() {
        // An absent or empty title adds nothing, giving "Lastname, Firstname"; otherwise the
        // result is "Lastname, Firstname, Title".
        final @Nullable String title = patient.getTitle().orElse(null);
        return String.format("%s, %s", patient.getLastname(), patient.getFirstname()) +
                ((title == null || title.isEmpty()) ? "" : ", " + title);
    }

    @NotNull
    public Optional<VaccinationFormData> getFirstVaccination() {
        if(firstVaccination != null) {
            return Optional.of(new VaccinationFormData(firstVaccination));
        }
        return Optional.empty();
    }

    @NotNull
    public Optional<VaccinationFormData> getSecondVaccination() {
        if(secondVaccination != null) {
            return Optional.of(new VaccinationFormData(secondVaccination));
        }
        return Optional.empty();
    }

    @NotNull
    public String getUVCI() {
        return UVCI;
    }

    @NotNull
    public String getIssuer() {
        return issuer;
    }

    @NotNull
    public Optional<BufferedImage> getQRCode() {
        return Optional.ofNullable(qrCode);
    }

    @NotNull
    public Optional<String> getLink() {
        return Optional.ofNullable(link);
    }

    public static class VaccinationFormData {
        @NotNull
        private final ImpfZertVaccination vaccination;

        public VaccinationFormData(@NotNull ImpfZertVaccination vaccination) {
            this.vaccination = vaccination;
        }

        @NotNull
        public LocalDate getVaccinationDate() {
            return vaccination.getVaccinationDate();
        }

        @NotNull
        public String getVaccineName() {
            return vaccination.getVaccine().getName();
        }

        @NotNull
        public String getManufactor() {
            return KnownVaccine.findById(vaccination.getVaccine().getIdentifier()).getManufacturerName().orElse("unbekannt");
        }
    }
}
