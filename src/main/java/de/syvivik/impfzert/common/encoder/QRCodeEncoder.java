/*
 * Declares an encoder contract: bytes to non-null text and back, byte compression and
 * decompression, and rendering a text payload as an image.
 */
package de.syvivik.impfzert.common.encoder;

import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

public interface QRCodeEncoder {
    @NotNull String encode(byte[] payloadUnpacked);
    byte[] decode(@NotNull String payloadDeflated);
    byte[] compress(byte[] payloadUncompressed);
    byte[] decompress(byte[] payloadCompressed);
    @NotNull BufferedImage generate(@NotNull String payloadPacked);
}
