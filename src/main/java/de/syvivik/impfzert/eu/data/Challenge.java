/*
 * Holds an immutable pair of a challenge string and a location string, set once by the constructor
 * and read back through getters.
 */
package de.syvivik.impfzert.eu.data;

import org.jetbrains.annotations.NotNull;

public class Challenge {

    @NotNull
    private final String challenge;
    @NotNull
    private final String location;

    public Challenge(@NotNull final String challenge, @NotNull final String location) {
        this.challenge = challenge;
        this.location = location;
    }

    @NotNull
    public String getChallenge() {
        return challenge;
    }

    @NotNull
    public String getLocation() {
        return location;
    }

    @Override
    @NotNull
    public String toString() {
        // Puts both values in brackets, so challenge abc and location xyz give [Challenge: abc,
        // location: xyz].
        return String.format("[Challenge: %s, location: %s]", getChallenge(), getLocation());
    }

}
