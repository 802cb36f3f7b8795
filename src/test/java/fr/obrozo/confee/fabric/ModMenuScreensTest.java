/*
 * Checks, through UiDriver, which screen Mod Menu's config button opens for each mod: Confee's own
 * settings, declared configs, plain mods with only a config file, and mods with their own Mod Menu
 * entrypoint. UiDriver.start prepares the game, and UiDriver.modMenu returns the screen for a mod
 * id or null when there is none.
 */
package fr.obrozo.confee.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.terraformersmc.modmenu.config.ModMenuConfig;

import fr.obrozo.confee.ConfeeSettings;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.ui.screen.ConfigScreen;
import fr.obrozo.confee.ui.screen.UiDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client entrypoint and Mod Menu: which screen each mod's Config button opens. */
class ModMenuScreensTest {

    /** A mod's own Mod Menu entrypoint, with its own config screen. */
    public static final class OwnMenu implements ModMenuApi {
        @Override
        public ConfigScreenFactory<?> getModConfigScreenFactory() {
            // Ignores the parent and always returns a new OwnScreen, so the test can tell it apart
            // from Confee's ConfigScreen.
            return parent -> new OwnScreen();
        }
    }

    static final class OwnScreen extends Screen {
        OwnScreen() {
            super(Component.literal("Own"));
        }
    }

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();

    /**
     * HIDDEN_CONFIGS is Mod Menu's static setting; clearing it after each test stops a hidden mod
     * from leaking into the next.
     */
    @AfterEach
    void showAllConfigs() {
        ModMenuConfig.HIDDEN_CONFIGS.getValue().clear();
    }

    @Test
    void clientStartLetsModMenuOpenConfeesOwnSettings() {
        UiDriver.start(dir);
        ui.show(UiDriver.modMenu("confee"));
        // Turns the backup setting off from its default, then Save goes back to the mod list.
        ui.click("Back Up Original Files");
        ui.click("Save");

        assertSame(UiDriver.MOD_LIST, ui.screen());
        // The click was stored in the settings.
        assertEquals(false, ConfeeSettings.backupExternalFiles());
    }

    @Test
    void modMenuOpensTheScreensOfModsWithConfigsOrFiles() throws Exception {
        Path config = UiDriver.start(dir);
        ConfigBuilder declared = Confee.builder("declared");
        declared.bool("fast", true).build();
        // The config is built after its value, which registers it for the menu.
        declared.build();
        UiDriver.addMod(dir, "plain", "{\"id\": \"plain\"}");
        // plain declares no config, only a file named after its id.
        Files.writeString(config.resolve("plain.toml"), "speed = 2\n");

        ui.show(UiDriver.modMenu("declared"));
        assertTrue(ui.text().contains("Fast"));
        ui.show(UiDriver.modMenu("plain"));
        assertTrue(ui.text().contains("Speed"));
        // modmenu has neither a config nor a file, so there is no screen.
        assertNull(UiDriver.modMenu("modmenu"), "nothing to edit, no screen");
    }

    @Test
    void aForcedModGetsConfeesEditorUnlessHiddenInModMenu() throws Exception {
        Path config = UiDriver.start(dir);
        // own declares a modmenu entrypoint pointing at OwnMenu.
        UiDriver.addMod(dir, "own", "{\"id\": \"own\", \"entrypoints\": {\"modmenu\": [\""
                + OwnMenu.class.getName() + "\"]}}");
        Files.writeString(config.resolve("own.toml"), "speed = 2\n");
        assertInstanceOf(OwnScreen.class, UiDriver.modMenu("own"));

        // Listing the mod in forceConfeeEditor overrides its own screen.
        ConfeeSettings.forceConfeeEditorValue().set(List.of("own"));
        assertInstanceOf(ConfigScreen.class, UiDriver.modMenu("own"));

        // Hiding the mod in Mod Menu wins even over the force setting.
        ModMenuConfig.HIDDEN_CONFIGS.getValue().add("own");
        assertNull(UiDriver.modMenu("own"), "hidden in Mod Menu: no screen");
    }
}
