/*
 * Checks that each ConfigFormat writes every kind of value Confee offers and reads it back equal.
 * build declares the same config rt in the given format and returns its values in declaration
 * order. The round-trip test sets each value from the matching entry of wanted, saves, clears the
 * registry and builds again, so the second build reads the saved file. Two more tests cover an
 * emptied YAML map and a TOML save that refreshes "#:" comments while keeping hand-written ones.
 */
package fr.obrozo.confee.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfigFormat;
import fr.obrozo.confee.api.ConfigValue;
import fr.obrozo.confee.api.builder.ObjectSpec;
import fr.obrozo.confee.core.ConfeeRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/** Confee's own configs, written by the format's writer and read back by its parser. */
class FormatsRoundTripTest {

    enum Mode { FAST, SAFE }

    /**
     * Schema for each element of the rules object list.
     */
    private static final ObjectSpec RULE = ObjectSpec.builder()
        .string("name", "").intValue("weight", 1).bool("on", false).enumValue("mode", Mode.FAST).build();

    @TempDir Path dir;

    /**
     * Order matters: the indices of the returned list match those of wanted in the round-trip
     * test.
     */
    private static List<ConfigValue<?>> build(ConfigFormat format) {
        var b = Confee.builder("rt").format(format);
        List<ConfigValue<?>> values = new ArrayList<>();
        values.add(b.bool("flag", false).build());
        values.add(b.intValue("count", 1).comment("How many").build());
        values.add(b.longValue("big", 1L).build());
        values.add(b.floatValue("ratio", 0.5f).build());
        values.add(b.doubleValue("scale", 1.0).build());
        values.add(b.string("text", "plain").build());
        values.add(b.enumValue("mode", Mode.FAST).build());
        values.add(b.color("tint", 0xFF112233).build());
        var lists = b.category("lists");
        values.add(lists.list("names", String.class, List.of("x")).build());
        values.add(lists.list("one", Integer.class, List.of(1, 2)).build());
        values.add(lists.list("none", Double.class, List.of(1.0)).build());
        values.add(lists.map("limits", Integer.class, Map.of("a", 1)).build());
        values.add(lists.objectList("rules", RULE, List.of()).build());
        // Building registers rt; the second call in the round-trip test relies on this step
        // reading the file already saved.
        b.build();
        return values;
    }

    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @EnumSource(ConfigFormat.class)
    void writesAndReadsBackEveryValueKind(ConfigFormat format) throws Exception {
        Path config = TestGame.load(dir, false);
        // Values chosen to be hard to write: quotes, a backslash, #, =, a comma, an accented
        // letter, a newline and a tab in the text, 1L << 40 beyond int, a tiny double, list items
        // with commas and spaces, an empty list, and two rule elements.
        List<Object> wanted = List.of(true, -42, 1L << 40, 2.25f, 1.0E-5, "a \"q\" \\ # = , é\nline2\t!", Mode.SAFE,
            0xFFABCDEF, List.of("a, b", " c "), List.of(5), List.of(), Map.of("k", 3),
            List.of(RULE.element("name", "n1", "weight", 7, "on", true, "mode", Mode.SAFE), RULE.element("name", "n2")));
        // List.of(5) is written "lists.one=5" in properties: a one-element list must come back a list.
        List<ConfigValue<?>> values = build(format);
        for (int i = 0; i < values.size(); i++) {
            ((ConfigValue<Object>) values.get(i)).set(wanted.get(i));
        }
        Confee.get("rt", null).orElseThrow().save();
        Path file = config.resolve("rt." + format.extension());
        assertTrue(Files.isRegularFile(file));

        // Clearing the registry lets rt be declared again and read from the file just written.
        ConfeeRegistry.clear();
        List<ConfigValue<?>> read = build(format);
        for (int i = 0; i < read.size(); i++) {
            // The file's text is shown on failure to see how the format wrote it.
            assertEquals(wanted.get(i), read.get(i).get(), "value " + i + " of\n" + Files.readString(file));
        }
    }

    private static ConfigValue<Map<String, Integer>> yamlMap() {
        // Each call starts over, so ym is declared afresh and reads whatever was saved last.
        ConfeeRegistry.clear();
        var b = Confee.builder("ym").format(ConfigFormat.YAML);
        ConfigValue<Map<String, Integer>> map = b.map("emap", Integer.class, Map.of("a", 1)).build();
        b.build();
        return map;
    }

    @Test
    void yamlEmptiedMapReadsBackEmptyAndRefills() throws Exception {
        Path file = TestGame.load(dir, false).resolve("ym." + ConfigFormat.YAML.extension());
        yamlMap().set(Map.of());
        Confee.get("ym", null).orElseThrow().save();
        ConfigValue<Map<String, Integer>> map = yamlMap();
        // The emptied map must come back empty, not as the default {a=1}.
        assertEquals(Map.of(), map.get(), Files.readString(file));

        map.set(Map.of("b", 2));
        Confee.get("ym", null).orElseThrow().save();
        assertEquals(Map.of("b", 2), yamlMap().get(), Files.readString(file));
    }

    @Test
    void tomlSaveRefreshesGeneratedCommentsAroundHandWrittenOnes() throws Exception {
        // The file exists before cm is declared, so build reads count = 5 from it instead of the
        // default 1.
        Path file = Files.createDirectories(TestGame.load(dir, false)).resolve("cm.toml");
        Files.writeString(file, """
            #: How many
            # keep me
            count = 5

            # tables too
            [more]
            names = ["x", "y"] # mine
            on = true
            """);
        var b = Confee.builder("cm");
        ConfigValue<Integer> count = b.intValue("count", 1).comment("How many, at most").build();
        var more = b.category("more");
        ConfigValue<List<String>> names = more.list("names", String.class, List.of("a")).build();
        more.bool("on", false).build();
        ConfeeConfig<Void> config = b.build();

        assertEquals(5, count.get());
        names.set(List.of("y"));
        config.save();

        // Only the "#:" line is regenerated from the new comment text; "# keep me", "# tables too"
        // and "# mine" stay, and names is the only value that changes.
        assertEquals("""
            #: How many, at most
            # keep me
            count = 5

            # tables too
            [more]
            names = ["y"] # mine
            on = true
            """, Files.readString(file));
    }
}
