package de.syvivik.impfzert.common.utils;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * The type Signature logger.
 */
public class SignatureLogger {

    /**
     * Holds the data of one signing run; each field stays null until its log method is called, and
     * null fields produce no file.
     */
    private static class LogEntry {
        @NotNull
        private final LocalDateTime time = LocalDateTime.now();
        private byte[] json;
        private String hashAsHex;
        private String fhir;
        private byte[] tiCert;
        private byte[] tiCertPart;
        private String qrCode;
        private BufferedImage qrCodeDocument;
    }

    /**
     * Shared static state with no synchronisation, so one run at a time is assumed; null means
     * logging is off.
     */
    private static SignatureLogger.LogEntry currentEntry = null;

    /**
     * Init.
     *
     * @param isActive the is active
     */
    public static void init(final boolean isActive) {
        if (isActive) {
            currentEntry = new SignatureLogger.LogEntry();
        } else {
            currentEntry = null;
        }
    }

    /**
     * Log json.
     *
     * @param json the json
     */
    public static void logJSON(
        @NotNull final String json
    ) {
        // Every log method does nothing while logging is off, so callers may call them
        // unconditionally.
        if (currentEntry == null) {
            return;
        }
        currentEntry.json = json.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Log hash.
     *
     * @param hashAsHex the hash as hex
     */
    public static void logHash(
        @NotNull final String hashAsHex
    ) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.hashAsHex = hashAsHex;
    }

    /**
     * Log fhir.
     *
     * @param fhir the fhir
     */
    public static void logFhir(
        @NotNull final String fhir
    ) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.fhir = fhir;
    }

    /**
     * Log ti cert.
     *
     * @param tiCert the ti cert
     */
    public static void logTiCert(
        @NotNull final byte[] tiCert
    ) {
        if (currentEntry == null) {
            return;
        }
        // The array is stored by reference, so later changes by the caller show up in the written
        // file.
        currentEntry.tiCert = tiCert;
    }

    /**
     * Log ti cert part.
     *
     * @param tiCertPart the ti cert part
     */
    public static void logTiCertPart(
        @NotNull final byte[] tiCertPart
    ) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.tiCertPart = tiCertPart;
    }

    /**
     * Log qr code.
     *
     * @param code the code
     */
    public static void logQrCode(
        @NotNull final String code
    ) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.qrCode = code;
    }

    /**
     * Log qr code document.
     *
     * @param qrCodeDocument the qr code image
     */
    public static void logQrCodeDocument(
        @NotNull final BufferedImage qrCodeDocument
    ) {
        if (currentEntry == null) {
            return;
        }
        currentEntry.qrCodeDocument = qrCodeDocument;
    }

    /**
     * Finish.
     */
    public static void finish() {
        // Does nothing unless init(true) came first, and clears the entry afterwards, so a second
        // finish writes nothing.
        if (currentEntry == null) {
            return;
        }

        try {
            // Each finish writes into a new temporary directory, with one subfolder named after
            // the entry's creation time, its colons replaced so that the name is valid on Windows.
            final File varDir = Files.createTempDir();
            final File entry = new File(varDir, currentEntry.time.toString().replace(':', '-'));
            //noinspection ResultOfMethodCallIgnored
            entry.mkdirs();

            if (currentEntry.json != null) {
                FileUtils.writeByteArrayToFile(new File(entry, "01.json"), currentEntry.json);
            }

            if (currentEntry.hashAsHex != null) {
                FileUtils.write(new File(entry, "02_hash.txt"), currentEntry.hashAsHex, StandardCharsets.UTF_8);
            }

            if (currentEntry.fhir != null) {
                FileUtils.write(new File(entry, "03_fhir.xml"), currentEntry.fhir, StandardCharsets.UTF_8);
            }

            if (currentEntry.tiCert != null) {
                FileUtils.writeByteArrayToFile(new File(entry, "04_ticert.cert"), currentEntry.tiCert);
            }

            // The full certificate and the part share the 04 prefix, so both files can sit side by
            // side.
            if (currentEntry.tiCertPart != null) {
                FileUtils.writeByteArrayToFile(new File(entry, "04_ticertpart.cert"), currentEntry.tiCertPart);
            }

            if (currentEntry.qrCode != null) {
                FileUtils.write(new File(entry, "05_qrcode.txt"), currentEntry.qrCode, StandardCharsets.UTF_8);
            }

            if (currentEntry.qrCodeDocument != null) {
                ImageIO.write(currentEntry.qrCodeDocument, "png", new File(entry, "06_qrcode.png"));
            }
        } catch (final IOException ioe) {
            // Write errors are only logged, and files written before the failure stay on disk.
            LoggerFactory.getLogger(SignatureLogger.class).error(ioe.toString(), ioe);
        }
        // Reset even after a failure, so the next run needs a fresh init(true) to log again.
        currentEntry = null;
    }
}
