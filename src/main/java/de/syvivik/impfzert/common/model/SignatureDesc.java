/*
 * Immutable description of one signature: the kind of content signed, the signature type, and the
 * signature text. ContentType dispatches to a ContentTypeHandler, so callers get one typed result
 * per content kind without writing their own switch.
 */
package de.syvivik.impfzert.common.model;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains information about certain signatures.
 */
public class SignatureDesc {
    public enum ContentType {
        Hash_Signature, FHIR_Signature;

        /**
         * This method can be used to apply the visitor pattern to the content types.
         */
        @NotNull
        public <T> T handle(@NotNull ContentTypeHandler<T> handler) {
            // Hash_Signature shares the default branch, so only FHIR_Signature reaches the FHIR
            // handler method.
            switch (this) {
                case FHIR_Signature:
                    return handler.handleFhir_Signature();
                case Hash_Signature:
                default:
                    return handler.handleHash_Signature();
            }
        }
    }

    public enum SignatureType {
        EHBA, SMBC
    }

    @NotNull
    private final ContentType contentType;
    @NotNull
    private final SignatureType type;
    @NotNull
    private final String signature;

    public SignatureDesc(@NotNull ContentType contentType, @NotNull SignatureType type, @NotNull String signature) {
        this.contentType = contentType;
        this.type = type;
        this.signature = signature;
    }

    @NotNull
    public ContentType getContentType() {
        return contentType;
    }

    @NotNull
    public SignatureType signatureType() {
        return type;
    }

    @NotNull
    public String getSignature() {
        return signature;
    }

    /**
     * Equality and hashCode compare only contentType and signature type, so two descriptors that
     * differ only in their signature string are equal and hash alike.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SignatureDesc that = (SignatureDesc) o;
        return contentType == that.contentType
                && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentType, type);
    }

    public interface ContentTypeHandler<T> {
        @NotNull
        T handleHash_Signature();

        @NotNull
        T handleFhir_Signature();
    }
}
