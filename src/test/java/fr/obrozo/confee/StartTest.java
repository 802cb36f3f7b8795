/*
 * Starts every mod through TestGame.start and checks that Confee writes its own confee.toml with
 * the default injectConfigButtons value and a written comment, and registers itself under mod id
 * confee as the unnamed config.
 */
package fr.obrozo.confee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir Path dir;

    @Test
    void modStartWritesConfeeSettingsWithDefaultsAndComments() throws Exception {
        Path config = TestGame.start(dir);

        String text = Files.readString(config.resolve("confee.toml"));
        assertTrue(text.contains("injectConfigButtons = true"), text);
        assertTrue(text.contains("Keep a copy of the original file"), text);
        assertTrue(Confee.get("confee", null).isPresent());
    }
}
