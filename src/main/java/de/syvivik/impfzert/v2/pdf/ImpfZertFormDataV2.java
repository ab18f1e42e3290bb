/*
 * Collects the values printed on the vaccination certificate form: patient data, up to two
 * vaccinations, and the issuer, UVCI, QR image and link taken from an encoded signed vaccination.
 * The first constructor derives everything from vaccination info and an optional encoded
 * certificate; the second takes each value directly. Getters wrap optional parts in `Optional`,
 * and each vaccination is exposed through the nested `VaccinationFormData`, which reads date,
 * vaccine name and manufacturer.
 */
package de.syvivik.impfzert.v2.pdf;

import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.model.ImpfZertPatient;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.KnownVaccine;
import de.syvivik.impfzert.v2.encoder.EncodedSignedVaccinationV2;
import de.syvivik.impfzert.v2.model.BaseVaccinationContentV2;

import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertFormDataV2
{
    private @NotNull final String UVCI;
    private @NotNull final String issuer;
    private @Nullable final BufferedImage qrCode;
    private @Nullable final String link;
    private @NotNull final ImpfZertPatient patient;
    private @Nullable final ImpfZertVaccination firstVaccination;
    private @Nullable final ImpfZertVaccination secondVaccination;

    public ImpfZertFormDataV2(final @NotNull VaccinationInfo vaccinationInfo, final @Nullable EncodedSignedVaccinationV2 encodedSignedVaccination)
    {
        this.patient = vaccinationInfo.getPatient();
        // The first vaccination is the one with the earliest date; an empty list leaves it null.
        this.firstVaccination = vaccinationInfo.getVaccinations().stream().min(Comparator.comparing(ImpfZertVaccination::getVaccinationDate)).orElse(null);
        // The second vaccination is the latest-dated one among those not equal to the first. With
        // dates 1 Mar, 5 Apr and 10 May, first is 1 Mar and second is 10 May, and the middle one
        // is not shown. With a single vaccination the second stays null.
        this.secondVaccination = vaccinationInfo.getVaccinations().stream().filter(v -> ! v.equals(firstVaccination)).max(Comparator.comparing(ImpfZertVaccination::getVaccinationDate)).orElse(null);

        // Without an encoded certificate there is no QR code or link, and issuer and UVCI fall
        // back to empty strings so the non-null getters still hold.
        if(encodedSignedVaccination != null)
        {
            this.link = encodedSignedVaccination.getLink();
            this.qrCode = encodedSignedVaccination.getImage();
            this.issuer = encodedSignedVaccination.getSignedVaccination().getBaseVaccinationContent().getField(BaseVaccinationContentV2.Field.CERTIFICATE_ISSUER);
            this.UVCI = encodedSignedVaccination.getSignedVaccination().getBaseVaccinationContent().getField(BaseVaccinationContentV2.Field.UVCI);
        }
        else
        {
            this.link = null;
            this.qrCode = null;
            this.issuer = "";
            this.UVCI = "";
        }
    }

    public ImpfZertFormDataV2(final @NotNull ImpfZertPatient patient, final @Nullable ImpfZertVaccination firstVaccination, final @Nullable ImpfZertVaccination secondVaccination, final @NotNull String uvci, final @NotNull String issuer, final @Nullable BufferedImage qrCode, final @Nullable String link)
    {
        this.UVCI = uvci;
        this.issuer = issuer;
        this.patient = patient;
        this.qrCode = qrCode;
        this.link = link;
        this.firstVaccination = firstVaccination;
        this.secondVaccination = secondVaccination;
    }

    public @NotNull LocalDate getBirthday()
    {
        return patient.getBirthday();
    }

    public @NotNull String getPatientLastnameFirstnameTitle()
    {
        final String title = patient.getTitle().orElse(null);
        // Lastname "A", firstname "B" and title "Dr." give "A, B, Dr."; an absent or empty title
        // gives just "A, B".
        return String.format("%s, %s", patient.getLastname(), patient.getFirstname()) + (title != null && ! title.isEmpty() ? ", " + title : "");
    }

    public @NotNull Optional<VaccinationFormData> getFirstVaccination()
    {
        if(firstVaccination != null)
        {
            return Optional.of(new VaccinationFormData(this.firstVaccination));
        }
        else
        {
            return Optional.empty();
        }
    }

    public @NotNull Optional<VaccinationFormData> getSecondVaccination()
    {
        if(secondVaccination != null)
        {
            return Optional.of(new VaccinationFormData(this.secondVaccination));
        }
        else
        {
            return Optional.empty();
        }
    }

    public @NotNull String getUVCI()
    {
        return UVCI;
    }

    public @NotNull String getIssuer()
    {
        return issuer;
    }

    public @NotNull Optional<BufferedImage> getQRCode()
    {
        return Optional.ofNullable(qrCode);
    }

    public @NotNull Optional<String> getLink()
    {
        return Optional.ofNullable(link);
    }

    /**
     * Read-only view of one vaccination that exposes only the values the form prints.
     */
    public static class VaccinationFormData
    {
        private @NotNull final ImpfZertVaccination vaccination;

        public VaccinationFormData(final @NotNull ImpfZertVaccination vaccination)
        {
            this.vaccination = vaccination;
        }

        public @NotNull LocalDate getVaccinationDate()
        {
            return vaccination.getVaccinationDate();
        }

        public @NotNull String getVaccineName()
        {
            return vaccination.getVaccine().getName();
        }

        public @NotNull String getManufactor()
        {
            // The manufacturer comes from the known vaccine with the same identifier; if that
            // vaccine has no manufacturer name, "unbekannt" is shown.
            return KnownVaccine.findById(vaccination.getVaccine().getIdentifier()).getManufacturerName().orElse("unbekannt");
        }
    }
}
