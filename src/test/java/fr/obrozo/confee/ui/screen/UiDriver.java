/*
 * Gives tests a player's view of Confee's screens, sending each event to whatever Minecraft
 * currently shows. Drawn texts are how tests locate targets: find and click turn a text into
 * coordinates. The last pointer position is kept, so hover and drag affect the next frame. Static
 * methods set up the game and mods; instance methods act on the shown screen. The casts to
 * ConfeeScreen need a Confee screen to be showing.
 */
package fr.obrozo.confee.ui.screen;

import static org.junit.jupiter.api.Assertions.fail;

import fr.obrozo.confee.TestGame;
import fr.obrozo.confee.api.ConfeeConfig;
import fr.obrozo.confee.ui.DataMod;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModMenuWithMixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * Drives Confee's screens as the example host does: the game started with its main and client
 * entrypoints, Mod Menu's lookup with Confee's mixin around it, a frame drawn before each input
 * (screens lay themselves out while drawing), a click as a press and a release.
 */
public final class UiDriver {

    /** SDL key codes the screens read. */
    public static final int ENTER = 40, ESC = 41, BACKSPACE = 42, TAB = 43, SPACE = 44,
            HOME = 74, END = 77, RIGHT = 79, LEFT = 80, DOWN = 81, UP = 82;

    /** The screen Mod Menu's list stands for: the parent of every screen opened from it. */
    public static final Screen MOD_LIST = new Screen(Component.literal("Mods")) {};

    /**
     * The last pointer position set by a press, release, hover or drag; frames are drawn with it,
     * and drag measures its deltas from it.
     */
    private int mouseX;
    private int mouseY;

    /** Starts the stand-in game on {@code dir}: main, then client entrypoints. Returns the config folder. */
    public static Path start(Path dir) {
        // Client entrypoints run only after TestGame.start has returned.
        Path config = TestGame.start(dir);
        FabricLoaderImpl.INSTANCE.getEntrypointContainers("client", ClientModInitializer.class)
                .forEach(e -> e.getEntrypoint().onInitializeClient());
        return config;
    }

    /** Loads one more mod, whose fabric.mod.json is {@code json}, from {@code dir/mods/<id>}. */
    public static void addMod(Path dir, String id, String json) {
        try {
            DataMod.load(dir.resolve("mods").resolve(id), json, Map.of());
        } catch (IOException e) {
            // Wrapped so callers such as a @BeforeEach need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** Mod Menu's config screen for {@code modId}, with the loaded mods' mixins applied, as in the example host. */
    public static Screen modMenu(String modId) {
        // Null when Mod Menu's lookup yields no screen for the id.
        return new ModMenuWithMixins().getConfigScreen(modId, MOD_LIST).orElse(null);
    }

    /** Shows {@code screen} as the game does (size, then init); returns it. */
    public <S extends Screen> S show(S screen) {
        Minecraft.getInstance().gui.setScreen(screen);
        return screen;
    }

    /** Shows the screen of {@code config} as Mod Menu opens it, over {@link #MOD_LIST}; returns it. */
    public Screen open(ConfeeConfig<?> config) {
        return show(config.createScreen(MOD_LIST));
    }

    /** The screen shown now. */
    public Screen screen() {
        return Minecraft.getInstance().gui.getScreen();
    }

    /** Draws a frame of the current screen; returns the texts it drew. */
    public List<DrawnText> frame() {
        Screen screen = screen();
        // A fresh extractor per call, sized like the screen, so each returned list holds only this
        // frame's texts.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, mouseX, mouseY, 0);
        return g.drawnTexts();
    }

    /** The texts of a fresh frame, one a line. */
    public String text() {
        return frame().stream().map(DrawnText::text).collect(Collectors.joining("\n"));
    }

    /** The last text of a fresh frame equal to {@code text}: the topmost, as overlays draw last. */
    public DrawnText find(String text) {
        List<DrawnText> found = findAll(text);
        // fail throws, so this returns only when a match exists; with several matches the last
        // drawn wins.
        return found.isEmpty() ? fail("'" + text + "' is not drawn:\n" + text()) : found.get(found.size() - 1);
    }

    /** The texts of a fresh frame equal to {@code text}, in drawing order; empty when it is not drawn. */
    public List<DrawnText> findAll(String text) {
        return frame().stream().filter(t -> t.text().equals(text)).toList();
    }

    /** Clicks the first character of {@code text} as drawn. */
    public void click(String text) {
        DrawnText drawn = find(text);
        // The small offset puts the point inside the glyph rather than on its corner.
        click(drawn.x() + 2, drawn.y() + 3);
    }

    /** A left click: press and release, each after a frame. */
    public void click(int x, int y) {
        press(x, y);
        release(x, y);
    }

    /** Presses the left button at ({@code x}, {@code y}), after a frame. */
    public void press(int x, int y) {
        frame();
        // The pointer is stored before the event, so the next frame draws the hover at the click
        // point.
        mouseX = x;
        mouseY = y;
        screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), false);
    }

    /** Releases the left button at ({@code x}, {@code y}), after a frame. */
    public void release(int x, int y) {
        frame();
        mouseX = x;
        mouseY = y;
        screen().mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)));
    }

    /** Clicks the picker button at the right end of the focused field. */
    public void clickPicker() {
        ConfeeWidget field = ((ConfeeScreen) screen()).focusedWidget();
        // The button's centre: 9 in from the field's right edge and 9 down from its top.
        click(field.x + field.width - 9, field.y + 9);
    }

    /** Clicks the Back icon of the title bar. */
    public void back() {
        // Fixed coordinates near the top-left corner, where the title bar draws Back.
        click(10, 10);
    }

    /** Moves the pointer; the next frame draws with it there. */
    public void hover(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** Drags the left button to ({@code x}, {@code y}), after a frame. */
    public void drag(int x, int y) {
        frame();
        // Deltas are measured from the previous pointer position, so a drag should follow a press
        // at its start.
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        screen().mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), dx, dy);
    }

    /** The widgets of {@code type} in the current screen, in tab order, after a frame. */
    public <T extends ConfeeWidget> List<T> widgetsOf(Class<T> type) {
        frame();
        // Needs a ConfeeScreen to be showing; any other screen fails with a ClassCastException.
        return ((ConfeeScreen) screen()).widgets().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The {@code index}-th widget of {@code type} in the current screen, in tab order, after a frame. */
    public <T extends ConfeeWidget> T widget(Class<T> type, int index) {
        List<T> found = widgetsOf(type);
        // An index past the end fails the test, naming the type and index, instead of throwing
        // from get.
        return index < found.size() ? found.get(index) : fail("no " + type.getSimpleName() + " #" + index);
    }

    /** What the screen reader would say of the focused widget. */
    public String narration() {
        ConfeeWidget focus = ((ConfeeScreen) screen()).focusedWidget();
        // Null when no widget has focus.
        return focus == null ? null : focus.narration().getString();
    }

    /**
     * Presses a key with no modifiers.
     */
    public void key(int key) {
        key(key, 0);
    }

    /** Presses a key (SDL code) with modifiers ({@code 3} Shift, {@code 0x40} Ctrl), after a frame. */
    public void key(int key, int modifiers) {
        frame();
        screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    /** Types {@code text}, one character event a character, after a frame. */
    public void type(String text) {
        frame();
        // Code points, not chars, so a character outside the basic plane arrives as a single
        // event.
        text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c)));
    }

    /** Selects the focused field's whole text (End, Shift+Home) and types {@code text} over it. */
    public void retype(String text) {
        // End puts the caret last and Home with modifier 1 stretches the selection back to the
        // start, so the typed text replaces everything in the field.
        key(END);
        key(HOME, 1);
        type(text);
    }
}
