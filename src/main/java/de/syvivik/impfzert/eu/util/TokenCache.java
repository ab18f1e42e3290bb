/*
 * Keeps at most one Token per card id in a HashMap owned by the instance; the map is not
 * synchronized, so use from several threads needs outside locking.
 */
package de.syvivik.impfzert.eu.util;

import de.syvivik.impfzert.eu.data.Token;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * In-memory token cache.
 */
public class TokenCache {

  private final Map<String, Token> cardId2token = new HashMap<>();

  @NotNull
  public Optional<Token> getToken(@NotNull String cardId) {
    return Optional.ofNullable(cardId2token.get(cardId));
  }

  @NotNull
  public Token putToken(@NotNull String cardId, @NotNull Token token) {
    // An existing token for the same card id is replaced; the given token is returned for
    // chaining.
    cardId2token.put(cardId, token);
    return token;
  }

  public void clear(@NotNull String cardId) {
    cardId2token.remove(cardId);
  }

  public void clear(@NotNull Token token) {
    // Linear search by Token.equals; if the same token is stored under several ids, only one of
    // them is removed.
    String key = cardId2token.entrySet().stream().filter(e -> e.getValue().equals(token)).map(Map.Entry::getKey).findAny().orElse(null);
    if(key != null) {
      cardId2token.remove(key);
    }
  }
}
