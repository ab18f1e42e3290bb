/*
 * Runs the two dictionary tools end to end: the generator must write its dictionaries into a fixed
 * output folder, and the performance tester must print one block per test dictionary, with the
 * blocks ordered by encoded size.
 */
package de.syvivik.impfzert.common.encoder.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DeflationDictionaryToolsTest {

    @Test
    void generatorWritesDictionariesIntoItsOutputFolder() throws Exception {
        Path outputDir = Path.of("/Users/user/Downloads/dict/");
        try {
            Files.createDirectories(outputDir);
        } catch (Exception e) {
            // assumeTrue(false) aborts the test as skipped rather than failed, so a machine where
            // the folder cannot be created reports no error.
            assumeTrue(false, "the generator's output folder cannot be made here: " + e);
        }
        Path dictA1 = outputDir.resolve("dict_a1.txt");
        // Deleting the old file first makes sure the checks below read what this run wrote, not a
        // leftover from an earlier run.
        Files.deleteIfExists(dictA1);

        DeflationDictionaryGenerator.main(new String[0]);

        // The file holds Base64 text; ISO-8859-1 turns each decoded byte into exactly one char, so
        // contains() searches the raw bytes.
        String dictionary = new String(Base64.getDecoder().decode(Files.readString(dictA1)), StandardCharsets.ISO_8859_1);
        assertTrue(dictionary.contains("J07BX03"), dictionary);
        assertTrue(Files.exists(outputDir.resolve("full_dict_4_2.txt")));
    }

    @Test
    void testerRanksTheTestDictionariesBySize() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            DeflationDictionaryPerfomanceTester.main(new String[0]);
        } finally {
            // Restoring in finally keeps later output going to the console even when the tester
            // throws.
            System.setOut(out);
        }

        // Each match is a "Dict Name:" line, two lines of any content ('.' stops at line ends),
        // then the "Encoded size" line; group 1 is the name and group 2 the size.
        Matcher m = Pattern.compile("Dict Name: (\\S+)\\n.*\\n.*\\nEncoded size = (\\d+)").matcher(printed.toString(StandardCharsets.UTF_8));
        List<String> names = new ArrayList<>();
        int previous = 0;
        while (m.find()) {
            names.add(m.group(1));
            // previous starts at 0, so the first size always passes; each later size must be at
            // least the one before it, which proves the blocks were printed in ascending size.
            assertTrue(Integer.parseInt(m.group(2)) >= previous);
            previous = Integer.parseInt(m.group(2));
        }
        // Besides the order, this requires exactly three blocks with these names.
        assertEquals(List.of("full_dict_1.txt", "dict_a1.txt", "dict_v2.txt"), names);
    }
}
