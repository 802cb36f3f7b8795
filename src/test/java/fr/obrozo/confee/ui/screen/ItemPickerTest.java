package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.PickerHarness.click;
import static fr.obrozo.confee.ui.screen.PickerHarness.dump;
import static fr.obrozo.confee.ui.screen.PickerHarness.find;
import static fr.obrozo.confee.ui.screen.PickerHarness.frame;
import static fr.obrozo.confee.ui.screen.PickerHarness.key;
import static fr.obrozo.confee.ui.screen.PickerHarness.open;
import static fr.obrozo.confee.ui.screen.PickerHarness.retype;
import static fr.obrozo.confee.ui.screen.PickerHarness.screen;
import static fr.obrozo.confee.ui.screen.PickerHarness.text;
import static fr.obrozo.confee.ui.screen.PickerHarness.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.ui.DataMod;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemPickerTest {

    @TempDir Path dir;

    @AfterEach
    void forgetTestData() {
        DataMod.forgetRegistryLists();
    }

    @Config(modId = "pickertest")
    public static class Favourites {
        @Item public String favourite = "minecraft:stone";
    }

    /** Clicks into the field under the option's label. */
    private static void clickField(String label) {
        DrawnText drawn = text(label);
        click(drawn.x() + 20, drawn.y() + 15);
    }

    /** Clicks the picker button at the right end of the focused field. */
    private static void clickPicker() {
        ConfeeWidget field = ((ConfeeScreen) screen()).focusedWidget();
        click(field.x + field.width - 9, field.y + 9);
    }

    private static void save() {
        DrawnText save = text("Save");
        click(save.x() + 4, save.y() + 3);
    }

    @Test
    void itemFieldSuggestsAndPicksInEveryViewRememberingTheView() throws Exception {
        Path config = TestGame.start(dir);
        ConfeeConfig<Favourites> favourites = Confee.register(Favourites.class);
        open(favourites);

        clickField("Favourite");
        retype("dia");
        DrawnText typed = text("dia");
        // The suggestions are drawn under the field, the closest first.
        List<String> suggested = frame().stream().filter(t -> t.x() == typed.x() && t.y() > typed.y()).map(DrawnText::text).toList();
        assertEquals(List.of("minecraft:diamond", "minecraft:diamond_sword", "minecraft:diamond_pickaxe"), suggested);
        key(81);
        key(40);
        assertTrue(find("dia").isEmpty(), dump());
        // The preview beside names the item.
        text("item.minecraft.diamond");

        // The picker opens in the grid: icons only, no names.
        clickPicker();
        DrawnText count = text("17 entries");
        assertTrue(find("item.minecraft.apple").isEmpty(), dump());
        // The list view (second style button): name and id on one line.
        click(count.x() - 31, count.y() + 4);
        assertEquals(text("item.minecraft.apple").y(), text("minecraft:apple").y());
        assertTrue(Files.readString(config.resolve("confee.toml")).contains("pickerStyles = [\"minecraft:item=LIST\"]"));
        // Tab: the detailed view, the id under the name.
        key(43);
        assertEquals(text("item.minecraft.apple").y() + 13, text("minecraft:apple").y());
        assertTrue(Files.readString(config.resolve("confee.toml")).contains("pickerStyles = [\"minecraft:item=DETAILED\"]"));

        type("app");
        text("1 entries");
        key(40);
        assertTrue(find("1 entries").isEmpty(), "the pick closes the picker");
        save();
        assertFalse(screen() instanceof ConfigScreen, "Save closes the screen");
        assertTrue(Files.readString(config.resolve("pickertest.toml")).contains("favourite = \"minecraft:apple\""));

        // Opened again, the picker shows the remembered view.
        open(favourites);
        clickField("Favourite");
        clickPicker();
        assertEquals(text("item.minecraft.bucket").y() + 13, text("minecraft:bucket").y());
    }

    @Test
    void tagsFromModDataAreOfferedAndTakenOnlyWhereTagsAreAllowed() throws Exception {
        Path config = TestGame.start(dir);
        DataMod.add(dir.resolve("mods/tagmod"), "tagmod", Map.of(
            "data/tagmod/tags/item/gems.json", "{\"values\": [\"minecraft:diamond\"]}",
            "data/tagmod/tags/item/shiny.json", "{\"values\": [\"minecraft:redstone\"]}"));
        var builder = Confee.builder("tagtest");
        builder.item("gems", "minecraft:diamond").tags().build();
        builder.item("single", "minecraft:apple").build();
        open(builder.build());

        clickField("Gems");
        retype("#tagmod:nope");
        text("Unknown tag:");
        retype("#tagmod:g");
        key(81);
        key(40);
        text("Tag");
        text("#tagmod:gems");

        clickField("Single");
        retype("#tagmod:s");
        assertTrue(find("#tagmod:shiny").isEmpty(), "no tag is offered here");
        text("Expected an ID like minecraft:stone");
        save();
        assertInstanceOf(ConfigScreen.class, screen(), "Save is refused while a field is wrong");
        clickField("Single");
        retype("minecraft:redstone");
        save();

        String saved = Files.readString(config.resolve("tagtest.toml"));
        assertTrue(saved.contains("gems = \"#tagmod:gems\""), saved);
        assertTrue(saved.contains("single = \"minecraft:redstone\""), saved);
    }

    @Config(modId = "filtertest")
    public static class Filtered {
        @Item(only = ItemFilter.BLOCKS) public String block = "minecraft:stone";
    }

    @Test
    void filteredFieldOffersAndTakesOnlyMatchingItems() throws Exception {
        TestGame.start(dir);
        open(Confee.register(Filtered.class));

        clickField("Block");
        retype("app");
        assertTrue(find("minecraft:apple").isEmpty(), "apple is no block: not suggested");
        retype("minecraft:apple");
        text("minecraft:apple is not allowed here");
        clickPicker();
        text("5 entries");
    }
}
