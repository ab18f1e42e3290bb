/*
 * Keeps root CA certificates keyed by subject DN and finds the root whose subject matches a
 * certificate's issuer DN. The map is filled at construction from an embedded PEM test
 * certificate, when test mode is on, and then from files found under the "roots" resource
 * location. Load errors are logged, never thrown, and an empty map triggers another load on the
 * next lookup.
 */
package de.syvivik.impfzert.common;

import de.impfsoft.ticonnector.utils.ResourceEnumerator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

public class KnownRoots {

    /**
     * PEM text parsed only when isWithTest is true.
     */
    private static final String testTICert =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIESjCCAzKgAwIBAgIE8LTzJDANBgkqhkiG9w0BAQsFADCBhzEjMCEGA1UEAwwa\n" +
                    "Qy5FSEVYLkhVTUFOLUNBMSBURVNULU9OTFkxNTAzBgNVBAsMLGVIZWFsdGhFeHBl\n" +
                    "cnRzLUNBIGRlciBUZWxlbWF0aWtpbmZyYXN0cnVrdHVyMRwwGgYDVQQKDBNlSGVh\n" +
                    "bHRoRXhwZXJ0cyBHbWJIMQswCQYDVQQGEwJERTAeFw0yMDEyMDgwODEyNDFaFw0y\n" +
                    "MzEyMDgwODEyNDFaMIGHMSMwIQYDVQQDDBpDLkVIRVguSFVNQU4tQ0ExIFRFU1Qt\n" +
                    "T05MWTE1MDMGA1UECwwsZUhlYWx0aEV4cGVydHMtQ0EgZGVyIFRlbGVtYXRpa2lu\n" +
                    "ZnJhc3RydWt0dXIxHDAaBgNVBAoME2VIZWFsdGhFeHBlcnRzIEdtYkgxCzAJBgNV\n" +
                    "BAYTAkRFMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtIqXjJfkRon8\n" +
                    "hJURV7rTssTkqQUlXh+SDys3XPUIrV4MQPS45LmITBaV4FxWSfAI6mu9+JFVnI1X\n" +
                    "+2uAkJONML4tL4eqUEgkfwF5IeYilSho1C9iZLZV+URCRqkL7Iy/mdutbBHrQWFs\n" +
                    "ijVKl2KOLvYYRq5IhcFmuWes46K/5luqJ4qYPcRSQWA6nebvq5QW8SQ4/0FME96d\n" +
                    "Wd4HBzH/six4RGMymBRfamWsfDfG7iewdFUCGARVFSkUQGjgYtkH2tyvBfX4SwNE\n" +
                    "l+dzDkdzOGscOPUrHHlcH9CD12LDrw+KtNZbnI1U6dT2E+gZ/4++p4nBrlwaBtCP\n" +
                    "Di4WgS1OLQIDAQABo4G7MIG4MB8GA1UdIwQYMBaAFMKbl+gWHGcLveQmfz+kNTAt\n" +
                    "tP0tMB0GA1UdDgQWBBTCm5foFhxnC73kJn8/pDUwLbT9LTASBgNVHRMBAf8ECDAG\n" +
                    "AQH/AgEAMA4GA1UdDwEB/wQEAwIBBjBSBggrBgEFBQcBAQRGMEQwQgYIKwYBBQUH\n" +
                    "MAGGNmh0dHA6Ly9vY3NwLmVoZXguZGU6MjU2MC9lamJjYS9wcml2YXRlL3dlYi9z\n" +
                    "dGF0dXMvb2NzcDANBgkqhkiG9w0BAQsFAAOCAQEAlzvGIqqpCsNtpdwInK4hAIPw\n" +
                    "YoZY6Ar0Q67u/Xq9ffn/SoqQLO6r8MCUYR2kxhgRMV40kweX/uaOI8rh4SbLtmoH\n" +
                    "D7UCCUjgrHL3R9TM4WjQJ8QBBcEusv4hRwuNNyKsJDVcwedIXuoQV5XmLse0qEEr\n" +
                    "vDGJgGRe97m0Uf95hdpRVRepfQSlaK6tI5pYvKGMIJAmXn0oUOHX7yYhqN+1KDhp\n" +
                    "ZLTEzfGTHS2M9zpjbh4C33f+a0MOFAKRsPLk9nQsgtbTudfLIcmtjRG2HfSKVwi1\n" +
                    "qM3wlbFsLEgbsrx7Y9RtQq0SyMHG135uwYPvyyrcnc4eF1ph+RlloUPuTknvCA==\n" +
                    "-----END CERTIFICATE-----\n";

    @NotNull
    private final List<String> knownTestCAs = new ArrayList<String>() {{
        add(testTICert);
    }};


    /**
     * A later certificate with the same subject DN replaces an earlier one, so a "roots" file with
     * the test certificate's subject overrides it.
     */
    @NotNull
    private final Map<Principal, X509Certificate> rootCAs = new HashMap<>();

    private final boolean isWithTest;


    /**
     * Loads immediately, so lookups after construction see the loaded roots.
     */
    public KnownRoots(boolean isWithTest) {
        this.isWithTest=isWithTest;
        init();
    }

    @NotNull
    public Optional<X509Certificate> findRoot(@NotNull X509Certificate certificate) {
        // If loading produced nothing, every lookup retries the full load. Only the direct issuer
        // is matched; no chain is walked, and an unknown issuer gives an empty Optional.
        if (rootCAs.isEmpty())
            init();
        return Optional.ofNullable(rootCAs.get(certificate.getIssuerDN()));
    }


    private void init() {
        try {
            // If no X.509 factory is available, the outer catch logs it and the map stays empty.
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");

            if(isWithTest) {
                for(String knownCA : knownTestCAs) {
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(knownCA.getBytes(StandardCharsets.UTF_8))) {
                        final X509Certificate certificate = (X509Certificate) factory.generateCertificate(bis);
                        rootCAs.put(certificate.getSubjectDN(), certificate);
                    }
                }
            }

            try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("roots")) {
                for (Path resource : resourceEnumerator.getFiles()) {
                    // Directories are skipped, and a file that fails to parse is logged and
                    // skipped so the remaining files still load.
                    if (!Files.isDirectory(resource)) {
                        LoggerFactory.getLogger(getClass()).info("Loading trustet-cert " + resource.getFileName());
                        try {
                            final X509Certificate certificate = (X509Certificate) factory.generateCertificate(Files.newInputStream(resource));
                            rootCAs.put(certificate.getSubjectDN(), certificate);
                        } catch (Throwable t) {
                            LoggerFactory.getLogger(getClass()).error(t.toString());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // A failure in the test-certificate block or while enumerating resources ends loading
            // here; the map keeps whatever was added before it.
            LoggerFactory.getLogger(KnownRoots.class).error(t.toString(), t);
        }
    }

    /**
     * Emptying the map makes the next findRoot call run init again.
     */
    private void reload() {
        rootCAs.clear();
    }

}
