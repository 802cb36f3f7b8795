/*
 * Draws the preview column for the selected option: a title, the option name, then the preview
 * itself stacked from top to bottom. When a registry is detected it shows an automatic preview
 * (icon, localized name and id, or an unknown-entry error); otherwise it shows the option's
 * declared image, custom renderer and text. The previewed value is the one passed in, if any,
 * otherwise the session value. Custom renderers are created once per option and cached; a renderer
 * that throws is logged and marked broken, and from then on only an error line is drawn for it.
 * One shared PreviewContext reads other options from the session and reports the option being
 * drawn through drawnPath.
 */
package fr.obrozo.confee.ui.screen;

import com.mojang.blaze3d.platform.NativeImage;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.Preview;
import fr.obrozo.confee.api.PreviewContext;
import fr.obrozo.confee.api.PreviewRenderer;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.ConfigSchema;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.core.PseudoRegistries;
import fr.obrozo.confee.platform.Services;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.RegistryDetector;
import fr.obrozo.confee.ui.RegistryEntries;
import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Live preview column: image, declarative text, custom {@link PreviewRenderer}
 * and automatic registry preview (icon, localized name, technical id) of the shown value.
 * {@link PreviewContext#value} gives renderers read access to other options.
 */
final class PreviewPanel {
    static final int WIDTH = 150;
    private static final int PAD = 8;
    /**
     * Upper limit on the height of images and custom renderers, so one preview cannot push the
     * text far down.
     */
    private static final int MAX_MEDIA_H = 140;

    private final Ui ui;
    private final ConfigSchema schema;
    private final EditSession session;
    private final Map<String, int[]> imageSizes = new HashMap<>();
    /**
     * Renderer instances per option, created on first draw and reused on later frames.
     */
    private final Map<Option<?>, PreviewRenderer> renderers = new HashMap<>();
    /**
     * Options whose renderer threw; they stay here for the lifetime of the panel.
     */
    private final Set<Option<?>> brokenRenderers = new HashSet<>();
    private final int width;
    private final PreviewContext context;
    /** Path of the option whose renderer is currently drawing (re-pointed before each render call). */
    private String drawnPath = "";

    PreviewPanel(Ui ui, ConfigSchema schema, EditSession session, int width) {
        this.ui = ui;
        this.schema = schema;
        this.session = session;
        this.width = width;
        // All renderers share this one context; path() reads drawnPath, so it only names the right
        // option during a render call.
        this.context = new PreviewContext() {
            @Override
            public Object value(String path) {
                // A null or unknown path yields null rather than failing.
                return path == null ? null
                        : schema.root().findOption(path).map(o -> (Object) session.get(o)).orElse(null);
            }

            @Override
            public Theme theme() {
                return ui.theme();
            }

            @Override
            public String path() {
                return drawnPath;
            }
        };
    }

    int width() {
        return width;
    }

    /**
     * Registry detected for identifier or string options without an explicit {@link Preview}
     * ({@link RegistryDetector}), or null.
     */
    @Nullable
    static String autoPreviewRegistry(ConfigSchema schema, Option<?> option, Object value) {
        // An explicit Preview always wins, and only identifier and string options are
        // auto-detected; any other case returns null without calling the detector.
        if (schema.root().previewOf(option) != null
                || (option.type() != OptionType.IDENTIFIER && option.type() != OptionType.STRING)) return null;
        RegistryDetector.Detected detected = RegistryDetector.of(schema, option, value);
        return detected == null ? null : detected.registry();
    }

    /** True when at least one visible option has a preview (explicit or auto-detected). */
    static boolean anyPreview(ConfigSchema schema) {
        boolean[] any = {false};
        // Uses each option's stored value through get(), not the session edit, and skips hidden
        // options; the flag lives in an array because a lambda cannot assign a local variable.
        schema.root().forEachOption(o -> any[0] |= (schema.root().previewOf(o) != null
                || autoPreviewRegistry(schema, o, o.get()) != null) && !o.hidden());
        return any[0];
    }

    /** Renders the panel at x, between top and bottom. */
    void render(GuiGraphicsExtractor g, int x, int top, int bottom, @Nullable Option<?> option, float delta) {
        render(g, x, top, bottom, option, null, delta);
    }

    /** @param shown the value being previewed; null falls back to the session. */
    void render(GuiGraphicsExtractor g, int x, int top, int bottom, @Nullable Option<?> option,
            @Nullable Object shown, float delta) {
        Theme t = ui.theme();
        Draw.rect(g, x, top, width, bottom - top, t.panelBg());
        // Everything below is clipped to the panel, and each return path calls disableScissor to
        // keep the scissor stack balanced.
        g.enableScissor(x, top, x + width, bottom);
        int w = width - 2 * PAD;
        int y = top + PAD;

        Draw.text(g, ui.font(), Component.translatable("confee.preview.title"), x + PAD, y, ui.secondaryText());
        y += 14;

        if (option == null) {
            paragraph(g, Component.translatable("confee.preview.hint"), x + PAD, y, w, ui.secondaryText());
            g.disableScissor();
            return;
        }

        for (FormattedCharSequence line : ui.font().split(Labels.name(schema, option, option.path()), w)) {
            Draw.text(g, ui.font(), line, x + PAD, y, t.textOnDark());
            y += 10;
        }
        y += 4;

        Preview preview = schema.root().previewOf(option);
        Object value = shown != null ? shown : session.get(option);
        String registry = autoPreviewRegistry(schema, option, value);
        if (registry != null) {
            // The id is trimmed and a leading # marks a tag. Tags are checked against tag lists,
            // mod-list pseudo registries against loaded mods, and everything else against registry
            // ids.
            String id = String.valueOf(value).trim();
            boolean tag = id.startsWith("#");
            boolean known = tag ? RegistryEntries.tags(registry).contains(id)
                    : PseudoRegistries.isModList(registry) ? Services.PLATFORM.isModLoaded(id)
                            : RegistryEntries.ids(registry).contains(id);
            if (!known) {
                paragraph(g, Component.translatable(tag ? "confee.preview.unknown_tag" : "confee.preview.unknown_item", id),
                        x + PAD, y, w, t.error());
            } else {
                // Tags get no icon. The icon is 64 pixels, or the inner width if that is smaller,
                // inside a box with 6 pixels of padding; e.g. w 134 gives size 64, a 76-pixel box
                // and y advanced by 82.
                if (RegistryIcons.hasIcons(registry) && !tag) {
                    int size = Math.min(64, w);
                    Draw.rect(g, x + PAD, y, w, size + 12, t.panelBgDeep());
                    if (RegistryIcons.draw(g, registry, id, x + PAD + (w - size) / 2, y + 6, size)) {
                        y += size + 18;
                    } else {
                        // When the icon cannot be drawn, the deep box is painted over with the
                        // panel color and y stays put, so the name follows directly.
                        Draw.rect(g, x + PAD, y, w, size + 12, t.panelBg());
                    }
                }
                Component named = tag ? Component.translatable("confee.preview.tag")
                        : RegistryIcons.name(registry, id);
                if (named != null) y = paragraph(g, named, x + PAD, y, w, t.textOnDark());
                // The raw id is always shown, under the name and one pixel lower.
                paragraph(g, Component.literal(id), x + PAD, y + 1, w, ui.secondaryText());
            }
        } else if (preview == null) {
            paragraph(g, Component.translatable("confee.preview.none"), x + PAD, y, w, ui.secondaryText());
        } else {
            if (preview.image() != null) {
                // Image, renderer and text stack in that order, with 6 pixels between blocks.
                y = image(g, resolve(preview.image(), value), x + PAD, y, w) + 6;
            }
            if (preview.renderer() != null) {
                y = custom(g, option, preview, value, x + PAD, y, w, delta) + 6;
            }
            if (preview.text() != null) {
                String raw = preview.text();
                // Text that is a known translation key is translated; anything else is shown
                // literally.
                Component component = Language.getInstance().has(raw)
                        ? Component.translatable(raw) : Component.literal(raw);
                paragraph(g, component, x + PAD, y, w, t.textOnDark());
            }
        }

        g.disableScissor();
    }

    private static String resolve(String image, Object value) {
        // Enums use their constant name and the value is lowercased; e.g. value FAST turns
        // "textures/{value}.png" into "textures/fast.png".
        String name = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
        return image.replace("{value}", name.toLowerCase(Locale.ROOT));
    }

    /** Scaled to fit the panel width and the media height limit, centered. Missing or unreadable images
     * degrade to a one-line message. */
    private int image(GuiGraphicsExtractor g, String resource, int x, int y, int w) {
        // A non-positive width or an identifier that does not parse both mean the image cannot be
        // drawn.
        int[] size = Textures.size(resource);
        Identifier id = Identifier.tryParse(resource);
        if (size[0] <= 0 || id == null) {
            return paragraph(g, Component.translatable("confee.preview.missing_image", resource),
                    x, y, w, ui.theme().error());
        }
        // A single scale fits both limits; e.g. a 256x128 image with w 134 takes min(0.523, 1.094)
        // = 0.523 and is drawn at 134x67.
        float scale = Math.min((float) w / size[0], (float) MAX_MEDIA_H / size[1]);
        // Both sides stay at least one pixel, even for extreme aspect ratios.
        int dw = Math.max(1, Math.round(size[0] * scale));
        int dh = Math.max(1, Math.round(size[1] * scale));
        int dx = x + (w - dw) / 2;
        g.blit(RenderPipelines.GUI_TEXTURED, id, dx, y, 0.0F, 0.0F, dw, dh, size[0], size[1], size[0], size[1]);
        return y + dh;
    }

    /** Width/height of an image resource, {0, 0} if missing or unreadable. */
    private static int[] readSize(String resource) {
        Identifier id = Identifier.tryParse(resource);
        if (id == null) return new int[]{0, 0};
        Optional<Resource> found = Minecraft.getInstance().getResourceManager().getResource(id);
        if (found.isEmpty()) return new int[]{0, 0};
        try (InputStream in = found.get().open(); NativeImage image = NativeImage.read(in)) {
            return new int[]{image.getWidth(), image.getHeight()};
        } catch (Exception e) {
            ConfeeLog.warn("Cannot read preview image {}: {}", resource, e.getMessage());
            return new int[]{0, 0};
        }
    }

    /** Runs the custom renderer guarded: a throwing preview is logged and then shows one error line
     * for the rest of the session. */
    private int custom(GuiGraphicsExtractor g, Option<?> option, Preview preview, Object value,
            int x, int y, int w, float delta) {
        if (brokenRenderers.contains(option)) {
            return paragraph(g, Component.translatable("confee.preview.error"), x, y, w, ui.theme().error());
        }
        try {
            // The renderer is built once per option from the supplier and reused; a supplier that
            // throws is caught below just like a failed render.
            PreviewRenderer renderer = renderers.computeIfAbsent(option, o -> preview.renderer().get());
            // The height is clamped to between 8 and MAX_MEDIA_H, whatever the renderer reports.
            int h = Math.min(MAX_MEDIA_H, Math.max(8, renderer.height(w)));
            Draw.rect(g, x, y, w, h, ui.theme().panelBgDeep());
            // A nested scissor keeps the renderer inside its box; the finally block keeps the
            // stack balanced if render throws.
            g.enableScissor(x, y, x + w, y + h);
            try {
                // drawnPath is set before each call so that context.path() names this option.
                drawnPath = option.path();
                renderer.render(g, x, y, w, h, value, context, delta);
            } finally {
                g.disableScissor();
            }
            return y + h;
        } catch (RuntimeException | LinkageError e) {
            // Linkage errors are wrapped in a RuntimeException before logging; the option is then
            // marked broken and takes up no height in this frame.
            ConfeeLog.error("Preview of " + option.path() + " failed", e instanceof RuntimeException re ? re : new RuntimeException(e));
            brokenRenderers.add(option);
            return y;
        }
    }

    private int paragraph(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color) {
        // Wraps the text to w and advances 10 pixels per line, then returns the y below the last
        // line so callers can stack blocks.
        for (FormattedCharSequence line : ui.font().split(text, w)) {
            Draw.text(g, ui.font(), line, x, y, color);
            y += 10;
        }
        return y;
    }
}
