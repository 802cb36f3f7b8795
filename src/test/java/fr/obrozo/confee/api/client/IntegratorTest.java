/*
 * Drives a full Confee config screen through UiDriver to check the hooks a mod builds on:
 * OptionWidget subclasses registered with ConfeeWidgets for one option or for a whole value type,
 * and ConfeeTextField used on its own. Dial draws with ConfeeIcons and ConfeeDraw and edits
 * through setValue, whose false result marks a change the option's rules refused. Broken throws on
 * every render, to show that one failing widget is replaced by an error line while the rest of the
 * page keeps working. An edit reaches the ConfigValue only when Save is clicked.
 */
package fr.obrozo.confee.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.ui.screen.UiDriver;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a mod builds on: its own option widget drawn with Confee's helpers, and Confee's text field. */
class IntegratorTest {

    /** Shows "Dial N" on a Confee button with an item icon; a click asks for N + 1 ("!" when refused). */
    static final class Dial extends OptionWidget<Integer> {
        /**
         * Static so the test can read it after the screen has built its own Dial; it keeps
         * drawItem's result.
         */
        static boolean iconDrawn;
        private boolean refused;

        @Override
        public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int width, int height, float delta) {
            iconDrawn = ConfeeIcons.drawItem(g, "minecraft:stone", x, y, 16);
            Component label = Component.literal("Dial " + value() + (refused ? "!" : ""));
            // The button starts 20px in, clearing the 16px item icon drawn at x.
            ConfeeDraw.button(g, theme(), x + 20, y, width - 20, height, label, false, false, enabled());
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // setValue answers false when the option's rules reject the value; the click is
            // consumed either way.
            refused = !setValue(value() + 1);
            return true;
        }
    }

    /** A widget that fails to draw. */
    static final class Broken extends OptionWidget<Integer> {
        @Override
        public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int width, int height, float delta) {
            throw new IllegalStateException("boom");
        }
    }

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();

    @Test
    void aModsOwnWidgetEditsItsOptionWithinTheOptionsRules() {
        UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("dials");
        var volume = b.intRange("volume", 3, 0, 4).build();
        ConfeeWidgets.forOption("dials", "volume", Dial::new);
        ui.open(b.build());

        // volume starts at 3 with max 4: the first click gives 4, the second asks for 5 and is
        // refused, so the label becomes Dial 4!.
        ui.click("Dial 3");
        ui.click("Dial 4");
        assertTrue(ui.text().contains("Dial 4!"), "5 is above the maximum: refused");
        assertTrue(Dial.iconDrawn);
        ui.click("Save");
        // The option value changes only on Save.
        assertEquals(4, volume.get());
    }

    @Test
    void aWidgetPerOptionWinsOverOnePerTypeAndAFailingOneIsContained() {
        UiDriver.start(dir);
        ConfigBuilder b = Confee.builder("mixed");
        b.intValue("first", 1).build();
        var second = b.intValue("second", 2).build();
        ConfeeWidgets.forType("mixed", Integer.class, Dial::new);
        // The per-option Broken wins for first, while second still gets the per-type Dial.
        ConfeeWidgets.forOption("mixed", "first", Broken::new);
        ui.open(b.build());

        // Renders once so Broken's exception has already happened when the text is read.
        ui.frame(); // the frame the widget fails in
        String text = ui.text();
        assertTrue(text.contains("This control failed (see the log)"), text);
        assertTrue(text.contains("Dial 2"), text);
        ui.click("Dial 2");
        ui.click("Save");
        // Save returns to the mod list, and Dial's one click moved second from 2 to 3.
        assertSame(UiDriver.MOD_LIST, ui.screen());
        assertEquals(3, second.get());
    }

    @Test
    void confeeTextFieldFiltersTypingAndAcceptsASuggestion() {
        UiDriver.start(dir);
        List<String> seen = new ArrayList<>();
        ConfeeTextField field = new ConfeeTextField(Component.literal("Block"));
        field.setBounds(10, 10, 120);
        // The filter refuses the capital D, so only i is typed, and the responder hears each text
        // that is accepted.
        field.setFilter(s -> s.matches("[a-z:]*"));
        field.setSuggestions(List.of("minecraft:stone", "minecraft:dirt"));
        field.setResponder(seen::add);

        field.setFocused(true);
        "Di".chars().forEach(c -> field.charTyped((char) c, 0));
        assertEquals("i", field.text(), "the capital is refused");
        assertNotNull(field.suggestionBounds());
        // One Down and then Enter pick minecraft:dirt, the second suggestion, which replaces the
        // typed text.
        field.keyPressed(UiDriver.DOWN, 0, 0);
        field.keyPressed(UiDriver.ENTER, 0, 0);
        assertEquals("minecraft:dirt", field.text());
        assertEquals(List.of("i", "minecraft:dirt"), seen);
    }
}
