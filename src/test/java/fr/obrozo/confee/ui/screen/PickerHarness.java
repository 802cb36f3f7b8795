package fr.obrozo.confee.ui.screen;

import static org.junit.jupiter.api.Assertions.fail;

import fr.obrozo.confee.api.ConfeeConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Plays the game window for the picker and stack editor tests, as the example host does: a frame before each input. */
final class PickerHarness {

    private PickerHarness() {}

    /** Runs the client entrypoints, then shows the config's screen in the default 427x240 window. */
    static Screen open(ConfeeConfig<?> config) {
        Minecraft.getInstance().getWindow().setGuiScaledSize(427, 240);
        FabricLoaderImpl.INSTANCE.getEntrypointContainers("client", ClientModInitializer.class)
            .forEach(e -> e.getEntrypoint().onInitializeClient());
        Screen screen = config.createScreen(new Screen(Component.literal("Mods")) {});
        Minecraft.getInstance().gui.setScreen(screen);
        return screen;
    }

    static Screen screen() {
        return Minecraft.getInstance().gui.getScreen();
    }

    /** The texts of one frame of the screen now shown. */
    static List<DrawnText> frame() {
        Screen screen = screen();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, 0, 0, 0);
        return g.drawnTexts();
    }

    static Optional<DrawnText> find(String text) {
        return frame().stream().filter(t -> t.text().equals(text)).findFirst();
    }

    /** The drawn text equal to {@code text}; fails with the frame when it is not drawn. */
    static DrawnText text(String text) {
        return find(text).orElseGet(() -> fail("'" + text + "' not drawn in\n" + dump()));
    }

    static String dump() {
        return frame().stream().map(t -> t.x() + "," + t.y() + " " + t.text()).collect(Collectors.joining("\n"));
    }

    static void click(int x, int y) {
        frame();
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0));
        screen().mouseClicked(event, false);
        screen().mouseReleased(event);
    }

    static void key(int key) {
        key(key, 0);
    }

    static void key(int key, int modifiers) {
        frame();
        screen().keyPressed(new KeyEvent(key, 0, modifiers));
    }

    static void type(String text) {
        frame();
        text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c)));
    }

    /** Selects the focused field's whole text (Shift+End, Shift+Home) and types {@code text} over it. */
    static void retype(String text) {
        key(77);
        key(74, 1);
        type(text);
    }
}
