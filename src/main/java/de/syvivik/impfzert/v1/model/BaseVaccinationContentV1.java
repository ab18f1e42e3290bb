/*
 * Holds the content of one vaccination certificate (patient, vaccination, practitioner and
 * certificate data) and turns it into a signable hash. Content comes either from a map keyed by
 * the short Field codes or from a VaccinationInfo, whose latest vaccination it uses. Field pairs
 * each code with an extractor, getFields reads every Field in declaration order, and generateHash
 * serialises that list as compact JSON and returns its Base64 SHA-256 digest. Because the order
 * and codes of Field fix the hashed bytes, reordering, renaming or adding a constant changes every
 * hash. withSigner hands the content to SignedVaccinationV1, and toCertifiedVaccination maps it to
 * the domain model.
 */
package de.syvivik.impfzert.v1.model;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.api.Signer;
import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.model.ImpfZertCertifiedVaccination;
import de.syvivik.impfzert.model.ImpfZertEmployee;
import de.syvivik.impfzert.model.ImpfZertPatient;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.ImpfZertVaccine;
import de.syvivik.impfzert.model.KnownVaccine;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseVaccinationContentV1 {
    /**
     * Shared by both parsing in the map constructor and output in Field, so a date written by
     * getFields can be read back by that constructor, for example in the form 2000-01-31.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    @Nullable private final String title;
    @NotNull  private final String firstname;
    @NotNull private final String lastname;
    @NotNull private final LocalDate birthday;
    @Nullable private final String passNumber;
    /**
     * Eight random alphanumeric characters, so two otherwise equal contents hash differently; the
     * VaccinationInfo constructor keeps this value, while the map constructor replaces it with the
     * stored nonce.
     */
    @NotNull private String nonce = RandomStringUtils.randomAlphanumeric(8);
    @NotNull private final String disease = "Sars-Cov-2";
    @NotNull private final String vaccine = "J07BX03 covid-19 vaccines";
    @NotNull private final String charge;
    @NotNull private final String productName;
    @NotNull private final String marketingAuthorizationHolder;
    @Nullable private final String dose;
    @NotNull private final LocalDate vaccinationDate;
    @NotNull private final String atc;
    @NotNull private final String entityIdentification = "zollsoft";
    @NotNull private final String country = "";
    @NotNull private final String  UVCI;
    @NotNull private final String certificateIssuer;
    @NotNull private final LocalDate certificateValidFrom;
    @Nullable private final LocalDate certificateValidTo;
    private final String schemaVersion;
    @NotNull private final String practitionerTitle;
    @NotNull private final String practitionerFirstname;
    @NotNull private final String practitionerLastname;
    @NotNull private final String practitionerStreet;
    @NotNull private final String practitionerCity;
    @NotNull private final String practitionerPlz;
    @NotNull private final String practitionerPhone;
    @NotNull private final String practitionerCountry;
    @Nullable private final String practitionerLanr;

    @NotNull private final String sex;
    @NotNull private final String identificationType = "2"; // hardcoded das wird nicht unterstützt

    /**
     * Rebuilds content from code-to-value pairs such as those from getFields. A missing string key
     * leaves its field null. A missing or malformed birthday, vaccination date or valid-from date
     * makes LocalDate.parse throw. Constant fields such as disease and vaccine are not read back.
     */
    public BaseVaccinationContentV1(@NotNull Map<String, String> params) {
        this.title = params.get(Field.PATIENT_TITLE.getFieldName());
        this.firstname = params.get(Field.PATIENT_FIRSTNAME.getFieldName());
        this.lastname = params.get(Field.PATIENT_LASTNAME.getFieldName());
        this.birthday = LocalDate.parse(params.get(Field.PATIENT_BIRTHDAY.getFieldName()), formatter);
        this.passNumber = params.get(Field.PATIENT_PASSNUMBER.getFieldName());
        this.sex = params.get(Field.PATIENT_SEX.getFieldName());

        this.productName = params.get(Field.PRODUCT_NAME.getFieldName());
        // Taking the stored nonce instead of the random default lets a rebuilt content reproduce
        // the hash it had when created.
        this.nonce = params.get(Field.NONCE.getFieldName());
        this.atc = params.get(Field.VACCINATION_ATC.getFieldName());
        this.charge = params.get(Field.CHARGE.getFieldName());
        this.marketingAuthorizationHolder = params.get(Field.MARKETING_AUTHORIZATION_HOLDER.getFieldName());
        this.dose = params.get(Field.DOSE.getFieldName());
        this.vaccinationDate = LocalDate.parse(params.get(Field.VACCINATION_DATE.getFieldName()), formatter);
        this.practitionerLanr = params.get(Field.PRACTITIONER_LANR.getFieldName());

        this.practitionerStreet = params.get(Field.DOCTOR_STREET.getFieldName());
        this.practitionerCity = params.get(Field.DOCTOR_CITY.getFieldName());
        this.practitionerPlz = params.get(Field.DOCTOR_PLZ.getFieldName());
        this.practitionerCountry = params.get(Field.DOCTOR_COUNTRY.getFieldName());
        this.practitionerFirstname = params.get(Field.DOCTOR_FIRSTNAME.getFieldName());
        this.practitionerLastname = params.get(Field.DOCTOR_LASTNAME.getFieldName());
        this.practitionerPhone = params.get(Field.DOCTOR_PHONE.getFieldName());
        this.practitionerTitle = params.get(Field.DOCTOR_TITLE.getFieldName());
        this.UVCI = params.get(Field.UVCI.getFieldName());

        this.certificateValidFrom = LocalDate.parse(params.get(Field.CERTIFICATE_VALID_FROM.getFieldName()), formatter);
        String validTo = params.get(Field.CERTIFICATE_VALID_TO.getFieldName());
        // getFields writes an absent valid-to date as "", so both null and "" map back to null
        // here and the round trip stays stable.
        if(validTo != null && !validTo.isEmpty()) {
            this.certificateValidTo = LocalDate.parse(params.get(Field.CERTIFICATE_VALID_TO.getFieldName()), formatter);
        } else {
            this.certificateValidTo = null;
        }
        this.certificateIssuer = params.get(Field.CERTIFICATE_ISSUER.getFieldName());
        this.schemaVersion = params.get(Field.CERTIFICATE_SCHEMA_VERSION.getFieldName());
    }

    /**
     * Builds content from the vaccination with the latest date. An empty vaccination list throws
     * ImpfZertException of type IllegalArgument before any field is set.
     */
    public BaseVaccinationContentV1(@NotNull VaccinationInfo vaccinationInfo, @NotNull String certificateIssuer, @NotNull String uvci) {
        ImpfZertVaccination vaccination =
            vaccinationInfo.getVaccinations().stream().max(Comparator.comparing(ImpfZertVaccination::getVaccinationDate))
                .orElseThrow(() -> new ImpfZertException(
                    ImpfZertException.Type.IllegalArgument, "no vaccination given", null));
        ImpfZertEmployee doctor = vaccinationInfo.getEmployee();
        ImpfZertPatient patient = vaccinationInfo.getPatient();

        // patient data
        this.title = patient.getTitle().orElse(null);
        this.firstname = patient.getFirstname();
        this.lastname = patient.getLastname();
        this.birthday = patient.getBirthday();
        this.passNumber = "";
        // Encodes gender as a single letter; any constant not listed falls through to "0".
        switch (patient.getGender()) {
            case MALE -> this.sex = "m";
            case FEMALE -> this.sex = "w";
            case UNDETERMINED -> this.sex = "u";
            default -> this.sex = "0";
        }

        // vaccination data
        ImpfZertVaccine vaccine = vaccination.getVaccine();
        this.productName = vaccine.getName();
        String vaccineAtc = vaccine.getAtc().orElse(null);
        // Without an ATC on the vaccine, a COVID vaccine gets the code J07BX03 and any other
        // vaccine an empty string, which later steers the vaccine lookup in
        // toCertifiedVaccination.
        if(vaccineAtc == null) {
            if(vaccine.isCovidVaccine()) {
                vaccineAtc = "J07BX03";
            } else {
                vaccineAtc = "";
            }
        }
        this.atc = vaccineAtc;
        this.charge = vaccination.getCharge();
        KnownVaccine knownVaccine = KnownVaccine.findById(vaccine.getIdentifier());
        this.marketingAuthorizationHolder = knownVaccine.getManufacturerName().orElse("unbekannt");
        // Counts vaccinations, not their vaccines: two or three entries both give "2 of 2". A
        // single entry gives "1 of 1" only for the Janssen identifier and "1 of 2" for everything
        // else.
        if (vaccinationInfo.getVaccinations().size() > 1) {
            this.dose = "2 of 2";
        } else if(vaccine.getIdentifier().equals(KnownVaccine.COVID_JANSSEN.getIdentifier())){
            this.dose = "1 of 1";
        } else {
            this.dose = "1 of 2";
        }
        this.vaccinationDate = vaccination.getVaccinationDate();

        // doctor data
        this.practitionerLanr = doctor.getLanr().orElse(null);
        this.practitionerStreet = doctor.getAddressLine1();
        this.practitionerCity = doctor.getCity();
        this.practitionerPlz = doctor.getPostalCode();
        this.practitionerCountry = "DE"; // hardcode
        this.practitionerFirstname = "";
        this.practitionerLastname = "";
        this.practitionerPhone = doctor.getPhone().orElse("");
        this.practitionerTitle = "";

        // certificate data
        this.UVCI = uvci;
        // Validity starts on the date of the chosen latest vaccination and has no end date, which
        // getFields emits as "".
        this.certificateValidFrom = vaccination.getVaccinationDate();
        this.certificateValidTo = null;
        this.certificateIssuer = certificateIssuer;
        this.schemaVersion = "1.0.0";
    }

    /**
     * Each constant gives the short key used in the map and the JSON, plus the function that reads
     * its value from a content. Declaration order is the output order of getFields and thus of the
     * hashed JSON.
     */
    public enum Field {
        PATIENT_TITLE("t", c -> c.title),
        PATIENT_FIRSTNAME("fn", c -> c.firstname),
        PATIENT_LASTNAME("ln", c -> c.lastname),
        PATIENT_BIRTHDAY("b", c -> formatter.format(c.birthday)),
        PATIENT_SEX("s", c -> c.sex),
        /**
         * Always emits "2" regardless of content, so the map constructor has nothing to read for
         * it.
         */
        IDENTIFICATION_TYPE("it", c -> "2"),
        PATIENT_PASSNUMBER("rp", c -> c.passNumber),
        NONCE("r", c -> c.nonce),

        // doctor data
        DOCTOR_TITLE("pt", c -> c.practitionerTitle),
        DOCTOR_FIRSTNAME("pv", c -> c.practitionerFirstname),
        DOCTOR_LASTNAME("pn", c -> c.practitionerLastname),
        DOCTOR_STREET("ps", c-> c.practitionerStreet),
        DOCTOR_CITY("pc", c-> c.practitionerCity),
        DOCTOR_PLZ("pp", c-> c.practitionerPlz),
        DOCTOR_PHONE("ptf", c-> c.practitionerPhone),
        DOCTOR_COUNTRY("pco", c-> c.practitionerCountry),

        // vaccination data
        DISEASE("vt", c -> c.disease),
        VACCINE("v", c -> c.vaccine),
        CHARGE("c", c -> c.charge),
        PRODUCT_NAME("vp", c -> c.productName),
        MARKETING_AUTHORIZATION_HOLDER("vm", c -> c.marketingAuthorizationHolder),
        DOSE("vn", c -> c.dose),
        VACCINATION_DATE("vd", c -> formatter.format(c.vaccinationDate)),
        ENTITY_IDENTIFICATION("vi", c -> c.entityIdentification),
        PRACTITIONER_LANR("vid", c -> c.practitionerLanr),

        // may be empty
        VACCINATION_COUNTRY("vc", c -> c.country),
        VACCINATION_ATC("atc", c -> c.atc),

        // certificate data
        UVCI("uvci", c -> c.UVCI),
        CERTIFICATE_ISSUER("ci", c -> c.certificateIssuer),
        CERTIFICATE_VALID_FROM("cvf", c -> c.certificateValidFrom.format(formatter)),
        CERTIFICATE_VALID_TO("cvu", c -> c.certificateValidTo != null ? c.certificateValidTo.format(formatter) : ""),
        CERTIFICATE_SCHEMA_VERSION("cs", c -> c.schemaVersion),
        ;

        @NotNull private final String code;
        @NotNull private final Function<BaseVaccinationContentV1, String> mapper;

        Field(@NotNull String code, @NotNull Function<BaseVaccinationContentV1, String> mapper) {
            this.code = code;
            this.mapper = mapper;
        }

        @NotNull public String getFieldName() {
            return code;
        }

        /**
         * Wraps a null field value, such as an absent title, in an empty Optional; callers here
         * turn that into "".
         */
        @NotNull public Optional<String> getContent(@NotNull BaseVaccinationContentV1 unsignedContent) {
            return Optional.ofNullable(mapper.apply(unsignedContent));
        }
    }

    /**
     * Derives the vaccine identifier by case-insensitive substring checks on the manufacturer in a
     * fixed order, so the first match wins; for example "AstraZeneca AB" maps to the AstraZeneca
     * vaccine. With no manufacturer match, ATC J07BX03 gives the unknown COVID vaccine, and
     * anything else gets a fresh random UUID on each call. Null dose and LANR are passed on as "".
     */
    @NotNull public ImpfZertCertifiedVaccination toCertifiedVaccination() {
        final UUID vaccineId;
        if(marketingAuthorizationHolder.toLowerCase().contains("astrazeneca")) {
            vaccineId = KnownVaccine.COVID_ASTRAZENECA.getIdentifier();
        } else if(marketingAuthorizationHolder.toLowerCase().contains("moderna")) {
            vaccineId = KnownVaccine.COVID_MODERNA.getIdentifier();
        } else if(marketingAuthorizationHolder.toLowerCase().contains("biontech")) {
            vaccineId = KnownVaccine.COVID_BIONTECH.getIdentifier();
        } else if(marketingAuthorizationHolder.toLowerCase().contains("johnson")) {
            vaccineId = KnownVaccine.COVID_JANSSEN.getIdentifier();
        } else if(atc.equals("J07BX03")) {
            vaccineId = KnownVaccine.COVID_UNBEKANNT.getIdentifier();
        } else {
            vaccineId = UUID.randomUUID();
        }
        return new ImpfZertCertifiedVaccination(
            firstname, lastname, birthday, vaccineId, charge, dose != null ? dose : "",
            vaccinationDate, practitionerFirstname, practitionerLastname, practitionerTitle, practitionerLanr != null ? practitionerLanr : "");
    }

    /**
     * Builds the full field list and scans it for the matching code, so the result equals what the
     * hash sees for that field, with null mapped to "".
     */
    @NotNull public String getField(@NotNull Field field) {
        return getFields().stream().filter(e -> e.getKey().equals(field.getFieldName())).findAny().map(Map.Entry::getValue).orElse("");
    }

    @NotNull public LocalDate getVaccinationDate() {
        return vaccinationDate;
    }

    /**
     * Fixes the nonce so that generateHash gives the same output on every run for the same other
     * data.
     */
    public void setTestNonce() {
        nonce = "66666";
    }

    /**
     * @return the content of the vaccination pass as a list of key-value pairs, in the declaration order of {@link Field}.
     */
    @NotNull
    public List<Map.Entry<String,String>> getFields() {
        return Arrays.stream(Field.values())
            .map(f ->
                new AbstractMap.SimpleEntry<>(f.getFieldName(), f.getContent(this).orElse(""))
            )
            .collect(Collectors.toList());
    }

    /**
     * Joins each field as "key":"value" with commas and no whitespace inside braces, for example
     * {"t":"","fn":"A",...}. The JSON is UTF-8 encoded and hashed with SHA-256, and the 32 digest
     * bytes become a 44-character Base64 string. Both the JSON and the hash are passed to
     * SignatureLogger before the hash is returned. Any change in field order, spacing or escaping
     * changes the hash.
     */
    @NotNull public String generateHash() {
        String content = getFields().stream().map(e -> jsonField(e.getKey(), e.getValue())).collect(Collectors.joining(","));
        String json = String.format("{%s}", content);
        SignatureLogger.logJSON(json);
        HashCode code = Hashing.sha256().hashBytes(json.getBytes(StandardCharsets.UTF_8));
        String hash = Base64.getEncoder().encodeToString(code.asBytes());
        SignatureLogger.logHash(hash);
        return hash;
    }

    /**
     * Each call wraps this same content with the given signer.
     */
    @NotNull public SignedVaccinationV1 withSigner(@NotNull Signer signer) {
        return new SignedVaccinationV1(this, signer);
    }

    /**
     * A null value becomes the JSON literal null without quotes, and the key is always quoted.
     */
    @NotNull private String jsonField(@NotNull String key, @Nullable String value) {
        if(value == null) {
            return String.format("%s:%s", quote(key), "null");
        } else {
            return String.format("%s:%s", quote(key), quote(value));
        }
    }

    @NotNull private String quote(@NotNull String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        sb.append(String.format("\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
            }
        }
        sb.append('"');
        return sb.toString();
    }

}
