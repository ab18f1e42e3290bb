/*
 * Round-trips five bytes through Base45Encoder and the Base45 decoder and checks that the decoder
 * rejects a character outside its alphabet, a length of 3n+1, and groups whose value is too big.
 */
package de.syvivik.impfzert.eu.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Base45Test {

    @Test
    void decodesWhatTheEncoderWritesAndRefusesBadText() {
        // Two full groups and a lone last byte: 0x78A5, then 0xFFFF at the top of the
        // three-character range, then 0x00 as a two-character tail.
        byte[] bytes = {120, -91, -1, -1, 0};

        assertArrayEquals(bytes, Base45.getDecoder().decode(Base45Encoder.encodeToString(bytes)));
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("AB_"));
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("ABCD"));
        // ':' is the last digit, 44, so ":::" gives 44 + 44*45 + 44*2025 = 91124 > 0xFFFF, and
        // "::" gives 44 + 44*45 = 2024 > 0xFF.
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode(":::"));
        assertThrows(IllegalArgumentException.class, () -> Base45.getDecoder().decode("::"));
    }
}
