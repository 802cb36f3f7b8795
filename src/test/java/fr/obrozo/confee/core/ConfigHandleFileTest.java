/*
 * Checks how a ConfigHandle reads and rewrites demo.toml on disk, each test on a fresh config
 * folder loaded in normal mode. Saving is tested as an edit of the existing text rather than a
 * rewrite: comments, unknown keys, CRLF line endings and a leading BOM must all survive while only
 * the changed value moves. The other tests cover a reload that leaves keys missing from the file
 * alone, an unreadable legacy file that stays untouched, and a current file that wins over
 * old-demo.toml.
 */
package fr.obrozo.confee.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.annotation.Comment;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Range;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What load and save do with the file on disk: merging, legacy names, broken files. */
class ConfigHandleFileTest {

    /**
     * Written ahead of the text, so save must keep these three bytes at the start of the file.
     */
    private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    @TempDir Path dir;
    Path config;

    @Config(modId = "demo", legacyFiles = "old-demo.toml")
    static class Demo {
        @Comment("Show the HUD")
        public boolean showHud = true;
        @Range(min = 0, max = 10)
        public int level = 3;
        public String mode = "fast";
    }

    @BeforeEach
    void start() throws IOException {
        config = Files.createDirectories(TestGame.load(dir, false));
    }

    private List<String> files() throws IOException {
        try (Stream<Path> files = Files.list(config)) {
            // Sorted names make the comparison independent of directory order.
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void saveKeepsHandWrittenCommentsUnknownKeysLineEndingsAndBom() throws IOException {
        Path file = config.resolve("demo.toml");
        String text = """
                # my settings

                # keep this
                showHud = true

                level = 3   # inline
                extra = 1
                mode = 'fast'
                """.replace("\n", "\r\n");
        // Every newline became CRLF above and the BOM comes first, so save must reuse both as
        // found.
        Files.write(file, concat(BOM, text.getBytes(StandardCharsets.UTF_8)));
        ConfigHandle<Demo> handle = (ConfigHandle<Demo>) Confee.register(Demo.class);

        handle.get().level = 4;
        handle.save();

        byte[] bytes = Files.readAllBytes(file);
        assertArrayEquals(BOM, Arrays.copyOf(bytes, 3));
        // Decodes what follows the three BOM bytes.
        String saved = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("# my settings\r\n"), saved);
        assertTrue(saved.contains("# keep this\r\n"), saved);
        // Only the number changes: the spaces and inline comment after it, the unknown key extra
        // and the single-quoted string stay as written.
        assertTrue(saved.contains("\r\nlevel = 4   # inline\r\nextra = 1\r\nmode = 'fast'\r\n"), saved);
        // No bare LF may remain once every CRLF is removed.
        assertFalse(saved.replace("\r\n", "").contains("\n"), saved);
    }

    @Test
    void reloadLeavesKeysMissingFromTheFileAtTheirValueAndSaveAddsThem() throws IOException {
        ConfigHandle<Demo> handle = (ConfigHandle<Demo>) Confee.register(Demo.class);
        Path file = config.resolve("demo.toml");
        handle.get().level = 6;
        // The file now lacks level, so reload must keep the in-memory 6 rather than reset it.
        Files.writeString(file, "showHud = false\n");

        handle.reload();
        assertFalse(handle.get().showHud);
        assertEquals(6, handle.get().level);

        handle.save();
        assertTrue(Files.readString(file).contains("level = 6\n"), Files.readString(file));
    }

    @Test
    void unreadableLegacyFileIsLeftAsItWasAndDefaultsAreUsed() throws IOException {
        // An unterminated array makes the legacy file unreadable; it is neither moved nor copied
        // aside, and demo.toml is created with the defaults.
        Files.writeString(config.resolve("old-demo.toml"), "level = [\n");

        assertEquals(3, Confee.register(Demo.class).get().level);

        assertEquals("level = [\n", Files.readString(config.resolve("old-demo.toml")));
        assertTrue(Files.readString(config.resolve("demo.toml")).contains("level = 3\n"));
        assertEquals(List.of("demo.toml", "old-demo.toml"), files());
    }

    @Test
    void existingConfigFileWinsOverALegacyFile() throws IOException {
        Files.writeString(config.resolve("old-demo.toml"), "level = 9\n");
        Files.writeString(config.resolve("demo.toml"), "level = 2\n");

        // Both files exist: demo.toml's 2 is read and the legacy file is left as it was.
        assertEquals(2, Confee.register(Demo.class).get().level);

        assertEquals("level = 9\n", Files.readString(config.resolve("old-demo.toml")));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a to the full length with zeros, then b fills the tail.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
