/*
 * Builds the vaccination entry of the certificate JSON from a VaccinationInfo. It looks up the
 * last recorded vaccination in the KnownVaccine table to get its codes, and throws
 * ImpfZertException when a required value is missing. The stored productEUCode then serves as the
 * key back into that table: the display getters scan KnownVaccine.values() for the entry with the
 * same EU code to recover product name, identifier and manufacturer name. Jackson reads and writes
 * only the fields, so those derived getters never appear in the JSON.
 */
package de.syvivik.impfzert.eu.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.KnownVaccine;

import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@JsonAutoDetect(
        fieldVisibility     = JsonAutoDetect.Visibility.ANY,
        getterVisibility    = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility  = JsonAutoDetect.Visibility.NONE)
public class VaccinationData {

    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @JsonProperty("tg")
    @NotNull
    private String disease = "840539006";

    @JsonProperty("vp")
    @NotNull
    private String snomedCode;

    @JsonProperty("dn")
    private int dose;

    @JsonProperty("sd")
    private int totalDoses;

    @JsonProperty("dt")
    private String vaccinationDate;

    @JsonProperty("mp")
    private String productEUCode;

    @JsonProperty("ma")
    private String manufacturer;

    @JsonProperty("id")
    private String bsnr;

    // optional fields, omitted from the JSON when empty
    @JsonProperty("ci")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String uvci;

    @JsonProperty("co")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String country;

    @JsonProperty("is")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String institute;

    public VaccinationData() { }

    /** only the last vaccination will be used */
    public VaccinationData(@NotNull final VaccinationInfo vaccinationInfo) {
        // Reducing with (first, second) -> second keeps replacing the result with the later
        // element and so ends on the last one in stream order; an empty list gives no result and
        // throws with type IllegalArgument.
        final ImpfZertVaccination lastVaccination = vaccinationInfo.getVaccinations().stream()
                        .reduce((first, second) -> second)
                        .orElseThrow(() -> new ImpfZertException(ImpfZertException.Type.IllegalArgument, "no vaccination given", null));

        // The table entry is looked up by the vaccine's identifier; its mRNA flag and its codes
        // fill the fields below.
        final KnownVaccine knownVaccine = KnownVaccine.findById(lastVaccination.getVaccine().getIdentifier());

        // Only two vp values come out of here: 1119349007 when isMRNA is true and J07BX03
        // otherwise; getVaccineType relies on the first to choose its label.
        if (knownVaccine.isMRNA()) {
            snomedCode = "1119349007";
        } else {
            snomedCode = "J07BX03";
        }

        vaccinationDate = lastVaccination.getVaccinationDate().format(formatter);
        // Dose number and total come from the info, not from counting the vaccinations list, so a
        // list of one entry can still give 2 / 2.
        dose = vaccinationInfo.getDose();
        totalDoses = vaccinationInfo.getTotalDoses();
        // Both codes are required: a vaccine with no EU code or no manufacturer code stops
        // construction with an IllegalArgument exception whose message names the vaccine.
        productEUCode = knownVaccine.getEUCode().orElseThrow(() ->
                new ImpfZertException(ImpfZertException.Type.IllegalArgument, "für den Impfstoff " + knownVaccine.name() + " ist kein " +
                        "Zulassungscode hinterlegt.", null));
        manufacturer = knownVaccine.getManufacturerCode().orElseThrow(() ->
                new ImpfZertException(ImpfZertException.Type.IllegalArgument, "für den Impfstoff " + knownVaccine.name() + " ist " +
                        "kein Hersteller bekannt.", null));
        bsnr = vaccinationInfo.getOperatingSite().getBsnr();
    }

    @NotNull
    public String getVaccineName() {
        // The first match in enum order wins; vaccines with no EU code map to null, which never
        // equals productEUCode, so they are skipped; with no match the result is an empty string.
        for (KnownVaccine vaccine : KnownVaccine.values()) {
            final var euCode = vaccine.getEUCode().orElse(null);
            if (productEUCode.equals(euCode))
                return vaccine.getProductName();
        }
        return "";
    }

    @NotNull
    public String getVaccineType() {
        // Any other value, including J07BX03 or a code read from JSON, falls through to the
        // generic label.
        if ("1119349007".equals(snomedCode)) {
            return "SARS-CoV-2 mRNA vaccine";
        }
        return "covid-19 vaccines";
    }

    @NotNull
    public Optional<UUID> getVaccineId() {
        // Runs the same scan as getVaccineName and returns the identifier of the first match, or
        // Optional.empty() when nothing matches.
        for (KnownVaccine vaccine : KnownVaccine.values()) {
            final var euCode = vaccine.getEUCode().orElse(null);
            if (productEUCode.equals(euCode))
                return Optional.of(vaccine.getIdentifier());
        }
        return Optional.empty();
    }

    @NotNull
    public String getManufacturerName() {
        // A match whose manufacturer name is absent also gives an empty string, so callers cannot
        // tell it apart from no match at all.
        for (KnownVaccine vaccine : KnownVaccine.values()) {
            final var euCode = vaccine.getEUCode().orElse(null);
            if (productEUCode.equals(euCode))
                return vaccine.getManufacturerName().orElse("");
        }
        return "";
    }

    @NotNull
    public String getDoses() {
        // Dose 2 with totalDoses 3 gives "2 / 3"; int fields missing from read JSON stay 0 and
        // show as "0 / 0".
        return String.format("%d / %d", dose, totalDoses);
    }

    @NotNull
    public String getVaccinationDate() {
        return vaccinationDate;
    }

    @NotNull
    public String getInstitute() {
        return institute;
    }

    @NotNull
    public String getUvci() {
        return uvci;
    }

    @NotNull
    public String getCountry() {
        return country;
    }

}
