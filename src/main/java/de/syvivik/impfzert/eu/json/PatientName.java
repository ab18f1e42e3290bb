/*
 * Holds a patient's family and given names for the certificate JSON under fn and gn, with optional
 * fnt and gnt variants. The two-argument constructor sets only the plain names and leaves fnt and
 * gnt null, so the NON_EMPTY rule drops them from output. Jackson uses the no-arg constructor and
 * fills the fields directly.
 */
package de.syvivik.impfzert.eu.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
@JsonAutoDetect(
        fieldVisibility     = JsonAutoDetect.Visibility.ANY,
        getterVisibility    = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility  = JsonAutoDetect.Visibility.NONE)
public class PatientName {

    @JsonProperty("fn")
    @NotNull
    private String familyname;

    /**
     * A null or empty value is left out of the JSON; neither constructor sets this field, so only
     * deserialized input can fill it.
     */
    @JsonProperty("fnt")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Nullable
    private String familynameUppercase;

    @JsonProperty("gn")
    @NotNull
    private String givenname;

    @JsonProperty("gnt")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Nullable
    private String givennameUppercase;

    public PatientName() { }

    public PatientName(@NotNull String familyname, @NotNull String givenname) {
        super();
        this.familyname = familyname;
        this.givenname = givenname;
    }

    @NotNull
    public String getGivenname() {
        return givenname;
    }

    @NotNull
    public String getFamilyname() {
        return familyname;
    }

}
