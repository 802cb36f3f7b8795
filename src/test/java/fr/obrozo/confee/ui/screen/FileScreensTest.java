/*
 * Covers what Mod Menu opens for another mod's files in the config folder. Each test starts the
 * game and loads the mod "other", writes that mod's files, then opens UiDriver.modMenu for it.
 * Several readable files give a FileSelectScreen listing them. A single unreadable or unsupported
 * file gives an UnreadableFileScreen with the reason. Editing, saving and backup restore are
 * checked against the file content on disk.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.BACKSPACE;
import static fr.obrozo.confee.ui.screen.UiDriver.DOWN;
import static fr.obrozo.confee.ui.screen.UiDriver.ENTER;
import static fr.obrozo.confee.ui.screen.UiDriver.ESC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Theme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Another mod's files from Mod Menu: the file list, and the screen for a file that cannot be edited. */
class FileScreensTest {

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();
    /**
     * The config folder returned by start, where each test writes the other mod's files.
     */
    Path config;

    @BeforeEach
    void start() {
        config = UiDriver.start(dir);
        // Loaded before each test so its name appears in editor titles, as in "Other Mod -
        // other-client.json".
        UiDriver.addMod(dir, "other", "{\"id\": \"other\", \"name\": \"Other Mod\"}");
    }

    @Test
    void aModWithSeveralFilesListsThemAndOpensTheOneClicked() throws Exception {
        Files.writeString(config.resolve("other.toml"), "speed = 2\n");
        Files.writeString(config.resolve("other-client.json"), "{\n  \"fov\": 70\n}\n");

        ui.show(UiDriver.modMenu("other"));
        assertSame(FileSelectScreen.class, ui.screen().getClass());
        // Each entry draws its label, its file name and the word File in turn; other.toml is
        // labelled Main and other-client.json Client.
        assertTrue(ui.text().contains("Main\nother.toml\nFile\nClient\nother-client.json\nFile"), ui.text());
        ui.click("Client");
        ui.click("70");
        // Two Backspaces delete both digits of 70 before 90 is typed.
        ui.key(BACKSPACE);
        ui.key(BACKSPACE);
        ui.type("90");
        ui.click("Save");

        assertSame(FileSelectScreen.class, ui.screen().getClass(), "Save returns to the file list");
        // The file keeps its line breaks and two-space indent; only the number changes.
        assertEquals("{\n  \"fov\": 90\n}\n", Files.readString(config.resolve("other-client.json")));
    }

    @Test
    void theFileListMovesWithArrowKeysAndEscapeLeavesIt() throws Exception {
        Files.writeString(config.resolve("other.toml"), "speed = 2\n");
        Files.writeString(config.resolve("other-client.json"), "{\"fov\": 70}");
        ui.show(UiDriver.modMenu("other"));
        // One Down selects the Client entry, listed second, and Enter opens it; the title joins
        // the mod name and the file name.
        ui.key(DOWN);
        ui.key(ENTER);
        assertTrue(ui.text().contains("Other Mod - other-client.json"), ui.text());
        // The first Escape returns from the editor to the list, the second from the list to the
        // mod list.
        ui.key(ESC);
        ui.key(ESC);
        assertSame(UiDriver.MOD_LIST, ui.screen());
    }

    @Test
    void aDisabledFileDoesNotOpenFromTheKeyboard() {
        Screen editor = new Screen(Component.literal("Editor")) {};
        // The entry's last component carries a reason, and its opener would return editor; Enter
        // must not show it.
        ui.show(new FileSelectScreen(UiDriver.MOD_LIST, "other", Theme.DEFAULT, List.of(new FileSelectScreen.Entry(
                Component.literal("Server"), "other-server.toml", Component.literal("Spec"), p -> editor,
                Component.literal("not loaded")))));
        ui.key(DOWN);
        ui.key(ENTER);
        assertSame(FileSelectScreen.class, ui.screen().getClass());
    }

    @Test
    void anUnreadableFileOpensAScreenWithTheReason() throws Exception {
        Files.writeString(config.resolve("other.toml"), "speed = [\n");
        ui.show(UiDriver.modMenu("other"));
        // With only one file, and that file unreadable, Mod Menu goes straight to the reason
        // screen instead of a list.
        assertSame(UnreadableFileScreen.class, ui.screen().getClass());
        // The message ends with the TOML parser's own reason for the unclosed array.
        assertTrue(ui.text().contains("This file could not be read: Unterminated array"), ui.text());
        ui.key(ESC);
        assertSame(UiDriver.MOD_LIST, ui.screen());
    }

    @Test
    void anUnsupportedFormatIsNamed() throws Exception {
        Files.writeString(config.resolve("other.xyz"), "speed: 2\n");
        ui.show(UiDriver.modMenu("other"));
        assertTrue(ui.text().contains("This file's format is not supported (.xyz)."), ui.text());
    }

    @Test
    void restoringTheBackupOfAnUnreadableFileOpensTheEditor() throws Exception {
        Files.writeString(config.resolve("other.toml"), "speed = [\n");
        // A backup under confee/backups in the config folder, with the same file name as the
        // broken file.
        Path backup = Files.createDirectories(config.resolve("confee/backups")).resolve("other.toml");
        Files.writeString(backup, "speed = 1\n");
        ui.show(UiDriver.modMenu("other"));
        // The first Restore asks for confirmation; the second, in the dialog, copies the backup
        // over the broken file.
        ui.click("Restore");
        assertTrue(ui.text().contains("Restore Original File"));
        ui.click("Restore");

        // After the restore the file parses, so the editor opens in place of the reason screen.
        assertSame(ConfigScreen.class, ui.screen().getClass());
        assertTrue(ui.text().contains("Speed"));
        assertEquals("speed = 1\n", Files.readString(config.resolve("other.toml")));
    }
}
