/*
 * Maps the JSON fields of a token response and records the local time it was created, so the
 * lifetime fields can be checked against the clock. Both constructors stamp creationTime in whole
 * seconds, so lifetimes count from when this object was built, not from when the server issued the
 * token.
 */
package de.syvivik.impfzert.eu.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

public class Token {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    @JsonProperty("not-before-policy")
    private long notBefore;

    @JsonProperty("expires_in")
    private long expiresIn;

    @JsonProperty("refresh_expires_in")
    private long refreshExpiresIn;

    /** date at which the token was created, stored in unix time (seconds since 1.1.1970) */
    private long creationTime;

    public Token() {
        this.creationTime = getTime();
    }

    public Token(@NotNull final String token) {
        this.creationTime = getTime();
        this.accessToken = token;
    }

    @NotNull
    public String getAccessToken() {
        return accessToken;
    }

    @NotNull
    public String getRefreshToken() {
        return refreshToken;
    }

    /** expired five seconds before the server-given lifetime ends */
    public boolean isExpired() {
        // With expiresIn 300 the token counts as expired once more than 295 seconds have passed;
        // left at zero, as with the String constructor, it is expired at once.
        return timeSinceCreation() > expiresIn - 5L;
    }

    public boolean isRefreshPossible() {
        // The margin runs the other way here: with refreshExpiresIn 1800, a refresh is allowed
        // while fewer than 1805 seconds have passed.
        return timeSinceCreation() < refreshExpiresIn + 5L;
    }

    private long timeSinceCreation() {
        return getTime() - creationTime;
    }

    private static long getTime() {
        // Integer division drops the milliseconds, so every comparison works in whole seconds.
        return System.currentTimeMillis() / 1000L;
    }

}
