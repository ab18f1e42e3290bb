/*
 * Stand-in for the TI connector client library's call context (not the real library).
 */
package de.impfsoft.ticonnector;

import java.util.Optional;

public interface TIConnectorContext {
    String getMandantId();

    String getClientSystemId();

    String getWorkplaceId();

    Optional<String> getUserId();
}
