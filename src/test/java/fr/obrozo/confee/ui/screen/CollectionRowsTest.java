/*
 * Each test starts the UI with UiDriver.start and a builder for mod "c", or registers an annotated
 * class, then opens the config screen. It drives the screen by clicking labels or icon buttons,
 * typing and pressing keys, then clicks Save and checks the values the options hold afterwards. A
 * failed Save is seen by the screen staying on ConfigScreen.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.BACKSPACE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.annotation.Config;
import fr.obrozo.confee.api.annotation.Section;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.api.builder.ObjectSpec;
import fr.obrozo.confee.ui.widget.IconButton;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Editing list, map and object-list options in the config screen. */
class CollectionRowsTest {

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();
    ConfigBuilder config;

    @BeforeEach
    void start() {
        UiDriver.start(dir);
        config = Confee.builder("c");
    }

    private void open() {
        ui.open(config.build());
    }

    /** The {@code n}-th icon button whose tooltip is {@code tooltip}. */
    private void clickIcon(String tooltip, int n) {
        IconButton icon = ui.widgetsOf(IconButton.class).stream()
                .filter(b -> b.narration().getString().equals(tooltip)).skip(n).findFirst().orElseThrow();
        ui.click(icon.x + 2, icon.y + 2);
    }

    @Test
    void listElementsAreAddedMovedAndRemoved() {
        // Trace: a,b becomes a,b,c once the new empty element is typed into; Move up on the third
        // row gives a,c,b, and Remove on the first gives c,b.
        var names = config.list("names", String.class, List.of("a", "b")).reorderable().build();
        open();
        ui.click("Add");
        ui.type("c");
        clickIcon("Move up", 2);
        clickIcon("Remove", 0);
        ui.click("Save");
        assertEquals(List.of("c", "b"), names.get());
    }

    @Test
    void mapKeysMustBeFilledAndUnique() {
        var limits = config.map("limits", Integer.class, Map.of("a", 1)).build();
        open();
        ui.click("Add");
        assertTrue(ui.text().contains("The key cannot be empty"));
        ui.type("a");
        assertTrue(ui.text().contains("This key is already used"));
        ui.click("Save");
        // Save is refused while a key is empty or repeated, so the screen stays on ConfigScreen.
        assertSame(ConfigScreen.class, ui.screen().getClass(), "Save waits for valid keys");
        ui.click("a");
        ui.key(BACKSPACE);
        ui.type("b");
        ui.click("Save");
        // The new entry is renamed to b and keeps the default value 0.
        assertEquals(Map.of("a", 1, "b", 0), limits.get());
    }

    @Config(modId = "ints")
    static class Ints {
        public List<Spawn> spawns = List.of(new Spawn());
        public Map<String, Integer> limits = Map.of();
    }

    @Section
    static class Spawn {
        public int weight = 1;
    }

    @Test
    void typedWholeNumbersReachTheModAsIntegers() {
        var handle = Confee.register(Ints.class);
        ui.open(handle);
        // Clicking the weight field showing 1 and typing 5 appends, giving 15.
        ui.click("1");
        ui.type("5");
        ui.click("Add");
        ui.type("k");
        // TAB moves from the new map key to its value field.
        ui.key(UiDriver.TAB);
        ui.type("7");
        ui.click("Save");
        // The typed numbers reach the class as int and Integer values, 15 and 7.
        assertEquals(15, handle.get().spawns.get(0).weight);
        assertEquals(7, handle.get().limits.get("k"));
    }

    @Test
    void objectCardsAreAddedMovedAndRemoved() {
        // A new card starts from the spec defaults, mob "pig" and weight 1, so typing x appends
        // and gives "pigx".
        ObjectSpec spawn = ObjectSpec.builder().string("mob", "pig").intValue("weight", 1).build();
        // Trace: cow,bee,pigx becomes cow,pigx,bee after Move up on the third card, then pigx,bee
        // after Remove on the first.
        var spawns = config.objectList("spawns", spawn, List.of(spawn.element("mob", "cow"), spawn.element("mob", "bee")))
                .reorderable().build();
        open();
        ui.click("Add");
        ui.type("x");
        clickIcon("Move up", 2);
        clickIcon("Remove", 0);
        ui.click("Save");
        assertEquals(List.of(Map.of("mob", "pigx", "weight", 1), Map.of("mob", "bee", "weight", 1)), spawns.get());
    }
}
