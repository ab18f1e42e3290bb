/*
 * Exposes switches for signing and signature logging, plus the base URL used for validation.
 */
package de.syvivik.impfzert.api;

import org.jetbrains.annotations.NotNull;

public interface ImpfZertConfiguration {
    boolean isSignatureEnabled();
    boolean isSignatureLoggingEnabled();
    @NotNull String getValidationBaseUrl();
}
