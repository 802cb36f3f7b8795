/*
 * Each test writes a file into a temporary folder and opens it with ExternalConfig.open under the
 * mod id "mod". It then changes options, either by key through the root section or through the
 * rules section's listActions, and calls save once so all edits are written together. Finally it
 * compares the saved text or bytes with an exact expected result. Because the comparison covers
 * the whole file, any change to comments, spacing, quoting, number base, trailing commas, line
 * endings or byte order mark in untouched parts fails the test. Some tests also reopen the saved
 * file or parse text directly to check how it reads back.
 */
package fr.obrozo.confee.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Section;
import fr.obrozo.confee.external.ExternalConfig;
import fr.obrozo.confee.format.yaml.YamlParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** In-place edits of other mods' files: only the changed values and list items move. */
class RawEditTest {

    /**
     * JUnit gives each test a fresh folder; it is also passed as the folder argument of
     * ExternalConfig.open.
     */
    @TempDir Path dir;

    /**
     * Each row holds a file name whose extension picks the format, the text written before
     * editing, and the exact text expected after the edits in editsValuesAndListItemsInPlace. The
     * .properties row keeps its backslash continuation line untouched, and the .json5 row keeps
     * the hex form (0x3 becomes 0x7) and its trailing commas.
     */
    static Stream<Arguments> files() {
        return Stream.of(
            Arguments.of("a.toml", """
                # Rules of the mod
                count = 3 # how many
                tags = ["a", "b", "c"]

                [[rules]]
                name = "A"

                [[rules]]
                name = "B"

                # the last one
                [[rules]]
                name = "C"
                """, """
                # Rules of the mod
                count = 7 # how many
                tags = ["c", "a", "d"]

                [[rules]]
                name = "B"

                [[rules]]
                name = "A"

                [[rules]]
                name = "A"
                """),
            Arguments.of("a.json", """
                {
                  "count": 3,
                  "tags": ["a", "b", "c"],
                  "rules": [{"name": "A"}, {"name": "B"}, {"name": "C"}]
                }
                """, """
                {
                  "count": 7,
                  "tags": ["c", "a", "d"],
                  "rules": [{"name": "B"}, {"name": "A"}, {"name": "A"}]
                }
                """),
            Arguments.of("a.jsonc", """
                {
                  // how many
                  "count": 3, /* kept */
                  "tags": [
                    "a",
                    "b",
                    "c"
                  ],
                  "rules": [{"name": "A"}, {"name": "B"}, {"name": "C"}]
                }
                """, """
                {
                  // how many
                  "count": 7, /* kept */
                  "tags": [
                    "c",
                    "a",
                    "d"
                  ],
                  "rules": [{"name": "B"}, {"name": "A"}, {"name": "A"}]
                }
                """),
            Arguments.of("a.json5", """
                {
                  // how many
                  count: 0x3,
                  tags: ['a', 'b', 'c',],
                  rules: [
                    {name: 'A'},
                    {name: 'B'},
                    {name: 'C'},
                  ],
                }
                """, """
                {
                  // how many
                  count: 0x7,
                  tags: ['c', 'a', 'd',],
                  rules: [
                    {name: 'B'},
                    {name: 'A'},
                    {name: 'A'},
                  ],
                }
                """),
            Arguments.of("a.yml", """
                # how many
                count: 3
                tags:
                  - a
                  - b
                  - c
                rules:
                  - name: A
                  - name: B
                  - name: C
                """, """
                # how many
                count: 7
                tags:
                  - c
                  - a
                  - d
                rules:
                  - name: B
                  - name: A
                  - name: A
                """),
            Arguments.of("a.properties", """
                # how many
                count = 3
                long.key = first \\
                    second
                title:Hello
                """, """
                # how many
                count = 7
                long.key = first \\
                    second
                title:Bye
                """),
            Arguments.of("a.ini", """
                ; how many
                [general]
                count = 3
                title = "Hello"
                """, """
                ; how many
                [general]
                count = 7
                title = "Bye"
                """),
            Arguments.of("a.cfg", """
                # Configuration file

                general {
                    # How many
                    I:count=3
                    S:tags <
                        a
                        b
                        c
                     >
                }
                """, """
                # Configuration file

                general {
                    # How many
                    I:count=7
                    S:tags <
                        c
                        a
                        d
                     >
                }
                """));
    }

    /** Element moved, last element removed, last element copied, then a value and a plain list changed. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("files")
    void editsValuesAndListItemsInPlace(String name, String before, String after) throws Exception {
        // Every row uses the same file name inside the per-test folder, so rows never see each
        // other's files.
        Path file = dir.resolve(name);
        Files.writeString(file, before);
        ExternalConfig config = ExternalConfig.open("mod", file, dir, false);
        // problem() is the failure message, so a file that does not parse shows its reason.
        assertEquals(ExternalConfig.Status.OK, config.status(), config.problem());

        // Only the TOML, JSON, JSONC, JSON5 and YAML rows have a rules list; .properties, .ini and
        // .cfg skip this block. Trace: A,B,C, then move(0, 1) gives B,A,C, then remove(2) gives
        // B,A, then add(Map.of()) gives B,A,A, the new element copying the last one. Each step
        // looks the section up again through rules(config).
        if (config.root().find("rules").isPresent()) {
            assertTrue(rules(config).listActions().move(0, 1, Map.of()));
            assertTrue(rules(config).listActions().remove(2, Map.of()));
            assertTrue(rules(config).listActions().add(Map.of()));
            // List edits are pending structure until save; plain value changes are not checked
            // here.
            assertTrue(config.hasUnsavedStructure());
        }
        set(config, "count", 7L);
        set(config, "tags", List.of("c", "a", "d"));
        set(config, "title", "Bye");
        // The set calls above do nothing for a key a format lacks: there are no tags in
        // .properties or .ini, and title appears only in those two rows. This lets one list of
        // edits serve every row before this single save.
        config.save();

        // The whole file must match, comments and spacing included, not only the edited values.
        assertEquals(after, Files.readString(file));
        // The status stays OK after writing, so the saved text still reads back without a problem.
        assertEquals(ExternalConfig.Status.OK, config.status());
    }

    @Test
    void hoconEditsEachValueInTheFileThatHoldsIt() throws Exception {
        // The included file holds level; the check at the end shows its new value is written back
        // into extra.conf and never into a.conf.
        Files.writeString(dir.resolve("extra.conf"), "extra { level = 5 } # included\n");
        Path main = dir.resolve("a.conf");
        Files.writeString(main, """
            include "extra.conf"
            count = 3
            tags = [a, b, c]
            rules = [
              { name = A }
              { name = B }
              { name = C }
            ]
            """);
        ExternalConfig config = ExternalConfig.open("mod", main, dir, false);
        assertEquals(ExternalConfig.Status.OK, config.status(), config.problem());

        // The same move, remove and add trace as the parameterized test turns A,B,C into B,A,A.
        assertTrue(rules(config).listActions().move(0, 1, Map.of()));
        assertTrue(rules(config).listActions().remove(2, Map.of()));
        assertTrue(rules(config).listActions().add(Map.of()));
        set(config, "level", 6L);
        set(config, "count", 7L);
        set(config, "tags", List.of("b", "c"));
        config.save();

        // The trailing "# included" comment and the single-line object shape survive the edit.
        assertEquals("extra { level = 6 } # included\n", Files.readString(dir.resolve("extra.conf")));
        assertEquals("""
            include "extra.conf"
            count = 7
            tags = [b, c]
            rules = [
              { name = B }
              { name = A }
              { name = A }
            ]
            """, Files.readString(main));
    }

    @Test
    void hoconReadsOtherSpacesSubstitutionsInDroppedObjectsAndCommasBeforeComments() throws Exception {
        Path file = dir.resolve("b.conf");
        Files.writeString(file, "a = 1\nname = a\u3000b\nlist = []\nlist += { c = ${a} }\n"
            + "tags = [\n  a, # first\n  b, # second\n]\n");
        // The open is bounded to ten seconds, so a parse that never finishes fails the test
        // instead of blocking the run.
        ExternalConfig config = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> ExternalConfig.open("mod", file, dir, false));
        assertEquals(ExternalConfig.Status.OK, config.status(), config.problem());
        assertEquals("a\u3000b", ((Option<?>) config.root().find("name").orElseThrow()).get());

        set(config, "tags", List.of("a", "b", "c"));
        config.save();
        // After setting three items, the list is written one item per line with trailing commas,
        // and the old per-item comments are gone. Only the end is checked; the file content is the
        // failure message.
        assertTrue(Files.readString(file).endsWith("tags = [\n  a,\n  b,\n  c,\n]\n"), Files.readString(file));
    }

    @Test
    void yamlQuotesBracesInFlowListsAndReadsNoKeysInsideFlowMappingItems() throws Exception {
        Path file = dir.resolve("b.yml");
        Files.writeString(file, "paths: [a, b]\n");
        ExternalConfig config = ExternalConfig.open("mod", file, dir, false);
        set(config, "paths", List.of("a", "${HOME}"));
        config.save();
        // A second open reads the saved file afresh, so the check covers the written text and not
        // the in-memory option.
        Option<?> paths = (Option<?>) ExternalConfig.open("mod", file, dir, false).root().find("paths").orElseThrow();
        assertEquals(List.of("a", "${HOME}"), paths.get());

        // YamlParser.parse is called directly on decoded UTF-8 bytes; a flow mapping item under
        // rules stays one raw value, "- {name: A}", and is not split into keys.
        ParsedDocument flow = YamlParser.parse(SourceText.decode("rules:\n  - {name: A}\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("- {name: A}", flow.find(List.of("rules")).orElseThrow().value());
    }

    @Test
    void byteOrderMarkAndCrlfAreKept() throws Exception {
        Path file = dir.resolve("a.toml");
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        // The file starts with the byte order mark bytes in bom and uses CRLF line endings
        // throughout.
        Files.write(file, concat(bom, "count = 3\r\n\r\n[[rules]]\r\nname = \"A\"\r\n"));
        ExternalConfig config = ExternalConfig.open("mod", file, dir, false);

        // The only rules element is A, so add copies it.
        assertTrue(rules(config).listActions().add(Map.of()));
        set(config, "count", 4L);
        config.save();

        // Expected bytes: the byte order mark stays first, count becomes 4, and the copied table
        // is appended after a blank line, all with CRLF.
        assertArrayEquals(concat(bom, "count = 4\r\n\r\n[[rules]]\r\nname = \"A\"\r\n\r\n[[rules]]\r\nname = \"A\"\r\n"),
            Files.readAllBytes(file));
    }

    @Test
    void json5StoresWhatPlainJsonCannot() throws Exception {
        Path json5 = dir.resolve("a.json5");
        Path json = dir.resolve("a.json");
        // The JSON5 file uses an unquoted key; the plain JSON file quotes it.
        Files.writeString(json5, "{ratio: 1.5, name: \"x\"}");
        Files.writeString(json, "{\"ratio\": 1.5}");

        ExternalConfig five = ExternalConfig.open("mod", json5, dir, false);
        set(five, "ratio", Double.NEGATIVE_INFINITY);
        set(five, "name", "say \"hi\"\n");
        five.save();
        ExternalConfig plain = ExternalConfig.open("mod", json, dir, false);
        set(plain, "ratio", Double.NaN);
        plain.save();

        // JSON5 takes -Infinity as a bare token and escapes the quotes and newline of the string,
        // and the key stays unquoted.
        assertEquals("{ratio: -Infinity, name: \"say \\\"hi\\\"\\n\"}", Files.readString(json5));
        // JSON has no token for NaN, and the file is left with 1.5.
        assertEquals("{\"ratio\": 1.5}", Files.readString(json));
    }

    /**
     * Throws NoSuchElementException when the file has no rules entry.
     */
    private static Section rules(ExternalConfig config) {
        return (Section) config.root().find("rules").orElseThrow();
    }

    /**
     * Walks every option, nested ones included (level inside extra is reached), and sets each
     * whose key equals key, so equal keys in different sections would all change. The unchecked
     * cast means the value's type must suit the option; whole numbers are passed as Long.
     */
    @SuppressWarnings("unchecked")
    private static void set(ExternalConfig config, String key, Object value) {
        config.root().forEachOption(option -> {
            if (option.key().equals(key)) {
                ((Option<Object>) option).set(value);
            }
        });
    }

    /**
     * Returns head followed by the UTF-8 bytes of text, used to build files that begin with raw
     * bytes.
     */
    private static byte[] concat(byte[] head, String text) {
        byte[] tail = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + tail.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(tail, 0, out, head.length, tail.length);
        return out;
    }
}
