/*
 * Describes the recovery entry of the certificate JSON: the date of the first positive result and
 * a validity window, all written as yyyy-MM-dd text, plus the bsnr value under id. The
 * four-argument constructor formats its LocalDate arguments once and stores strings, so the
 * getters return text and not dates. Neither constructor sets uvci, country or institute; only
 * Jackson fills them, from the input it reads.
 */
package de.syvivik.impfzert.eu.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@JsonAutoDetect(
        fieldVisibility     = JsonAutoDetect.Visibility.ANY,
        getterVisibility    = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility  = JsonAutoDetect.Visibility.NONE)
public class RecoveryData {

    /**
     * A fixed default code written as tg on every entry; neither constructor changes it.
     */
    @JsonProperty("tg")
    @NotNull
    private String disease = "840539006";

    @JsonProperty("fr")
    @NotNull
    private String firstPositiveResultDate;

    @JsonProperty("df")
    @NotNull
    private String validFrom;

    @JsonProperty("du")
    @NotNull
    private String validUntil;

    @JsonProperty("id")
    private String bsnr;

    // optional fields, omitted from the JSON when empty
    @JsonProperty("ci")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String uvci;

    @JsonProperty("co")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String country;

    @JsonProperty("is")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String institute;

    /**
     * Being static, the formatter is not taken up as a JSON property, and one immutable instance
     * serves all entries.
     */
    @NotNull
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public RecoveryData() { }

    public RecoveryData(@NotNull final LocalDate firstPositiveResultDate,
                        @NotNull final LocalDate validFrom,
                        @NotNull final LocalDate validTo,
                        @NotNull final String bsnr) {
        this.firstPositiveResultDate = firstPositiveResultDate.format(formatter);
        this.validFrom = validFrom.format(formatter);
        // The validTo argument is stored as validUntil and written under du.
        this.validUntil = validTo.format(formatter);
        this.bsnr = bsnr;
    }

    @NotNull
    public String getUvci() {
        return uvci;
    }

    @NotNull
    public String getInstitute() {
        return institute;
    }

    @NotNull
    public String getCountry() {
        return country;
    }

    @NotNull
    public String getFirstPositiveResultDate() {
        return firstPositiveResultDate;
    }

    @NotNull
    public String getValidFrom() {
        return validFrom;
    }

    @NotNull
    public String getValidUntil() {
        return validUntil;
    }

}
