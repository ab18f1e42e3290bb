/*
 * Builds the JSON payload of one certificate: patient name, birth date, a format version and one
 * vaccination, recovery or test entry wrapped in a one-element list. The three static factories
 * each pass null to the private constructor for the two kinds they do not carry, so a record built
 * in code holds just one kind. The no-arg constructor lets Jackson fill the fields when reading.
 */
package de.syvivik.impfzert.eu.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.model.ImpfZertPatient;

import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field visibility ANY lets Jackson use the private fields, and NONE for getters and is-getters
 * keeps getName and the Optional getters out of the JSON.
 */
@SuppressWarnings("unused")
@JsonAutoDetect(
        fieldVisibility     = JsonAutoDetect.Visibility.ANY,
        getterVisibility    = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility  = JsonAutoDetect.Visibility.NONE)
public class CertificationData {

    /**
     * One static formatter serves every record because DateTimeFormatter is immutable; it
     * zero-pads month and day, so month 3 and day 7 come out as -03-07 after the four-digit year.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * This default is written as ver on every record; Jackson replaces it only when the input it
     * reads carries another value.
     */
    @JsonProperty("ver")
    @NotNull
    private String version = "1.0.0";

    @JsonProperty("nam")
    @NotNull
    private PatientName name;

    @JsonProperty("dob")
    @NotNull
    private String birthday;

    /** vaccination Data can be empty since not all certification data will be vaccination data */
    @JsonProperty("v")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Nullable
    private List<VaccinationData> vaccinationData;

    /**
     * Unlike v, which uses NON_EMPTY, r and t use NON_NULL, so an empty list here would still be
     * written as []; the constructor only ever sets null or a one-element list.
     */
    @JsonProperty("r")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    private List<RecoveryData> recoveryData;

    @JsonProperty("t")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @Nullable
    private List<TestResultData> testResultData;

    public CertificationData() { }

    private CertificationData(@NotNull final ImpfZertPatient patient,
                              @Nullable final VaccinationInfo vaccinationInfo,
                              @Nullable final RecoveryData recoveryData,
                              @Nullable final TestResultData testResultData) {

        name = new PatientName(patient.getLastname(), patient.getFirstname());
        // The birth date is stored as already-formatted yyyy-MM-dd text, so getBirthday returns
        // that string and not a date.
        birthday = patient.getBirthday().format(formatter);

        // Each kind becomes either null, which drops it from the JSON, or an immutable one-element
        // list.
        if (vaccinationInfo != null)
            vaccinationData = Collections.singletonList(new VaccinationData(vaccinationInfo));
        else
            vaccinationData = null;

        if (recoveryData != null)
            this.recoveryData = Collections.singletonList(recoveryData);
        else
            this.recoveryData = null;

        if (testResultData != null)
            this.testResultData = Collections.singletonList(testResultData);
        else
            this.testResultData = null;
    }

    @NotNull
    public PatientName getPatientName() {
        return name;
    }

    @NotNull
    public String getName() {
        // The family name comes first, so family A and given B give "A, B".
        return String.format("%s, %s", name.getFamilyname(), name.getGivenname());
    }

    @NotNull
    public String getBirthday() {
        return birthday;
    }

    @NotNull
    public Optional<VaccinationData> getVaccinationData() {
        // Only the first element is returned; a missing or empty list, as after reading JSON
        // without v, gives Optional.empty().
        if (vaccinationData == null || vaccinationData.isEmpty())
            return Optional.empty();
        else
            return Optional.of(vaccinationData.get(0));
    }

    @NotNull
    public Optional<RecoveryData> getRecoveryData() {
        if (recoveryData == null || recoveryData.isEmpty())
            return Optional.empty();
        else
            return Optional.of(recoveryData.get(0));
    }

    @NotNull
    public static CertificationData forVaccinationCertificate(@NotNull final VaccinationInfo vaccinationInfo) {
        // The patient comes from the vaccination info itself, so the name and birth date always
        // belong to the vaccination being certified.
        return new CertificationData(vaccinationInfo.getPatient(), vaccinationInfo, null, null);
    }

    @NotNull
    public static CertificationData forRecoveryCertificate(@NotNull final ImpfZertPatient patient, @NotNull RecoveryData recoveryData) {
        return new CertificationData(patient, null, recoveryData, null);
    }

    @NotNull
    public static CertificationData forTestCertificate(@NotNull final ImpfZertPatient patient, @NotNull final TestResultData testResultData) {
        return new CertificationData(patient, null, null, testResultData);
    }

}
