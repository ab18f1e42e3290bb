/*
 * Benchmarks a set of deflation dictionaries against sample QR payloads and prints each
 * dictionary's total encoded size and encoding time. main first loads the files found under the
 * test dictionary resource folder into two parallel lists, one of contents and one of file names.
 * initTestContent then decodes each sample QR file into its raw payload. For each dictionary, a
 * fresh QRCodeEncoderV2 encodes every sample, and the results are printed with the smallest
 * encoded size first.
 */
package de.syvivik.impfzert.common.encoder.dictionary;

import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.QRStructure;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.syvivik.impfzert.common.encoder.QRCodeEncoder;
import de.syvivik.impfzert.v2.encoder.QRCodeEncoderV2;
import de.impfsoft.ticonnector.utils.ResourceEnumerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

public class DeflationDictionaryPerfomanceTester {
    /**
     * Result row for one dictionary: its file name, the total length of all encoded samples, the
     * summed encoding time in nanoseconds, and the dictionary length in characters.
     */
    private static class DictPerformance {
        private final String name;
        private final int encodedSize;
        private final long encodingTime;
        private final int dictSize;

        public DictPerformance(String name, int encodedSize, long encodingTime, int dictSize) {
            this.name = name;
            this.encodedSize = encodedSize;
            this.encodingTime = encodingTime;
            this.dictSize = dictSize;
        }

        public String getName() {
            return name;
        }

        public int getEncodedSize() {
            return encodedSize;
        }

        public long getEncodingTime() {
            return encodingTime;
        }

        public int getDictSize() {
            return dictSize;
        }
    }

    private static QRCodeEncoder encoder;
    /**
     * Dictionary contents are index-aligned with dictFileNameList because both are appended in the
     * same loop step; main relies on this when it walks the names with an iterator.
     */
    private static final List<String> dictList = new ArrayList<>();
    private static final List<String> dictFileNameList = new ArrayList<>();

    public static void main(String[] args) {
        encoder = new QRCodeEncoderV2(""); // Placeholder; replaced for each dictionary below

        // Clearing lets a repeated call to main in the same JVM start from empty lists instead of
        // benchmarking dictionaries twice.
        dictList.clear();
        dictFileNameList.clear();

        int previousSize = 0;
        try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("qrOptimization/dictionaries/test/")) {
            for (Path resource : resourceEnumerator.getFiles()) {
                LoggerFactory.getLogger(DeflationDictionaryGenerator.class).info("Loading dictionary " + resource.getFileName().toString());

                try (InputStream inputStream = Files.newInputStream(resource)) {
                    // ISO-8859-1 maps each byte to exactly one char, so the string's length equals
                    // the file's byte count and the bytes can be recovered unchanged.
                    String encodedDict = IOUtils.toString(inputStream, StandardCharsets.ISO_8859_1);
                    dictList.add(encodedDict);
                    dictFileNameList.add(resource.getFileName().toString());
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read dictionaries/dict.txt");
                }
            }
        } catch (Throwable t) {
            // A read failure throws out of the loop and lands here, so loading stops at that file,
            // but dictionaries read before it are still benchmarked.
            LoggerFactory.getLogger(DeflationDictionaryGenerator.class).error(t.toString(), t);
        }

        List<String> exampleContent = initTestContent();
        for (String content : exampleContent) {
            // The baseline is counted in characters, which equal bytes given the ISO-8859-1
            // decoding; for example, samples of 300 and 450 bytes give 750.
            previousSize += content.length();
        }

        System.out.println("\n\n\nPrevious size = " + previousSize + "\n\n\n\n");

        Iterator<String> dictFileNameIterator = dictFileNameList.iterator();
        List<DictPerformance> performanceList = new ArrayList<>();
        for (String dict : dictList) {
            String encodedContent = "";
            encoder = new QRCodeEncoderV2(dict);
            // next() pairs each dictionary with its name and cannot run out, since both lists grow
            // together.
            String dictFileName = dictFileNameIterator.next();

            long encodingTime = 0;
            for (String content : exampleContent) {
                long start = System.nanoTime();
                String currentEncodedContent = encoder.encode(content.getBytes(StandardCharsets.ISO_8859_1));
                long finish = System.nanoTime();
                encodingTime += (finish - start);
                // Encoded outputs are concatenated only so their lengths can be summed; for
                // example, outputs of 120 and 180 chars give an encoded size of 300.
                encodedContent += currentEncodedContent;
            }

            performanceList.add(new DictPerformance(dictFileName, encodedContent.length(), encodingTime, dict.length()));
        }

        // Ascending order puts the dictionary with the smallest total encoded size first; ties
        // keep load order because List.sort is stable.
        performanceList.sort(Comparator.comparingInt(DictPerformance::getEncodedSize));
        for (DictPerformance dictPerformance : performanceList) {
            System.out.println("\n---------------------------------------");
            System.out.println("Dict Name: " + dictPerformance.getName());
            System.out.println("Dictionary size = " + dictPerformance.getDictSize());
            System.out.println("Encoding Time = " + dictPerformance.getEncodingTime());
            System.out.println("Encoded size = " + dictPerformance.getEncodedSize() + "\n");
        }
    }

    /**
     * Reads each sample file under the examples folder, decodes it as a V1 QR payload, and returns
     * the decoded bytes as ISO-8859-1 strings. A file that fails to read or decode is logged and
     * skipped, and an enumeration failure returns whatever was collected so far.
     */
    private static List<String> initTestContent() {
        List<String> exampleContent = new ArrayList<>();
        try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("qrOptimization/qrExamples/all")) {
            for (Path resource : resourceEnumerator.getFiles()) {
                LoggerFactory.getLogger(DeflationDictionaryPerfomanceTester.class).info("Loading dictionary " + resource.getFileName());

                try (BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(resource)))) {
                    StringBuilder sb = new StringBuilder();
                    String line = br.readLine();

                    // Lines are rejoined with the platform line separator, so the text always ends
                    // with one separator and the original line endings are replaced by the
                    // platform's.
                    while (line != null) {
                        sb.append(line);
                        sb.append(System.lineSeparator());
                        line = br.readLine();
                    }

                    String qrContent = sb.toString();
                    QRStructure qrStructure = ImpfZertQrAnalyzer.determineQRStructure(qrContent, ImpfZertVersion.V1);
                    byte[] decodedQrContent = qrStructure.getDecodedContent();
                    // ISO-8859-1 keeps a one-to-one byte-to-char mapping, so main's getBytes call
                    // restores the exact decoded bytes.
                    exampleContent.add(new String(decodedQrContent, StandardCharsets.ISO_8859_1));
                } catch (Throwable t) {
                    LoggerFactory.getLogger(DeflationDictionaryPerfomanceTester.class).error(t.toString());
                }
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger(DeflationDictionaryPerfomanceTester.class).error(t.toString(), t);
        }
        return exampleContent;
    }
}
