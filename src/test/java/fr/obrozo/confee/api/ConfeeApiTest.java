/*
 * Exercises the public Confee API the way a mod would: annotated classes through register, fluent
 * definitions through builder, and lookups through get, each test on a new config folder loaded
 * before it runs. Files are written before registering to check reading, and read back after save,
 * reload or resetAll to check what reaches disk. Tests that pass true to TestGame.load check
 * development mode, which prints a translation report to the error stream and throws one exception
 * listing every schema problem, against the normal mode that drops bad options instead.
 */
package fr.obrozo.confee.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.annotation.Category;
import fr.obrozo.confee.api.annotation.Color;
import fr.obrozo.confee.api.annotation.Comment;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.EnabledIf;
import fr.obrozo.confee.api.annotation.ItemStack;
import fr.obrozo.confee.api.annotation.Range;
import fr.obrozo.confee.api.annotation.Section;
import fr.obrozo.confee.api.annotation.VisibleIf;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.api.builder.OptionBuilder;
import fr.obrozo.confee.core.Conditions;
import fr.obrozo.confee.core.ConfigHandle;
import fr.obrozo.confee.core.Option;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per use of Confee by a mod, through the stand-in loader on a fresh config folder. */
class ConfeeApiTest {

    @TempDir Path dir;
    /**
     * Set by start before each test; it is created there because load only returns the path.
     */
    Path config;

    enum Mode { FAST, FANCY }

    /**
     * Both classes share mod id demo; the unnamed one maps to demo.toml and the one named extra to
     * demo-extra.toml, as the first test checks.
     */
    @Config(modId = "demo")
    static class Demo {
        @Comment("Show the HUD")
        public boolean showHud = true;
        @Range(min = 0, max = 10)
        public int level = 3;
        public List<String> names = List.of("a", "b");
        /**
         * Category places mode under a [video] table in the file, so its full key becomes
         * video.mode.
         */
        @Category("video")
        public Mode mode = Mode.FAST;
    }

    @Config(modId = "demo", name = "extra")
    static class DemoExtra {
        public int size = 2;
    }

    @BeforeEach
    void start() throws IOException {
        config = Files.createDirectories(TestGame.load(dir, false));
    }

    @Test
    void registerReadsTheFileIntoTheFieldsAndCreatesAMissingFile() throws IOException {
        // Every value differs from its default, so each assertion proves the file was read; the
        // enum is written in lower case and still maps to FANCY.
        Files.writeString(config.resolve("demo.toml"), """
                showHud = false
                level = 7
                names = ["x"]

                [video]
                mode = "fancy"
                """);

        Demo demo = Confee.register(Demo.class).get();
        Confee.register(DemoExtra.class);

        assertFalse(demo.showHud);
        assertEquals(7, demo.level);
        assertEquals(List.of("x"), demo.names);
        assertEquals(Mode.FANCY, demo.mode);
        // DemoExtra had no file, so registering writes one holding just its default.
        assertEquals("size = 2\n", Files.readString(config.resolve("demo-extra.toml")));
    }

    @Test
    void builderRegistersLoadsAndHandsOutLiveValues() throws IOException {
        // The file name joins mod id and config name: built plus client gives built-client.toml.
        Files.writeString(config.resolve("built-client.toml"), "volume = 0.25\n\n[hud]\nshow = false\n");

        ConfigBuilder builder = Confee.builder("built").name("client");
        // An option's build() returns a live value, which holds the file's 0.25 once the config's
        // own build has loaded the file.
        ConfigValue<Double> volume = builder.doubleRange("volume", 1.0, 0, 1).build();
        ConfigValue<Boolean> show = builder.category("hud").bool("show", true).build();
        ConfeeConfig<Void> built = builder.build();

        assertEquals(0.25, volume.get());
        assertFalse(show.get());
        assertSame(built, Confee.get("built", "client").orElseThrow());
        // A builder builds only once; the second call throws.
        assertThrows(IllegalStateException.class, builder::build);
    }

    @Test
    void configValueSetChecksTheValueAndListenersHearRealChanges() {
        ConfigBuilder builder = Confee.builder("values");
        ConfigValue<Integer> level = builder.intRange("level", 5, 0, 10).build();
        builder.build();
        List<String> heard = new ArrayList<>();
        level.addListener((old, now) -> heard.add(old + "->" + now));

        // 50 is above the max of 10, so it is refused and no listener fires; 10 is heard as 5->10.
        level.set(50);
        level.set(10);
        // Back to the default 5, heard as 10->5; only real changes reach the listener.
        level.reset();

        assertEquals(List.of("5->10", "10->5"), heard);
        assertEquals(5, level.get());
    }

    @Test
    void getFindsARegisteredConfigByModAndName() {
        ConfeeConfig<Demo> main = Confee.register(Demo.class);
        ConfeeConfig<DemoExtra> extra = Confee.register(DemoExtra.class);

        // Null and the empty string both name the unnamed config.
        assertSame(main, Confee.get("demo", null).orElseThrow());
        assertSame(main, Confee.get("demo", "").orElseThrow());
        assertSame(extra, Confee.get("demo", "extra").orElseThrow());
        assertTrue(Confee.get("demo", "other").isEmpty());
        // The same class cannot be registered twice after one load.
        assertThrows(IllegalStateException.class, () -> Confee.register(Demo.class));
    }

    @Test
    void saveWritesTheFieldsAndReloadRereadsTheFile() throws IOException {
        ConfeeConfig<Demo> handle = Confee.register(Demo.class);
        Path file = config.resolve("demo.toml");

        handle.get().level = 8;
        handle.save();
        // The leading newline proves level starts its own line rather than ending another key.
        assertTrue(Files.readString(file).contains("\nlevel = 8\n"), Files.readString(file));

        // The hand-written 2 replaces the in-memory 8 only when reload runs.
        Files.writeString(file, Files.readString(file).replace("level = 8", "level = 2"));
        handle.reload();
        assertEquals(2, handle.get().level);
    }

    @Test
    void resetAllRestoresTheDefaultsWithoutWriting() throws IOException {
        Files.writeString(config.resolve("demo.toml"), "level = 2\n");
        ConfeeConfig<Demo> handle = Confee.register(Demo.class);

        // Only the fields change: the file still reads 2 afterwards, since nothing was saved.
        handle.resetAll();
        assertEquals(3, handle.get().level);
        assertEquals("level = 2\n", Files.readString(config.resolve("demo.toml")));
    }

    @Section
    static class Hud {
        public boolean enabled = true;
    }

    @Config(modId = "cond")
    static class Cond {
        public Hud hud = new Hud();
        /**
         * A condition names another option by its dotted path, here enabled inside the Hud
         * section; a leading ! negates it.
         */
        @EnabledIf("hud.enabled")
        public int size = 1;
        @VisibleIf("!hud.enabled")
        public String hint = "off";
    }

    @Test
    void conditionsFollowTheOptionTheyName() {
        ConfigHandle<Cond> handle = (ConfigHandle<Cond>) Confee.register(Cond.class);
        var root = handle.schema().root();
        Option<?> size = root.findOption("size").orElseThrow();
        Option<?> hint = root.findOption("hint").orElseThrow();

        // Conditions.test reads values through the given function, here Option::get, so setting
        // the field below flips both results without a reload.
        assertTrue(Conditions.test(size.enabledIf(), root, Option::get));
        assertFalse(Conditions.test(hint.visibleIf(), root, Option::get));
        handle.get().hud.enabled = false;
        assertFalse(Conditions.test(size.enabledIf(), root, Option::get));
        assertTrue(Conditions.test(hint.visibleIf(), root, Option::get));
    }

    @Config(modId = "moved", legacyFiles = "old-moved.toml")
    static class Moved {
        public int level = 1;
    }

    @Test
    void legacyFileMovesToTheNewNameWithItsValues() throws IOException {
        // Only the legacy file exists, so its contents move to moved.toml and the old name
        // disappears.
        Files.writeString(config.resolve("old-moved.toml"), "level = 9\n");

        assertEquals(9, Confee.register(Moved.class).get().level);
        assertFalse(Files.exists(config.resolve("old-moved.toml")));
        assertEquals("level = 9\n", Files.readString(config.resolve("moved.toml")));
    }

    @Test
    void brokenFileIsCopiedAsideAndRewrittenWithDefaults() throws IOException {
        Path file = config.resolve("demo.toml");
        // The doubled equals sign makes the file unparsable.
        Files.writeString(file, "level = = 4\n");

        assertEquals(3, Confee.register(Demo.class).get().level);

        List<Path> copies;
        try (Stream<Path> files = Files.list(config)) {
            // The copy's name is the file name, .broken- and two groups of eight and six digits;
            // exactly one must exist.
            copies = files.filter(p -> p.getFileName().toString().matches("demo\\.toml\\.broken-\\d{8}-\\d{6}")).toList();
        }
        assertEquals(1, copies.size());
        assertEquals("level = = 4\n", Files.readString(copies.get(0)));
        // The original name is rewritten with the defaults, level 3 among them.
        assertTrue(Files.readString(file).contains("\nlevel = 3\n"), Files.readString(file));
    }

    @Test
    void fileChangedOutsideTheGameIsSeenUntilReloaded() throws IOException {
        ConfigHandle<Demo> handle = (ConfigHandle<Demo>) Confee.register(Demo.class);
        Path file = config.resolve("demo.toml");
        assertFalse(handle.changedOnDisk());

        // Appending only a comment is enough for the file to count as changed on disk.
        Files.writeString(file, Files.readString(file) + "\n# edited\n");
        assertTrue(handle.changedOnDisk());

        handle.reload();
        assertFalse(handle.changedOnDisk());
    }

    @Test
    void developmentLogsAReportWithTheMissingTranslations() throws IOException {
        // Loads again in development mode over the normal load done before the test.
        TestGame.load(dir, true);
        Path lang = Files.createDirectories(dir.resolve("res/assets/demo/lang"));
        // Only showHud gets a translation, leaving the three other options without one.
        Files.writeString(lang.resolve("en_us.json"), "{\"config.demo.showHud\": \"Show HUD\"}");

        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The null parent means this loader sees only the res folder, so the lang file it finds is
        // the one written above; the context loader and System.err are both restored in finally.
        try (URLClassLoader resources = new URLClassLoader(new URL[] {dir.resolve("res").toUri().toURL()}, null)) {
            thread.setContextClassLoader(resources);
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            Confee.register(Demo.class);
        } finally {
            System.setErr(err);
            thread.setContextClassLoader(previous);
        }

        String report = log.toString(StandardCharsets.UTF_8);
        assertTrue(report.contains("Dev report for demo"), report);
        // The report lists each option with its kind and, for level, the range printed as
        // decimals.
        assertTrue(report.matches("(?s).*- level +number field +\\[range 0\\.0 ~ 10\\.0\\].*"), report);
        assertTrue(report.contains("3 option(s) without translation"), report);
        assertTrue(report.contains("\"config.demo.video.mode\""), report);
        // showHud is translated, so no placeholder line is suggested for it.
        assertFalse(report.contains("\"config.demo.showHud\": \"...\""), report);
    }

    @Config(modId = "bad")
    static class Bad {
        @Color
        public String tint = "red";
        public Object thing = new Object();
        public int fine = 1;
    }

    @Test
    void developmentFailsOnEveryProblemAtOnceWhileOtherwiseBadOptionsAreLeftOut() {
        TestGame.load(dir, true);
        // Development mode gathers every problem before throwing, so one message counts both.
        IllegalStateException all = assertThrows(IllegalStateException.class, () -> Confee.register(Bad.class));
        assertTrue(all.getMessage().contains("2 problem(s) in config class"), all.getMessage());
        // This slider definition fails on its own build, and the message names both option and
        // config.
        OptionBuilder<Integer> slider = Confee.builder("strict").intValue("n", 1).slider(1);
        IllegalStateException one = assertThrows(IllegalStateException.class, slider::build);
        assertTrue(one.getMessage().contains("Invalid option 'n' in config 'strict': "), one.getMessage());

        TestGame.load(dir, false);
        List<String> kept = new ArrayList<>();
        ((ConfigHandle<Bad>) Confee.register(Bad.class)).schema().root().forEachOption(o -> kept.add(o.path()));
        assertEquals(List.of("fine"), kept);
        ConfigBuilder lenient = Confee.builder("lenient");
        // In normal mode the rejected option still hands out its default but is left out of the
        // schema.
        ConfigValue<Integer> detached = lenient.intValue("n", 1).slider(1).build();
        ConfigHandle<?> built = (ConfigHandle<?>) lenient.build();
        assertEquals(1, detached.get());
        assertTrue(built.schema().root().findOption("n").isEmpty());
    }

    @Config(modId = "stacks")
    static class Stacks {
        @ItemStack(maxCount = 64)
        public String reward = "{id:\"minecraft:stone\",count:1}";
        @ItemStack(maxCount = 64, onFileError = OnFileError.KEEP)
        public String kept = "minecraft:stone";
        @ItemStack
        public List<String> loot = List.of("minecraft:apple");
    }

    @Test
    void itemStackValuesAreCheckedWhenTheFileIsRead() throws IOException {
        // Both counts of 65 exceed maxCount 64, and loot's second entry is cut short.
        Files.writeString(config.resolve("stacks.toml"), """
                reward = '{id:"minecraft:diamond",count:65}'
                kept = '{id:"minecraft:diamond",count:65}'
                loot = ["bread", "{id:"]
                """);

        Stacks stacks = Confee.register(Stacks.class).get();

        // By default a bad value falls back to the field's default, while kept, marked
        // OnFileError.KEEP, holds the file's value; loot reverts to its default list as a whole.
        assertEquals("{id:\"minecraft:stone\",count:1}", stacks.reward);
        assertEquals("{id:\"minecraft:diamond\",count:65}", stacks.kept);
        assertEquals(List.of("minecraft:apple"), stacks.loot);
    }
}
