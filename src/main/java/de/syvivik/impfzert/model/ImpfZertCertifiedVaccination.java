package de.syvivik.impfzert.model;

import java.time.LocalDate;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Daten einer bescheinigten Impfung.
 */
public class ImpfZertCertifiedVaccination {
    /**
     * All fields are final and set once in the constructor, so an instance never changes after
     * creation; it carries patient, vaccine and doctor data in one flat object.
     */
    @NotNull
    private final String patientFirstname;
    @NotNull
    private final String patientLastname;
    @NotNull
    private final LocalDate patientBirthday;
    /**
     * Compared against KnownVaccine identifiers elsewhere by UUID equality, so it must match an
     * entry exactly to be recognised.
     */
    @NotNull
    private final UUID vaccineId;
    @NotNull
    private final String charge;
    /**
     * Kept as text, not a number, so any dose label passes through unchanged.
     */
    @NotNull
    private final String dosis;
    @NotNull
    private final LocalDate vaccinationDate;
    @NotNull
    private final String doctorFirstname;
    @NotNull
    private final String doctorLastname;
    @NotNull
    private final String doctorTitle;
    /**
     * Stored unchanged; no format or length check is made here.
     */
    @NotNull
    private final String doctorLanr;

    /**
     * Erzeugt eine neue ImpfZertCertifiedVaccination
     * @param patientFirstname Vorname des Patienten
     * @param patientLastname Nachname des Patienten
     * @param patientBirthday Geburtstag des Patienten
     * @param vaccineId ID des Impfstoffs
     * @param charge Chargennummer
     * @param dosis Nummer der Impfung in der Impfserie
     * @param vaccinationDate Datum der Impfung
     * @param doctorFirstname Vorname des Arztes
     * @param doctorLastname Nachname des Arztes
     * @param doctorTitle ärztlicher Titel
     * @param doctorLanr Lebenslange Arztnummer
     */
    public ImpfZertCertifiedVaccination(
            @NotNull final String patientFirstname,
            @NotNull final String patientLastname,
            @NotNull final LocalDate patientBirthday,
            @NotNull final UUID vaccineId,
            @NotNull final String charge,
            @NotNull final String dosis,
            @NotNull final LocalDate vaccinationDate,
            @NotNull final String doctorFirstname,
            @NotNull final String doctorLastname,
            @NotNull final String doctorTitle,
            @NotNull final String doctorLanr
    ) {
        this.patientFirstname = patientFirstname;
        this.patientLastname = patientLastname;
        this.patientBirthday = patientBirthday;
        this.vaccineId = vaccineId;
        this.charge = charge;
        this.dosis = dosis;
        this.vaccinationDate = vaccinationDate;
        this.doctorFirstname = doctorFirstname;
        this.doctorLastname = doctorLastname;
        this.doctorTitle = doctorTitle;
        this.doctorLanr = doctorLanr;
    }

    @NotNull
    public String getPatientFirstname() {
        return patientFirstname;
    }

    @NotNull
    public String getPatientLastname() {
        return patientLastname;
    }

    @NotNull
    public LocalDate getPatientBirthday() {
        return patientBirthday;
    }

    @NotNull
    public UUID getVaccineId() {
        return vaccineId;
    }

    @NotNull
    public String getCharge() {
        return charge;
    }

    @NotNull
    public String getDosis() {
        return dosis;
    }

    @NotNull
    public LocalDate getVaccinationDate() {
        return vaccinationDate;
    }

    @NotNull
    public String getDoctorFirstname() {
        return doctorFirstname;
    }

    @NotNull
    public String getDoctorLastname() {
        return doctorLastname;
    }

    @NotNull
    public String getDoctorTitle() {
        return doctorTitle;
    }

    @NotNull
    public String getDoctorLanr() {
        return doctorLanr;
    }
}
