/*
 * Shows one decoration entry of a settings list as a header, a plain or framed text block, a
 * separator, an image or a button, depending on the decoration's kind. The constructor resolves
 * the text once and, for buttons, builds a ButtonWidget whose action logs failures instead of
 * letting them escape. sync evaluates the visibility condition against the edit session's values,
 * and layout computes the height for the kind and caches the wrapped lines. render then draws from
 * those cached lines and that height, so layout has to run before render.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.Decoration;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.Conditions;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.ItemIcons;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** A decoration entry: header, separator, text, image or button. */
final class DecorationRow extends Row {

    private final Decoration decoration;
    /**
     * When null, sync never evaluates the visibility condition, so the row stays visible.
     */
    @Nullable private final EditSession session;
    @Nullable private final Component text;
    @Nullable private final ButtonWidget button;

    /**
     * Filled by layout for HEADER and TEXT only; until the first layout it is empty, so render
     * draws no text.
     */
    private List<FormattedCharSequence> lines = List.of();
    /**
     * Written only by sync; it starts false and keeps its last value whenever sync skips the test.
     */
    private boolean hiddenByCondition;

    DecorationRow(Ui ui, Decoration decoration, @Nullable EditSession session) {
        super(ui);
        this.decoration = decoration;
        this.session = session;
        this.text = Labels.text(decoration.text());
        if (decoration.kind() == Decoration.Kind.BUTTON) {
            // The catch wraps a LinkageError in a RuntimeException, so the error passed to the log
            // is always a RuntimeException.
            Runnable action = decoration.action();
            this.button = new ButtonWidget(ui, text, ButtonWidget.Style.NORMAL, () -> {
                        try {
                            action.run();
                        } catch (RuntimeException | LinkageError e) {
                            // The mod's code attached to the button must not crash the screen.
                            ConfeeLog.error("Button '" + decoration.text() + "' failed",
                                    e instanceof RuntimeException re ? re : new RuntimeException(e));
                        }
                    });
            button.setIcon(decoration.icon());
        } else {
            this.button = null;
        }
    }

    @Override
    void sync() {
        // The test runs only when both a session and a condition exist.
        if (session != null && decoration.visibleIf() != null) {
            hiddenByCondition = !Conditions.test(decoration.visibleIf(),
                    session.handle().schema().root(), session::get);
            // The button widget is kept in step with the row so that hiding the row also hides it.
            if (button != null) button.setVisible(!hiddenByCondition);
        }
    }

    @Override
    boolean hidden() {
        return hiddenByCondition;
    }

    /**
     * 20 px is the 16 px icon plus a 4 px gap, matching the text offset of x + 20 in renderText.
     */
    private int iconW() {
        return decoration.icon() != null ? 20 : 0;
    }

    @Override
    int layout(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        // Besides returning the height, the HEADER and TEXT branches store the wrapped lines that
        // render reads.
        height = switch (decoration.kind()) {
            case HEADER -> {
                lines = ui.font().split(text, width - iconW());
                // With 10 px per line plus 6 px for the underline, two lines with an icon give
                // max(20, 16) + 6 = 26, and one line gives 16 + 6 = 22.
                yield Math.max(lines.size() * 10, iconW() > 0 ? 16 : 0) + 6;
            }
            case TEXT -> {
                // Framed styles reserve room for the left icon inside their bar instead.
                boolean framed = decoration.style() != Decoration.Style.PLAIN;
                // Framed text starts at x + 24 and keeps 6 px clear on the right. The extra 10 px
                // of height is 5 px of padding above (renderText draws from y + 5) and 5 px below.
                // Plain text with an icon is at least the icon's 16 px tall.
                int inset = framed ? 24 : iconW();
                // Framed text wraps to width - 30, so a 200 px row leaves 170 px per line.
                lines = ui.font().split(text, width - inset - (framed ? 6 : 0));
                // Three framed lines give 3 * 10 + 10 = 40; framed text ignores the 16 px icon
                // minimum.
                yield Math.max(lines.size() * 10, !framed && iconW() > 0 ? 16 : 0) + (framed ? 10 : 0);
            }
            // render draws the 1 px line at y + 2, centred in these 5 px.
            case SEPARATOR -> 5;
            case IMAGE -> imageHeight(width);
            case BUTTON -> {
                // Content-sized, at least 80 wide, never wider than the row.
                button.setBounds(x, y, Math.min(width, Math.max(button.preferredWidth(), 80)), 20);
                yield 20;
            }
        };
        return height;
    }

    private int imageHeight(int width) {
        int[] size = Textures.size(decoration.image());
        if (size[0] <= 0) return 10; // missing texture: a slim caption height
        int h = decoration.height();
        // Width at the requested height keeps the texture's ratio; a 64x32 texture at height 40 is
        // 80 wide.
        int w = Math.round(size[0] * (h / (float) size[1]));
        // Shrink (keeping the ratio) rather than overflow a narrow row.
        return w > width ? Math.max(1, Math.round(size[1] * (width / (float) size[0]))) : h;
    }

    @Override
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Theme palette = ui.theme();
        switch (decoration.kind()) {
            case HEADER -> {
                int tx = x;
                if (iconW() > 0) {
                    ItemIcons.drawIcon(graphics, decoration.icon(), x, y, 16);
                    tx += iconW();
                }
                // A single line beside an icon is lowered 4 px to sit level with the 16 px icon.
                int ly = y + (iconW() > 0 && lines.size() == 1 ? 4 : 0);
                for (FormattedCharSequence line : lines) {
                    Draw.text(graphics, ui.font(), line, tx, ly, palette.textOnDark());
                    ly += 10;
                }
                // The underline is a 2 px accent stub at most 24 px long, then a 1 px faint line
                // for the rest of the width, one pixel lower.
                Draw.rect(graphics, x, y + height - 3, Math.min(width, 24), 2, palette.accent());
                Draw.rect(graphics, x + Math.min(width, 24), y + height - 2,
                        width - Math.min(width, 24), 1,
                        Draw.mix(palette.panelBg(), palette.textOnDark(), 0.12f));
            }
            case SEPARATOR -> Draw.rect(graphics, x, y + 2, width, 1,
                    Draw.mix(palette.panelBg(), palette.textOnDark(), 0.15f));
            case TEXT -> renderText(graphics, palette);
            case IMAGE -> renderImage(graphics);
            case BUTTON -> button.render(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * The insets here (x + 24 and y + 5 for framed text, x + 20 beside an icon) must stay in step
     * with the widths and heights computed in layout.
     */
    private void renderText(GuiGraphicsExtractor graphics, Theme palette) {
        boolean framed = decoration.style() != Decoration.Style.PLAIN;
        int tx = x;
        int ly = y;
        if (framed) {
            boolean warning = decoration.style() == Decoration.Style.WARNING;
            int frame = warning ? Draw.mix(palette.warning(), palette.panelBgDeep(), 0.45f)
                    : Draw.mix(palette.textOnDark(), palette.panelBgDeep(), 0.7f);
            Draw.rect(graphics, x, y, width, height, palette.panelBgDeep());
            Draw.outline(graphics, x, y, width, height, frame);
            // Centres the 9 px marker square; a 40 px tall frame puts it at y + 15.
            int iy = y + (height - 9) / 2;
            if (decoration.icon() != null) {
                // A decoration icon takes the place of the warning or info marker.
                ItemIcons.drawIcon(graphics, decoration.icon(), x + 3, y + (height - 16) / 2, 16);
            } else if (warning) {
                Draw.rect(graphics, x + 5, iy, 9, 9, palette.warning());
                Icon.EXCLAMATION.drawCentered(graphics, x + 5, iy, 9, 9, palette.outline());
            } else {
                Draw.rect(graphics, x + 5, iy, 9, 9, palette.accent());
                Icon.INFO.drawCentered(graphics, x + 5, iy, 9, 9, palette.onAccentText());
            }
            tx = x + 24;
            ly = y + 5;
        } else if (decoration.icon() != null) {
            ItemIcons.drawIcon(graphics, decoration.icon(), x, y, 16);
            tx = x + 20;
        }
        int color = framed ? palette.textOnDark() : ui.secondaryText();
        for (FormattedCharSequence line : lines) {
            Draw.text(graphics, ui.font(), line, tx, ly, color);
            ly += 10;
        }
    }

    /**
     * The width is derived from the laid-out height with the same ratio, capped to the row, and
     * the image is centred horizontally.
     */
    private void renderImage(GuiGraphicsExtractor graphics) {
        int[] size = Textures.size(decoration.image());
        Identifier id = Identifier.tryParse(decoration.image());
        // An id that cannot be parsed shows the same missing-image caption as a texture with no
        // size.
        if (size[0] <= 0 || id == null) {
            Draw.textFit(graphics, ui.font(),
                    Component.translatable("confee.preview.missing_image", decoration.image()),
                    x, y, width, ui.theme().error());
            return;
        }
        int h = height;
        int w = Math.min(width, Math.round(size[0] * (h / (float) size[1])));
        // The whole texture (UV 0,0 over its full size) is scaled into the w by h area.
        graphics.blit(RenderPipelines.GUI_TEXTURED, id, x + (width - w) / 2, y,
                0, 0, w, h, size[0], size[1], size[0], size[1]);
    }

    @Override
    List<ConfeeWidget> widgets() {
        // Only BUTTON rows expose a widget for input handling.
        return button == null ? List.of() : List.of(button);
    }
}
