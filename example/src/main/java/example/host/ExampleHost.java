package example.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModMenuWithMixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * Example host: plays Fabric Loader, Mod Menu and the game window on the stand-in host.
 * Usage: {@code ExampleHost <game folder>}. The config folder is {@code <game folder>/config}; the mods
 * are every fabric.mod.json on the class path and each folder or jar in {@code <game folder>/mods}.
 * {@code -Dfabric.development=true} sets the development flag. Then it reads the player's input from
 * standard input, one command a line (see {@link #HELP}).
 */
public final class ExampleHost {

    private static final String HELP = "Commands: open MODID | click X Y [BUTTON] | release X Y [BUTTON] | drag X Y DX DY"
        + " | scroll X Y AMOUNT | key CODE [MODIFIERS] | type TEXT | tick | frame | quit";

    /** The screen Mod Menu's list stands for: the parent of every screen opened. */
    private static final Screen MOD_LIST = new ModListScreen();

    private static int mouseX;
    private static int mouseY;

    private ExampleHost() {}

    private static final class ModListScreen extends Screen {
        ModListScreen() {
            super(Component.literal("Mods"));
        }
    }

    public static void main(String[] args) throws IOException {
        Path game = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.reset(game.resolve("config"), EnvType.CLIENT, Boolean.getBoolean("fabric.development"));
        loader.loadClasspathMods(ExampleHost.class.getClassLoader());
        // The mods' class loader is the thread's context class loader while the mods run, as under Fabric.
        Thread.currentThread().setContextClassLoader(loadModsFolder(loader, game.resolve("mods")));
        System.out.println("Mods: " + loader.getAllMods().stream().map(m -> m.getMetadata().getId()).toList());

        for (EntrypointContainer<ModInitializer> main : loader.getEntrypointContainers("main", ModInitializer.class)) {
            main.getEntrypoint().onInitialize();
        }
        for (EntrypointContainer<ClientModInitializer> client : loader.getEntrypointContainers("client", ClientModInitializer.class)) {
            client.getEntrypoint().onInitializeClient();
        }
        printConfigFiles(loader.getConfigDir());

        System.out.println(HELP);
        ModMenuWithMixins modMenu = new ModMenuWithMixins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (!line.isBlank()) run(modMenu, line.trim());
        }
    }

    private static void run(ModMenuWithMixins modMenu, String line) {
        String[] w = line.split("\\s+");
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.gui.getScreen();
        try {
            if (w[0].equals("open")) {
                Screen opened = modMenu.getConfigScreen(w[1], MOD_LIST).orElse(null);
                System.out.println(opened == null ? "No config screen for " + w[1] : "Opened " + opened.getClass().getSimpleName());
                if (opened != null) minecraft.gui.setScreen(opened);
                return;
            }
            if (screen == null) {
                System.out.println("No screen is open");
                return;
            }
            // The game draws a frame before it handles input; screens lay themselves out while drawing.
            draw(screen);
            switch (w[0]) {
                case "click", "release" -> {
                    mouseX = Integer.parseInt(w[1]);
                    mouseY = Integer.parseInt(w[2]);
                    var event = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(w.length > 3 ? Integer.parseInt(w[3]) : 1, 0));
                    if (w[0].equals("click")) screen.mouseClicked(event, false); else screen.mouseReleased(event);
                }
                case "drag" -> {
                    mouseX = Integer.parseInt(w[1]);
                    mouseY = Integer.parseInt(w[2]);
                    screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(1, 0)),
                        Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                }
                case "scroll" -> screen.mouseScrolled(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0, Double.parseDouble(w[3]));
                case "key" -> {
                    int modifiers = w.length > 2 ? Integer.parseInt(w[2]) : 0;
                    // Shift (1 left, 2 right) is held while the key is handled.
                    minecraft.setShiftDown((modifiers & 3) != 0);
                    screen.keyPressed(new KeyEvent(Integer.parseInt(w[1]), 0, modifiers));
                    minecraft.setShiftDown(false);
                }
                case "type" -> line.substring(4).trim().codePoints().forEach(c -> minecraft.gui.getScreen().charTyped(new CharacterEvent(c)));
                case "tick" -> screen.tick();
                case "frame" -> frame(screen);
                default -> System.out.println(HELP);
            }
        } catch (RuntimeException e) {
            System.out.println("Bad command '" + line + "': " + e);
        }
    }

    private static GuiGraphicsExtractor draw(Screen screen) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, mouseX, mouseY, 0);
        return g;
    }

    /** Prints the screen's class and each text it draws, with its position. */
    private static void frame(Screen screen) {
        GuiGraphicsExtractor g = draw(screen);
        System.out.println("[" + screen.getClass().getSimpleName() + " " + screen.width + "x" + screen.height + "]");
        for (GuiGraphicsExtractor.DrawnText text : g.drawnTexts()) {
            System.out.println("  " + text.x() + "," + text.y() + "  " + text.text());
        }
    }

    /** The mods folder gets its own class loader, as Fabric gives it; returns the mods' class loader. */
    private static ClassLoader loadModsFolder(FabricLoaderImpl loader, Path mods) throws IOException {
        if (!Files.isDirectory(mods)) return ExampleHost.class.getClassLoader();
        List<Path> entries;
        try (Stream<Path> list = Files.list(mods)) {
            entries = list.filter(p -> Files.isDirectory(p) || p.toString().endsWith(".jar")).sorted().toList();
        }
        List<URL> urls = new ArrayList<>();
        for (Path entry : entries) urls.add(entry.toUri().toURL());
        ClassLoader classLoader = new URLClassLoader(urls.toArray(URL[]::new), ExampleHost.class.getClassLoader());
        for (Path entry : entries) {
            Path root = Files.isDirectory(entry) ? entry : FileSystems.newFileSystem(entry).getPath("/");
            if (Files.exists(root.resolve("fabric.mod.json"))) loader.addMod(root, classLoader);
        }
        return classLoader;
    }

    private static void printConfigFiles(Path configDir) throws IOException {
        System.out.println("Config files in " + configDir + ":");
        try (Stream<Path> files = Files.walk(configDir)) {
            files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("  " + configDir.relativize(f)));
        }
    }
}
