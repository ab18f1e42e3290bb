/*
 * Immutable record of one administered vaccination: the vaccine, date, batch charge and an
 * optional dose position. The constructor is private, so instances come from the two static
 * factories. create leaves the dose unset, while createWithDose stores whatever dose it is given,
 * including null. getDose turns an unset dose into an empty Optional.
 */
package de.syvivik.impfzert.model;

import java.time.LocalDate;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertVaccination {
    @NotNull
    private final ImpfZertVaccine vaccine;
    @NotNull
    private final LocalDate vaccinationDate;
    @NotNull
    private final String charge;
    /**
     * Null when the object was built by create, or by createWithDose with null. Otherwise it
     * holds, for example, ImpfZertDose.LAST_GI_DOSE for dose 2 of 2.
     */
    @Nullable
    private final ImpfZertDose dose;

    private ImpfZertVaccination(
            @NotNull final ImpfZertVaccine vaccine,
            @NotNull final LocalDate vaccinationDate,
            @NotNull final String charge,
            @Nullable final ImpfZertDose dose
    ) {
        this.vaccine = vaccine;
        this.vaccinationDate = vaccinationDate;
        this.charge = charge;
        this.dose = dose;
    }

    @NotNull
    public String getCharge() {
        return charge;
    }

    @NotNull
    public ImpfZertVaccine getVaccine() {
        return vaccine;
    }

    @NotNull
    public LocalDate getVaccinationDate() {
        return vaccinationDate;
    }

    @NotNull
    public Optional<ImpfZertDose> getDose() {
        return Optional.ofNullable(dose);
    }

    @NotNull
    public static ImpfZertVaccination create(
            @NotNull final ImpfZertVaccine vaccine,
            @NotNull final LocalDate vaccinationDate,
            @NotNull final String charge
    ) {
        return new ImpfZertVaccination(vaccine, vaccinationDate, charge, null);
    }

    /**
     * Passing null here gives the same result as calling create.
     */
    @NotNull
    public static ImpfZertVaccination createWithDose(
            @NotNull final ImpfZertVaccine vaccine,
            @NotNull final LocalDate vaccinationDate,
            @NotNull final String charge,
            @Nullable final ImpfZertDose dose
    ) {
        return new ImpfZertVaccination(vaccine, vaccinationDate, charge, dose);
    }
}
