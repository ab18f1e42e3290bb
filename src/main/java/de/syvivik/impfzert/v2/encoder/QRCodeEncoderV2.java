/*
 * Compresses bytes with raw DEFLATE primed by a preset dictionary, turns the result into text with
 * Base44 or Base32, and renders text as a QR image with a Data Matrix fallback. The dictionary is
 * a Base64 string given to the constructor or, if none is given, the Base64 resource
 * dictionaries/dict_v2.txt on the classpath. Each compress or decompress call may pass its own
 * Base64 dictionary instead. Decoding only reverses encoding when both sides use the same
 * dictionary, because a raw inflater needs the identical preset bytes. For Base32, '=' padding
 * becomes '$' on encode and is turned back on decode.
 */
package de.syvivik.impfzert.v2.encoder;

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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public class QRCodeEncoderV2 implements QRCodeEncoder {
    /**
     * Decoded preset dictionary, fixed at construction and used whenever a call passes no dict.
     */
    private final byte[] dictionary;
    public QRCodeEncoderV2(){
        // Passes null so the dictionary is loaded from the classpath resource.
        this(null);
    }
    public QRCodeEncoderV2(@Nullable String dictionary){
         if (dictionary != null){
            this.dictionary = Base64.getDecoder().decode(dictionary);
         } else {
             try {
                 this.dictionary = initDictionary();
             } catch (IOException e) {
                 // Read failures surface as IllegalStateException, so construction either yields a
                 // dictionary or throws; a missing resource throws inside initDictionary.
                 throw new IllegalStateException("Could not read resource \"dictionaries/dict_v2.txt\"");
             }
         }
    }
    private byte[] initDictionary() throws IOException {
        try (InputStream inputStream = QRCodeEncoderV2.class.getClassLoader().getResourceAsStream("dictionaries/dict_v2.txt")) {
            if (inputStream == null){
                throw new IllegalStateException("Resource at \"dictionaries/dict_v2.txt\" not found");
            }
            // The resource holds Base64 text, read as ISO-8859-1 and decoded into the raw
            // dictionary bytes.
            final String encodedDict = IOUtils.toString(inputStream, StandardCharsets.ISO_8859_1);
            return Base64.getDecoder().decode(encodedDict);
        }
    }

    @NotNull
    private final QRCodeWriter qrCodeWriter = new QRCodeWriter();
    private final Base32 base32 = new Base32();

    @Override
    public @NotNull
    String encode(byte[] content) {
        return encode(content, null);
    }

    public @NotNull
    String encode(byte[] content, @Nullable String dict) {
        // Compresses first and then encodes with Base44; decode reverses both steps and needs the
        // same dict.
        return Base44.getEncoder().encodeToString(compress(content, dict));
    }

    public @NotNull
    String encodeBase32(byte[] content) {
        return encodeBase32(content, null);
    }
    public @NotNull
    String encodeBase32(byte[] content, @Nullable String dict) {
        // Example: 5 compressed bytes give 8 Base32 characters with no padding, while 4 bytes give
        // 7 characters plus one '=', written as '$'.
        return base32.encodeAsString(compress(content, dict)).replace('=', '$');
    }

    @Override
    public byte[] decode(@NotNull String content) {
        return decode(content, null);
    }
    public byte[] decode(@NotNull String content, @Nullable String dict){
        return decompress(Base44.getDecoder().decode(content), dict);
    }

    public byte[] decodeBase32(@NotNull String content) {
        return decodeBase32(content, null);
    }
    public byte[] decodeBase32(@NotNull String content, @Nullable String dict) {
        return decompress(base32.decode(content.replace('$', '=')), dict);
    }

    @Override
    public @NotNull
    byte[] compress(@NotNull byte[] in) {
        return compress(in, null);
    }
    public @NotNull byte[] compress(@NotNull byte[] in, @Nullable String dict) {
        try {
            // With nowrap true the output is raw DEFLATE without a zlib header or checksum, so
            // decompress must also use a nowrap inflater. BEST_COMPRESSION favours small output
            // over speed.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            try {
                if (dict == null){
                    // The dictionary has to be set before any input is deflated, and the inflater
                    // must receive the same bytes.
                    deflater.setDictionary(dictionary);
                } else {
                    deflater.setDictionary(Base64.getDecoder().decode(dict));
                }
                deflater.setInput(in);
                // finish marks the input as complete, so the loop below runs until all output is
                // flushed and finished() turns true.
                deflater.finish();

                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Output longer than 4096 bytes is collected over several rounds of the loop.
                    byte[] buf = new byte[4096];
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
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    @Override
    public @NotNull byte[] decompress(@NotNull byte[] in) {
        return decompress(in, null);
    }
    public @NotNull byte[] decompress(@NotNull byte[] in, @Nullable String dict) {
        try {
            // Raw inflater, matching the nowrap deflater in compress.
            Inflater inflater = new Inflater(true);
            try {
                if (dict == null){
                    // For raw streams the dictionary is set up front; no needsDictionary signal
                    // comes first as it would with a zlib header.
                    inflater.setDictionary(dictionary);
                } else {
                    inflater.setDictionary(Base64.getDecoder().decode(dict));
                }
                inflater.setInput(in);

                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[4096];
                    while (!inflater.finished()) {
                        int len = inflater.inflate(buf, 0, buf.length);
                        // inflate returns 0 when it needs more input or a dictionary. All input is
                        // already set, so truncated data stops here and returns what was produced
                        // instead of looping forever.
                        if (len == 0){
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
            throw new ImpfZertException(ImpfZertException.Type.Unknown, ioe.toString(), ioe);
        }
    }

    @Override
    public @NotNull
    BufferedImage generate(@NotNull String content) {
        LoggerFactory
            .getLogger(getClass())
            .info("Write QR-Code (Length={}) {}", content.length(), content);
        try {
            // Double-brace initialisation creates an anonymous HashMap subclass with only the
            // character set hint, so the QR writer encodes the text as ISO-8859-1.
            Map<EncodeHintType, ?> hints = new HashMap<EncodeHintType, String>() {{
                put(EncodeHintType.CHARACTER_SET, "ISO_8859_1");
            }};

            // A 440 by 440 pixel QR image is requested; the fallback below requests 512 by 512.
            BitMatrix matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, 440, 440, hints);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (Throwable t) {
            // fall back to a Data Matrix code when the content does not fit into a QR code
            if (t instanceof WriterException && t.getMessage().startsWith("Data too big")) {
                try {
                    DataMatrixWriter dataMatrixWriter = new DataMatrixWriter();
                    // The fallback passes no hints, so the character set hint does not reach the
                    // Data Matrix writer.
                    BitMatrix matrix = dataMatrixWriter.encode(content, BarcodeFormat.DATA_MATRIX, 512, 512);
                    return MatrixToImageWriter.toBufferedImage(matrix);
                } catch (Throwable t2) {
                    throw new ImpfZertException(ImpfZertException.Type.Unknown, t2.toString(), t2);
                }
            }

            // Any other failure is wrapped, including a WriterException with a different message
            // or a failing fallback.
            throw new ImpfZertException(ImpfZertException.Type.Unknown, t.toString(), t);
        }
    }

}
