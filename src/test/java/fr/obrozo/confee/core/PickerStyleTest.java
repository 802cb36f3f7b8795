/*
 * Checks which style an option's picker opens in, and how the style chosen last is remembered per
 * registry in Confee's own settings. Styled's fields are registered through Confee.register and
 * looked up in the schema root. Pickers.initial then weighs the registry, the option's @Picker
 * styles and default, and the remembered style. The second test writes styles through
 * ConfeeSettings and checks they reach confee.toml at once and survive a new TestGame.start on the
 * same folder.
 */
package fr.obrozo.confee.core;

import static fr.obrozo.confee.api.PickerStyle.DETAILED;
import static fr.obrozo.confee.api.PickerStyle.GRID;
import static fr.obrozo.confee.api.PickerStyle.LIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.ConfeeSettings;
import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.api.annotation.ModId;
import fr.obrozo.confee.api.annotation.Picker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PickerStyleTest {

    /**
     * Fresh folder for each test, used as the game directory.
     */
    @TempDir Path dir;

    @Config(modId = "styletest")
    public static class Styled {
        @Item public String any = "minecraft:stone";
        @ModId public String mod = "confee";
        /**
         * Offers only LIST and DETAILED, so GRID must never be chosen for this field.
         */
        @Item @Picker(styles = {LIST, DETAILED}) public String noGrid = "minecraft:stone";
        @Item @Picker(defaultStyle = DETAILED) public String detailed = "minecraft:stone";
    }

    @Test
    void pickerOpensInTheRememberedStyleIfOfferedElseInTheOptionsDefault() {
        TestGame.start(dir);
        Section root = ((ConfigHandle<?>) Confee.register(Styled.class)).schema().root();
        Option<?> any = root.findOption("any").orElseThrow();
        Option<?> mod = root.findOption("mod").orElseThrow();
        Option<?> noGrid = root.findOption("noGrid").orElseThrow();
        Option<?> detailed = root.findOption("detailed").orElseThrow();

        // Only the item and mod registries have pickers; a biome registry or null has none.
        assertTrue(Pickers.hasPicker("minecraft:item") && Pickers.hasPicker("confee:mod"));
        assertFalse(Pickers.hasPicker("minecraft:worldgen/biome") || Pickers.hasPicker(null));
        // An option without @Picker allows every style.
        assertEquals(Pickers.ALL, Pickers.allowed(any));
        // Nothing declared: the grid, the list for mods.
        assertEquals(GRID, Pickers.initial(any, "minecraft:item", null));
        // The mod registry starts in LIST rather than GRID.
        assertEquals(LIST, Pickers.initial(mod, "confee:mod", null));
        assertEquals(DETAILED, Pickers.initial(detailed, "minecraft:item", null));
        // The grid is not offered: the first style offered.
        assertEquals(LIST, Pickers.initial(noGrid, "minecraft:item", null));
        // What the player chose last wins, unless the option does not offer it.
        assertEquals(DETAILED, Pickers.initial(any, "minecraft:item", DETAILED));
        // A remembered GRID is ignored for noGrid, and the first offered style, LIST, is used.
        assertEquals(LIST, Pickers.initial(noGrid, "minecraft:item", GRID));
    }

    @Test
    void lastStyleIsKeptPerRegistryInConfeeSettingsAcrossRestarts() throws Exception {
        Path config = TestGame.start(dir);
        // Entries are registry=STYLE; the expectations show the registry must match exactly, the
        // style must be upper case and not AUTO, and spaces around the style are trimmed.
        ConfeeSettings.pickerStylesValue().set(List.of("minecraft:items=LIST", "minecraft:block=grid", "minecraft:fluid=AUTO",
            "minecraft:entity_type= DETAILED "));
        // Only the entry of this very registry, in upper case, and never AUTO.
        assertNull(ConfeeSettings.rememberedPickerStyle("minecraft:item"));
        assertNull(ConfeeSettings.rememberedPickerStyle("minecraft:block"));
        assertNull(ConfeeSettings.rememberedPickerStyle("minecraft:fluid"));
        assertEquals(DETAILED, ConfeeSettings.rememberedPickerStyle("minecraft:entity_type"));

        // Two item entries on purpose: remembering replaces both with a single entry placed after
        // the block entry.
        ConfeeSettings.pickerStylesValue().set(List.of("minecraft:item=LIST", "minecraft:block=GRID", "minecraft:item=GRID"));
        ConfeeSettings.rememberPickerStyle("minecraft:item", DETAILED);
        // Saved at once, one entry a registry, the last chosen at the end.
        assertTrue(Files.readString(config.resolve("confee.toml"))
            .contains("pickerStyles = [\"minecraft:block=GRID\", \"minecraft:item=DETAILED\"]"));

        // Restarting on the same folder reloads confee.toml, so the saved styles survive.
        TestGame.start(dir);
        assertEquals(DETAILED, ConfeeSettings.rememberedPickerStyle("minecraft:item"));
        assertEquals(GRID, ConfeeSettings.rememberedPickerStyle("minecraft:block"));
    }
}
