package de.syvivik.impfzert.v2.encoder;

import java.io.ByteArrayOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Like Base45, two bytes become three characters and a last single byte two, but over 44
 * characters of the QR alphanumeric set: the Base45 alphabet without the space.
 */
public class Base44 {

    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ$%*+-./:";
    private static final int BASE = ALPHABET.length();

    private static final Encoder ENCODER = new Encoder();
    private static final Decoder DECODER = new Decoder();

    private Base44() {
    }

    @NotNull
    public static Encoder getEncoder() {
        return ENCODER;
    }

    @NotNull
    public static Decoder getDecoder() {
        return DECODER;
    }

    /**
     * Two bytes give three characters and an odd last byte gives two, so five bytes give 3 + 3 + 2
     * = 8.
     */
    public static class Encoder {
        @NotNull
        public String encodeToString(byte[] bytes) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < bytes.length; i += 2) {
                // the first character carries the lowest digit
                int value = bytes[i] & 0xFF;
                int digits = 2;
                // A pair goes high byte first. Its largest value, 65535, needs three digits, since
                // 44 * 44 = 1936 is too few and 44 * 44 * 44 = 85184 is enough. One byte (at most
                // 255) fits in two digits.
                if (i + 1 < bytes.length) {
                    value = (value << 8) + (bytes[i + 1] & 0xFF);
                    digits = 3;
                }
                // 0xFF becomes 'Z' (255 % 44 = 35), then '5' (255 / 44).
                for (int d = 0; d < digits; d++) {
                    result.append(ALPHABET.charAt(value % BASE));
                    value /= BASE;
                }
            }
            return result.toString();
        }
    }

    public static class Decoder {
        /**
         * @throws IllegalArgumentException for a character outside the alphabet, a dangling single
         *                                  character or a group whose value does not fit its bytes
         */
        public byte[] decode(@NotNull String text) {
            // Without this check a one-character group would be read and written as a byte.
            if (text.length() % 3 == 1) {
                throw new IllegalArgumentException("Base44 text of invalid length " + text.length());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i += 3) {
                int digits = Math.min(3, text.length() - i);
                int value = 0;
                // Reads from the last character back, since the last is the highest digit: "Z5"
                // gives 5 * 44 + 35 = 255.
                for (int d = digits - 1; d >= 0; d--) {
                    int digit = ALPHABET.indexOf(text.charAt(i + d));
                    if (digit < 0) {
                        throw new IllegalArgumentException("Invalid Base44 character '" + text.charAt(i + d) + "'");
                    }
                    value = value * BASE + digit;
                }
                // Three characters reach 85183 and two reach 1935, beyond what their bytes hold.
                if (value > (digits == 3 ? 0xFFFF : 0xFF)) {
                    throw new IllegalArgumentException("Invalid Base44 group at " + i);
                }
                if (digits == 3) {
                    out.write(value >> 8);
                }
                out.write(value & 0xFF);
            }
            return out.toByteArray();
        }
    }
}
