/*
 * Value object for a dose's position within a vaccination series. AI_DOSE is dose 3 of 3 and
 * LAST_GI_DOSE is dose 2 of 2. Since equals and hashCode both use dose and totalDoses, any new
 * ImpfZertDose(2, 2) equals LAST_GI_DOSE and works as the same map key.
 */
package de.syvivik.impfzert.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertDose {
    @NotNull
    public static final ImpfZertDose AI_DOSE = new ImpfZertDose(3, 3);
    @NotNull
    public static final ImpfZertDose LAST_GI_DOSE = new ImpfZertDose(2, 2);

    private final int dose;
    private final int totalDoses;

    /**
     * There is no range check, so zero, negative values or a dose above totalDoses are stored as
     * given.
     */
    public ImpfZertDose(final int dose, final int totalDoses) {
        this.dose = dose;
        this.totalDoses = totalDoses;
    }

    public int getDose() {
        return dose;
    }

    public int getTotalDoses() {
        return totalDoses;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ImpfZertDose dose1 = (ImpfZertDose) o;
        return dose == dose1.dose &&
                totalDoses == dose1.totalDoses;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dose, totalDoses);
    }

    @Override
    @NotNull
    public String toString() {
        return "ImpfZertDose{" +
                "dose=" + dose +
                ", totalDoses=" + totalDoses +
                '}';
    }
}
