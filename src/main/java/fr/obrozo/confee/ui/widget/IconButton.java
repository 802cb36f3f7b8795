/*
 * A square glyph-only button: the constructor passes the tooltip text as both label and tooltip
 * and sizes it to size by size at the origin until the screen places it. The glyph colour comes
 * from the supplier on every render and is never cached; hover adds a 20% wash of that colour, a
 * disabled button draws the glyph at 35% alpha, and pressing is inherited from ButtonWidget.
 */
package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;

import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A small square button showing only a glyph, on a faint backdrop while hovered. Its tooltip is
 * also its narration; it presses like a {@link ButtonWidget}.
 */
public class IconButton extends ButtonWidget {

    private final Icon icon;
    private final IntSupplier color;

    public IconButton(Ui ui, Icon icon, Component tooltip, int size, IntSupplier color, Runnable onPress) {
        super(ui, tooltip, Style.NORMAL, onPress);
        this.icon = icon;
        this.color = color;
        setTooltip(tooltip);
        setBounds(0, 0, size, size);
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        Theme t = ui.theme();
        // Read once per frame and used for both the wash and the glyph.
        int glyph = color.getAsInt();
        if (enabled && hovered(mouseX, mouseY)) {
            // A translucent wash of the glyph colour, so it reads on light and dark bars alike.
            Draw.rect(g, x, y, width, height, Draw.withAlpha(glyph, 0.2f));
        }
        icon.drawCentered(g, x, y, width, height, enabled ? glyph : Draw.withAlpha(glyph, 0.35f));
        if (focused) Draw.focusRing(g, x, y, width, height, t.accent());
    }
}
