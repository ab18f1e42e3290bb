/*
 * Supplies the Signer; ImpfZertFactory receives it alongside the VaccinationInfo.
 */
package de.syvivik.impfzert.api;

import org.jetbrains.annotations.NotNull;

public interface SignerContext {
    @NotNull
    Signer getSigner();
}
