package de.syvivik.impfzert.eu.util;

import de.syvivik.impfzert.model.ImpfZertDose;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.KnownVaccine;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to calculate the ImpfZertDose from a list of vaccinations/recoveries and knowing about the vaccine.
 */
public class EuZertDoseCalculator {

  /**
   * Result: the dose number reached and the total primary doses. An empty list gives 0/2 without a
   * recovery date and 0/1 with one.
   */
  @NotNull
  public static ImpfZertDose calculateDoses(@NotNull List<ImpfZertVaccination> vaccinations, @Nullable LocalDate recoveryDate) {

    // Every vaccination needs a vaccination date for this sort. Equal dates keep their input
    // order.
    List<ImpfZertVaccination> sortedVaccinations = vaccinations.stream().sorted(Comparator.comparing(ImpfZertVaccination::getVaccinationDate)).collect(
            Collectors.toList());

    // Only the earliest vaccination decides this. The emptiness check keeps get(0) off an empty
    // list.
    boolean giWithJanssen =
            !vaccinations.isEmpty() && sortedVaccinations.get(0).getVaccine().getIdentifier().equals(KnownVaccine.COVID_JANSSEN.getIdentifier());

    boolean primaryImmunizationBeforeRecovery;
    // Only vaccinations strictly before the recovery date count. Two or more of them, or one whose
    // dose number exceeds 1, means a primary immunization happened first.
    if(recoveryDate != null) {
      List<ImpfZertVaccination> vaccinationsBeforeRecovery =
              sortedVaccinations.stream().filter(v -> v.getVaccinationDate().isBefore(recoveryDate)).collect(Collectors.toList());
      ImpfZertDose notFirstDose =
              vaccinationsBeforeRecovery.stream().map(v -> v.getDose().orElse(null)).filter(d -> d != null && d.getDose() > 1).findAny().orElse(null);
      primaryImmunizationBeforeRecovery = !vaccinationsBeforeRecovery.isEmpty() && (vaccinationsBeforeRecovery.size() > 1 || notFirstDose != null);
    } else {
      // Without a recovery, a two-dose course is assumed unless the first vaccine is Janssen.
      primaryImmunizationBeforeRecovery = true;
    }

    // No primary immunisation before recovery means one single dose.
    // In the case of a first vaccination with Covid-Janssen always only one dose is needed.
    boolean singleDoseGi = (!primaryImmunizationBeforeRecovery || giWithJanssen);

    if(singleDoseGi) {
      return calculateDosesForSingleDoseGi(sortedVaccinations);
    } else {
      return calculateDosesForDoubleDoseGi(sortedVaccinations);
    }
  }

  @NotNull
  private static ImpfZertDose calculateDosesForSingleDoseGi(@NotNull List<ImpfZertVaccination> vaccinations) {
    // Total stays 1 even when the dose goes past it. For example, entries without a dose followed
    // by AI_DOSE give 1, then max(2, 2) = 2, so the result is 2/1.
    int totalDoses = 1;
    int dose = 0;
    for(ImpfZertVaccination vaccination : vaccinations) {
      ImpfZertDose impfZertDose = vaccination.getDose().orElse(null);
      if(impfZertDose != null) {
        if(impfZertDose.equals(ImpfZertDose.AI_DOSE)) {
          // At least two doses have been taken
          dose = Math.max(dose + 1, 2);
        } else if(impfZertDose.equals(ImpfZertDose.LAST_GI_DOSE)) {
          // At least the single primary dose has been taken
          dose = Math.max(dose + 1, 1);
        } else {
          // Each entry adds at least one. A stated dose number can only raise the count, never
          // lower it.
          dose = Math.max(dose + 1, impfZertDose.getDose());
        }
      } else {
        dose++;
      }
    }
    return new ImpfZertDose(dose, totalDoses);
  }

  @NotNull
  private static ImpfZertDose calculateDosesForDoubleDoseGi(@NotNull List<ImpfZertVaccination> vaccinations) {
    int dose = 0;
    for(ImpfZertVaccination vaccination : vaccinations) {
      ImpfZertDose impfZertDose = vaccination.getDose().orElse(null);
      if(impfZertDose != null) {
        if(impfZertDose.equals(ImpfZertDose.AI_DOSE)) {
          // At least three doses have been taken
          dose = Math.max(dose + 1, 3);
        } else if(impfZertDose.equals(ImpfZertDose.LAST_GI_DOSE)) {
          // We are after the second dose; assume at least 2
          dose = Math.max(dose + 1, 2);
        } else {
          dose = Math.max(dose + 1, impfZertDose.getDose());
        }
      } else {
        dose++;
      }
    }
    int totalDoses;
    // Boosters raise the total along with the dose. For example, 1/2, 2/2, AI_DOSE gives 1, 2, 3,
    // so the result is 3/3.
    if(dose <= 2) {
      totalDoses = 2;
    } else {
      totalDoses = dose;
    }
    return new ImpfZertDose(dose, totalDoses);
  }

}
