/*
 * Exercises the config screen end to end through UiDriver. Each test starts a fresh game on its
 * own temporary folder and registers a config, either from the annotated Settings class or from a
 * builder. It opens that config's screen over UiDriver.MOD_LIST, then clicks, types and presses
 * keys by the texts a frame draws. Results are checked three ways: which screen is shown
 * afterwards, the TOML file written under the returned config folder, and the live values read
 * through the handle or the option objects. Edits stay in a draft until Save, so most tests
 * compare the file or value before and after that click.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.BACKSPACE;
import static fr.obrozo.confee.ui.screen.UiDriver.ESC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.api.annotation.Category;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Range;
import fr.obrozo.confee.api.annotation.Section;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.util.Util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config screen: categories, sections, search, conditions, the modals, save and cancel. */
class ConfigScreenTest {

    /**
     * The constants are drawn under title-case names, which the tests click as "Slow" and "Fast".
     */
    enum Mode { FAST, SLOW }

    @Config(modId = "cs")
    public static class Settings {
        public boolean enabled = true;
        /**
         * The range 0 to 10 accepts the 7 typed in the first test.
         */
        @Range(min = 0, max = 10)
        public int count = 3;
        @Category("look")
        public Mode mode = Mode.FAST;
        @Category("look")
        public Colors colors = new Colors();
    }

    @Section
    public static class Colors {
        public String shade = "dark";
    }

    /**
     * JUnit makes a new test instance, with its own folder and driver, for every test, so no
     * screen or pointer state carries over between tests.
     */
    @TempDir Path dir;
    final UiDriver ui = new UiDriver();

    /**
     * Runs after every test, pass or fail, so the clock set by the tooltip test is not left behind
     * for the next one.
     */
    @AfterEach
    void systemClock() {
        Util.setClock(null);
    }

    @Test
    void editsAcrossCategoriesAreWrittenOnSaveAndHeardByOnChange() throws Exception {
        Path config = UiDriver.start(dir);
        ConfeeConfig<Settings> handle = Confee.register(Settings.class);
        List<String> calls = new ArrayList<>();
        // The first listener throws; the test expects the second still to run and the save still
        // to finish, so one failing callback does not stop the others.
        handle.onChange(() -> {
            calls.add("first");
            throw new IllegalStateException("a mod's callback fails");
        });
        // Reads the live value when called: "second 7" shows the saved count is applied before
        // listeners run.
        handle.onChange(() -> calls.add("second " + handle.get().count));
        ui.open(handle);
        ui.click("Enabled");
        // Clicking the drawn value 3 focuses the count field; Backspace deletes that digit, so the
        // typed 7 replaces it.
        ui.click("3");
        ui.key(BACKSPACE);
        ui.type("7");
        ui.click("Look");
        ui.click("Slow");
        ui.click("Save");

        // A successful Save leaves the screen and shows its parent again.
        assertSame(UiDriver.MOD_LIST, ui.screen());
        String text = Files.readString(config.resolve("cs.toml"));
        assertTrue(text.contains("enabled = false") && text.contains("count = 7") && text.contains("mode = \"SLOW\""), text);
        assertEquals(7, handle.get().count);
        assertEquals(List.of("first", "second 7"), calls);
    }

    @Test
    void aSectionOpensFromItsButtonAndItsHeaderLeadsBack() {
        UiDriver.start(dir);
        ui.open(Confee.register(Settings.class));
        ui.click("Look");
        assertFalse(ui.text().contains("Shade"));
        ui.click("Colors");
        assertTrue(ui.text().contains("Shade"));
        // The second click on "Colors" hits the section's header, which returns to the Look
        // category and its Slow button.
        ui.click("Colors");
        assertTrue(ui.text().contains("Slow") && !ui.text().contains("Shade"));
    }

    @Test
    void searchListsMatchesUnderTheirCategoryAndSayWhenNothingMatches() {
        UiDriver.start(dir);
        ui.open(Confee.register(Settings.class));
        ui.key(9, 0x40); // Ctrl+F
        ui.type("sha");
        String text = ui.text();
        // A match is drawn right after its category's name, hence the adjacent "Look" and "Shade"
        // texts.
        assertTrue(text.contains("Look\nShade"), text);
        assertFalse(text.contains("Count"), text);
        // Typing appends to the query, making it "shazz", which matches nothing.
        ui.type("zz");
        assertTrue(ui.text().contains("No options match \"shazz\""));
        ui.click("General");
        assertTrue(ui.text().contains("Count"), "choosing a category ends the search");
    }

    @Test
    void leavingWithChangesAsksFirst() throws Exception {
        Path config = UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("m");
        var sound = b.bool("sound", true).build();
        ConfeeConfig<Void> handle = b.build();
        // Snapshot of the freshly written file, compared later to prove that Don't Save writes
        // nothing.
        String before = Files.readString(config.resolve("m.toml"));

        ui.open(handle);
        ui.key(ESC);
        assertSame(UiDriver.MOD_LIST, ui.screen(), "nothing changed: Escape leaves at once");

        ui.open(handle);
        // Toggles the boolean from true to false, so the draft differs from the saved state.
        ui.click("Sound");
        ui.key(ESC);
        assertTrue(ui.text().contains("Unsaved Changes"));
        // Cancel closes only the prompt and keeps the editing screen.
        ui.click("Cancel");
        assertSame(ConfigScreen.class, ui.screen().getClass());
        // The Back icon raises the same prompt as Escape.
        ui.back();
        ui.click("Don't Save");
        assertSame(UiDriver.MOD_LIST, ui.screen());
        // Don't Save discards the draft: the live value stays true and the file is byte for byte
        // unchanged.
        assertEquals(true, sound.get());
        assertEquals(before, Files.readString(config.resolve("m.toml")));

        ui.open(handle);
        ui.click("Sound");
        ui.back();
        ui.click("Save");
        assertSame(UiDriver.MOD_LIST, ui.screen());
        assertTrue(Files.readString(config.resolve("m.toml")).contains("sound = false"));
    }

    @Test
    void resetAllAsksThenResetsTheDraftOnlyUntilSave() throws Exception {
        Path config = UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("r");
        var count = b.intValue("count", 3).build();
        ConfeeConfig<Void> handle = b.build();
        // Saving 9 first makes the stored value differ from the default 3, so the reset has
        // something to undo.
        count.set(9);
        handle.save();

        ui.open(handle);
        ui.click("Reset All");
        assertTrue(ui.text().contains("Reset All Options"));
        ui.click("Reset");
        // The text field at index 1 in tab order shows the default 3 right after the confirmation,
        // while the file still holds 9.
        assertEquals("3", ui.widget(TextFieldWidget.class, 1).text());
        assertTrue(Files.readString(config.resolve("r.toml")).contains("count = 9"), "nothing written yet");
        ui.click("Save");
        assertEquals(3, count.get());
        assertTrue(Files.readString(config.resolve("r.toml")).contains("count = 3"));
    }

    @Test
    void aFileChangedOnDiskIsOverwrittenOnlyAfterConfirmation() throws Exception {
        Path config = UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("d");
        b.bool("sound", true).build();
        ConfeeConfig<Void> handle = b.build();
        ui.open(handle);
        ui.click("Sound");
        // The file is rewritten behind the open screen, so its content no longer matches what the
        // screen loaded.
        Files.writeString(config.resolve("d.toml"), "# edited by hand\nsound = true\n");

        ui.click("Save");
        assertTrue(ui.text().contains("File Changed"));
        // Cancel keeps the hand-edited file as it is and the screen open.
        ui.click("Cancel");
        assertTrue(Files.readString(config.resolve("d.toml")).contains("sound = true"));
        ui.click("Save");
        // Overwrite writes the draft over the edited file and leaves the screen.
        ui.click("Overwrite");
        assertSame(UiDriver.MOD_LIST, ui.screen());
        assertTrue(Files.readString(config.resolve("d.toml")).contains("sound = false"));
    }

    @Test
    void savingAnOptionThatNeedsARestartSaysSo() {
        UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("s");
        var shaders = b.bool("shaders", false).requiresRestart().build();
        ui.open(b.build());
        ui.click("Shaders");
        ui.click("Save");
        assertTrue(ui.text().contains("Restart Required"));
        assertEquals(true, shaders.get(), "already saved");
        // OK only dismisses the notice; the screen then returns to its parent.
        ui.click("OK");
        assertSame(UiDriver.MOD_LIST, ui.screen());
    }

    @Test
    void enabledIfGreysTheRowAndNamesTheOptionItWaitsFor() {
        UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("e");
        b.bool("fog", false).build();
        var density = b.intValue("density", 3).enabledIf("fog").build();
        ui.open(b.build());
        // While fog is false, density's label is drawn in the theme's disabled text colour.
        assertEquals(Theme.DEFAULT.textDisabled(), ui.find("Density").color());

        ui.click("3");
        ui.type("4");
        assertEquals("3", ui.widget(TextFieldWidget.class, 1).text(), "a greyed field takes no text");
        // The label's tooltip, after the hover delay.
        long[] now = {1_000_000};
        // A fixed clock makes the hover delay deterministic: the first frame starts the hover at
        // 1,000,000, then the clock moves 600 ahead before the next frame draws the tooltip.
        Util.setClock(() -> now[0]);
        DrawnText label = ui.find("Density");
        ui.hover(label.x() + 2, label.y() + 3);
        ui.frame();
        now[0] += 600;
        assertTrue(ui.text().contains("Depends on: Fog"), ui.text());

        ui.click("Fog");
        // Turning fog on switches the label back to the theme's normal text colour on a dark
        // background.
        assertEquals(Theme.DEFAULT.textOnDark(), ui.find("Density").color());
        ui.click("3");
        // With the field now enabled, the 4 lands after the existing 3, so Save stores 34.
        ui.type("4");
        ui.click("Save");
        assertEquals(34, density.get());
    }

    @Test
    void visibleIfHidesTheRowAndAHiddenRowsErrorDoesNotBlockSave() {
        UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("v");
        b.enumValue("mode", Mode.FAST).build();
        // The range 0 to 5 makes the 19 typed later invalid; the row shows only while mode is
        // SLOW.
        var sizes = b.list("sizes", Integer.class, List.of(1)).range(0, 5).visibleIf("mode=SLOW").build();
        ui.open(b.build());
        assertFalse(ui.text().contains("Sizes"));
        ui.click("Slow");
        ui.click("1");
        // Typing 9 after the 1 gives 19, outside the range, so the row shows an error.
        ui.type("9");
        assertTrue(ui.text().contains("Invalid value"), ui.text());
        // Switching back to Fast hides the row, with its error still in the draft.
        ui.click("Fast");
        assertFalse(ui.text().contains("Sizes"));
        ui.click("Save");
        assertSame(UiDriver.MOD_LIST, ui.screen());
        // The hidden invalid edit is not kept: Save succeeds and the list is still [1].
        assertEquals(List.of(1), sizes.get());
    }
}
