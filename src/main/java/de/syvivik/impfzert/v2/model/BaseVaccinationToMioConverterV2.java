/*
 * Builds a FHIR XML document for one vaccination by filling placeholders in a Base64-encoded
 * template resource with values taken from a BaseVaccinationContentV2. Each placeholder has a
 * function in a static map. Most of them read a Field through getField, and the resource IDs are
 * derived from the content hash, so the same field texts always yield the same IDs. Any failure
 * while reading, decoding or filling the template surfaces as an ImpfZertException.
 */
package de.syvivik.impfzert.v2.model;

import com.google.common.hash.Hashing;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.v2.model.BaseVaccinationContentV2.Field;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseVaccinationToMioConverterV2 {
    @NotNull
    private static final Logger log = LoggerFactory.getLogger(BaseVaccinationToMioConverterV2.class);
    /**
     * Compact date pattern, used only to build the value for $VACCINATION_DATE_TIME.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Placeholder text in the template mapped to the function that computes its replacement.
     * Because values come through getField, any Field whose mapper returns "" fills its
     * placeholder with "".
     */
    private static final Map<String, Function<BaseVaccinationContentV2, String>> mapper = new HashMap<String, Function<BaseVaccinationContentV2, String>>() {
        {
            // The eight IDs differ only in the number of MD4 rounds, 1 to 8, so each resource gets
            // a distinct but repeatable UUID for the same content.
            put("$DOCUMENT_ID", (c) -> generateDeterministicUUID(c, 1).toString());
            put("$PATIENT_ID", (c) -> generateDeterministicUUID(c, 2).toString());
            put("$VACCINATION_ADDON_ID", (c) -> generateDeterministicUUID(c, 3).toString());
            put("$PRACTITIONER_ID", (c) -> generateDeterministicUUID(c, 4).toString());
            put("$ORGANIZATION_ID", (c) -> generateDeterministicUUID(c, 5).toString());
            put("$PRACTITIONER_ROLE_ID", (c) -> generateDeterministicUUID(c, 6).toString());
            put("$VACCINATION_RECORD_ID", (c) -> generateDeterministicUUID(c, 7).toString());
            put("$VACCINATION_ID", (c) -> generateDeterministicUUID(c, 8).toString());
            put("$LANR", (c) -> c.getField(Field.PRACTITIONER_LANR));
            put("$PRACTITIONER_TITLE", (c) -> c.getField(Field.DOCTOR_TITLE));
            put("$PRACTITIONER_FIRSTNAME", (c) -> c.getField(Field.DOCTOR_FIRSTNAME));
            put("$PRACTITIONER_LASTNAME", (c) -> c.getField(Field.DOCTOR_LASTNAME));
            put("$PRACTITIONER_STREET", (c) -> c.getField(Field.DOCTOR_STREET));
            put("$PRACTITIONER_CITY", (c) -> c.getField(Field.DOCTOR_CITY));
            put("$PRACTITIONER_PLZ", (c) -> c.getField(Field.DOCTOR_PLZ));
            put("$PRACTITIONER_PHONE", (c) -> c.getField(Field.DOCTOR_PHONE));
            put("$PRACTITIONER_COUNTRY", (c) -> c.getField(Field.DOCTOR_COUNTRY));
            put("$PATIENT_REISEPASSNR", (c) -> c.getField(Field.PATIENT_PASSNUMBER));
            put("$PATIENT_TITLE", (c) -> c.getField(Field.PATIENT_TITLE));
            put("$PATIENT_FIRSTNAME", (c) -> c.getField(Field.PATIENT_FIRSTNAME));
            put("$PATIENT_LASTNAME", (c) -> c.getField(Field.PATIENT_LASTNAME));
            // Reverses the one-letter sex codes written by BaseVaccinationContentV2. Any other
            // code, including an empty one, gives "".
            put("$PATIENT_GENDER", (c) -> {
                switch (c.getField(Field.PATIENT_SEX)) {
                    case "m":
                        return "male";
                    case "w":
                        return "female";
                    case "u":
                        return "undetermined";
                    case "0":
                        return "unknown";
                    default:
                        return "";
                }
            });
            put("$PATIENT_BIRTHDAY", (c) -> c.getField(Field.PATIENT_BIRTHDAY));
            // Re-parses the ISO date and appends a fixed midnight time. For example, "2021-06-01"
            // becomes "20210601T000000.000Z".
            put("$VACCINATION_DATE_TIME", (c) -> LocalDate.parse(c.getField(Field.VACCINATION_DATE), BaseVaccinationContentV2.formatter).format(formatter) + "T000000.000Z");
            put("$VACCINATION_DATE", (c) -> c.getField(Field.VACCINATION_DATE));
            put("$VACCINE_ATC", (c) -> c.getField(Field.VACCINATION_ATC));
            put("$VACCINE_NAME", (c) -> c.getField(Field.VACCINE));
            put("$MANUFACTURER_NAME", (c) -> c.getField(Field.MARKETING_AUTHORIZATION_HOLDER));
            put("$CHARGE", (c) -> c.getField(Field.CHARGE));
            put("$DOSE_NR", (c) -> c.getField(Field.DOSE));
        }
    };

    /**
     * Loads and decodes the template on every call, then replaces every occurrence of each
     * placeholder. Each ID placeholder recomputes the content hash, so one call logs several
     * hashes.
     */
    @NotNull
    public static String generateMioForSingleVaccination(@NotNull BaseVaccinationContentV2 unsignedContent) {
        log.info("Generate FHIR");
        try (final InputStream inputStream = BaseVaccinationToMioConverterV2.class.getClassLoader().getResourceAsStream("content/mio_fhir_base64.txt")) {
            if (inputStream == null) {
                throw new IllegalStateException("content/mio_fhir.xml not found");
            }
            // The resource holds Base64 text. It is decoded twice: first from UTF-8 text to bytes,
            // then from those bytes back to UTF-8 XML.
            String template = new String(Base64.getDecoder().decode(IOUtils.toString(inputStream, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

            // longest placeholders first, so that e.g. $VACCINATION_DATE_TIME is not hit by $VACCINATION_DATE
            for (Map.Entry<String, Function<BaseVaccinationContentV2, String>> entry : mapper.entrySet()
                    .stream()
                    .sorted((o1, o2) -> -Integer.compare(o1.getKey().length(), o2.getKey().length()))
                    .collect(Collectors.toList())) {
                String placeholder = entry.getKey();
                // Values are XML-escaped, so characters such as "&" or "<" in names cannot break
                // the document structure.
                String value = StringEscapeUtils.escapeXml11(entry.getValue().apply(unsignedContent));
                template = template.replace(placeholder, value);
            }

            SignatureLogger.logFhir(template);
            return template;
        } catch (Throwable t) {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
        } finally {
            log.info("Generated FHIR");
        }
    }

    /**
     * Derives a UUID from the content: SHA-256 of the Base64 hash string, then n rounds of MD4,
     * each hashing the previous digest. The first 16 bytes of the final 16-byte MD4 digest are
     * laid out as a UUID.
     */
    @NotNull
    private static UUID generateDeterministicUUID(@NotNull BaseVaccinationContentV2 content, int n) {
        final String base = content.generateHash();
        try {
            byte[] hash = Hashing.sha256().hashBytes(base.getBytes(StandardCharsets.UTF_8)).asBytes();
            final MessageDigest md4 = MessageDigest.getInstance("MD4");
            for (int i = 0; i < n; ++i) {
                hash = md4.digest(hash);
            }
            // Splits the 16 bytes into groups of 4, 2, 2, 2 and 6, which give the 8-4-4-4-12 hex
            // digits that UUID.fromString expects. The version and variant bits are whatever the
            // digest contains.
            final String part1 = Hex.encodeHexString(Arrays.copyOfRange(hash, 0, 4));
            final String part2 = Hex.encodeHexString(Arrays.copyOfRange(hash, 4, 6));
            final String part3 = Hex.encodeHexString(Arrays.copyOfRange(hash, 6, 8));
            final String part4 = Hex.encodeHexString(Arrays.copyOfRange(hash, 8, 10));
            final String part5 = Hex.encodeHexString(Arrays.copyOfRange(hash, 10, 16));
            return UUID.fromString(String.format("%s-%s-%s-%s-%s", part1, part2, part3, part4, part5));
        } catch (Throwable t) {
            throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
        }
    }
}
