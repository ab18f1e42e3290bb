/*
 * Builds a FHIR XML document for one vaccination by decoding a Base64 template resource and
 * replacing each $-prefixed placeholder with a value computed from the vaccination content. The
 * eight ID placeholders get UUIDs derived from the content's hash, so equal hashes give equal IDs.
 * All other placeholders take a content field, sometimes reformatted, and every value is
 * XML-escaped before insertion. Any failure, including a missing template, reaches the caller as
 * an ImpfZertException of type Unknown.
 */
package de.syvivik.impfzert.v1.model;

import com.google.common.hash.Hashing;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.common.utils.SignatureLogger;
import de.syvivik.impfzert.v1.model.BaseVaccinationContentV1.Field;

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

public class BaseVaccinationToMioConverterV1
{
	@NotNull private final static Logger log = LoggerFactory.getLogger(BaseVaccinationToMioConverterV1.class);
	/**
	 * Produces the compact date form used in $VACCINATION_DATE_TIME: four-digit year, two-digit
	 * month and two-digit day with no separators.
	 */
	@NotNull private final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Maps each template placeholder to the function that yields its text; the HashMap's iteration
	 * order does not matter because the converter sorts entries by key length before replacing.
	 */
	@SuppressWarnings("serial")
	private static final Map<String, Function<BaseVaccinationContentV1, String>> mapper = new HashMap<String, Function<BaseVaccinationContentV1, String>>()
	{{
		// The number passed sets how many MD4 rounds are applied, so the eight ID placeholders get
		// eight different UUIDs from one content hash.
		put("$DOCUMENT_ID", c -> generateDeterministicUUID(c, 1).toString());
		put("$PATIENT_ID", c -> generateDeterministicUUID(c, 2).toString());
		put("$VACCINATION_ADDON_ID", c -> generateDeterministicUUID(c, 3).toString());
		put("$PRACTITIONER_ID", c -> generateDeterministicUUID(c, 4).toString());
		put("$ORGANIZATION_ID", c -> generateDeterministicUUID(c, 5).toString());
		put("$PRACTITIONER_ROLE_ID", c -> generateDeterministicUUID(c, 6).toString());
		put("$VACCINATION_RECORD_ID", c -> generateDeterministicUUID(c, 7).toString());
		put("$VACCINATION_ID", c -> generateDeterministicUUID(c, 8).toString());

		put("$LANR", c -> c.getField(Field.PRACTITIONER_LANR));
		put("$PRACTITIONER_TITLE", c -> c.getField(Field.DOCTOR_TITLE));
		put("$PRACTITIONER_FIRSTNAME", c -> c.getField(Field.DOCTOR_FIRSTNAME));
		put("$PRACTITIONER_LASTNAME", c -> c.getField(Field.DOCTOR_LASTNAME));
		put("$PRACTITIONER_STREET", c -> c.getField(Field.DOCTOR_STREET));
		put("$PRACTITIONER_CITY", c -> c.getField(Field.DOCTOR_CITY));
		put("$PRACTITIONER_PLZ", c -> c.getField(Field.DOCTOR_PLZ));
		put("$PRACTITIONER_PHONE", c -> c.getField(Field.DOCTOR_PHONE));
		put("$PRACTITIONER_COUNTRY", c -> c.getField(Field.DOCTOR_COUNTRY));

		put("$PATIENT_REISEPASSNR", c -> c.getField(Field.PATIENT_PASSNUMBER));
		put("$PATIENT_TITLE", c -> c.getField(Field.PATIENT_TITLE));
		put("$PATIENT_FIRSTNAME", c -> c.getField(Field.PATIENT_FIRSTNAME));
		put("$PATIENT_LASTNAME", c -> c.getField(Field.PATIENT_LASTNAME));
		// Translates the one-letter sex code into a FHIR gender word; any code not listed becomes
		// an empty string.
		put("$PATIENT_GENDER", c -> switch (c.getField(Field.PATIENT_SEX))
		{
			case "m" -> "male";
			case "w" -> "female";
			case "u" -> "undetermined";
			case "0" -> "unknown";
			default -> "";
		});
		put("$PATIENT_BIRTHDAY", c -> c.getField(Field.PATIENT_BIRTHDAY));

		// The field must be an ISO yyyy-MM-dd date for LocalDate.parse; the result is that date in
		// yyyyMMdd form plus a fixed midnight UTC time part. A parse failure is wrapped by the
		// catch below.
		put("$VACCINATION_DATE_TIME", c -> LocalDate.parse(c.getField(Field.VACCINATION_DATE)).format(formatter) + "T000000.000Z");
		put("$VACCINATION_DATE", c -> c.getField(Field.VACCINATION_DATE));
		put("$VACCINE_ATC", c -> c.getField(Field.VACCINATION_ATC));
		put("$VACCINE_NAME", c -> c.getField(Field.VACCINE));
		put("$MANUFACTURER_NAME", c -> c.getField(Field.MARKETING_AUTHORIZATION_HOLDER));
		put("$CHARGE", c -> c.getField(Field.CHARGE));
		put("$DOSE_NR", c -> c.getField(Field.DOSE));
	}};

	@NotNull
	public static String generateMioForSingleVaccination(@NotNull final BaseVaccinationContentV1 unsignedContent)
	{
		log.info("Generate FHIR");
		// try-with-resources closes the template stream on every path.
		try (final InputStream inputStream = BaseVaccinationToMioConverterV1.class.getClassLoader().getResourceAsStream("content/mio_fhir_base64.txt"))
		{
			// getResourceAsStream returns null rather than throwing when the resource is absent.
			if (inputStream == null)
				throw new IllegalStateException("content/mio_fhir.xml not found");

			// The resource holds Base64 text, which is decoded to bytes and then read as UTF-8 to
			// get the XML template.
			String result = new String(
		  	Base64.getDecoder().decode(
		  		IOUtils.toString(inputStream, StandardCharsets.UTF_8)),
					StandardCharsets.UTF_8);
			// longest placeholders first, so that no placeholder is replaced inside a longer one
			for (final Map.Entry<String, Function<BaseVaccinationContentV1, String>> entry : mapper.entrySet().stream()
					.sorted((o1, o2) -> -Integer.compare(o1.getKey().length(), o2.getKey().length())).collect(Collectors.toList()))
			{
				final String placeholder = entry.getKey();
				// Escaping keeps characters such as < or & in field values from breaking the XML
				// structure.
				final String value = StringEscapeUtils.escapeXml11(entry.getValue().apply(unsignedContent));
				result = result.replace(placeholder, value);
			}
			SignatureLogger.logFhir(result);
			return result;
		}
		catch (final Throwable t)
		{
			// Catching Throwable means template, date-parsing and hashing errors all leave this
			// method as ImpfZertException.
			throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
		}
		finally
		{
			// Runs on both success and failure, so this message alone does not indicate success.
			log.info("Generated FHIR");
		}
	}

	@NotNull
	private static UUID generateDeterministicUUID(@NotNull final BaseVaccinationContentV1 content, final int n)
	{
		final String base = content.generateHash();
		try
		{
			// Hashes the content hash string with SHA-256 and then applies MD4 n times, e.g. n = 2
			// gives MD4(MD4(SHA-256(base))). The MD4 output is 16 bytes, exactly the length of a
			// UUID.
			byte[] hash = Hashing.sha256().hashBytes(base.getBytes(StandardCharsets.UTF_8)).asBytes();
			// If no installed provider supplies MD4, getInstance throws and the catch below wraps
			// the error.
			final MessageDigest md4 = MessageDigest.getInstance("MD4");
			for (int i = 0; i < n; ++i)
				hash = md4.digest(hash);
			// The 16 bytes are split 4-2-2-2-6 and hex-encoded, giving the 8-4-4-4-12 digit groups
			// that UUID.fromString expects.
			final String id1 = Hex.encodeHexString(Arrays.copyOfRange(hash, 0, 4));
			final String id2 = Hex.encodeHexString(Arrays.copyOfRange(hash, 4, 6));
			final String id3 = Hex.encodeHexString(Arrays.copyOfRange(hash, 6, 8));
			final String id4 = Hex.encodeHexString(Arrays.copyOfRange(hash, 8, 10));
			final String id5 = Hex.encodeHexString(Arrays.copyOfRange(hash, 10, 16));
			return UUID.fromString(String.format("%s-%s-%s-%s-%s", id1, id2, id3, id4, id5));
		}
		catch (final Throwable t)
		{
			throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
		}
	}
}
