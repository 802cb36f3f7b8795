/*
 * Drives the config screen through UiDriver with mouse presses, drags and key codes, one test per
 * kind of control, and checks each result twice: in the text or narration the screen shows, and in
 * the option's value after Save. Every test declares its options on a fresh builder, opens the
 * screen built from them, acts, then clicks Save and reads the option back. UiDriver.start gets
 * the per-test temporary folder before the builder is made. The Shift flag lives on the shared
 * Minecraft instance, so it is cleared after every test.
 */
package fr.obrozo.confee.ui.screen;

import static fr.obrozo.confee.ui.screen.UiDriver.BACKSPACE;
import static fr.obrozo.confee.ui.screen.UiDriver.DOWN;
import static fr.obrozo.confee.ui.screen.UiDriver.END;
import static fr.obrozo.confee.ui.screen.UiDriver.ENTER;
import static fr.obrozo.confee.ui.screen.UiDriver.ESC;
import static fr.obrozo.confee.ui.screen.UiDriver.HOME;
import static fr.obrozo.confee.ui.screen.UiDriver.LEFT;
import static fr.obrozo.confee.ui.screen.UiDriver.RIGHT;
import static fr.obrozo.confee.ui.screen.UiDriver.SPACE;
import static fr.obrozo.confee.ui.screen.UiDriver.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obrozo.confee.api.Confee;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.api.builder.ConfigBuilder;
import fr.obrozo.confee.ui.widget.SliderWidget;
import fr.obrozo.confee.ui.widget.StepperWidget;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each control of the config screen, driven by mouse and keys as a player would. */
class WidgetInputTest {

    /**
     * Three values show as segments, so the arrow keys in the segmented test run FAST, SLOW, AUTO
     * in this order.
     */
    enum Mode { FAST, SLOW, AUTO }

    /**
     * Five values show as a dropdown instead of segments, which the dropdown test relies on.
     */
    enum Size { TINY, SMALL, MEDIUM, LARGE, HUGE }

    @TempDir Path dir;
    final UiDriver ui = new UiDriver();
    ConfigBuilder config;

    @BeforeEach
    void start() {
        UiDriver.start(dir);
        config = Confee.builder("w");
    }

    /**
     * The slider test holds Shift; if an assertion fails while Shift is down, this keeps the flag
     * from leaking into later tests.
     */
    @AfterEach
    void releaseShift() {
        Minecraft.getInstance().setShiftDown(false);
    }

    /**
     * Options must be declared before this call, because the screen shows only what config.build()
     * returns at that moment.
     */
    private void open() {
        ui.open(config.build());
    }

    private void save() {
        ui.click("Save");
    }

    /**
     * Traced from the default true: the click gives Off, Enter gives On, Space gives Off again, so
     * false is saved.
     */
    @Test
    void toggleFlipsOnClickEnterAndSpace() {
        var sound = config.bool("sound", true).build();
        open();
        ui.click("Sound");
        assertEquals("Sound: Off", ui.narration());
        ui.key(ENTER);
        assertEquals("Sound: On", ui.narration());
        ui.key(SPACE);
        save();
        assertEquals(false, sound.get());
    }

    /**
     * Traced from FAST: the click chooses Slow, and a press and release over different segments
     * keeps it. RIGHT gives Auto, and the second RIGHT stays on Auto, so the arrows stop at the
     * last segment without wrapping. LEFT goes back to Slow, which is saved.
     */
    @Test
    void segmentedChoosesOnReleaseOverThePressedSegmentAndWithArrows() {
        var mode = config.enumValue("mode", Mode.FAST).build();
        open();
        ui.click("Slow");
        assertEquals("Mode: Slow", ui.narration());
        // Pressed on one segment, released on another: nothing is chosen.
        var auto = ui.find("Auto");
        var fast = ui.find("Fast");
        // The +2 and +3 offsets land inside each segment's bounds rather than on its edge.
        ui.press(auto.x() + 2, auto.y() + 3);
        ui.release(fast.x() + 2, fast.y() + 3);
        assertEquals("Mode: Slow", ui.narration());
        ui.key(RIGHT);
        ui.key(RIGHT);
        assertEquals("Mode: Auto", ui.narration());
        ui.key(LEFT);
        save();
        assertEquals(Mode.SLOW, mode.get());
    }

    /**
     * From Tiny, two DOWNs and ENTER choose Medium, which is why the next click can find a
     * "Medium" button. A DOWN followed by ESC must leave Medium chosen and the config screen open.
     * The last open chooses Large by mouse.
     */
    @Test
    void dropdownOpensAPopupThatChoosesWithKeysOrClicksAndClosesOnEscape() {
        var size = config.enumValue("size", Size.TINY).build();
        open();
        ui.click("Tiny");
        assertTrue(ui.text().contains("Huge"), "the popup lists every value");
        ui.key(DOWN);
        ui.key(DOWN);
        ui.key(ENTER);
        assertFalse(ui.text().contains("Huge"), "the popup closed");
        ui.click("Medium");
        ui.key(DOWN);
        ui.key(ESC);
        assertSame(ConfigScreen.class, ui.screen().getClass(), "Escape closed only the popup");
        assertFalse(ui.text().contains("Large"), "and chose nothing");
        ui.click("Medium");
        ui.click("Large");
        save();
        assertEquals(Size.LARGE, size.get());
    }

    /**
     * The defaults are FAST and AUTO. Clicking Fast twice unchecks and rechecks it, and ESC then
     * returns straight to the mod list because the value equals the saved one. In the second
     * round, Fast is unchecked and DOWN then SPACE check Slow. The result is [SLOW, AUTO] in
     * declaration order, not click order.
     */
    @Test
    void checkboxesFlipByClickOrSpaceAndKeepTheDeclaredOrder() {
        var modes = config.enumSet("modes", Mode.class, List.of(Mode.FAST, Mode.AUTO)).build();
        // The handle is kept so that the same config can be opened twice.
        ConfeeConfig<Void> handle = config.build();
        ui.open(handle);
        ui.click("Fast");
        ui.click("Fast");
        ui.key(ESC);
        assertSame(UiDriver.MOD_LIST, ui.screen(), "checked again in its place: nothing changed");

        ui.open(handle);
        ui.click("Fast");
        ui.key(DOWN);
        ui.key(SPACE);
        save();
        assertEquals(List.of(Mode.SLOW, Mode.AUTO), modes.get());
    }

    /**
     * Range 0 to 10, step 1, starting at 3. A press at the left edge gives 0, and a drag far past
     * the right end clamps to 10. LEFT gives 9, HOME gives 0, and Shift+RIGHT adds ten steps to
     * reach 10. LEFT gives 9, END gives 10, and the final LEFT leaves 9 to save.
     */
    @Test
    void sliderFollowsTheDragAndTheKeys() {
        var volume = config.intRange("volume", 3, 0, 10).slider(1).build();
        open();
        SliderWidget slider = ui.widget(SliderWidget.class, 0);
        ui.press(slider.x + 1, slider.y + 4);
        assertTrue(ui.text().contains("Volume: 0"));
        ui.drag(slider.x + 1000, slider.y + 4);
        ui.release(slider.x + 1000, slider.y + 4);
        assertTrue(ui.text().contains("Volume: 10"));
        ui.key(LEFT);
        assertTrue(ui.text().contains("Volume: 9"));
        ui.key(HOME);
        Minecraft.getInstance().setShiftDown(true);
        ui.key(RIGHT);
        assertTrue(ui.text().contains("Volume: 10"), "Shift moves ten steps");
        Minecraft.getInstance().setShiftDown(false);
        ui.key(LEFT);
        ui.key(END);
        ui.key(LEFT);
        save();
        assertEquals(9, volume.get());
    }

    /**
     * Step 5 within 0 to 10, starting at 3: UP gives 8, UP again clamps to 10. A click near the
     * left edge takes one step down to 5. DOWN gives 0, and the second DOWN stays at 0, which is
     * saved.
     */
    @Test
    void stepperStepsByItsStepWithinTheRange() {
        var steps = config.intRange("steps", 3, 0, 10).stepper(5).build();
        open();
        ui.click("3");
        ui.key(UP);
        assertEquals("8", ui.widget(StepperWidget.class, 0).field().text());
        ui.key(UP);
        assertEquals("10", ui.widget(StepperWidget.class, 0).field().text(), "clamped to the maximum");
        StepperWidget stepper = ui.widget(StepperWidget.class, 0);
        ui.click(stepper.x + 2, stepper.y + 4);
        assertEquals("5", stepper.field().text());
        ui.key(DOWN);
        ui.key(DOWN);
        save();
        assertEquals(0, steps.get());
    }

    /**
     * BACKSPACE empties the field holding "3". Typing "x1" keeps only "1", and "2" makes "12",
     * which is over the maximum, so Save stays on the screen. BACKSPACE leaves "1", which saves.
     */
    @Test
    void numberFieldRefusesLettersAndAnOutOfRangeValueBlocksSave() {
        var count = config.intRange("count", 3, 0, 10).build();
        open();
        ui.click("3");
        ui.key(BACKSPACE);
        ui.type("x1");
        ui.type("2");
        assertEquals("12", ui.widget(TextFieldWidget.class, 1).text(), "the letter is refused");
        assertTrue(ui.text().contains("Must be between 0 and 10"));
        save();
        assertSame(ConfigScreen.class, ui.screen().getClass(), "Save is refused while an error shows");
        ui.key(BACKSPACE);
        save();
        assertSame(UiDriver.MOD_LIST, ui.screen());
        assertEquals(1, count.get());
    }

    /**
     * The click places the cursor after "hi", and ENTER inserts a newline rather than confirming.
     * "yo" keeps the text within the pattern; "X" breaks it until BACKSPACE removes it, so
     * "hi\nyo" is saved.
     */
    @Test
    void multilineErrorBlocksSaveUntilTheTextIsValid() {
        var motto = config.string("motto", "hi").multiline().pattern("[a-z\\n]*").build();
        open();
        ui.click("hi");
        ui.key(ENTER);
        ui.type("yo");
        ui.type("X");
        assertTrue(ui.text().contains("Invalid format"), ui.text());
        save();
        assertSame(ConfigScreen.class, ui.screen().getClass());
        ui.key(BACKSPACE);
        save();
        assertEquals("hi\nyo", motto.get());
    }

    /**
     * The click starts a capture and key 4 binds A. ENTER starts a new capture, and ESC ends it
     * with A kept and the screen still open. BACKSPACE then unbinds, saving the unknown key's
     * name.
     */
    @Test
    void keybindBindsTheNextKeyEscapeCancelsAndBackspaceUnbinds() {
        var jump = config.keybind("jump", "key.keyboard.space").build();
        open();
        ui.click("Space");
        assertTrue(ui.text().contains("> Press a key <"));
        // 4 is the scancode that InputConstants names key.keyboard.a.
        ui.key(4); // A
        assertEquals("Jump: A", ui.narration());
        ui.key(ENTER);
        ui.key(ESC);
        assertSame(ConfigScreen.class, ui.screen().getClass(), "Escape only ends the capture");
        assertEquals("Jump: A", ui.narration());
        ui.key(BACKSPACE);
        assertTrue(ui.text().contains("Not bound"));
        save();
        assertEquals("key.keyboard.unknown", jump.get());
    }

    /**
     * The click near the field's right end hits the swatch, which opens the picker. Six BACKSPACEs
     * clear the digits, and the field reads "#445566" once only the six hex digits are typed.
     * ENTER keeps that colour. In the second picker, ESC reverts to the colour the picker opened
     * with (#445566), not the config's starting 0xFF112233, and the alpha byte FF survives into
     * the saved value.
     */
    @Test
    void colourPickerAppliesTypedHexLiveAndEscapeRevertsToTheOpeningValue() {
        var tint = config.color("tint", 0xFF112233).build();
        open();
        TextFieldWidget field = ui.widget(TextFieldWidget.class, 1);
        ui.click(field.x + field.width - 2, field.y + 4);
        assertTrue(ui.text().contains("New"), "the swatch opens the picker");
        for (int i = 0; i < 6; i++) {
            ui.key(BACKSPACE);
        }
        ui.type("445566");
        assertEquals("#445566", field.text(), "the typed colour applies at once");
        ui.key(ENTER);
        ui.click(field.x + field.width - 2, field.y + 4);
        for (int i = 0; i < 6; i++) {
            ui.key(BACKSPACE);
        }
        ui.type("000000");
        ui.key(ESC);
        assertEquals("#445566", field.text());
        save();
        assertEquals(0xFF445566, tint.get());
    }
}
