/*
 * Turns a QRStructure from ImpfZertQrAnalyzer into a certified vaccination; ImpfZertValidator
 * picks the V1 or V2 implementation.
 */
package de.syvivik.impfzert.api;

import de.syvivik.impfzert.QRStructure;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;

import org.jetbrains.annotations.NotNull;

public interface ImpfZertQrReader {
    @NotNull
    ImpfZertCertifiedVaccination read(@NotNull QRStructure qrStructure);
}
