/*
 * Turns arbitrary bytes into a compact text form and back, and draws text as a barcode image.
 * encode runs compress (raw deflate at best compression, primed with a preset dictionary) and then
 * Base32, swapping the padding character; decode undoes these steps in reverse order. generate
 * draws the text as a 512x512 QR code and retries as a Data Matrix code when the QR writer reports
 * the data is too big. Failures from the zip streams and barcode writers are rethrown as
 * ImpfZertException of type Unknown.
 */
package de.syvivik.impfzert.v1.encoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import de.syvivik.impfzert.api.ImpfZertException;
import de.syvivik.impfzert.common.encoder.QRCodeEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base32;
import org.jetbrains.annotations.NotNull;
import org.slf4j.LoggerFactory;

/**
 * Keeps only the reusable QR writer and Base32 codec as fields; each compress or decompress call
 * creates, uses and ends its own zip stream.
 */
public class QRCodeEncoderV1 implements QRCodeEncoder {
    // Preset dictionary shared by the raw deflate/inflate streams
    private static final byte[] CXF_DICTIONARY = Base64.getDecoder().decode("LzMwSQMCMEYECxMgBAMTJAQDEytlIERWLzAAAwQDEw1iLjEuBAMTHQMCMGEEAxMXYXNzbG0xITAfMQ4wDC9zMAADdGcvMAIHMAGGIAcwAoY2MAGGKQcwAYYeY2F0c2NlcjAvc2NhLXYuY3JsBAMTEgcwAYYWAgIwGRoGBwMBMFoXDTE0WjAVMRMwEW0wgf4dEQQgMB6CHREEKDAmgnA6Ly9zcwICMBkMbnMuMDVubHNuWjAhMR8wHQcDAQMCMD4CAjAgDB0RBCwwKoIdEQQuMCyCBAMTNAcCARYcLnJkc3NsBzAChjsCAjAjDCEHMAGGLXIxLmNydDA4HREEHjAcgi9zcy5jcmwwV1owFjEUMBIDAjBQbTAAAx0RBCYwJIIDATBVHRMEAjAAbS9jcHMwJS9jcnQxLQcBAQR9MHswQjJyMS5jcnQwNR0RBCQwIoJjZDAmMFUdEwQCMAAwK3JsMAxaMCAxHjAcHREEIjAgglowFzEVMBMvZ3MvZ3Mvc3ViL2NaMB8xHTAbL3JwYTAfHQ8BAf8EBAMCBaAwK20vY2FjZXJ0L2dzZG9jYS8EA20wggEiMAICMDUMHR8ELTArMCmgJ6AlhiNvIHJlbHluIGNvbXBzaGEyZzIuY3JsMIGJbTAmMAKGGgcBAQRjMGEwJB0TBAIwADBBLy5yczAdIARaMFgwVgYGZ4EMAQICMEwwIxMuIENvbnRyb2wEAxMmcHM6Ly93d3cwQx0fBDwwOjA4oDagNIYyaHR0cDovL1UdEwQCMAAwK20vY2VydHMvc2NhLnNVHRMEAjAAMEAwAnJ0MBMGCisGAQQB1nkCBAMBAf8EAgUAMC9sZWdhbDAsBwIBFh5odHRwOi8vd3d3LnBaMBkxFzAVLmNybDCBjlowHjEcMBpuMSowKB0PBAQDAgOoMBNkc3NsLmNvbS9yZXNvdXJjZXMvY3BzIChjKTEzMS8wLWNiL2d2LmNydDAObHNpZ24dEgQcMBqGGAcwAYYYaHR0cDovL29jc3Auc1owHDEaMBhkc3NsLmNvbS9yZXNvdXJjZXMvY3BzIChjKTE1MS8wLW0vQ1BTMAgGBmeBDAECATA7WjAaMRgwFi9haWEECxMURG9tYWluIFZhbGlkYXRlZCBTU0wxIDAedC9yZXNvdXJjZXMvcmVwb3NpdG9yeS9sZWdhbDBBBwMBAwIwHwQKEw1TdGFydENvbSBMdGQuMSkwJwQKEwxEaWdpQ2VydCBJbmMxGTAXWjAbMRkwFzACcnQwEwYKKwYBBAHWeQIEAwQLExYwWhcNMTVzMS9zZXJ2ZXIvY2EwQiBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEmMCQdHwQ5MDcwNaAzoDGGLwQEAwIFoDA3cDovL2NybDIuYW52YWxzaGEyZzMuY3J0MDkvbGVnYWwwHSAESTBHMDsGDCsGAQQBsjEBAgEDBDArMCkEChMQR2xvYmFsU2lnbiBudi1zYTEiMCByLmNhLmNydDAjAgIwgeowJxYgBAsTFERvbWFpbiBWYWxpZGF0ZWQgU1NMMRswGR0lBAYIKwYBBQUHAwIHMAGGIVUdIwQYMBaAFD2AgnnFSIKjwxLu35kPVzVIntDLMAcwAoY5aHR0cDovL3NlY3VyZS5nbnMxKTAnHR8EMzAxMC+gLaArhikdIAQ6MDgwNgYGZ4EMAQIBMCwwKiBPcmdhbml6YXRpb24gVmFsaWQHAQEEYDBeMDYHAQEEgYEwfzA5Y2RtMCYdIARCMEAwPgYGZ4EMAQIBMDQwMgYIKwYBBQUHAgEWJmh0dHBzOi8vL2NybW9kb2NhMB8dIwQYMBaAFJfCJ1CewsnsDIgyyHyt4qYBT9pvMA5kc3NsLmNvbS9yZXNvdXJjZXMvY3BzIChjKTE0MS8wLRMoU2VlIHd3dy5nZW90HR8EPjA8MDqgOKA2hjQvTENBMi5jcmwwbFowHTEbMBkEChMNR2VvVHJ1c3QgSW5jLjEbMBkgcGFydHkgb2JsaWcgaW50ZW5kZWQgcHVycG9zHSAEggFNMIIBSTAIBgZngQwBAgEwggE7BgsrBgEEAYG1NwECAzCCASowLnkvMIGAIFRydXN0IE5ldHdvcmsxLzAtHR8EMTAvMC2gK6AphicgQ2xhc3MgMSBQcmltYXJ5IEludGVybWVkaR0fBDcwNTAzoDGgL4YtHSAESTBHMDsGCysGAQQBsjEBAgIHMCwwKh0fBC4wLDAqoCigJoYkIHJlcXVpcmVtZW50cyBvZlUdEwQCMAAwHQcwAYYTaHR0cDovL2d2LnN5bWNkHR8EMDAuMCygKqAohiZVHRMEAjAAMAsdJQQMMAoGCCsGAQUFBwMBMB0dIARoMGYwZAYGZ4EMAQIBMFowKgYIKwYBBQUHAgEWHnksIHJlbGlhbmNlIG9ubHkgZm9yBAMTEFBvc2l0aXZlU1NMBAoTDVN0YXJ0Q29tIEx0ZC4xKzApY3JsL2dkaWcyczEtODcuY3JsMFMEDxMUUHJpdmF0ZSBPcmdhbml6VR0jBBgwFoAUmeRAX2sUXj4F2d3TY1T8Yrj3AKwwHW0wOTAChi0vcnQwTAQEAwIFoDAzAdZ5AgQDAQH/BAIFADB5LmNybDCBkAQKExFDT01PRE8gQ0EgTGltaXRlZDEZMBcECxMiU2VjdXJlIERpZ2l0YWwgQ2VydGlmaWNhdGUgU2lnbmluZzE4MDZuIFRydXN0IE5ldHdvcmsxOzA5dGUvMHYdEwQCMAAweAcCARYlbTBTHREETDBKgnQvY3Jscy8wWjA5MzAyMzU5NTlaMGsxITAfBAoTDlZlcmlTaWduLCBJbmMuMR8wHQQEAwIFoDA2HR8EPDA6MDigNqA0hjJodHRwOi8vLW9jc3BPUlNBBwEBBGwwajAtBAgTAkNBMQ8wDR0fBDQwMjAwoC6gLIYqMFoXDTE3VR0lBBYwFAYIKwYBBQUHAwEHAQEEgYMwgYAwWAQKExBHbG9iYWxTaWduIG52LXNhMTYwNB0fBCQwIjAgoB6gHIYaEyVIb3N0ZWQgYnkgLWFpYXRlZDEUMBJvY2FDMFUdEwQCMAAwDgQHEwZJcnZpbmUxJTAjHR8EVjBUMFKgUKBOhkwvMEowAoY+BAoTDUdlb1RydXN0IEluYy4xIDAeBAMTJ0dvIB0fBCwwKjAooCagJIYibC1jcmwuZ2VvdGUuY29tb2RvbW9kbS9DUFMwCAYGZ4EMAQIBMF0HAwEDAjBXHR8ELzAtMCugKaAnhiUdIARIMEYwOgYLKwYBBAGyMQECAjMwKzApEyFDT01PRE8gU1NMIFVuaWZpZWQgQ29tbXVuBAMTLVUdIwQYMBaAFFkQGp332Dc0/a3VC6xorgL3oL2DMB0ECxMYRG9tYWluIENvbnRyb2wgVmFsaWRhdGVkMS4wLAQKExxXZXN0ZXJuIERpZ2l0YWwgVGVjaG5vbG9naWVzMT0wOy9jYWNlcnQEChMUU3ltYW50ZWMgQ29ycG9yYXRpb24xHzAdBwEBBHQwcjAkBAsTGERvbWFpbiBDb250cm9sIFZhbGlkYXkgU2VjdXJlIEMEChMNR2VvVHJ1c3QgSW5jLjEdMBsvZ2RfaW50ZXJtZWRpYXRlLmNydDBVHRMBAf8EBTADAQEAMB0EChMOR2VvVHJ1c3QsIEluYy4xFDASBwIBFh1odHRwczovL3NlY3VyZS8wQDAChjQEAxMqR28gL29jc3AyLzIuY3J0MG0vcmVwb3NpdG9yeTEwMC4TKFNlZSB3d3cucgQKExFHb0RhZGR5LmNvbSwgSW5jLjEzMDEECxMqaHR0cDovL2NlcnRpZmljYXRlcy5nb2QHMAGGEwcCARYrbjEjMCFydDAkdGlvbiBBdXRob3JpdHkxETAPHSAERTBDMEEGCmCGSAGG+EUBBzYwMzAxBwEBBGowaDAkbjEkMCJtL3JlcG9zaXRvcnkvMTMwMRMmRG9tYWluIENvbnRyb2wgVmFsaWRhdGVkIC0gBwEBBHkwdzBPbTCCASIwBAsTJGh0dHA6Ly9jZXJ0cy5nb2QEChMRR29EYWRkeS5jb20sIEluYy4xLTArb2NhNHJ0MCUDAjBVHQ8wAYYZbS9DUFMwCAYGZ4EMAQIBMFQHMAGGGG5uZXJDQS5jcmwwgYUdHwRNMEswSaBHoEWGQwcwAYYjaHR0cDovL29jc3AuaW50LXgxLmxldHNlBAMTL1UdIwQYMBaAFJCvajqUWgvYkOoSVnPfQ7Q6KNrnMB0HAQEESzBJMB8EChMRQ09NT0RPIENBIExpbWl0ZWQxNjA0HSAETDBKMEgGC2CGSAGG/W0BBxcBMDkwNwQLExgDAjAMBAMTGgMCME9DT0VDQwQHEwpTY290dHNkYWxlMRowGAQIEwdBcml6b25hMRMwER0PAQH/BAQDAgWgMB1VHQ8BAf8EBAMCBaAwDGVtb2RvBwIBFhoHAQEEfDB6MFF0Lm9yZy8HMAJydFUdDwEB/wQEAwIHgDAMbm5lckNBMi5jcmwwgYgdHwRPME0wS6BJoEeGRW0vQ1BTMAgGBmeBDAECATBWMAIvY2VydGNwc2cwgaswgf4dIASB9jCB8zAIBgZngQwBAgEwgeYGCysGAQQBgt8TAQEBMIHWMCZ0ZWQYUG9zaXRpdmVTU0wgTXVsdGktVR0jBBgwFoAUQAlhZ/C8g3FP3hIILG/U1Ct2PZYwHQQKExFDT01PRE8gQ0EgTGltaXRlZDE4MDYgRUNDIERvbWFpbiBWYWxpZGF0aW9uIFNlY3VyZSBTZXJ2ZXIgQ29udHJvbAcBAQRkMGIwL3A6Ly9jcmwHMAGGI2h0dHA6Ly9vY3NwLmludC14My5sZXRzZQcCARYdaHR0cHM6Ly9zL3JlcG9zaXRvcnkvMC9vY3NwHSAESDBGMDoGCysGAQQBsjEBAgIHMCswKSBQb2xpY3kgZm91bmQgYXQgBAcTB1NhbGZvcmQxGjAYBAoTDUxldCdzIEVuY3J5cHQxIzAhIGluIGFjY29yZGFuY2Ugd2l0aCB0aGUdIwQYMBaAFKhKamMEfd265tE5t6ZFZe/zqOyhMHAdJQQGCCsGAQUFBwMBBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4CAjCBngyBm1RoaXMgQ2VydGlmaWNhdGUgbWF5IG9ubHkgYmUgcmVsaWVkIHVwb24gYnkgUmVseWluZyBQYXJ0aWVzIGFuZB0TBAIwAB0lBBYwFAYIKwYBBQUHAwE=");

    private final @NotNull QRCodeWriter qrCodeWriter = new QRCodeWriter();
    private final Base32 base32 = new Base32();

    // Base32 padding '=' is carried as '$' in the encoded text
    @Override
    public @NotNull String encode(@NotNull byte[] content) {
        // Compression runs before Base32, so decode must Base32-decode first and only then
        // inflate; e.g. 5 compressed bytes become 8 characters with no padding, while 6 bytes
        // become 16 characters ending in six '$'.
        return base32.encodeAsString(compress(content)).replace('=', '$');
    }

    @Override
    public @NotNull byte[] decode(@NotNull String content) {
        // Restores '$' to '=' first so the Base32 codec sees standard padding; the decoded bytes
        // must be a raw deflate stream made with the same dictionary, or decompress fails.
        return decompress(base32.decode(content.replace('$', '=')));
    }

    @Override
    public @NotNull byte[] compress(@NotNull byte[] in) {
        try {
            // nowrap=true emits raw deflate with no zlib header or checksum, so decompress must
            // also create its inflater with nowrap=true.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            try {
                // The dictionary is set before any input is deflated, and back-references may
                // point into it, so the inflater needs exactly the same bytes to rebuild the
                // output.
                deflater.setDictionary(CXF_DICTIONARY);
                deflater.setInput(in);
                // finish marks the input as complete, which lets the loop below drain all output
                // until finished() returns true; an empty input still yields a short valid stream.
                deflater.finish();
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Output is drained in passes of at most 4096 bytes each; a 10000-byte result
                    // needs at least three passes.
                    byte[] buf = new byte[0x1000];
                    while (!deflater.finished()) {
                        int len = deflater.deflate(buf, 0, buf.length);
                        out.write(buf, 0, len);
                    }
                    deflater.end();
                    byte[] result = out.toByteArray();
                    LoggerFactory.getLogger(getClass()).info("Compressed from {} bytes to {} bytes", in.length, result.length);
                    return result;
                }
            } finally {
                deflater.end();
            }
        } catch (IOException ioe) {
            // Only closing the ByteArrayOutputStream declares IOException here; it is rethrown
            // unchecked as ImpfZertException.
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    @Override
    public @NotNull byte[] decompress(@NotNull byte[] in) {
        try {
            // Raw inflate, matching the nowrap deflater in compress.
            Inflater inflater = new Inflater(true);
            try {
                // With a raw stream the dictionary is given up front, before the first inflate
                // call, and must equal the one compress used.
                inflater.setDictionary(CXF_DICTIONARY);
                inflater.setInput(in);
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[0x1000];
                    while (!inflater.finished()) {
                        int len = inflater.inflate(buf, 0, buf.length);
                        // Zero output means the inflater wants more input or a dictionary; since
                        // all input was supplied at once, the loop stops here instead of spinning
                        // and returns whatever was produced so far.
                        if (len == 0) {
                            break;
                        }
                        out.write(buf, 0, len);
                    }
                    return out.toByteArray();
                }
            } finally {
                inflater.end();
            }
        } catch (IOException | DataFormatException ioe) {
            // A corrupt or mismatched stream surfaces as DataFormatException and is wrapped the
            // same way as an I/O failure.
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    // Falls back to a Data Matrix code when the content does not fit into a QR code
    @Override
    public @NotNull BufferedImage generate(@NotNull String content) {
        LoggerFactory.getLogger(getClass()).info("Write QR-Code (Length={}) {}", content.length(), content);
        try {
            // The character set hint goes only to the QR writer; the Data Matrix path below is
            // called without hints.
            Map<EncodeHintType, ?> hints = new HashMap<EncodeHintType, String>() {{
                put(EncodeHintType.CHARACTER_SET, "UTF8");
            }};
            // Asks for a 512x512 pixel matrix, which the writer scales the code into.
            BitMatrix matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 512, 512, hints);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (Throwable t) {
            // Only a WriterException whose message starts with "Data too big" leads to the Data
            // Matrix retry; every other failure falls through to the wrapping throw at the end.
            if (t instanceof WriterException && t.getMessage().startsWith("Data too big")) {
                try {
                    DataMatrixWriter dataMatrixWriter = new DataMatrixWriter();
                    // Same 512x512 target size as the QR attempt; a failure here is wrapped on its
                    // own, and the original QR error is dropped.
                    BitMatrix matrix = dataMatrixWriter.encode(content, BarcodeFormat.DATA_MATRIX, 512, 512);
                    return MatrixToImageWriter.toBufferedImage(matrix);
                } catch (Throwable t2) {
                    throw new ImpfZertException(ImpfZertException.Type.Unknown, t2.toString(), t2);
                }
            }
            throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
        }
    }
}
