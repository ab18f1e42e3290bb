package de.syvivik.impfzert.eu.util;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the text that {@link Base45Encoder#encodeToString(byte[])} writes.
 */
public class Base45 {

  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

  private static final Decoder DECODER = new Decoder();

  private Base45() {
  }

  @NotNull
  public static Decoder getDecoder() {
    return DECODER;
  }

  public static class Decoder {
    /**
     * Three characters give two bytes, a last pair of characters one byte.
     *
     * @throws IllegalArgumentException for a character outside the alphabet, a dangling single character or a value too
     *                                  large for its bytes
     */
    public byte[] decode(@NotNull String text) {
      // A single trailing character carries no whole byte. Rejecting it here also keeps charAt(i +
      // 1) inside the text. Empty text gives an empty array.
      if(text.length() % 3 == 1) {
        throw new IllegalArgumentException("Base45 text of invalid length " + text.length());
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int i = 0; i < text.length(); i += 3) {
        int first = digit(text.charAt(i));
        int second = digit(text.charAt(i + 1));
        if(i + 2 < text.length()) {
          // The first character is the lowest digit and the third the highest.
          int value = first + second * 45 + digit(text.charAt(i + 2)) * 45 * 45;
          // Three characters reach 44 + 44 * 45 + 44 * 2025 = 91124, more than two bytes hold.
          if(value > 0xFFFF) {
            throw new IllegalArgumentException("Invalid Base45 group at " + i);
          }
          out.write(value >> 8);
          out.write(value & 0xFF);
        } else {
          // A last pair gives one byte: "U5" is 30 + 5 * 45 = 255.
          int value = first + second * 45;
          if(value > 0xFF) {
            throw new IllegalArgumentException("Invalid Base45 group at " + i);
          }
          out.write(value);
        }
      }
      return out.toByteArray();
    }

    private static int digit(char c) {
      int digit = ALPHABET.indexOf(c);
      if(digit < 0) {
        throw new IllegalArgumentException("Invalid Base45 character '" + c + "'");
      }
      return digit;
    }
  }
}
