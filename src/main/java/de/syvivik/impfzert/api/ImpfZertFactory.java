/*
 * Builds an ImpfZert from a VaccinationInfo and a SignerContext, and may fail with IOException.
 */
package de.syvivik.impfzert.api;

import de.syvivik.impfzert.model.ImpfZert;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface ImpfZertFactory {
    @NotNull
    ImpfZert createImpfZert(@NotNull VaccinationInfo vaccinationInfo, @NotNull SignerContext signerContext) throws IOException;
}
