package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.ItemIcons;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The Confee push button: a bevelled face with its label. A mouse press arms it and the release
 * over it fires; Enter, numpad Enter and Space fire it at once.
 */
public class ButtonWidget extends ConfeeWidget {

    /** How the face is drawn. */
    public enum Style {
        /** A plain face with a centred label. */
        NORMAL,
        /** The accent face, for the main action of a bar or dialog. */
        PRIMARY,
        /** A full-width row with its label on the left and a chevron on the right. */
        NAVIGATION
    }

    /** The room an icon takes before the label: a 16px icon and a 4px gap. */
    private static final int ICON_ROOM = 20;

    private final Component label;
    private final Style style;
    private final Runnable onPress;
    @Nullable private Component tooltip;
    @Nullable private Component disabledReason;
    @Nullable private String icon;
    private boolean selected;
    /** Set by a press on the button, cleared by the next release. */
    private boolean armed;

    public ButtonWidget(Ui ui, Component label, Style style, Runnable onPress) {
        super(ui, 100, 20);
        this.label = label;
        this.style = style;
        this.onPress = onPress;
    }

    /**
     * The face colours {face, shadow, text} of a button: faded toward the panel when disabled,
     * the accent for an accent button, else the light face.
     */
    public static int[] colors(Theme t, boolean enabled, boolean accent, boolean hovered) {
        if (!enabled) {
            return new int[]{
                    Draw.mix(accent ? t.accent() : t.buttonFace(), t.panelBg(), 0.55f),
                    Draw.mix(t.buttonShadow(), t.panelBg(), 0.55f),
                    t.textDisabled()};
        }
        if (accent) {
            return new int[]{hovered ? t.accentLight() : t.accent(), t.accentDark(), t.onAccentText()};
        }
        return new int[]{hovered ? t.buttonFaceHover() : t.buttonFace(), t.buttonShadow(), t.textOnLight()};
    }

    protected Component label() {
        return label;
    }

    /** The width that shows the whole label (and the icon); callers apply their own minimum. */
    public int preferredWidth() {
        return ui.font().width(label) + 16 + (icon != null ? ICON_ROOM : 0);
    }

    public void setTooltip(@Nullable Component tooltip) {
        this.tooltip = tooltip;
    }

    /** An item id or a {@code .png} texture drawn at 16px before the label. */
    public void setIcon(@Nullable String icon) {
        this.icon = icon;
    }

    /** Marks the button as the current choice (e.g. the shown category): drawn with the accent. */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** The tooltip shown while the button is disabled. */
    public void setDisabledReason(@Nullable Component reason) {
        this.disabledReason = reason;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme t = ui.theme();
        boolean hover = enabled && hovered(mouseX, mouseY);
        boolean pressed = armed && hover;
        int[] colors = colors(t, enabled, style == Style.PRIMARY || selected, hover);
        Draw.bevel(g, x, y, width, height, colors[0], colors[1], t.outline(), pressed);
        int off = pressed ? 1 : 0;
        // Text and icon sit in the face above the 2px shadow band.
        int textY = y + (height - 2 - 8) / 2 + off;
        int left = x + 6;
        if (icon != null) {
            ItemIcons.drawIcon(g, icon, x + 3, y + (height - 2 - 16) / 2 + off, 16);
            left = x + 3 + ICON_ROOM;
        }
        if (style == Style.NAVIGATION) {
            Draw.textFit(g, ui.font(), label, left, textY, x + width - 16 - left, colors[2]);
            Icon.CHEVRON_RIGHT.draw(g, x + width - 11, y + (height - 2 - 7) / 2 + off, colors[2]);
        } else if (icon != null) {
            // With an icon the label is centred in the room right of it.
            String text = Draw.fit(ui.font(), label.getString(), x + width - 3 - left);
            Draw.textCentered(g, ui.font(), text, (left + x + width - 3) / 2, textY, colors[2]);
        } else {
            String text = Draw.fit(ui.font(), label.getString(), width - 6);
            Draw.textCentered(g, ui.font(), text, x + width / 2, textY, colors[2]);
        }
        if (focused) Draw.focusRing(g, x, y, width, height, t.accent());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A press only arms the button; it fires on release.
        if (button == 1 && enabled && contains(mouseX, mouseY)) {
            armed = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Fires only when the press began here and the release lands here; answers whether this
        // button held the press.
        boolean was = armed;
        armed = false;
        if (was && enabled && contains(mouseX, mouseY)) {
            press();
        }
        return was;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter, numpad Enter and Space.
        if (!enabled || (keyCode != 40 && keyCode != 88 && keyCode != 44)) return false;
        press();
        return true;
    }

    private void press() {
        ui.click();
        onPress.run();
    }

    @Override
    public @Nullable Component tooltip(double mouseX, double mouseY) {
        if (!enabled && disabledReason != null) return disabledReason;
        return tooltip;
    }

    @Override
    public Component narration() {
        return label;
    }
}
