package de.syvivik.impfzert.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a PDF document together with an optional code; the byte array is returned as is, so
 * changes by callers show up here.
 */
public class ImpfZert {
    @NotNull
    private final byte[] pdf;

    @Nullable
    private final String code;

    /**
     * Erzeugt ein neues ImpfZert
     * @param data Die PDF-Daten
     * @param code Optionaler Code zur ausgestellten Impfung
     * @throws IOException Eingabe-/Ausgabefehler
     */
    public ImpfZert(@NotNull final InputStream data, @Nullable final String code) throws IOException {
        // The whole stream is read into memory here and is not closed; the caller keeps ownership
        // of it and must close it.
        this.pdf = IOUtils.toByteArray(data);
        this.code = code;
    }

    @NotNull
    public byte[] getPdf() {
        return pdf;
    }

    @NotNull
    public Optional<String> getCode() {
        // A null code becomes an empty Optional, so callers never see null.
        return Optional.ofNullable(code);
    }
}
