/*
 * Round-trips five bytes through the Base44 encoder and decoder and checks that the decoder
 * rejects the space, a length of 3n+1 and groups too large for their bytes.
 */
package de.syvivik.impfzert.v2.encoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Base44Test {

    @Test
    void oddLengthRoundTripsAndBadTextIsRefused() {
        // The pairs 0x00FF and 0xFF2C take three characters each and the lone 7 takes two, giving
        // 3 + 3 + 2 = 8 characters.
        byte[] bytes = {0, -1, -1, 44, 7};

        String text = Base44.getEncoder().encodeToString(bytes);

        assertEquals(8, text.length());
        assertArrayEquals(bytes, Base44.getDecoder().decode(text));
        assertThrows(IllegalArgumentException.class, () -> Base44.getDecoder().decode("AB "));
        assertThrows(IllegalArgumentException.class, () -> Base44.getDecoder().decode("ABCD"));
        // ':' is digit 43, so ":::" is 43 * (1 + 44 + 1936) = 85183 > 0xFFFF, and "::" is 43 * 45
        // = 1935 > 0xFF.
        assertThrows(IllegalArgumentException.class, () -> Base44.getDecoder().decode(":::"));
        assertThrows(IllegalArgumentException.class, () -> Base44.getDecoder().decode("::"));
    }
}
