/*
 * Immutable patient record with an optional title, first and last name, birthday, gender and a
 * COVID-recovery flag. Only the title may be null, and getTitle wraps it in an Optional so that
 * callers never receive null. All other getters return the stored values directly.
 */
package de.syvivik.impfzert.model;

import java.time.LocalDate;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertPatient {
    @Nullable
    private final String title;
    @NotNull
    private final String firstname;
    @NotNull
    private final String lastname;
    @NotNull
    private final LocalDate birthday;
    @NotNull
    private final ImpfZertGender gender;
    /**
     * This is a primitive, so it always holds a value; false means no recovery was recorded.
     */
    @NotNull
    private final boolean recoveredFromCovid;

    public ImpfZertPatient(
            @Nullable final String title,
            @NotNull final String firstname,
            @NotNull final String lastname,
            @NotNull final LocalDate birthday,
            @NotNull final ImpfZertGender gender,
            final boolean recoveredFromCovid
    ) {
        this.title = title;
        this.firstname = firstname;
        this.lastname = lastname;
        this.birthday = birthday;
        this.gender = gender;
        this.recoveredFromCovid = recoveredFromCovid;
    }

    /**
     * Returns one of the four ImpfZertGender constants exactly as passed to the constructor.
     */
    public ImpfZertGender getGender() {
        return gender;
    }

    @NotNull
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    @NotNull
    public String getLastname() {
        return lastname;
    }

    @NotNull
    public String getFirstname() {
        return firstname;
    }

    @NotNull
    public LocalDate getBirthday() {
        return birthday;
    }

    public boolean isRecoveredFromCovid() {
        return recoveredFromCovid;
    }
}
