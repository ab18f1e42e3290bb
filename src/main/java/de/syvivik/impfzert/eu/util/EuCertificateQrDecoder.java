/*
 * Turns the text of a certificate QR code into CertificationData in four steps: strip a leading
 * "HC1:", Base45-decode, zlib-inflate, and unwrap the CBOR structure before mapping its JSON form
 * with Jackson. decodeQrContent runs the whole chain, while qrContentToByte and
 * compressedContentToCertData expose its two halves so a caller can start from text or from bytes.
 * Decompression and CBOR or mapping failures surface as EuCertificateReadException.
 */
package de.syvivik.impfzert.eu.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.upokecenter.cbor.CBOREncodeOptions;
import com.upokecenter.cbor.CBORObject;

import de.syvivik.impfzert.eu.json.CertificationData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to extract the actual information from the data embedded inside the QR-Code.
 */
public class EuCertificateQrDecoder {

  private static byte[] decodeBase45(@NotNull String base45EncodedContent) {
    return Base45.getDecoder().decode(base45EncodedContent);
  }

  private static byte[] decompress(byte[] input) throws EuCertificateReadException {
    // is zlib encoded?
    // first byte seems to always start with 0x78
    if(input.length < 2 || input[0] != 0x78) {
      // Input under two bytes, or with a first byte other than the usual zlib header byte 0x78, is
      // rejected before an Inflater is created.
      throw new EuCertificateReadException(EuCertificateReadException.Type.UNABLE_TO_DECOMPRESS, "Unable to decompress QR-Code", null);
    }

    try {
      Inflater inflater = new Inflater();
      try {
        inflater.setInput(input);

        try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
          byte[] buf = new byte[4096];

          while(!inflater.finished()) {
            final int len = inflater.inflate(buf, 0, buf.length);
            // inflate returns 0 when it needs more input; all input was already supplied, so the
            // stream is truncated, and the loop stops instead of spinning, returning what was
            // inflated so far.
            if(len == 0) {
              break;
            } else {
              out.write(buf, 0, len);
            }
          }
          return out.toByteArray();
        }

      } finally {
        // end() runs in finally because the Inflater holds native zlib memory that is not freed
        // with the object.
        inflater.end();
      }
    } catch(IOException | DataFormatException ioe) {
      throw new EuCertificateReadException(EuCertificateReadException.Type.UNABLE_TO_DECOMPRESS, "Unable to decompress QR-Code", ioe);
    }
  }

  @NotNull
  public static CertificationData readCBOR(byte[] input) throws EuCertificateReadException {
    try {
      CBORObject rootObject = CBORObject.DecodeFromBytes(input, CBOREncodeOptions.Default);
      // The element at index 2 of the root array is a byte string that holds a second CBOR item,
      // so it is decoded again.
      CBORObject dataObject = CBORObject.DecodeFromBytes(rootObject.get(2).GetByteString());
      CBORObject bodyObject = dataObject.get(-260); // hcert
      // The inner map is then turned into JSON and read into CertificationData, ignoring JSON
      // properties that the class does not declare.
      CBORObject subBodyObject = bodyObject.get(1); // eu_hcert
      // map to object
      return new ObjectMapper()
              .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
              .readerFor(CertificationData.class).readValue(new String(subBodyObject.ToJSONBytes(), StandardCharsets.UTF_8));
    } catch(Throwable t) {
      // Every error, including a null from a missing key or malformed CBOR, becomes type OTHER
      // with the original as cause.
      throw new EuCertificateReadException(EuCertificateReadException.Type.OTHER, "test", t);
    }
  }

  public static byte[] qrContentToByte(@NotNull String qrCodeContent) {
    // Only a prefix at the very start is removed; content without it passes through unchanged.
    String cleanedContent = qrCodeContent.replaceAll("^HC1:", "");
    return decodeBase45(cleanedContent);
  }

  @NotNull
  public static CertificationData decodeQrContent(@NotNull String qrCodeContent) throws EuCertificateReadException {
    return EuCertificateQrDecoder.compressedContentToCertData(EuCertificateQrDecoder.qrContentToByte(qrCodeContent));
  }

  @NotNull
  public static CertificationData compressedContentToCertData(byte[] compressedContent) throws EuCertificateReadException {
    byte[] decompressedResult = EuCertificateQrDecoder.decompress(compressedContent);
    return EuCertificateQrDecoder.readCBOR(decompressedResult);
  }
}
