/*
 * Bundles the patient, employee, operating site and vaccinations with an optional recovery date
 * and a keepDoses flag. getDose and getTotalDoses derive the numbers either by walking the
 * vaccination list or, when keepDoses is false, by asking EuZertDoseCalculator with the list and
 * recovery date.
 */
package de.syvivik.impfzert.api;

import de.syvivik.impfzert.eu.util.EuZertDoseCalculator;
import de.syvivik.impfzert.model.ImpfZertDose;
import de.syvivik.impfzert.model.ImpfZertEmployee;
import de.syvivik.impfzert.model.ImpfZertOperatingSite;
import de.syvivik.impfzert.model.ImpfZertPatient;
import de.syvivik.impfzert.model.ImpfZertVaccination;

import java.time.LocalDate;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VaccinationInfo {
    @NotNull
    private final ImpfZertPatient patient;
    @NotNull
    private final ImpfZertEmployee employee;
    @NotNull
    private final ImpfZertOperatingSite operatingSite;
    @NotNull
    private final List<ImpfZertVaccination> vaccinations;
    /**
     * Nullable; it is used only when handed to EuZertDoseCalculator.
     */
    private final LocalDate recoveryDate;
    /**
     * True keeps the numbers from the vaccination list; false lets EuZertDoseCalculator recompute
     * them.
     */
    private final boolean keepDoses;

    public VaccinationInfo(@NotNull ImpfZertPatient patient, @NotNull ImpfZertEmployee employee,
                           @NotNull ImpfZertOperatingSite operatingSite, @NotNull List<ImpfZertVaccination> vaccinations,
                           @Nullable LocalDate recoveryDate, boolean keepDoses) {
        this.patient = patient;
        this.employee = employee;
        this.operatingSite = operatingSite;
        this.vaccinations = vaccinations;
        this.recoveryDate = recoveryDate;
        this.keepDoses = keepDoses;
    }

    @NotNull public ImpfZertPatient getPatient() {
        return patient;
    }
    @NotNull public ImpfZertEmployee getEmployee() {
        return employee;
    }
    @NotNull public ImpfZertOperatingSite getOperatingSite() {
        return operatingSite;
    }
    @NotNull public List<ImpfZertVaccination> getVaccinations() {
        return vaccinations;
    }

    public int getDose() {
        int dose = 0;
        for(ImpfZertVaccination vaccination : getVaccinations()) {
            // An explicit dose replaces the running value, a missing one adds 1 to it: for [none,
            // dose 3, none] the value goes 1, 3, 4. An empty list gives 0.
            dose = vaccination.getDose().map(ImpfZertDose::getDose).orElse(dose + 1);
        }

        // The loop result is used only here; otherwise it is computed and discarded.
        if(keepDoses) {
            return dose;
        }

        return EuZertDoseCalculator.calculateDoses(getVaccinations(), recoveryDate).getDose();
    }

    public int getTotalDoses() {
        int dose = 0;
        for(ImpfZertVaccination vaccination : getVaccinations()) {
            // Same rule with total doses, and a missing dose counts up from the previous total:
            // [total 2, none] gives 2, then 3.
            dose = vaccination.getDose().map(ImpfZertDose::getTotalDoses).orElse(dose + 1);
        }

        if(keepDoses) {
            return dose;
        }

        return EuZertDoseCalculator.calculateDoses(getVaccinations(), recoveryDate).getTotalDoses();
    }
}
