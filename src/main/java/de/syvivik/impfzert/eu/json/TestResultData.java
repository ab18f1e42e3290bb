/*
 * Describes the test entry of the certificate JSON: test type, name and manufacturer, the sample
 * and result timestamps, test center, result and the bsnr value under id. The eight-argument
 * constructor turns both LocalDateTime values into text ending in +00:00 and maps the boolean
 * outcome onto one of two fixed result codes. Jackson uses the no-arg constructor and fills the
 * fields directly.
 */
package de.syvivik.impfzert.eu.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
@JsonAutoDetect(
        fieldVisibility     = JsonAutoDetect.Visibility.ANY,
        getterVisibility    = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility  = JsonAutoDetect.Visibility.NONE)
public class TestResultData {

    /**
     * The same fixed tg default as the other entry types; the constructor leaves it unchanged.
     */
    @JsonProperty("tg")
    @NotNull
    private String disease = "840539006";

    @JsonProperty("tt")
    @NotNull
    private String testType;

    @JsonProperty("nm")
    @NotNull
    private String naaTestName;

    @JsonProperty("ma")
    @NotNull
    private String testManufacturer;

    @JsonProperty("sc")
    @NotNull
    private String sampleCollectionDateTime;

    @JsonProperty("dr")
    @NotNull
    private String testResultDateTime;

    @JsonProperty("tc")
    @NotNull
    private String testCenterName;

    @JsonProperty("tr")
    @NotNull
    private String testResult;

    @JsonProperty("id")
    private String bsnr;

    /**
     * The +00:00 offset is literal text in the pattern, not a formatted zone field, so every
     * timestamp carries it whatever zone is attached.
     */
    @NotNull
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'");

    public TestResultData() { }

    public TestResultData(@NotNull final String testType,
                          @NotNull final String naaTestName,
                          @NotNull final String testManufacturer,
                          @NotNull final LocalDateTime sampleCollectionDateTime,
                          @NotNull final LocalDateTime testResultDateTime,
                          @NotNull final String testCenterName,
                          final boolean testPositive,
                          @NotNull final String bsnr) {
        this.testType = testType;
        this.naaTestName = naaTestName;
        this.testManufacturer = testManufacturer;
        // atZone only attaches GMT to the local wall-clock time and does not shift it, so 14:30:00
        // is written as ...T14:30:00+00:00; the offset holds only if the times passed in are
        // already in GMT.
        this.sampleCollectionDateTime = sampleCollectionDateTime.atZone(ZoneId.of("GMT")).format(formatter);
        this.testResultDateTime = testResultDateTime.atZone(ZoneId.of("GMT")).format(formatter);
        this.testCenterName = testCenterName;
        this.bsnr = bsnr;
        // true selects 260373001 and false 260415000, so no other tr value can come from this
        // constructor.
        this.testResult = testPositive ? "260373001" : "260415000";
    }

}
