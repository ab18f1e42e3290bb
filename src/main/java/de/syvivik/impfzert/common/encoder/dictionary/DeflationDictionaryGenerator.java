/*
 * Builds dictionary strings from substrings that repeat across sample QR payloads and writes them,
 * Base64-encoded from ISO-8859-1 bytes, as text files into one output directory. main first groups
 * the decoded examples of one resource folder into chunks of ten. It then calls getDicts twice on
 * another folder to build entry lists with two different search strategies, and writes many
 * concatenations of chunks and entry strings. The static fields dictionary and numberOfFiles are
 * shared state: initExampleContent sets numberOfFiles, which both efficiency searches divide by,
 * and extendDictionary fills dictionary, which getDicts clears first. Failures on single files or
 * writes are printed or logged and then skipped.
 */
package de.syvivik.impfzert.common.encoder.dictionary;

import de.syvivik.impfzert.ImpfZertQrAnalyzer;
import de.syvivik.impfzert.QRStructure;
import de.syvivik.impfzert.api.ImpfZertVersion;
import de.impfsoft.ticonnector.utils.ResourceEnumerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public class DeflationDictionaryGenerator {

    /**
     * Entries chosen by extendDictionary, kept in list order; getDicts concatenates them forward
     * and backward, so replacing an entry in place keeps its position in both strings.
     */
    private static List<String> dictionary = new ArrayList<>();
    /**
     * Number of files enumerated by the last initExampleContent call; both efficiency searches
     * divide the content length by it, so it must be non-zero before they run or the integer
     * division throws ArithmeticException.
     */
    private static int numberOfFiles = 0;
    /**
     * Cap on the number of sequences either efficiency search collects; their loops stop once the
     * map reaches this size.
     */
    private static int maxArraySize = 1000;
    /**
     * File names are appended to this directory by plain string concatenation, so it has to end
     * with a separator.
     */
    private static final String outputDir = "/Users/user/Downloads/dict/";

    public static void main(String[] args) {
        // Nanosecond start time, used only for the duration printed at the end.
        long start = System.nanoTime();
        // Each element concatenates up to ten decoded examples; see convertAllQrExamplesToDicts.
        List<String> txtDictList = convertAllQrExamplesToDicts();
        String allContentTxtDict1 = "";
        String allContentTxtDict2 = "";
        String contentTxtDict1 = "";
        String contentTxtDict2 = "";

        // Numbers the output files from 1; the chunks seen while it is 1 and 2 become
        // contentTxtDict1 and contentTxtDict2 for the half dictionaries.
        int index = 1;
        for (String txtDict : txtDictList) {
            if (index == 1) {
                contentTxtDict1 = txtDict;
            } else if (index == 2) {
                contentTxtDict2 = txtDict;
            }
            // Two joins of the same chunks: in list order here, in reverse on the next line, so
            // chunks X, Y, Z give XYZ and ZYX.
            allContentTxtDict1 += txtDict;
            allContentTxtDict2 = txtDict + allContentTxtDict2;
            // ISO-8859-1 turns each char from 0 to 255 back into exactly one byte, so the bytes
            // match the decoded QR content the strings were built from.
            String dict = Base64.getEncoder().encodeToString(txtDict.getBytes(StandardCharsets.ISO_8859_1));
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(String.format(outputDir + "contentDict_%s.txt", index)));
                writer.write(dict);
                // The counter advances only after a successful write, so when writing throws, the
                // next chunk reuses this number and the choice of contentTxtDict1 and
                // contentTxtDict2 moves with it.
                index++;
                writer.close();
            } catch (IOException e) {
                // A failed file is reported and the loop goes on with the next chunk.
                System.out.printf("Writing contentDict_%s.txt failed\n " + e, index);
            }
        }

        // All chunks in list order, as one Base64 string.
        String allContentDict1 = Base64.getEncoder().encodeToString(allContentTxtDict1.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_content_dict_1.txt"))) {
            writer.write(allContentDict1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_content_dict_1 failed");
        }

        // All chunks in reverse chunk order.
        String allContentDict2 = Base64.getEncoder().encodeToString(allContentTxtDict2.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_content_dict_2.txt"))) {
            writer.write(allContentDict2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_content_dict_2 failed");
        }


        // Strategy 1 (getEfficiencies); getDicts always returns exactly two strings, entries
        // joined forward then backward, so the two next() calls below find elements.
        List<String> dicts = getDicts(1);
        Iterator<String> it = dicts.iterator();
        String txtDictA1 = it.next();
        String txtDictA2 = it.next();
        String dictA1 = Base64.getEncoder().encodeToString(txtDictA1.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_a1.txt"))) {
            writer.write(dictA1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_a1 failed");
        }

        String dictA2 = Base64.getEncoder().encodeToString(txtDictA2.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_a2.txt"))) {
            writer.write(dictA2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_a2 failed");
        }

        // Strategy 2 (getEfficiencies2); getDicts rereads the example folder and clears the shared
        // dictionary, so these entries do not build on those from strategy 1.
        dicts = getDicts(2);
        it = dicts.iterator();
        String txtDictB1 = it.next();
        String txtDictB2 = it.next();
        String dictB1 = Base64.getEncoder().encodeToString(txtDictB1.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_b1.txt"))) {
            writer.write(dictB1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_b1 failed");
        }

        String dictB2 = Base64.getEncoder().encodeToString(txtDictB2.getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_b2.txt"))) {
            writer.write(dictB2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_b2 failed");
        }

        // The next four files join the forward or backward entry strings of both strategies, each
        // pair in both orders.
        String dictAB1 = Base64.getEncoder().encodeToString((txtDictA1 + txtDictB1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_ab1.txt"))) {
            writer.write(dictAB1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_ab1 failed");
        }

        String dictBA1 = Base64.getEncoder().encodeToString((txtDictB1 + txtDictA1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_ba1.txt"))) {
            writer.write(dictBA1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_ba1 failed");
        }

        String dictAB2 = Base64.getEncoder().encodeToString((txtDictA2 + txtDictB2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_ab2.txt"))) {
            writer.write(dictAB2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_ab2 failed");
        }

        String dictBA2 = Base64.getEncoder().encodeToString((txtDictB2 + txtDictA2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "dict_ba2.txt"))) {
            writer.write(dictBA2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing dict_ba2 failed");
        }

        // Full dictionaries put all chunks around the strategy entries: files 1 and 2 place the
        // chunk text first, 3 and 4 last, and odd numbers use chunk order while even ones use
        // reverse chunk order.
        String fullDict1 = Base64.getEncoder().encodeToString((allContentTxtDict1 + txtDictB1 + txtDictA1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_1.txt"))) {
            writer.write(fullDict1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_1 failed");
        }

        String fullDict2 = Base64.getEncoder().encodeToString((allContentTxtDict2 + txtDictB1 + txtDictA1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_2.txt"))) {
            writer.write(fullDict2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_2 failed");
        }

        String fullDict3 = Base64.getEncoder().encodeToString((txtDictA1 + txtDictB1 + allContentTxtDict1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_3.txt"))) {
            writer.write(fullDict3);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_3 failed");
        }

        String fullDict4 = Base64.getEncoder().encodeToString((txtDictA1 + txtDictB1 + allContentTxtDict2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_4.txt"))) {
            writer.write(fullDict4);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_4 failed");
        }

        // The _2 variants repeat the same four layouts with the backward entry strings txtDictB2
        // and txtDictA2.
        String fullDict1_2 = Base64.getEncoder().encodeToString((allContentTxtDict1 + txtDictB2 + txtDictA2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_1_2.txt"))) {
            writer.write(fullDict1_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_1_2 failed");
        }

        String fullDict2_2 = Base64.getEncoder().encodeToString((allContentTxtDict2 + txtDictB2 + txtDictA2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_2_2.txt"))) {
            writer.write(fullDict2_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_2_2 failed");
        }

        String fullDict3_2 = Base64.getEncoder().encodeToString((txtDictA2 + txtDictB2 + allContentTxtDict1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_3_2.txt"))) {
            writer.write(fullDict3_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_3_2 failed");
        }

        String fullDict4_2 = Base64.getEncoder().encodeToString((txtDictA2 + txtDictB2 + allContentTxtDict2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "full_dict_4_2.txt"))) {
            writer.write(fullDict4_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing full_dict_4_2 failed");
        }

        // Half dictionaries use only the first or the second chunk instead of all chunks, in the
        // same four layouts; with fewer than two chunks, contentTxtDict2 stays empty.
        String halfDict1 = Base64.getEncoder().encodeToString((contentTxtDict1 + txtDictB1 + txtDictA1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_1.txt"))) {
            writer.write(halfDict1);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_1 failed");
        }

        String halfDict2 = Base64.getEncoder().encodeToString((contentTxtDict2 + txtDictB1 + txtDictA1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_2.txt"))) {
            writer.write(halfDict2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_2 failed");
        }

        String halfDict3 = Base64.getEncoder().encodeToString((txtDictA1 + txtDictB1 + contentTxtDict1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_3.txt"))) {
            writer.write(halfDict3);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_3 failed");
        }

        String halfDict4 = Base64.getEncoder().encodeToString((txtDictA1 + txtDictB1 + contentTxtDict2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_4.txt"))) {
            writer.write(halfDict4);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_4 failed");
        }

        // Same half layouts with the backward entry strings.
        String halfDict1_2 = Base64.getEncoder().encodeToString((contentTxtDict1 + txtDictB2 + txtDictA2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_1_2.txt"))) {
            writer.write(halfDict1_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_1_2 failed");
        }

        String halfDict2_2 = Base64.getEncoder().encodeToString((contentTxtDict2 + txtDictB2 + txtDictA2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_2_2.txt"))) {
            writer.write(halfDict2_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_2_2 failed");
        }

        String halfDict3_2 = Base64.getEncoder().encodeToString((txtDictA2 + txtDictB2 + contentTxtDict1).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_3_2.txt"))) {
            writer.write(halfDict3_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_3_2 failed");
        }

        String halfDict4_2 = Base64.getEncoder().encodeToString((txtDictA2 + txtDictB2 + contentTxtDict2).getBytes(StandardCharsets.ISO_8859_1));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputDir + "half_dict_4_2.txt"))) {
            writer.write(halfDict4_2);
            writer.flush();
        } catch (IOException e) {
            System.out.println("Writing half_dict_4_2 failed");
        }


        long finish = System.nanoTime();
        // Integer division truncates to whole seconds, which are split below into hours, minutes
        // and seconds; 3725 s prints as 1 h : 2 min : 5 s.
        long duration = (finish - start) / 1000000000;
        System.out.println("\n\n\n\n\n\nDuration: " + ((duration / 60) / 60) + " h : " + ((duration / 60) % 60) + " min : " + (duration % 60) + " s");
    }

    /**
     * Reads every example from the all folder and joins them into strings of ten examples each,
     * keeping the order getAllQrExamples returns.
     */
    private static List<String> convertAllQrExamplesToDicts() {
        dictionary.clear();
        List<String> exampleContents = getAllQrExamples();
        List<String> dictList = new ArrayList<>();
        // Total characters of all examples, only printed.
        int previousSize = 0;
        String dict = "";
        int counter = 0;

        // groups the decoded examples into chunks of ten
        for (String content : exampleContents) {
            previousSize += content.length();
            dict += content;
            counter++;
            // 23 examples give two full chunks of ten; the last three stay in dict and are added
            // after the loop.
            if (counter == 10) {
                dictList.add(dict);
                dict = "";
                counter = 0;
            }
        }
        // The remainder is empty when the count is a multiple of ten; a remainder made only of
        // whitespace is dropped as well.
        if (!dict.trim().isEmpty()) {
            dictList.add(dict);
        }
        System.out.println("Previous size = " + previousSize);
        return dictList;
    }

    /**
     * Returns the decoded content of each file found under the all examples resource folder, one
     * string per file that parses.
     */
    private static List<String> getAllQrExamples() {
        List<String> exampleContents = new ArrayList<>();
        try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("qrOptimization/qrExamples/all/")) {
            for (Path resource : resourceEnumerator.getFiles()) {
                LoggerFactory.getLogger(DeflationDictionaryGenerator.class).info("Loading dictionary " + resource.getFileName().toString());
                // InputStreamReader without a charset uses the platform default; each line,
                // including the last, is ended with System.lineSeparator(), so the file's own line
                // endings are not kept.
                try (final BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(resource)))) {
                    final StringBuilder sb = new StringBuilder();
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append(System.lineSeparator());
                        line = br.readLine();
                    }
                    String qrContent = sb.toString();
                    // The text is parsed as a version 1 structure; only its decoded bytes are
                    // used, read back as ISO-8859-1 so each byte becomes one char.
                    QRStructure qrStructure = ImpfZertQrAnalyzer.determineQRStructure(qrContent, ImpfZertVersion.V1);
                    byte[] decodedQrContent = qrStructure.getDecodedContent();
                    exampleContents.add(new String(decodedQrContent, StandardCharsets.ISO_8859_1));
                } catch (Throwable t) {
                    LoggerFactory.getLogger(DeflationDictionaryGenerator.class).error(t.toString());
                }
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger(DeflationDictionaryGenerator.class).error(t.toString(), t);
        }

        return exampleContents;
    }

    /**
     * Builds the entry list from the used examples and returns two strings: entries in list order,
     * then in reverse. Version 1 selects getEfficiencies; any other value selects
     * getEfficiencies2.
     */
    private static List<String> getDicts(int version) {
        dictionary.clear();
        // Must run before the efficiency search, because it sets numberOfFiles, which the search
        // divides by.
        String exampleContent = initExampleContent();
        LinkedHashMap<String, Integer> efficiencies;

        if (version == 1) {
            efficiencies = getEfficiencies(exampleContent);
        } else {
            efficiencies = getEfficiencies2(exampleContent);
        }
        String dict1 = "", dict2 = "";
        List<String> dicts = new ArrayList<>();

        // Every extendDictionary call removes exactly one key from the map, so the loop runs once
        // per collected sequence.
        while (!efficiencies.isEmpty()) {
            extendDictionary(efficiencies);
        }

        // Entries a, b, c give dict1 abc and dict2 cba.
        for (String entry : dictionary) {
            dict1 += entry;
            dict2 = entry + dict2;
        }
        dicts.add(dict1);
        dicts.add(dict2);
        return dicts;
    }

    // Among the leading sequences of equal efficiency, one that contains an existing entry replaces it;
    // otherwise the first sequence is appended.
    private static void extendDictionary(LinkedHashMap<String, Integer> efficiencies) {
        // The map must be non-empty here, or next() throws NoSuchElementException; the loop in
        // getDicts checks this before each call.
        Iterator<Map.Entry<String, Integer>> iterator = efficiencies.entrySet().iterator();
        Map.Entry<String, Integer> currentEntry = iterator.next();
        int currentEfficiency = currentEntry.getValue();
        String sequence = currentEntry.getKey();
        String currentSequence = sequence;
        int efficiency = currentEfficiency;

        // A hit means an existing entry equals some substring of this sequence, so that entry is
        // swapped for the longer sequence at the same position.
        int index = findIndexOfSubString(dictionary, sequence);
        if (index > -1) {
            dictionary.set(index, sequence);
            efficiencies.remove(sequence);
            return;
        } else {
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> nextEntry = iterator.next();
                efficiency = nextEntry.getValue();
                // LinkedHashMap iterates in insertion order, so the run examined is the
                // consecutive keys after the first that share its value, not every key with that
                // value.
                if (efficiency != currentEfficiency) {
                    break;
                }
                sequence = nextEntry.getKey();
                index = findIndexOfSubString(dictionary, sequence);
                if (index > -1) {
                    dictionary.set(index, sequence);
                    efficiencies.remove(sequence);
                    return;
                }
            }
        }
        // No candidate contained an entry, so the first key is appended and removed from the map.
        dictionary.add(currentSequence);
        efficiencies.remove(currentSequence);
    }

    /**
     * Tries every substring of longerChain, by start position and then growing length, and returns
     * the list index of the first one that is an entry, or -1. For abc the order is a, ab, abc, b,
     * bc, c. An empty longerChain returns -1; each of the quadratic number of substrings costs a
     * linear indexOf over the list.
     */
    private static int findIndexOfSubString(List<String> dictionary, String longerChain) {
        for (int i = 0; i < longerChain.length(); i++) {
            for (int j = i + 1; j <= longerChain.length(); j++) {
                int index = dictionary.indexOf(longerChain.substring(i, j));
                if (index > -1) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Greedy search: scans windows from content length divided by numberOfFiles downward, and each
     * sequence that occurs at least minMatches times is stored with efficiency matches times
     * length and cut out of the content.
     */
    private static LinkedHashMap<String, Integer> getEfficiencies(String exampleContent) {
        LinkedHashMap<String, Integer> efficiencies = new LinkedHashMap<>();
        // minMatches is the floor of sqrt(numberOfFiles), plus one when there is more than one
        // file: 5 files give 2 + 1 = 3, one file gives 1.
        int minMatches = (int) Math.sqrt(numberOfFiles);
        if (numberOfFiles > 1) {
            minMatches += 1;
        }

        // Stops when the window shrinks to 1, the map reaches maxArraySize, or only whitespace is
        // left.
        for (int slidingWindowSize = exampleContent.length() / numberOfFiles; slidingWindowSize > 1 && efficiencies.size() < maxArraySize && !exampleContent.trim().isEmpty(); slidingWindowSize--) {
            for (int i = 0; i <= exampleContent.length() - slidingWindowSize; i++) {
                String currentSequence = exampleContent.substring(i, i + slidingWindowSize);
                // countMatches counts non-overlapping occurrences, so aa in aaa counts once.
                int matches = StringUtils.countMatches(exampleContent, currentSequence);
                if (matches >= minMatches) {
                    int efficiency = matches * currentSequence.length();
                    System.out.println("Content Length: " + exampleContent.length());
                    System.out.println("Entry: " + currentSequence);
                    System.out.println("Efficiency: " + efficiency);
                    efficiencies.put(currentSequence, efficiency);
                    // Removes every non-overlapping occurrence, which can join neighbouring text
                    // into new repeats.
                    exampleContent = exampleContent.replace(currentSequence, "");
                    // Resets the window from the shorter content; the inner loop then continues at
                    // the next start position with this window, and the outer decrement brings it
                    // to length / numberOfFiles. Example: 940 chars and 4 files set 236, then 235.
                    slidingWindowSize = exampleContent.length() / numberOfFiles + 1;
                }
            }
        }
        return efficiencies;
    }

    /**
     * Round-based search: each round scans all windows and positions, keeps the single sequence
     * with the highest matches times length among those reaching minMatches, stores it and cuts it
     * out of the content, until the map is full or the content is blank.
     */
    private static LinkedHashMap<String, Integer> getEfficiencies2(String exampleContent) {
        LinkedHashMap<String, Integer> efficiencies = new LinkedHashMap<>();
        int minMatches = (int) Math.sqrt(numberOfFiles);
        if (numberOfFiles > 1) {
            minMatches += 1;
        }

        while (efficiencies.size() < maxArraySize && !exampleContent.trim().isEmpty()) {
            String currentSequence, bestPerformingEntry = "", fallbackEntry = "";
            int maxEfficiency = 0, matches, efficiency, fallbackEfficiency = 0;
            // Windows above 400 are not tried, which bounds the work of one round.
            int slidingWindowSize = Math.min(exampleContent.length() / numberOfFiles, 400);
            // Content shorter than twice numberOfFiles ends the search.
            if (slidingWindowSize <= 1) {
                break;
            }

            for (; slidingWindowSize > 1; slidingWindowSize--) {
                for (int i = 0; i <= exampleContent.length() - slidingWindowSize; i++) {
                    currentSequence = exampleContent.substring(i, i + slidingWindowSize);
                    matches = StringUtils.countMatches(exampleContent, currentSequence);
                    efficiency = matches * currentSequence.length();
                    // Strict comparison keeps the first best found, which among equal efficiencies
                    // is the longest window and then the leftmost position.
                    if (efficiency > maxEfficiency && matches >= minMatches) {
                        System.out.println(slidingWindowSize);
                        maxEfficiency = efficiency;
                        bestPerformingEntry = currentSequence;
                    }
                    // The fallback ignores minMatches; every sequence occurs at least once, so
                    // with windows of at least 2 it is always set and each round removes at least
                    // two characters, which lets the outer loop end.
                    if (efficiency > fallbackEfficiency) {
                        fallbackEfficiency = efficiency;
                        fallbackEntry = currentSequence;
                    }
                }
            }

            // Zero means no sequence reached minMatches, so the best-scoring sequence overall is
            // used instead.
            if (maxEfficiency != 0) {
                System.out.println("Content Length: " + exampleContent.length());
                System.out.println("Entry: " + bestPerformingEntry);
                System.out.println("Efficiency: " + maxEfficiency);
                efficiencies.put(bestPerformingEntry, maxEfficiency);
                exampleContent = exampleContent.replace(bestPerformingEntry, "");
            } else {
                efficiencies.put(fallbackEntry, fallbackEfficiency);
                exampleContent = exampleContent.replace(fallbackEntry, "");
            }
        }
        return efficiencies;
    }

    /**
     * Concatenates the decoded content of every file under the used examples folder into one
     * string and counts the files into numberOfFiles.
     */
    private static String initExampleContent() {
        String exampleContent = "";
        try (ResourceEnumerator resourceEnumerator = ResourceEnumerator.findResources("qrOptimization/qrExamples/used/")) {
            // Reset only after the folder is found; if findResources throws, numberOfFiles keeps
            // its previous value.
            numberOfFiles = 0;
            for (Path resource : resourceEnumerator.getFiles()) {
                // Counted before parsing, so files that fail below still add to the count used as
                // divisor.
                numberOfFiles++;
                LoggerFactory.getLogger(DeflationDictionaryGenerator.class).info("Loading dictionary " + resource.getFileName());
                try (final BufferedReader br = new BufferedReader(new InputStreamReader(Files.newInputStream(resource)))) {
                    final StringBuilder sb = new StringBuilder();
                    String line = br.readLine();
                    while (line != null) {
                        sb.append(line);
                        sb.append(System.lineSeparator());
                        line = br.readLine();
                    }
                    String qrContent = sb.toString();
                    QRStructure qrStructure = ImpfZertQrAnalyzer.determineQRStructure(qrContent, ImpfZertVersion.V1);
                    byte[] decodedQrContent = qrStructure.getDecodedContent();
                    exampleContent += new String(decodedQrContent, StandardCharsets.ISO_8859_1);
                } catch (Throwable t) {
                    LoggerFactory.getLogger(DeflationDictionaryGenerator.class).error(t.toString());
                }
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger(DeflationDictionaryGenerator.class).error(t.toString(), t);
        }

        return exampleContent;
    }
}
