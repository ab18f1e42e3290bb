/*
 * Extracts the session_state and code query parameters from a redirect URI, parsing the URI once
 * in the constructor and handing the two values out through plain getters.
 */
package de.syvivik.impfzert.eu.data;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URLEncodedUtils;
import org.jetbrains.annotations.NotNull;

public class AuthLink {

    @NotNull
    private final String sessionState;
    @NotNull
    private final String code;

    public AuthLink(@NotNull final URI authCode) {
        // Parameters are gathered into a map keyed by name, and Collectors.toMap throws
        // IllegalStateException if the URI repeats a name, so each name has to appear once.
        final Map<String, String> params = URLEncodedUtils.parse(authCode, StandardCharsets.UTF_8).stream()
                .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
        sessionState = params.get("session_state");
        code = params.get("code");
    }

    @NotNull
    public String getSessionState() {
        return sessionState;
    }

    @NotNull
    public String getCode() {
        return code;
    }

}
