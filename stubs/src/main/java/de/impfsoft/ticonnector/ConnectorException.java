/*
 * Stand-in for the TI connector client library's error (not the real library): a message and the
 * kind of failure.
 */
package de.impfsoft.ticonnector;

public class ConnectorException extends RuntimeException {

    public enum ExceptionType {
        NO_CARD,
        CONNECTOR_ERROR,
        CONFIGURATION_ERROR,
        PIN_NEEDS_VERIFICATION
    }

    private final ExceptionType type;

    public ConnectorException(String message, ExceptionType type) {
        super(message);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }
}
