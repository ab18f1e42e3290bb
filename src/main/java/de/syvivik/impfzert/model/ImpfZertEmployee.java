/*
 * Immutable staff record holding address data and, for doctors, an optional lanr and title. The
 * isDoctor flag and lanr are passed in separately, so callers decide which combination applies.
 * City and postal code are returned directly; phone, title and lanr are returned as Optional.
 */
package de.syvivik.impfzert.model;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertEmployee {
    /**
     * Stored as passed in and never derived from whether lanr is set.
     */
    private final boolean isDoctor;
    @Nullable
    private final String lanr;
    @Nullable
    private final String addressLine1;
    @NotNull
    private final String city;
    @NotNull
    private final String postalCode;
    @Nullable
    private final String phone;
    @Nullable
    private final String title;

    public ImpfZertEmployee(
            final boolean isDoctor,
            @Nullable final String lanr,
            @NotNull final String addressLine1,
            @NotNull final String city,
            @NotNull final String postalCode,
            @Nullable final String phone,
            @Nullable final String title
    ) {
        this.isDoctor = isDoctor;
        this.lanr = lanr;
        this.addressLine1 = addressLine1;
        this.city = city;
        this.postalCode = postalCode;
        this.phone = phone;
        this.title = title;
    }

    @NotNull
    public String getAddressLine1() {
        return addressLine1;
    }

    @NotNull
    public String getCity() {
        return city;
    }

    @NotNull
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * An empty Optional means no phone was given; getTitle and getLanr behave the same way for
     * their fields.
     */
    @NotNull
    public Optional<String> getPhone() {
        return Optional.ofNullable(phone);
    }

    @NotNull
    public Optional<String> getTitle() {
        return Optional.ofNullable(title);
    }

    public boolean isDoctor() {
        return isDoctor;
    }

    @NotNull
    public Optional<String> getLanr() {
        return Optional.ofNullable(lanr);
    }
}
