/*
 * Immutable vaccine descriptor made of a UUID identifier, a display name and an optional ATC code.
 * isCovidVaccine classifies it only by comparing the identifier against the KnownVaccine table,
 * ignoring name and atc.
 */
package de.syvivik.impfzert.model;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertVaccine {
    @NotNull
    private final UUID identifier;
    @NotNull
    private final String name;
    @Nullable
    private final String atc;

    /**
     * Erzeugt ein neues Impfstoff-Objekt
     * @param identifier UUID des Impfstoffs
     * @param name Name des Impfstoffs
     * @param atc ATC-Code
     */
    public ImpfZertVaccine(@NotNull final UUID identifier, @NotNull final String name, @Nullable final String atc) {
        this.identifier = identifier;
        this.name = name;
        this.atc = atc;
    }

    @NotNull
    public Optional<String> getAtc() {
        return Optional.ofNullable(atc);
    }

    @NotNull
    public UUID getIdentifier() {
        return identifier;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Scans KnownVaccine.values() for an equal UUID. A vaccine whose name matches a known entry
     * but whose UUID differs yields false. The catch-all COVID_UNBEKANNT entry counts as a match.
     */
    public boolean isCovidVaccine() {
        return Arrays.stream(KnownVaccine.values()).anyMatch(v -> v.getIdentifier().equals(this.getIdentifier()));
    }
}
