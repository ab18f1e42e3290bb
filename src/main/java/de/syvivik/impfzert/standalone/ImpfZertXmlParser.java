/*
 * Turns a DOM element with flat, uniquely named child tags into certificate data, a connector
 * configuration or a service configuration. Each public parse method reads its fields through
 * findXmlElementValue. That helper takes the first element with a given tag anywhere below the
 * root, so the tag names are the whole input contract. The certification parsers build employee,
 * operating site and patient first, then branch on the impfcerttype value. Missing required tags
 * raise XMLParseException, while malformed dates, numbers or UUIDs surface as the runtime
 * exceptions of the java.time, Integer and UUID parsers.
 */
package de.syvivik.impfzert.standalone;

import com.google.common.base.Strings;

import de.syvivik.impfzert.api.VaccinationInfo;
import de.syvivik.impfzert.eu.EuImpfZertConfiguration;
import de.syvivik.impfzert.eu.json.CertificationData;
import de.syvivik.impfzert.eu.json.RecoveryData;
import de.syvivik.impfzert.eu.json.TestResultData;
import de.syvivik.impfzert.model.ImpfZertDose;
import de.syvivik.impfzert.model.ImpfZertEmployee;
import de.syvivik.impfzert.model.ImpfZertGender;
import de.syvivik.impfzert.model.ImpfZertOperatingSite;
import de.syvivik.impfzert.model.ImpfZertPatient;
import de.syvivik.impfzert.model.ImpfZertVaccination;
import de.syvivik.impfzert.model.ImpfZertVaccine;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.management.modelmbean.XMLParseException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImpfZertXmlParser {
    /**
     * Builds a VaccinationInfo only for certificate types outside the three IBM_ cases, which
     * yield empty. Employee, site and patient are read before the type check, so a missing
     * required tag or birth date throws even when the result would be empty.
     * CertificateType.valueOf throws IllegalArgumentException when impfcerttype is absent (read as
     * an empty string) or is not an exact constant name.
     */
    @NotNull
    public static Optional<VaccinationInfo> parseZollsoftCertificationData(@NotNull final Element root) throws XMLParseException {
        final ImpfZertEmployee employee = createEmployee(root);
        final ImpfZertOperatingSite operatingSite = createOperatingSite(root);
        final ImpfZertPatient patient = createPatient(root);
        CertificateType type = CertificateType.valueOf(findXmlElementValue(root, "impfcerttype", true));
        switch (type) {
            case IBM_VACCINATION:
            case IBM_RECOVERY:
            case IBM_TEST:
                return Optional.empty();
        }
        // Any type not listed in the switch above reaches this point and is treated as a
        // vaccination record.
        final List<ImpfZertVaccination> list = createVaccinations(root);

        final VaccinationInfo vaccinationInfo = new VaccinationInfo(patient, employee, operatingSite, list, null, true);
        return Optional.of(vaccinationInfo);
    }

    /**
     * All four tags are read as optional, so a missing one becomes an empty string and the method
     * returns empty instead of throwing. A configuration is returned only when all four are
     * non-empty. A value made only of spaces counts as present, since isEmpty does not trim.
     */
    @NotNull
    public static Optional<EuImpfZertConfiguration> parseIBMConfiguration(@NotNull final Element root) throws XMLParseException {
        final String serverUrl = findXmlElementValue(root, "ibmserverurl", true);
        final String realm = findXmlElementValue(root, "ibmrealm", true);
        final String clientId = findXmlElementValue(root, "ibmclientid", true);
        final String issuerUrl = findXmlElementValue(root, "ibmissuerurl", true);

        if (serverUrl.isEmpty() || realm.isEmpty() || clientId.isEmpty() || issuerUrl.isEmpty()) {
            return Optional.empty();
        }

        // The anonymous implementation captures the four strings, so the returned configuration is
        // fixed at parse time.
        return Optional.of(new EuImpfZertConfiguration() {
            @Override
            @NotNull
            public String getServerUrl() {
                return serverUrl;
            }

            @Override
            @NotNull
            public String getRealm() {
                return realm;
            }

            @Override
            @NotNull
            public String getClientId() {
                return clientId;
            }

            @Override
            @NotNull
            public String getIssuerUrl() {
                return issuerUrl;
            }
        });
    }

    /**
     * Dispatches on impfcerttype. The vaccination case wraps a VaccinationInfo built the same way
     * as in parseZollsoftCertificationData. The recovery and test cases read their own tag groups
     * and reuse the operating site's BSNR, and for tests also its name. Any other constant falls
     * through to an empty result.
     */
    @NotNull
    public static Optional<CertificationData> parseIBMCertificationData(@NotNull final Element root) throws XMLParseException {
        final ImpfZertEmployee employee = createEmployee(root);
        final ImpfZertOperatingSite operatingSite = createOperatingSite(root);
        final ImpfZertPatient patient = createPatient(root);
        final CertificateType type = CertificateType.valueOf(findXmlElementValue(root, "impfcerttype", true));

        switch (type) {
            case IBM_VACCINATION:
                final List<ImpfZertVaccination> list = createVaccinations(root);
                final VaccinationInfo vaccinationInfo = new VaccinationInfo(patient, employee, operatingSite, list, null, true);

                return Optional.of(CertificationData.forVaccinationCertificate(vaccinationInfo));
            case IBM_RECOVERY:
                final RecoveryData recoveryData = createRecoveryData(root, operatingSite);

                return Optional.of(CertificationData.forRecoveryCertificate(patient, recoveryData));
            case IBM_TEST:
                final TestResultData testResultData = createTestResultData(root, operatingSite);

                return Optional.of(CertificationData.forTestCertificate(patient, testResultData));
        }

        return Optional.empty();
    }

    /**
     * The URL, mandantid, clientid and workplaceid tags are required, and the rest become empty
     * strings when missing. A bad konnektor-url throws MalformedURLException. servercert is passed
     * before clientcert, matching the constructor's parameter order.
     */
    @NotNull
    public static TiConnectorConfigurationStandalone parseTiConfiguration(@NotNull final Element root) throws MalformedURLException, XMLParseException {
        return new TiConnectorConfigurationStandalone(
                new URL(findXmlElementValue(root, "konnektor-url", false)),
                findXmlElementValue(root, "mandantid", false),
                findXmlElementValue(root, "clientid", false),
                findXmlElementValue(root, "workplaceid", false),
                findXmlElementValue(root, "userid", true),
                findXmlElementValue(root, "servercert", true),
                findXmlElementValue(root, "clientcert", true),
                findXmlElementValue(root, "clientpwd", true),
                findXmlElementValue(root, "clientprivatekeypwd", true),
                findXmlElementValue(root, "iccsn", true));
    }

    /**
     * Only alanr is required, and the remaining address and contact tags default to empty strings.
     */
    @NotNull
    private static ImpfZertEmployee createEmployee(@NotNull final Element root) throws XMLParseException {
        return new ImpfZertEmployee(
                true,
                findXmlElementValue(root, "alanr", false),
                findXmlElementValue(root, "bstr", true),
                findXmlElementValue(root, "bort", true),
                findXmlElementValue(root, "bplz", true),
                findXmlElementValue(root, "atel", true),
                findXmlElementValue(root, "atit", true)
        );
    }

    /**
     * Both the BSNR and the site name are required tags.
     */
    @NotNull
    private static ImpfZertOperatingSite createOperatingSite(@NotNull final Element root) throws XMLParseException {
        return new ImpfZertOperatingSite(
                findXmlElementValue(root, "bbsnr", false),
                findXmlElementValue(root, "bname", false)
        );
    }

    /**
     * A missing pgeb tag throws the generic missing-value exception. The explicit check catches a
     * tag that is present but empty, such as <pgeb/>. The value must be an ISO date like
     * 1980-05-17.
     */
    @NotNull
    private static ImpfZertPatient createPatient(@NotNull final Element root) throws XMLParseException {
        final String geb = findXmlElementValue(root, "pgeb", false);

        if (Strings.isNullOrEmpty(geb)) {
            throw new XMLParseException("Geburstag ist ein Pflichtfeld");
        }
        return new ImpfZertPatient(
                findXmlElementValue(root, "ptit", true),
                findXmlElementValue(root, "pvn", false),
                findXmlElementValue(root, "pnn", false),
                LocalDate.parse(geb),
                findXmlElementValue(root, "psex", false).toLowerCase().equals("m") ? ImpfZertGender.MALE : ImpfZertGender.FEMALE,
                false
        );
    }

    /**
     * Returns one or two vaccinations; vid must be a UUID string and vdate an ISO date.
     */
    @NotNull
    private static List<ImpfZertVaccination> createVaccinations(@NotNull final Element root) throws XMLParseException {
        final List<ImpfZertVaccination> ret = new ArrayList<>();
        final ImpfZertVaccine vaccine = new ImpfZertVaccine(
                UUID.fromString(findXmlElementValue(root, "vid", false)),
                findXmlElementValue(root, "vname", false),
                null
        );
        final String dose = findXmlElementValue(root, "vdose", true);
        final String totalDoses = findXmlElementValue(root, "vtotaldoses", true);

        // Both dose tags must be filled for this branch; for example, vdose 2 and vtotaldoses 2
        // give ImpfZertDose(2, 2), and the v2* tags are then ignored. If only one of the two is
        // filled, control goes to the plain branch and the filled value is dropped. Non-numeric
        // text throws NumberFormatException.
        if (!dose.isEmpty() && !totalDoses.isEmpty()) {
            final ImpfZertDose impfZertDose = new ImpfZertDose(Integer.parseInt(dose),
                    Integer.parseInt(totalDoses));
            final ImpfZertVaccination vaccination1 = ImpfZertVaccination.createWithDose(
                    vaccine,
                    LocalDate.parse(findXmlElementValue(root, "vdate", false)),
                    findXmlElementValue(root, "vcharge", false),
                    impfZertDose
            );
            ret.add(vaccination1);
        } else {
            final ImpfZertVaccination vaccination1 = ImpfZertVaccination.create(vaccine,
                    LocalDate.parse(findXmlElementValue(root, "vdate", false)),
                    findXmlElementValue(root, "vcharge", false)
            );
            ret.add(vaccination1);

            // v2name is read as optional only to decide whether a second vaccination exists. Once
            // it is non-empty, v2id, v2date and v2charge become required.
            if (findXmlElementValue(root, "v2name", true).length() > 0) {
                final ImpfZertVaccine vaccine2 = new ImpfZertVaccine(
                        UUID.fromString(findXmlElementValue(root, "v2id", false)),
                        findXmlElementValue(root, "v2name", false),
                        null);
                final ImpfZertVaccination vaccination2 = ImpfZertVaccination.create(vaccine2,
                        LocalDate.parse(findXmlElementValue(root, "v2date", false)),
                        findXmlElementValue(root, "v2charge", false)
                );
                ret.add(vaccination2);
            }
        }
        return ret;
    }

    /**
     * All three dates are required ISO dates, and the BSNR comes from the bbsnr tag through the
     * operating site.
     */
    @NotNull
    private static RecoveryData createRecoveryData(@NotNull final Element root,
                                                   @NotNull final ImpfZertOperatingSite operatingSite) throws XMLParseException {
        return new RecoveryData(
                LocalDate.parse(findXmlElementValue(root, "rfirstpositiv", false)),
                LocalDate.parse(findXmlElementValue(root, "rvalidfrom", false)),
                LocalDate.parse(findXmlElementValue(root, "rvaliduntil", false)),
                operatingSite.getBsnr()
        );
    }

    /**
     * Sample and result times go through LocalDateTime.parse and need ISO form like
     * 2021-06-01T10:15:30. tpositive is true only for the text true in any letter case; any other
     * text gives false.
     */
    @NotNull
    private static TestResultData createTestResultData(@NotNull final Element root,
                                                       @NotNull final ImpfZertOperatingSite operatingSite) throws XMLParseException {
        return new TestResultData(
                findXmlElementValue(root, "ttype", false),
                findXmlElementValue(root, "tname", false),
                findXmlElementValue(root, "tmanufacturer", false),
                LocalDateTime.parse(findXmlElementValue(root, "tsampletime", false)),
                LocalDateTime.parse(findXmlElementValue(root, "tresulttime", false)),
                operatingSite.getName(),
                Boolean.parseBoolean(findXmlElementValue(root, "tpositive", false)),
                operatingSite.getBsnr()
        );
    }

    /**
     * Searches all descendants in document order, not only direct children, and returns the
     * concatenated text of the first match; later duplicates are ignored. A present but empty tag
     * yields an empty string even when required, so callers that need content check for it
     * themselves. An absent tag gives an empty string when optional and an XMLParseException
     * otherwise.
     */
    @NotNull
    private static String findXmlElementValue(@NotNull final Element parent, @NotNull final String name, boolean optional) throws XMLParseException {
        final NodeList nList = parent.getElementsByTagName(name);

        for (int temp = 0; temp < nList.getLength(); ++temp) {
            final Node nNode = nList.item(temp);

            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                return nNode.getTextContent();
            }
        }

        if (optional) {
            return "";
        }

        throw new XMLParseException("Der Wert für '" + name + "' wurde nicht übergeben.");
    }
}
