/*
 * A checked exception that carries a Type category next to the message and optional cause, so
 * callers can tell PDF I/O, QR reading, decompression and other failures apart.
 */
package de.syvivik.impfzert.eu.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception which can be thrown by EuCertificateReader
 */
public class EuCertificateReadException extends Exception {

  public enum Type {
    OTHER,
    QR_CODE_NOT_FOUND,
    QR_CODE_NOT_READABLE,
    UNABLE_TO_DECOMPRESS,
    IO
  }

  @NotNull
  private final Type type;

  public EuCertificateReadException(@NotNull Type type, @NotNull String message, @Nullable Throwable e) {
    super(message, e);
    this.type = type;
  }

  @NotNull
  public Type getType() {
    return type;
  }

}
