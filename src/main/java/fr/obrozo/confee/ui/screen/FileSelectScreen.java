/*
 * Shows a mod's editable files as a scrolling column of buttons under a fixed title bar with a
 * back button. build() makes one FileButton per entry, disabled when the entry has a reason, and
 * computes a centred viewport at most 400 px wide. renderContent lays out and draws the buttons
 * each frame inside that viewport's scissor, clamping scroll, and then paints the title bar over
 * them. Pressing an entry replaces this screen with the one its open function builds from this
 * screen. The up and down keys move focus between file buttons.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.IconButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The file-select screen: a flat list of a mod's editable files. Back goes to the parent;
 * clicking an entry replaces this screen with the file's own screen.
 */
public final class FileSelectScreen extends ConfeeScreen {

    /**
     * Title bar height, entry height, spacing and maximum panel width, all in px.
     */
    private static final int TITLE_H = 22;
    private static final int ITEM_H = 34;
    private static final int GAP = 4;
    private static final int MAX_W = 400;

    /**
     * One selectable line: {@code open} builds the destination screen (parent included);
     * a non-null {@code disabledReason} shows the entry greyed with the reason underneath.
     */
    public record Entry(Component name, String fileName, Component badge,
                        Function<Screen, Screen> open, @Nullable Component disabledReason) {

        /**
         * Leaves disabledReason null, so the entry is enabled.
         */
        public Entry(Component name, String fileName, Component badge,
                     Function<Screen, Screen> open) {
            this(name, fileName, badge, open, null);
        }
    }

    /**
     * Copied with List.copyOf, so later changes to the caller's list do not show here.
     */
    private final List<Entry> entries;
    private final Theme theme;

    private IconButton back;
    private final List<FileButton> buttons = new ArrayList<>();
    /**
     * Left, top, right and bottom edges, in the order enableScissor takes them; all zero until
     * build runs.
     */
    private int[] viewport = new int[4];
    /**
     * Pixel offset; scrolled() can push it out of range, and renderContent clamps it before
     * drawing.
     */
    private double scroll;

    public FileSelectScreen(Screen parent, String modId, Theme theme, List<Entry> entries) {
        super(Labels.modName(modId), parent);
        this.entries = List.copyOf(entries);
        this.theme = theme;
    }

    @Override
    protected Theme theme() {
        return theme;
    }

    @Override
    protected void build() {
        back = new IconButton(ui, Icon.BACK, Component.translatable("confee.nav.back"), 16,
                ui.theme()::titleBarText, this::onClose);
        // Cleared first so a repeated build does not duplicate the buttons.
        buttons.clear();
        for (Entry entry : entries) {
            FileButton button = new FileButton(ui, entry,
                    () -> minecraft.gui.setScreen(entry.open().apply(this)));
            button.setEnabled(entry.disabledReason() == null);
            buttons.add(button);
        }
        // A 300 px wide screen gives a 284 px panel from 8 to 292; a 1000 px screen gives 400 px
        // from 300 to 700.
        int w = Math.min(MAX_W, width - 16);
        viewport = new int[]{(width - w) / 2, TITLE_H, (width + w) / 2, height};
        // Focus goes to the first focusable file only when nothing is focused yet, so focus
        // already set survives a rebuild.
        if (focus == null) {
            buttons.stream().filter(ConfeeWidget::isFocusable).findFirst().ifPresent(this::setFocus);
        }
    }

    @Override
    protected List<ConfeeWidget> widgets() {
        List<ConfeeWidget> list = new ArrayList<>();
        list.add(back);
        list.addAll(buttons);
        return list;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        Theme palette = ui.theme();
        Draw.rect(graphics, 0, 0, width, height, palette.panelBgDeep());

        // The viewport panel: the only content container on the page.
        int x = viewport[0];
        int w = viewport[2] - viewport[0];
        Draw.rect(graphics, x, TITLE_H, w, height - TITLE_H, palette.panelBg());

        // Each entry takes its height plus one gap, and GAP * 3 adds 8 px above the list and 4
        // below it: 5 entries give 5 * 38 + 12 = 202.
        int contentH = buttons.size() * (ITEM_H + GAP) + GAP * 3;
        // If the content fits the visible height, the maximum is 0 and the list stays pinned to
        // the top.
        scroll = Math.max(0, Math.min(Math.max(0, contentH - (height - TITLE_H)), scroll));
        int y = TITLE_H + GAP * 2 - (int) scroll;
        graphics.enableScissor(viewport[0], viewport[1], viewport[2], viewport[3]);
        for (FileButton button : buttons) {
            // Buttons are inset 8 px on each side of the panel and positioned again every frame
            // from the current scroll.
            button.setBounds(x + GAP * 2, y, w - GAP * 4, ITEM_H);
            button.setClip(viewport);
            button.render(graphics, mouseX, mouseY, delta);
            y += ITEM_H + GAP;
        }
        graphics.disableScissor();

        // Title bar drawn last: entries scrolling under it stay hidden.
        Draw.rect(graphics, 0, 0, width, TITLE_H - 2, palette.titleBarBg());
        Draw.rect(graphics, 0, TITLE_H - 2, width, 1, palette.toggleOffTrack());
        Draw.rect(graphics, 0, TITLE_H - 1, width, 1, palette.outline());
        back.setBounds(3, 2, 16, 16);
        back.render(graphics, mouseX, mouseY, delta);
        // The title starts right of the 16 px back button at x 3 and is centred in the 20 px bar:
        // (20 - 8) / 2 = 6.
        Draw.textFit(graphics, font, title, 23, (TITLE_H - 2 - 8) / 2, width - 30,
                palette.titleBarText());
    }

    @Override
    protected boolean scrolled(double mx, double my, double delta) {
        // 24 px per wheel unit; a positive delta scrolls toward the top.
        scroll -= delta * 24.0;
        return true;
    }

    @Override
    protected boolean shortcut(int key, int modifiers, boolean typing) {
        if (key != 81 && key != 82) return false; // up / down move the focus between files
        // When focus is not on a file (for example on the back button), indexOf gives -1 and
        // either key clamps to the first file.
        int index = buttons.indexOf(focus);
        int next = Math.max(0, Math.min(buttons.size() - 1, index + (key == 81 ? 1 : -1)));
        // With no files nothing changes, but the key is still consumed.
        if (!buttons.isEmpty()) setFocus(buttons.get(next));
        return true;
    }

    /** One file entry: a bevel button with a two-line legend and a badge. */
    private static final class FileButton extends ConfeeWidget {

        private final Entry entry;
        private final Runnable onPress;

        /**
         * Set by a qualifying press and cleared on any release; the action runs only if the
         * release also lands on the button.
         */
        private boolean mouseDown;

        FileButton(Ui ui, Entry entry, Runnable onPress) {
            super(ui, 100, ITEM_H);
            this.entry = entry;
            this.onPress = onPress;
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            Theme palette = ui.theme();
            boolean hover = hovered(mouseX, mouseY);
            // The pressed look shows only while the cursor stays over the button.
            boolean pressed = mouseDown && hover;

            int face = !enabled ? Draw.mix(palette.buttonFace(), palette.panelBg(), 0.55f)
                    : hover ? palette.buttonFaceHover() : palette.buttonFace();
            int text = enabled ? palette.textOnLight() : palette.textDisabled();
            Draw.bevel(graphics, x, y, width, height, face,
                    enabled ? palette.buttonShadow()
                            : Draw.mix(palette.buttonShadow(), palette.panelBg(), 0.55f),
                    palette.outline(), pressed);
            // Pressed contents shift down 1 px.
            int off = pressed ? 1 : 0;

            // Right side: the entry's badge.
            int badgeW = ui.font().width(entry.badge()) + 8;
            // Reserves 20 px for the chevron, the badge, and an 8 px gap; a 384 px button with a
            // 40 px badge leaves 316 px.
            int textW = width - 20 - badgeW - 8;
            Draw.textFit(graphics, ui.font(), entry.name(), x + 8, y + 7 + off, textW, text);
            // A disabled entry replaces the plain file name with a line that also includes the
            // reason.
            Component second = entry.disabledReason() == null
                    ? Component.literal(entry.fileName())
                    : Component.translatable("confee.file.disabled", entry.fileName(),
                            entry.disabledReason());
            Draw.textFit(graphics, ui.font(), second, x + 8, y + 7 + off + 12, textW,
                    enabled ? palette.buttonShadow() : palette.textDisabled());

            int bx = x + width - 20 - badgeW;
            // Centres the 12 px badge in height minus 2: a 34 px button puts it 10 px down.
            int by = y + (height - 2 - 12) / 2 + off;
            Draw.rect(graphics, bx, by, badgeW, 12,
                    enabled ? palette.accent() : Draw.mix(palette.accent(), palette.panelBg(), 0.6f));
            Draw.text(graphics, ui.font(), entry.badge(), bx + 4, by + 2, palette.onAccentText());
            // The chevron is left off disabled entries.
            if (enabled) {
                Icon.CHEVRON_RIGHT.draw(graphics, x + width - 11,
                        y + (height - 2 - 7) / 2 + off, palette.textOnLight());
            }
            if (focused) Draw.focusRing(graphics, x, y, width, height, palette.accent());
        }

        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            // Only a press with button code 1 on an enabled entry arms the button.
            if (button == 1 && enabled && contains(mx, my)) {
                mouseDown = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseReleased(double mx, double my, int button) {
            boolean was = mouseDown;
            mouseDown = false;
            if (was && contains(mx, my)) {
                ui.click();
                onPress.run();
            }
            // A release is consumed only when this button had been pressed.
            return was;
        }

        @Override
        public boolean keyPressed(int key, int scanCode, int modifiers) {
            // Key press runs the action with no press-and-release step; a disabled entry takes none.
            if (!enabled || (key != 40 && key != 88 && key != 44)) return false;
            ui.click();
            onPress.run();
            return true;
        }

        @Override
        public @Nullable Component tooltip(double mouseX, double mouseY) {
            // A disabled entry shows its reason.
            return entry.disabledReason();
        }

        @Override
        public Component narration() {
            // Narrates the name, the file name and the badge together.
            return Component.translatable("confee.narration.file", entry.name(), entry.fileName(),
                    entry.badge());
        }
    }
}
