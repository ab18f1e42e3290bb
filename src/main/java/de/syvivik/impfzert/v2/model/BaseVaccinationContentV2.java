/*
 * Holds the data of one vaccination certificate and turns it into a fixed list of short-coded text
 * fields, a SHA-256 hash and an ImpfZertCertifiedVaccination. An instance is built either from a
 * map keyed by the Field codes or from a VaccinationInfo plus issuer and UVCI. The Field enum
 * decides what text each code carries. getFields, getField and generateHash all read through it,
 * so the field list, the hash and the converter's output change together whenever a mapper or the
 * enum order changes. Instances are read-only except for the nonce.
 */
package de.syvivik.impfzert.v2.model;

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

/**
 * A single vaccination
 */
public class BaseVaccinationContentV2 {
    /**
     * Pattern for ISO year-month-day text such as "2021-06-01". The map constructor parses its
     * date entries with it and Field formats dates with it. The converter parses VACCINATION_DATE
     * back with this same formatter, so changing the pattern changes the field text, the hash and
     * the FHIR output together.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    @Nullable
    private final String title;
    @NotNull
    private final String firstname;
    @NotNull
    private final String lastname;
    @NotNull
    private final LocalDate birthday;
    @Nullable
    private final String passNumber;
    @NotNull
    private String nonce;
    @NotNull
    private final String disease = "Sars-Cov-2";
    @NotNull
    private final String vaccine = "J07BX03 covid-19 vaccines";
    @NotNull
    private final String charge;
    @NotNull
    private final String productName;
    @NotNull
    private final String marketingAuthorizationHolder;
    @Nullable
    private final String dose;
    @NotNull
    private final LocalDate vaccinationDate;
    @NotNull
    private final String atc;
    @NotNull
    private final String entityIdentification = "zollsoft";
    @NotNull
    private final String country = "";
    @NotNull
    private final String UVCI;
    @NotNull
    private final String certificateIssuer;
    @NotNull
    private final LocalDate certificateValidFrom;
    @Nullable
    private final LocalDate certificateValidTo;
    private final String schemaVersion;
    @NotNull
    private final String practitionerTitle;
    @NotNull
    private final String practitionerFirstname;
    @NotNull
    private final String practitionerLastname;
    @NotNull
    private final String practitionerStreet;
    @NotNull
    private final String practitionerCity;
    @NotNull
    private final String practitionerPlz;
    @NotNull
    private final String practitionerPhone;
    @NotNull
    private final String practitionerCountry;
    @Nullable
    private final String practitionerLanr;

    @NotNull
    private final String sex;

    @NotNull
    private final String identificationType = "2";

    /**
     * Reads each value from the map under its Field code, so a map produced from getFields
     * round-trips the fields that Field maps to real values. Keys whose mapper only returns a
     * constant come back as that constant, for example an empty practitioner name.
     */
    public BaseVaccinationContentV2(@NotNull Map<String, String> params) {
        this.nonce = RandomStringUtils.randomAlphanumeric(8);
        title = params.get(Field.PATIENT_TITLE.code);
        firstname = params.get(Field.PATIENT_FIRSTNAME.code);
        lastname = params.get(Field.PATIENT_LASTNAME.code);
        // Birthday, vaccination date and valid-from are required: a missing or malformed entry
        // makes the parse throw, so no instance is created.
        birthday = LocalDate.from(formatter.parse(params.get(Field.PATIENT_BIRTHDAY.code)));
        passNumber = params.get(Field.PATIENT_PASSNUMBER.code);
        sex = params.get(Field.PATIENT_SEX.code);
        productName = params.get(Field.PRODUCT_NAME.code);
        nonce = params.get(Field.NONCE.code);
        atc = params.get(Field.VACCINATION_ATC.code);
        charge = params.get(Field.CHARGE.code);
        marketingAuthorizationHolder = params.get(Field.MARKETING_AUTHORIZATION_HOLDER.code);
        dose = params.get(Field.DOSE.code);
        this.vaccinationDate = LocalDate.from(formatter.parse(params.get(Field.VACCINATION_DATE.code)));
        this.practitionerLanr = params.get(Field.PRACTITIONER_LANR.code);
        this.practitionerStreet = params.get(Field.DOCTOR_STREET.code);
        this.practitionerCity = params.get(Field.DOCTOR_CITY.code);
        this.practitionerPlz = params.get(Field.DOCTOR_PLZ.code);
        this.practitionerCountry = params.get(Field.DOCTOR_COUNTRY.code);
        this.practitionerFirstname = params.get(Field.DOCTOR_FIRSTNAME.code);
        this.practitionerLastname = params.get(Field.DOCTOR_LASTNAME.code);
        this.practitionerPhone = params.get(Field.DOCTOR_PHONE.code);
        this.practitionerTitle = params.get(Field.DOCTOR_TITLE.code);
        this.UVCI = params.get(Field.UVCI.code);

        certificateValidFrom = LocalDate.from(formatter.parse(params.get(Field.CERTIFICATE_VALID_FROM.code)));
        final String validTo = params.get(Field.CERTIFICATE_VALID_TO.code);
        // An absent or empty valid-to entry both give a null end date, which Field later writes
        // out as "".
        if (validTo != null && !validTo.isEmpty()) {
            certificateValidTo = LocalDate.from(formatter.parse(params.get(Field.CERTIFICATE_VALID_TO.code)));
        } else {
            certificateValidTo = null;
        }
        certificateIssuer = params.get(Field.CERTIFICATE_ISSUER.code);
        schemaVersion = params.get(Field.CERTIFICATE_SCHEMA_VERSION.code);
    }

    /**
     * Describes only the most recent vaccination in vaccinationInfo. The total number of
     * vaccinations is used solely to choose the dose text. Practitioner names and title are left
     * empty, the country is fixed to "DE" and the schema version to "1.0.0".
     */
    public BaseVaccinationContentV2(@NotNull VaccinationInfo vaccinationInfo, @NotNull String certificateIssuer, @NotNull String uvci) {
        nonce = RandomStringUtils.randomAlphanumeric(8);
        // Picks the vaccination with the greatest date. An empty list raises ImpfZertException of
        // type IllegalArgument instead of building an incomplete certificate.
        final ImpfZertVaccination vaccination = vaccinationInfo.getVaccinations().stream().max(Comparator.comparing(ImpfZertVaccination::getVaccinationDate)).orElseThrow(() -> new ImpfZertException(ImpfZertException.Type.IllegalArgument, "no vaccination given", null));
        final ImpfZertEmployee doctor = vaccinationInfo.getEmployee();
        final ImpfZertPatient patient = vaccinationInfo.getPatient();
        title = patient.getTitle().orElse(null);
        firstname = patient.getFirstname();
        lastname = patient.getLastname();
        birthday = patient.getBirthday();
        passNumber = "";
        // Gender becomes a one-letter code that the converter maps back: MALE "m", FEMALE "w",
        // UNDETERMINED "u", any other value "0".
        switch (patient.getGender()) {
            case MALE:
                sex = "m";
                break;
            case FEMALE:
                sex = "w";
                break;
            case UNDETERMINED:
                sex = "u";
                break;
            default:
                sex = "0";
                break;
        }
        final ImpfZertVaccine vaccine = vaccination.getVaccine();
        productName = vaccine.getName();
        // If the vaccine has no ATC code, a COVID vaccine falls back to "J07BX03" and any other
        // vaccine to "", so atc is never null here.
        String vaccineAtc = vaccine.getAtc().orElse(null);
        if (vaccineAtc == null) {
            if (vaccine.isCovidVaccine()) {
                vaccineAtc = "J07BX03";
            } else {
                vaccineAtc = "";
            }
        }
        atc = vaccineAtc;
        charge = vaccination.getCharge();
        final KnownVaccine knownVaccine = KnownVaccine.findById(vaccine.getIdentifier());
        // Looks up the manufacturer through KnownVaccine by the vaccine's identifier and uses
        // "unbekannt" when none is known. toCertifiedVaccination later matches on this text.
        marketingAuthorizationHolder = knownVaccine.getManufacturerName().orElse("unbekannt");
        // Dose follows from the count alone. Two or three vaccinations give "2 of 2". A single
        // Janssen shot gives "1 of 1", and any other single shot gives "1 of 2".
        if (vaccinationInfo.getVaccinations().size() > 1) {
            dose = "2 of 2";
        } else {
            if (vaccine.getIdentifier().equals(KnownVaccine.COVID_JANSSEN.getIdentifier())) {
                dose = "1 of 1";
            } else {
                dose = "1 of 2";
            }
        }
        vaccinationDate = vaccination.getVaccinationDate();
        practitionerLanr = doctor.getLanr().orElse(null);
        practitionerStreet = doctor.getAddressLine1();
        practitionerCity = doctor.getCity();
        practitionerPlz = doctor.getPostalCode();
        practitionerCountry = "DE";
        this.practitionerFirstname = "";
        this.practitionerLastname = "";
        this.practitionerPhone = doctor.getPhone().orElse("");
        this.practitionerTitle = "";
        this.UVCI = uvci;

        // Validity starts on the vaccination date and has no end date.
        certificateValidFrom = vaccination.getVaccinationDate();
        certificateValidTo = null;
        this.certificateIssuer = certificateIssuer;
        schemaVersion = "1.0.0";
    }

    /**
     * Maps the manufacturer text back to a KnownVaccine identifier by lower-case substring match,
     * tried in a fixed order. For example, "BioNTech Manufacturing GmbH" becomes "biontech
     * manufacturing gmbh" and matches the third test. A text containing both "moderna" and
     * "biontech" would resolve to Moderna. Null dose and LANR become "".
     */
    @NotNull
    public ImpfZertCertifiedVaccination toCertifiedVaccination() {
        final UUID vaccineId;
        if (marketingAuthorizationHolder.toLowerCase().contains("astrazeneca")) {
            vaccineId = KnownVaccine.COVID_ASTRAZENECA.getIdentifier();
        } else if (marketingAuthorizationHolder.toLowerCase().contains("moderna")) {
            vaccineId = KnownVaccine.COVID_MODERNA.getIdentifier();
        } else if (marketingAuthorizationHolder.toLowerCase().contains("biontech")) {
            vaccineId = KnownVaccine.COVID_BIONTECH.getIdentifier();
        } else if (marketingAuthorizationHolder.toLowerCase().contains("johnson")) {
            vaccineId = KnownVaccine.COVID_JANSSEN.getIdentifier();
        } else if (atc.equals("J07BX03")) {
            vaccineId = KnownVaccine.COVID_UNBEKANNT.getIdentifier();
        } else {
            // With neither a manufacturer match nor the COVID ATC code, a fresh random UUID is
            // used, so repeated calls on the same instance return different identifiers.
            vaccineId = UUID.randomUUID();
        }
        return new ImpfZertCertifiedVaccination(
                firstname,
                lastname,
                birthday,
                vaccineId,
                charge,
                dose != null ? dose : "",
                vaccinationDate,
                practitionerFirstname,
                practitionerLastname,
                practitionerTitle,
                practitionerLanr != null ? practitionerLanr : ""
        );
    }

    public void setTestNonce() {
        this.nonce = "66666";
    }

    /**
     * One entry per output field: a short code plus a function that produces its text from an
     * instance. Declaration order is the order of getFields and therefore of the hashed JSON, so
     * reordering, adding or removing constants changes every hash and every derived ID.
     */
    public enum Field {
        PATIENT_TITLE("t", (c) -> c.title),
        PATIENT_FIRSTNAME("fn", (c) -> c.firstname),
        PATIENT_LASTNAME("ln", (c) -> c.lastname),
        PATIENT_BIRTHDAY("b", (c) -> formatter.format(c.birthday)),
        PATIENT_SEX("s", (c) -> c.sex),
        /**
         * Mappers like this one return a constant regardless of the stored fields. Whatever the
         * constructors stored for such a code never reaches getFields, generateHash or the
         * converter.
         */
        IDENTIFICATION_TYPE("it", (c) -> ""),
        PATIENT_PASSNUMBER("rp", (c) -> ""),
        NONCE("r", (c) -> ""),
        DOCTOR_TITLE("pt", (c) -> ""),
        DOCTOR_FIRSTNAME("pv", (c) -> ""),
        DOCTOR_LASTNAME("pn", (c) -> ""),
        DOCTOR_STREET("ps", (c) -> ""),
        DOCTOR_CITY("pc", (c) -> ""),
        DOCTOR_PLZ("pp", (c) -> ""),
        DOCTOR_PHONE("ptf", (c) -> ""),
        DOCTOR_COUNTRY("pco", (c) -> ""),
        DISEASE("vt", (c) -> "Sars-Cov-2"),
        VACCINE("v", (c) -> "J07BX03 covid-19 vaccines"),
        CHARGE("c", (c) -> c.charge),
        PRODUCT_NAME("vp", (c) -> c.productName),
        MARKETING_AUTHORIZATION_HOLDER("vm", (c) -> c.marketingAuthorizationHolder),
        DOSE("vn", (c) -> c.dose),
        VACCINATION_DATE("vd", (c) -> formatter.format(c.vaccinationDate)),
        ENTITY_IDENTIFICATION("vi", (c) -> ""),
        PRACTITIONER_LANR("vid", (c) -> ""),
        VACCINATION_COUNTRY("vc", (c) -> ""),
        VACCINATION_ATC("atc", (c) -> c.atc),
        UVCI("uvci", (c) -> c.UVCI),
        CERTIFICATE_ISSUER("ci", (c) -> c.certificateIssuer),
        CERTIFICATE_VALID_FROM("cvf", (c) -> c.certificateValidFrom.format(formatter)),
        /**
         * A null end date is written as "", the same text the map constructor treats as "no end
         * date".
         */
        CERTIFICATE_VALID_TO("cvu", (c) -> c.certificateValidTo != null ? c.certificateValidTo.format(formatter) : ""),
        CERTIFICATE_SCHEMA_VERSION("cs", (c) -> "");

        @NotNull
        private final String code;
        @NotNull
        private final Function<BaseVaccinationContentV2, String> mapper;

        Field(@NotNull String code, @NotNull Function<BaseVaccinationContentV2, String> mapper) {
            this.code = code;
            this.mapper = mapper;
        }

        @NotNull
        public String getFieldName() {
            return code;
        }

        @NotNull
        public Optional<String> getContent(@NotNull BaseVaccinationContentV2 unsignedContent) {
            return Optional.ofNullable(mapper.apply(unsignedContent));
        }
    }

    /**
     * Rebuilds the whole field list on every call and scans it for the code. Because every Field
     * appears in that list, the "" fallback only shows up when the mapper itself yields null.
     */
    @NotNull
    public String getField(@NotNull Field field) {
        return getFields().stream()
                .filter(e -> e.getKey().equals(field.getFieldName()))
                .findAny()
                .map(Map.Entry::getValue)
                .orElse("");
    }

    @NotNull
    public LocalDate getVaccinationDate() {
        return vaccinationDate;
    }

    /**
     * Produces one entry per Field constant in declaration order, with null mapper results
     * replaced by "". The list therefore always has as many entries as Field has constants.
     */
    @NotNull
    public List<Map.Entry<String, String>> getFields() {
        return Arrays.stream(Field.values())
                .map(f -> new AbstractMap.SimpleEntry<>(f.getFieldName(), f.getContent(this).orElse("")))
                .collect(Collectors.toList());
    }

    /**
     * Joins the fields into a JSON-like object in Field order, for example
     * {"t":"","fn":"Max",...}, hashes its UTF-8 bytes with SHA-256 and returns the 32-byte digest
     * as 44 Base64 characters. Both the JSON text and the hash are passed to SignatureLogger.
     * Equal field texts always give equal hashes, which the converter's derived IDs rely on.
     */
    @NotNull
    public String generateHash() {
        final String content = getFields()
                .stream()
                .map(e -> jsonField(e.getKey(), e.getValue()))
                .collect(Collectors.joining(","));
        final String json = String.format("{%s}", content);
        SignatureLogger.logJSON(json);
        final HashCode code = Hashing.sha256().hashBytes(json.getBytes(StandardCharsets.UTF_8));
        final String hash = Base64.getEncoder().encodeToString(code.asBytes());
        SignatureLogger.logHash(hash);
        return hash;
    }

    @NotNull
    public SignedVaccinationV2 withSigner(@NotNull Signer signer) {
        return new SignedVaccinationV2(this, signer);
    }

    @NotNull
    private String jsonField(@NotNull String key, @Nullable String value) {
        // Writes an unquoted null for a missing value. Values coming from getFields are never
        // null, so generateHash only ever produces quoted values.
        if (value == null) {
            return String.format("%s:%s", quote(key), "null");
        }
        return String.format("%s:%s", quote(key), quote(value));
    }

    /**
     * Wraps the text in double quotes as it stands, without escaping, so the hashed text contains
     * each value's exact characters.
     */
    @NotNull
    private String quote(@NotNull String s) {
        return "\"" + s + "\"";
    }
}
