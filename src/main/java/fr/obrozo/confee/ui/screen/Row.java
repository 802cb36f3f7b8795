package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.IconButton;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** One drawn vertical slice of the options list (a heading, message, banner or option row). */
abstract class Row {
    /**
     * Supplies the theme, font and text colours every row draws with.
     */
    protected final Ui ui;
    /**
     * Bounds recorded by the last layout call; in each subclass here, height is assigned and
     * returned in the same expression, so it always matches the value layout returned.
     */
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    Row(Ui ui) {
        this.ui = ui;
    }

    /**
     * Stores the position, places any child widgets and returns the row's height in pixels, which
     * the caller needs to place the next row below.
     */
    abstract int layout(int x, int y, int width);

    /**
     * Draws at the bounds stored by the last layout call.
     */
    abstract void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /** Interactive widgets this row contributes at its current bounds. */
    List<ConfeeWidget> widgets() {
        return List.of();
    }

    /** Tooltip target hovered at this point, if any. */
    @Nullable ConfeeScreen.TooltipTarget tooltip(double mx, double my) {
        return null;
    }

    /**
     * Defaults: never hidden, never in error, and sync does nothing; subclasses override these as
     * needed.
     */
    boolean hidden() {
        return false;
    }

    boolean hasError() {
        return false;
    }

    void sync() {}

    /**
     * Heading row; when given a back action it is drawn as a back button instead of a plain label.
     */
    static final class Header extends Row {
        private final Component text;
        @Nullable
        private final ButtonWidget back;

        /**
         * The back button is built only when onBack is non-null, and it reuses the heading text as
         * its label.
         */
        Header(Ui ui, Component text, @Nullable Runnable onBack) {
            super(ui);
            this.text = text;
            this.back = onBack == null ? null : new BackButton(ui, text, onBack);
        }

        @Override
        int layout(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
            // With a back action, the 20px button fills the whole row; otherwise the row is a 12px
            // label.
            if (back != null) {
                back.setBounds(x, y, width, 20);
                return height = 20;
            }
            return height = 12; // label drawn 1px under the row top
        }

        @Override
        void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            if (back != null) {
                back.render(g, mouseX, mouseY, delta);
                return;
            }
            Theme t = ui.theme();
            // Heading label, fitted to the column width, with a thin separator line under it.
            Draw.textFit(g, ui.font(), text, x, y + 1, width, ui.secondaryText());
            // The separator sits at y + 11, the last pixel row of the 12px height, tinted 12% from
            // the panel colour toward the text colour.
            Draw.rect(g, x, y + 11, width, 1, Draw.mix(t.panelBg(), t.textOnDark(), 0.12f));
        }

        @Override
        List<ConfeeWidget> widgets() {
            // Only the back button, when present, takes input.
            return back == null ? List.of() : List.of(back);
        }
    }

    /** The back button: icon + the heading text. */
    private static final class BackButton extends ButtonWidget {
        BackButton(Ui ui, Component label, Runnable onPress) {
            // Style.NORMAL is passed on, but render below draws the button entirely itself.
            super(ui, label, Style.NORMAL, onPress);
        }

        @Override
        public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            Theme t = ui.theme();
            boolean hover = hovered(mouseX, mouseY);
            // The highlight shows for both mouse hover and keyboard focus.
            if (hover || focused) {
                Draw.rect(g, x, y, width, height, Draw.mix(t.panelBg(), t.textOnDark(), 0.08f));
            }
            // (height - 7) / 2 centres a 7px span vertically; for a 20px row the icon is drawn 6px
            // down.
            Icon.BACK.draw(g, x + 3, y + (height - 7) / 2, t.textOnDark());
            // The label starts 14px in, past the icon, and width - 16 leaves a 2px right margin;
            // (height - 8) / 2 gives 6 for a 20px row.
            Draw.textFit(g, ui.font(), label(), x + 14, y + (height - 8) / 2, width - 16, t.textOnDark());
            // The bottom rule uses the same 12% tint as a plain Header's separator, so both
            // heading styles line up visually.
            Draw.rect(g, x, y + height - 1, width, 1, Draw.mix(t.panelBg(), t.textOnDark(), 0.12f));
            if (focused) {
                // Drawn last so the focus ring sits on top of the highlight and text.
                Draw.focusRing(g, x, y, width, height, t.accent());
            }
        }
    }

    /** Word-wrapped text in the secondary colour for explanatory paragraphs. */
    static final class Message extends Row {
        private final Component text;
        /**
         * Empty until the first layout, so rendering before layout draws nothing.
         */
        private List<FormattedCharSequence> lines = List.of();

        Message(Ui ui, Component text) {
            super(ui);
            this.text = text;
        }

        @Override
        int layout(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
            // The text is re-split on every layout because the width can change between calls.
            this.lines = ui.font().split(text, width);
            // 10px per line plus 4px padding above and below; three lines give 3 * 10 + 8 = 38.
            return height = lines.size() * 10 + 8;
        }

        @Override
        void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            // Starts 4px down to match the top padding counted in layout.
            int ly = y + 4;
            for (FormattedCharSequence line : lines) {
                Draw.text(g, ui.font(), line, x, ly, ui.secondaryText());
                ly += 10;
            }
        }
    }

    /**
     * Warning banner — deep panel, warning-tinted outline, exclamation icon and wrapped body text.
     * An optional trailing button takes at most a third of the width while the copy wraps into
     * what remains; absent it the body gets the whole width.
     */
    static final class Banner extends Row {
        private final Component text;
        @Nullable
        private final ButtonWidget button;
        private List<FormattedCharSequence> lines = List.of();

        Banner(Ui ui, Component text, @Nullable ButtonWidget button) {
            super(ui);
            this.text = text;
            this.button = button;
        }

        @Override
        int layout(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
            // The button keeps its preferred width up to a third of the row; at width 300 with a
            // preferred 120, bw is 100.
            int bw = button == null ? 0 : Math.min(button.preferredWidth(), width / 3);
            // Room for the icon, the paddings and the button's width.
            lines = ui.font().split(text, width - bw - 30);
            // At least 20px, or 28 with a button; one line with a button gives max(20, 28) = 28,
            // while four lines give 50.
            int h = Math.max(lines.size() * 10 + 10, button == null ? 20 : 28);
            if (button != null) {
                // The 20px button is centred vertically; at h = 28 it sits 4px down.
                button.setBounds(x + width - bw - 5, y + (h - 20) / 2, bw, 20);
            }
            return height = h;
        }

        @Override
        void render(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            Theme t = ui.theme();
            Draw.rect(g, x, y, width, height, t.panelBgDeep());
            Draw.outline(g, x, y, width, height, Draw.mix(t.warning(), t.panelBgDeep(), 0.45f));
            // A 9px warning square, vertically centred, with the exclamation icon drawn over it in
            // the outline colour.
            Draw.rect(g, x + 5, y + (height - 9) / 2, 9, 9, t.warning());
            Icon.EXCLAMATION.drawCentered(g, x + 5, y + (height - 9) / 2, 9, 9, t.outline());
            // Centres the text block, nudged 1px down; height 28 with one line gives y + 9 + 1.
            int ly = y + (height - lines.size() * 10) / 2 + 1;
            for (FormattedCharSequence line : lines) {
                Draw.text(g, ui.font(), line, x + 19, ly, t.textOnDark());
                ly += 10;
            }
            if (button != null) {
                button.render(g, mouseX, mouseY, delta);
            }
        }

        @Override
        List<ConfeeWidget> widgets() {
            return button == null ? List.of() : List.of(button);
        }
    }

    /** A single full-width button row. */
    static final class Single extends Row {
        private final ButtonWidget widget;

        Single(Ui ui, ButtonWidget widget) {
            super(ui);
            this.widget = widget;
        }

        @Override
        int layout(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
            widget.setBounds(x, y, width, 20);
            return height = 20;
        }

        @Override
        void render(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            widget.render(g, mouseX, mouseY, delta);
        }

        @Override
        List<ConfeeWidget> widgets() {
            return List.of(widget);
        }
    }

    /** One entry of a list editor: a summary button that opens the element, plus move/remove. */
    static final class ListElement extends Row {
        /**
         * Side length of each square icon button.
         */
        private static final int ICON = 16;
        private final ButtonWidget open;
        private final IconButton up;
        private final IconButton down;
        private final IconButton remove;

        ListElement(Ui ui, ButtonWidget open, boolean first, boolean last,
                    Runnable onUp, Runnable onDown, Runnable onRemove) {
            super(ui);
            Theme t = ui.theme();
            this.open = open;
            // Each icon button's colour comes from the theme captured here in t, read through the
            // method reference.
            this.up = new IconButton(ui, Icon.ARROW_UP, Component.translatable("confee.tooltip.move_up"), ICON, t::textOnDark, onUp);
            this.down = new IconButton(ui, Icon.ARROW_DOWN, Component.translatable("confee.tooltip.move_down"), ICON, t::textOnDark, onDown);
            this.remove = new IconButton(ui, Icon.CROSS, Component.translatable("confee.tooltip.remove"), ICON, t::textOnDark, onRemove);
            // The first entry cannot move up and the last cannot move down; a one-entry list has
            // both disabled.
            up.setEnabled(!first);
            down.setEnabled(!last);
        }

        @Override
        int layout(int x, int y, int width) {
            this.x = x;
            this.y = y;
            this.width = width;
            // 3 * 16 + 6 = 54px of icon strip on the right.
            int icons = 3 * ICON + 3 * 2; // three buttons, each followed by a 2px gap
            // The summary button takes the rest minus a 2px gap; at width 300 it is 244px wide.
            open.setBounds(x, y, width - icons - 2, 20);
            // The icons sit at ix, ix + 18 and ix + 36, the last ending 2px before the row's right
            // edge; y + 2 centres 16px in the 20px row.
            int ix = x + width - icons;
            up.setBounds(ix, y + 2, ICON, ICON);
            down.setBounds(ix + ICON + 2, y + 2, ICON, ICON);
            remove.setBounds(ix + 2 * (ICON + 2), y + 2, ICON, ICON);
            return height = 20;
        }

        @Override
        void render(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            open.render(g, mouseX, mouseY, delta);
            up.render(g, mouseX, mouseY, delta);
            down.render(g, mouseX, mouseY, delta);
            remove.render(g, mouseX, mouseY, delta);
        }

        @Override
        List<ConfeeWidget> widgets() {
            // Same order as they are drawn in render.
            return List.of(open, up, down, remove);
        }
    }
}
