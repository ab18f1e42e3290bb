/*
 * Encodes bytes as Base45 text: each pair of bytes becomes three alphabet characters, least
 * significant digit first, and a final odd byte becomes two characters.
 */
package de.syvivik.impfzert.eu.util;

public class Base45Encoder {

  private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

  private Base45Encoder() {
  }

  public static String encodeToString(byte[] bytes) {
    StringBuilder result = new StringBuilder();
    for(int i = 0; i < bytes.length; i += 2) {
      if(bytes.length - i > 1) {
        // The & 0xFF turns signed bytes into 0..255, so 120 and -91 give 120*256+165 = 30885,
        // written as digits 15, 11, 15.
        int value = ((bytes[i] & 0xFF) << 8) + (bytes[i + 1] & 0xFF);
        int third = value / 45 / 45;
        int second = value / 45 % 45;
        int first = value % 45;
        result.append(ALPHABET.charAt(first)).append(ALPHABET.charAt(second)).append(ALPHABET.charAt(third));
      } else {
        int value = bytes[i] & 0xFF;
        int second = value / 45;
        int first = value % 45;
        result.append(ALPHABET.charAt(first)).append(ALPHABET.charAt(second));
      }
    }
    return result.toString();
  }

  public static void main(String[] args) {
    System.out.println(encodeToString(new byte[] { 120, -91 }));
  }
}
