/*
 * Unchecked exception carrying a Type category, so callers can branch on the category instead of
 * the message. One constructor takes the category directly; the other derives it from a connector
 * exception.
 */
package de.syvivik.impfzert.api;

import de.impfsoft.ticonnector.ConnectorException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImpfZertException extends RuntimeException {

    public enum Type {
        NoCard,
        TiConnectorError,
        TiConnectorConfigurationError,
        Unknown,
        SigningServiceError,
        OnlyDoctor,
        NoConnection,
        ServiceUnavailable,
        ChallengeError,
        IllegalArgument,
        InvalidVaccine,
        InvalidIoken,
        PinVerificationRequired

    }

    private final Type type;

    public ImpfZertException(@NotNull Type type, @NotNull String message, @Nullable Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    /**
     * Message and cause come from the connector exception; its NO_CARD, CONNECTOR_ERROR,
     * CONFIGURATION_ERROR and PIN_NEEDS_VERIFICATION types map to their own categories, any other
     * type becomes Unknown.
     */
    public ImpfZertException(@NotNull ConnectorException ce) {
        super(ce.getMessage(), ce);
        switch (ce.getType()) {
            case NO_CARD:
                type = Type.NoCard;
                break;
            case CONNECTOR_ERROR:
                type = Type.TiConnectorError;
                break;
            case CONFIGURATION_ERROR:
                type = Type.TiConnectorConfigurationError;
                break;
            case PIN_NEEDS_VERIFICATION:
                type = Type.PinVerificationRequired;
                break;
            default:
                type = Type.Unknown;
        }
    }

    @NotNull
    public Type getType() {
        return type;
    }

}
