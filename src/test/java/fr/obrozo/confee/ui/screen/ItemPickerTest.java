/*
 * Tests the item id field, its suggestion list, the item picker and tag support, on configs built
 * from an @Item annotation or from the builder. The suggestions and the picker read the game's
 * item registry, which here gives 17 picker entries. The tag test adds tag files through DataMod,
 * whose registry lists are forgotten after each test. Fields are focused with clickField, the
 * picker is opened with UiDriver.clickPicker on the focused field, and results are read from drawn
 * texts.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.DOWN;
import static fr.obrozo.confee.ui.screen.UiDriver.ENTER;
import static fr.obrozo.confee.ui.screen.UiDriver.TAB;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Item;
import fr.obrozo.confee.ui.DataMod;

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
    final UiDriver ui = new UiDriver();

    @AfterEach
    void forgetTestData() {
        DataMod.forgetRegistryLists();
    }

    @Config(modId = "pickertest")
    public static class Favourites {
        /**
         * The default minecraft:stone is the item the list view brings into view.
         */
        @Item public String favourite = "minecraft:stone";
    }

    /** Clicks into the field under the option's label: the first drawn, as the preview beside repeats the focused option's. */
    private void clickField(String label) {
        DrawnText drawn = ui.findAll(label).get(0);
        // 20 right and 15 down from the label's corner lands inside the field drawn beneath it.
        ui.click(drawn.x() + 20, drawn.y() + 15);
    }

    @Test
    void itemFieldSuggestsTheClosestIdsAndThePreviewNamesThePick() {
        UiDriver.start(dir);
        ui.open(Confee.register(Favourites.class));

        clickField("Favourite");
        // retype replaces the whole stone id with dia, which refreshes the suggestions.
        ui.retype("dia");
        DrawnText typed = ui.find("dia");
        // The suggestions are drawn under the field, the closest first.
        List<String> suggested = ui.frame().stream().filter(t -> t.x() == typed.x() && t.y() > typed.y()).map(DrawnText::text).toList();
        assertEquals(List.of("minecraft:diamond", "minecraft:diamond_sword", "minecraft:diamond_pickaxe"), suggested);
        // Down highlights the first suggestion, minecraft:diamond, and Enter writes it into the
        // field, after which no "dia" text remains.
        ui.key(DOWN);
        ui.key(ENTER);
        assertTrue(ui.findAll("dia").isEmpty(), ui.text());
        // The preview beside names the item.
        ui.find("Diamond");
    }

    @Test
    void pickerShowsEveryViewFindsByNameAndOpensInTheLastView() {
        UiDriver.start(dir);
        ConfeeConfig<Favourites> favourites = Confee.register(Favourites.class);
        ui.open(favourites);

        // The picker opens in the grid: icons only, no names.
        clickField("Favourite");
        ui.clickPicker();
        // The picker's entry counter; its position also anchors the style button clicked next.
        DrawnText count = ui.find("17 entries");
        assertTrue(ui.findAll("Diamond Sword").isEmpty(), ui.text());
        // The list view (second style button): name and id on one line, the field's item in view.
        ui.click(count.x() - 31, count.y() + 4);
        assertEquals(ui.find("Stone").y(), ui.find("minecraft:stone").y());
        // Tab: the detailed view, the id under the name.
        ui.key(TAB);
        // In the detailed view the id is drawn 13 pixels below the name, one line down.
        assertEquals(ui.find("Stone").y() + 13, ui.find("minecraft:stone").y());

        // Typing goes to the picker's search; app leaves one entry, the apple, which Enter picks.
        ui.type("app");
        ui.find("1 entries");
        ui.key(ENTER);
        assertTrue(ui.findAll("1 entries").isEmpty(), "the pick closes the picker");
        ui.find("minecraft:apple");

        // Opened again, the picker shows the remembered view.
        ui.open(favourites);
        clickField("Favourite");
        ui.clickPicker();
        assertEquals(ui.find("Stone").y() + 13, ui.find("minecraft:stone").y());
    }

    @Test
    void tagsFromModDataAreOfferedAndTakenOnlyWhereTagsAreAllowed() throws Exception {
        Path config = UiDriver.start(dir);
        // Two tags become readable from the mod tagmod: gems holding diamond, and shiny holding
        // redstone.
        DataMod.add(dir.resolve("mods/tagmod"), "tagmod", Map.of(
            "data/tagmod/tags/item/gems.json", "{\"values\": [\"minecraft:diamond\"]}",
            "data/tagmod/tags/item/shiny.json", "{\"values\": [\"minecraft:redstone\"]}"));
        var builder = Confee.builder("tagtest");
        // tags() lets this field take a #tag; the single field, without it, takes item ids only.
        builder.item("gems", "minecraft:diamond").tags().build();
        builder.item("single", "minecraft:apple").build();
        ui.open(builder.build());

        clickField("Gems");
        // A tag name the data does not define is reported as unknown.
        ui.retype("#tagmod:nope");
        ui.find("Unknown tag:");
        // The prefix #tagmod:g is completed from the suggestions: Down then Enter takes
        // #tagmod:gems, and the preview labels it Tag.
        ui.retype("#tagmod:g");
        ui.key(DOWN);
        ui.key(ENTER);
        ui.find("Tag");
        ui.find("#tagmod:gems");

        clickField("Single");
        ui.retype("#tagmod:s");
        // The field without tags neither suggests #tagmod:shiny nor accepts a # value.
        assertTrue(ui.findAll("#tagmod:shiny").isEmpty(), "no tag is offered here");
        ui.find("Expected an ID like minecraft:stone");
        ui.click("Save");
        // Save keeps the screen open while a field is invalid; once that field is fixed, the next
        // Save writes both values.
        assertInstanceOf(ConfigScreen.class, ui.screen(), "Save is refused while a field is wrong");
        clickField("Single");
        ui.retype("minecraft:redstone");
        ui.click("Save");

        String saved = Files.readString(config.resolve("tagtest.toml"));
        assertTrue(saved.contains("gems = \"#tagmod:gems\""), saved);
        assertTrue(saved.contains("single = \"minecraft:redstone\""), saved);
    }

    @Config(modId = "filtertest")
    public static class Filtered {
        /**
         * ItemFilter.BLOCKS narrows both the suggestions and the accepted values.
         */
        @Item(only = ItemFilter.BLOCKS) public String block = "minecraft:stone";
    }

    @Test
    void filteredFieldOffersAndTakesOnlyMatchingItems() throws Exception {
        UiDriver.start(dir);
        ui.open(Confee.register(Filtered.class));

        clickField("Block");
        ui.retype("app");
        assertTrue(ui.findAll("minecraft:apple").isEmpty(), "apple is no block: not suggested");
        ui.retype("minecraft:apple");
        ui.find("minecraft:apple is not allowed here");
        ui.clickPicker();
        // The picker on this field lists 5 entries, against 17 for the unfiltered field above.
        ui.find("5 entries");
    }
}
