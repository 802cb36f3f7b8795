/*
 * Shows a modal popup that lets the user pick one id from a registry, with a live search, a choice
 * of grid, list or detailed views, and mouse and keyboard navigation. The constructor builds the
 * full entry list once. Each search edit re-ranks it into the shown list through the filter
 * callback. Every render first recomputes the panel geometry with layout, and the input handlers
 * reuse that geometry, so clicks, scrolling and tooltips use the sizes from the latest frame.
 * Picking an entry passes its id to the pick callback and then runs the close callback.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.ConfeeSettings;
import fr.obrozo.confee.api.PickerStyle;
import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.Pickers;
import fr.obrozo.confee.core.PseudoRegistries;
import fr.obrozo.confee.platform.Services;
import fr.obrozo.confee.ui.RegistryEntries;
import fr.obrozo.confee.ui.RegistryFilters;
import fr.obrozo.confee.ui.RegistryIcons;
import fr.obrozo.confee.ui.Suggestions;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The registry picker dialog: a popup with a search field over a themed, scrollable grid or list of the
 * registry's non-hidden entries that fit the option's filter, taking input from mouse, arrows and keys.
 */
final class ItemPickerPopup implements Overlay {
    /**
     * Gap between the panel edge and its content; the vertical layout also counts on it, since the
     * header, search field and grid offsets add up to PAD + 39 pixels.
     */
    private static final int PAD = 8;
    private static final int CELL = 20;
    private static final int ROW_H = 20;
    private static final int DETAILED_H = 30;
    private static final int STYLE_BUTTON = 14;

    /**
     * The initials are drawn in place of an icon when the registry cannot draw one. The
     * description is only filled for the mod list pseudo-registry.
     */
    private record Entry(String id, String name, String initials, @Nullable String description) {}

    /** The view modes a picker offers and its remembered one, derived from the hosting option. */
    record Styles(List<PickerStyle> allowed, PickerStyle initial, Consumer<PickerStyle> onChange, @Nullable Predicate<String> accept) {
        /**
         * The remembered style is read per registry and is written back under the same registry
         * key by onChange, so each registry keeps its own view mode.
         */
        static Styles of(@Nullable Option<?> option, String registry) {
            PickerStyle remembered = ConfeeSettings.rememberedPickerStyle(registry);
            return new Styles(Pickers.allowed(option), Pickers.initial(option, registry, remembered),
                    style -> ConfeeSettings.rememberPickerStyle(registry, style), RegistryFilters.of(option));
        }
    }

    private final Ui ui;
    private final Component title;
    private final String registry;
    private final Consumer<String> onPick;
    private final Runnable onClose;
    /**
     * Built once in the constructor and never changed afterwards; `shown` points at this list
     * whenever the query is empty.
     */
    private final List<Entry> all = new ArrayList<>();
    private final TextFieldWidget search;
    private final Styles styles;
    private PickerStyle style;

    /**
     * Indexes into this list drive the grid, the selection, clicks and narration, so `selected`
     * must be reset whenever it is replaced.
     */
    private List<Entry> shown;
    /**
     * Index into `shown`, not into `all`; it stays 0 when the current id is not among the kept
     * entries.
     */
    private int selected;
    private int scrollRow;
    /** Panel geometry computed by {@link #layout}, shared between rendering and input. */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int columns;
    private int visibleRows;
    private int cellW;
    private int cellH;

    ItemPickerPopup(Ui ui, Component title, String registry, String current, Set<String> hidden,
                    Styles styles, Consumer<String> onPick, Runnable onClose) {
        this.ui = ui;
        this.title = title;
        this.onPick = onPick;
        this.onClose = onClose;
        this.registry = registry;
        this.styles = styles;
        this.style = styles.initial();
        boolean mods = PseudoRegistries.isModList(registry);
        for (String id : RegistryEntries.ids(registry)) {
            // Hidden ids are dropped, but the current value is kept even when hidden, so the
            // picker can still show and select it.
            if (hidden.contains(id) && !id.equals(current)) {
                continue;
            }
            if (styles.accept() != null && !styles.accept().test(id)) {
                continue;
            }
            Component name = RegistryIcons.name(registry, id);
            // Without a ':' the index is -1, so the path becomes the whole id.
            String path = id.substring(id.indexOf(':') + 1);
            String description = mods ? Services.PLATFORM.getModDescription(id).orElse(null) : null;
            all.add(new Entry(id, name == null ? path : name.getString(),
                    path.substring(0, Math.min(2, path.length())).toUpperCase(Locale.ROOT), description));
        }
        this.shown = all;

        // A live search field at the top of the panel.
        this.search = new TextFieldWidget(ui, Component.translatable("confee.picker.search"),
                "", 64, null, this::filter);
        this.search.setHint(Component.translatable("confee.picker.search"));
        this.search.setLeadingIcon(Icon.SEARCH);
        this.search.setFocused(true);

        // Runs after `all` is complete, so the current entry is found at its final position;
        // `shown` is `all` here, so the index is valid for both lists.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(current)) {
                this.selected = i;
                break;
            }
        }
    }

    /** Rebuild the visible entries from the query: ranked when searching, the full registry order when empty. */
    private void filter(String text) {
        // Uses three ranks where lower is better and negative means no match: a name prefix gives
        // 1 and a name substring gives 3. The id score from Suggestions competes with these, and
        // the better of the two wins. For the query "sto", the name "Stone" scores 1 and
        // "Cobblestone" scores 3, so Stone is listed first.
        String q = text.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            shown = all;
        } else {
            record Scored(Entry entry, int score) {}
            List<Scored> scored = new ArrayList<>();
            for (Entry e : all) {
                int byId = Suggestions.score(e.id(), q);
                String name = e.name().toLowerCase(Locale.ROOT);
                int byName = name.startsWith(q) ? 1 : (name.contains(q) ? 3 : -1);
                int score = byId < 0 ? byName : byName < 0 ? byId : Math.min(byId, byName);
                if (score >= 0) {
                    scored.add(new Scored(e, score));
                }
            }
            // List.sort is stable, so entries with equal scores keep their registry order.
            scored.sort(Comparator.comparingInt(Scored::score));
            shown = scored.stream().map(Scored::entry).toList();
        }
        // The old index could point past the end of the new list, so the selection jumps to the
        // best match and the scroll returns to the top.
        selected = 0;
        scrollRow = 0;
    }

    private void layout(int screenW, int screenH) {
        // The panel is capped at 376 by 260 and keeps at least 10 pixels free on each side of the
        // screen. The 6 pixels taken off the inner width hold the scrollbar. The 47 taken off the
        // height are the 39-pixel header above the grid plus the top padding. At full size the
        // grid view gets 354 / 20 = 17 columns and 205 / 20 = 10 rows, the list view 1 column and
        // 10 rows, and the detailed view 6 rows.
        pw = Math.min(screenW - 20, 376);
        ph = Math.min(screenH - 20, 260);
        px = (screenW - pw) / 2;
        py = Math.max(4, (screenH - ph) / 2);
        int innerW = pw - PAD * 2 - 6;
        int innerH = ph - 47 - PAD;
        switch (style) {
            case LIST -> {
                cellW = innerW;
                cellH = ROW_H;
            }
            case DETAILED -> {
                cellW = innerW;
                cellH = DETAILED_H;
            }
            default -> {
                cellW = CELL;
                cellH = CELL;
            }
        }
        // Clamped to 1 so that the later divisions by columns and the row math stay valid on a
        // very small screen.
        columns = Math.max(1, innerW / cellW);
        visibleRows = Math.max(1, innerH / cellH);
    }

    private int gridX() {
        // Centers the columns inside the inner width; at full size in the grid view, (354 - 340) /
        // 2 = 7 pixels go on each side.
        return px + PAD + (pw - PAD * 2 - 6 - columns * cellW) / 2;
    }

    private int gridY() {
        return py + PAD + 9 + 6 + 18 + 6;
    }

    private int rows() {
        // Ceiling division: 35 entries in 17 columns make 3 rows.
        return (shown.size() + columns - 1) / columns;
    }

    /** Scroll the grid so the selected cell always lies inside the visible window. */
    private void keepSelectedVisible() {
        // If the selection is on row 12 with 10 visible rows starting at row 0, scrollRow becomes
        // 3, so rows 3 to 12 are on screen.
        int row = selected / Math.max(1, columns);
        if (row < scrollRow) {
            scrollRow = row;
        } else if (row >= scrollRow + visibleRows) {
            scrollRow = row - visibleRows + 1;
        }
    }

    /** Left edge of the {@code i}-th style button, the row packed flush against the entries count. */
    private int styleButtonX(int i, int countWidth) {
        int n = styles.allowed().size();
        // Buttons are laid out right to left from the count text: the last allowed style sits 6 +
        // 16 pixels left of the count, and each earlier one a further 14 + 2 pixels.
        return px + pw - PAD - countWidth - 6 - (n - i) * (STYLE_BUTTON + 2);
    }

    private int countWidth() {
        return ui.font().width(Component.translatable("confee.picker.count", shown.size()));
    }

    /** The style button under the cursor, or {@code null} when there is nothing to switch to / it misses. */
    private @Nullable PickerStyle styleButtonAt(double mx, double my) {
        // Uses the same fewer-than-two rule as render, so an undrawn button can never be hit; the
        // vertical band matches the 14-pixel buttons drawn 3 pixels above the title baseline.
        if (styles.allowed().size() < 2 || my < py + PAD - 3 || my >= py + PAD - 3 + STYLE_BUTTON) {
            return null;
        }
        int cw = countWidth();
        for (int i = 0; i < styles.allowed().size(); i++) {
            int bx = styleButtonX(i, cw);
            if (mx >= bx && mx < bx + STYLE_BUTTON) {
                return styles.allowed().get(i);
            }
        }
        return null;
    }

    /** Switch the view mode: persist it for the next opening and restart the scroll on the selection. */
    private void setStyle(PickerStyle next) {
        if (next == style) {
            return;
        }
        style = next;
        styles.onChange().accept(next);
        // Columns and cell sizes change with the style, so the old scroll row means nothing; the
        // reveal then scrolls to the selection once the next layout has run.
        scrollRow = 0;
        pendingReveal = true;
    }

    /** The geometry {@code selected} belongs to is only known at the next {@link #layout}, so defer scrolling to it. */
    private boolean pendingReveal = true;

    private static Icon iconOf(PickerStyle s) {
        return switch (s) {
            case LIST -> Icon.LIST;
            case DETAILED -> Icon.DETAILED;
            default -> Icon.GRID;
        };
    }

    private static Component nameOf(PickerStyle s) {
        return Component.translatable("confee.picker.style." + s.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Theme t = ui.theme();
        int screenW = g.guiWidth();
        int screenH = g.guiHeight();
        // Recomputed every frame so the panel follows screen resizes. The clamp below follows
        // because rows and visibleRows may just have changed, for example after a style switch or
        // a filter.
        layout(screenW, screenH);
        if (pendingReveal) {
            keepSelectedVisible();
            pendingReveal = false;
        }
        scrollRow = Math.max(0, Math.min(Math.max(0, rows() - visibleRows), scrollRow));

        g.pose().pushMatrix();
        g.nextStratum();

        // Drawn in order: a full-screen dim, a shadow offset by 2 pixels, the panel fill, then its
        // outline.
        Draw.rect(g, 0, 0, screenW, screenH, 0xB0000000);
        Draw.rect(g, px + 2, py + 2, pw, ph, 0x80000000);
        Draw.rect(g, px, py, pw, ph, t.panelBg());
        Draw.outline(g, px, py, pw, ph, t.outline());

        int cw = countWidth();
        // The style buttons are squeezed in front of the entries count, so the title adapts around them.
        int switchW = styles.allowed().size() < 2 ? 0 : styles.allowed().size() * (STYLE_BUTTON + 2) + 6;
        Draw.textFit(g, ui.font(), title, px + PAD, py + PAD, pw - PAD * 2 - cw - switchW - 8, t.textOnDark());
        Component count = Component.translatable("confee.picker.count", shown.size());
        Draw.text(g, ui.font(), count, px + pw - PAD - cw, py + PAD, ui.secondaryText());
        if (styles.allowed().size() > 1) {
            for (int i = 0; i < styles.allowed().size(); i++) {
                PickerStyle s = styles.allowed().get(i);
                int bx = styleButtonX(i, cw);
                int by = py + PAD - 3;
                boolean hover = mouseX >= bx && mouseX < bx + STYLE_BUTTON && mouseY >= by && mouseY < by + STYLE_BUTTON;
                if (s == style) {
                    Draw.rect(g, bx, by, STYLE_BUTTON, STYLE_BUTTON, t.accent());
                } else if (hover) {
                    Draw.rect(g, bx, by, STYLE_BUTTON, STYLE_BUTTON, Draw.mix(t.panelBg(), t.textOnDark(), 0.15f));
                }
                iconOf(s).drawCentered(g, bx, by, STYLE_BUTTON, STYLE_BUTTON, s == style ? t.onAccentText() : t.textOnDark());
            }
        }

        search.setBounds(px + PAD, py + PAD + 15, pw - PAD * 2, 18);
        search.render(g, mouseX, mouseY, delta);

        int gx = gridX();
        int gy = gridY();
        // The backdrop is 2 pixels larger than the visible rows on each side, so a highlighted
        // cell does not touch its edge.
        Draw.rect(g, px + PAD, gy - 2, pw - PAD * 2, visibleRows * cellH + 4, t.panelBgDeep());

        if (shown.isEmpty()) {
            Draw.textCentered(g, ui.font(), Component.translatable("confee.picker.none").getString(),
                    px + pw / 2, gy + 10, ui.secondaryText());
        }

        for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < columns; c++) {
                int index = (scrollRow + r) * columns + c;
                // Indices only grow from here on, so breaking out of the partial last row draws
                // nothing more.
                if (index >= shown.size()) {
                    break;
                }
                int cx = gx + c * cellW;
                int cy = gy + r * cellH;
                boolean hover = mouseX >= cx && mouseX < cx + cellW && mouseY >= cy && mouseY < cy + cellH;
                boolean isSelected = index == selected;
                if (isSelected) {
                    Draw.rect(g, cx, cy, cellW, cellH, t.accent());
                } else if (hover) {
                    Draw.rect(g, cx, cy, cellW, cellH, Draw.mix(t.panelBgDeep(), t.textOnDark(), 0.15f));
                }
                Entry entry = shown.get(index);
                if (style == PickerStyle.GRID) {
                    // A 16-pixel icon inset by 2 fills the 20-pixel grid cell.
                    icon(g, entry, cx + 2, cy + 2, 16, isSelected ? t.onAccentText() : ui.secondaryText());
                } else {
                    row(g, t, entry, cx, cy, isSelected);
                }
            }
        }

        // A scrollbar only makes sense once the grid overflows the panel.
        if (rows() > visibleRows) {
            int trackX = px + pw - PAD - 4;
            int trackH = visibleRows * cellH;
            // The handle height is proportional to the visible share and at least 10 pixels. With
            // 30 rows, 10 visible and a 200-pixel track, the handle is 66 pixels. At the maximum
            // scroll of 20 it sits at gy + 134 * 20 / 20 = gy + 134, flush with the bottom.
            int handleH = Math.max(10, trackH * visibleRows / rows());
            int handleY = gy + (trackH - handleH) * scrollRow / Math.max(1, rows() - visibleRows);
            Draw.rect(g, trackX, gy, 3, trackH, Draw.mix(t.panelBgDeep(), t.textOnDark(), 0.08f));
            Draw.rect(g, trackX, handleY, 3, handleH, t.buttonFace());
        }

        g.pose().popMatrix();
    }

    /** The entry's registry icon, or its initials when no icon can be drawn. */
    private void icon(GuiGraphicsExtractor g, Entry entry, int x, int y, int size, int initialsColor) {
        if (!RegistryIcons.draw(g, registry, entry.id(), x, y, size)) {
            // (size - 8) / 2 puts the text 4 pixels down in a 16-pixel slot and 9 in a 26-pixel
            // detailed icon.
            Draw.textCentered(g, ui.font(), entry.initials(), x + size / 2, y + (size - 8) / 2, initialsColor);
        }
    }

    /** A full-width LIST/DETAILED entry: the icon, the name, and the ID (or the first line of its description). */
    private void row(GuiGraphicsExtractor g, Theme t, Entry entry, int x, int y, boolean selected) {
        int text = selected ? t.onAccentText() : t.textOnDark();
        int secondary = selected ? Draw.mix(t.onAccentText(), t.accent(), 0.25f) : ui.secondaryText();
        // In the detailed view the icon grows to fill the 30-pixel row minus 4, which is 26
        // pixels.
        int iconSize = style == PickerStyle.DETAILED ? cellH - 4 : 16;
        icon(g, entry, x + 2, y + 2, iconSize, secondary);
        int textX = x + 2 + iconSize + 6;
        int textW = cellW - (textX - x) - 4;
        // The comparison ignores case and avoids printing the id next to a name that is only the
        // id itself.
        boolean sameAsName = entry.id().equalsIgnoreCase(entry.name());
        if (style == PickerStyle.DETAILED) {
            // If a description exists, its first line becomes the second line and the id moves to
            // the right of the name. If there is none, the id becomes the second line unless it
            // matches the name.
            String second = entry.description() != null
                    ? entry.description().lines().findFirst().orElse("")
                    : (sameAsName ? "" : entry.id());
            String idRight = entry.description() != null && !sameAsName ? entry.id() : "";
            line(g, entry.name(), idRight, textX, y + 3, textW, text, secondary);
            if (!second.isEmpty()) {
                Draw.textFit(g, ui.font(), Component.literal(second), textX, y + 16, textW, secondary);
            }
        } else {
            line(g, entry.name(), sameAsName ? "" : entry.id(), textX, y + 6, textW, text, secondary);
        }
    }

    /** One text line with the name on the left and the id right-aligned, both clipped to their column. */
    private void line(GuiGraphicsExtractor g, String name, String id, int x, int y, int w, int nameColor, int idColor) {
        // The id takes at most half the width and the name gets the rest minus an 8-pixel gap; the
        // fitted id is measured again so its right edge lines up exactly.
        int idW = id.isEmpty() ? 0 : Math.min(ui.font().width(id), w / 2);
        Draw.textFit(g, ui.font(), Component.literal(name), x, y, w - (idW > 0 ? idW + 8 : 0), nameColor);
        if (idW > 0) {
            String fitted = Draw.fit(ui.font(), id, idW);
            Draw.text(g, ui.font(), Component.literal(fitted), x + w - ui.font().width(fitted), y, idColor);
        }
    }

    /** The cell under the cursor, when the cursor is over one. */
    private @Nullable Integer indexAt(double mx, double my) {
        int gx = gridX();
        int gy = gridY();
        // The cursor must be inside the visible rows and the used column span; a point in the
        // unfilled part of the last row still returns null through the size check.
        if (mx < gx || my < gy || mx >= gx + columns * cellW || my >= gy + visibleRows * cellH) {
            return null;
        }
        int index = (scrollRow + (int) ((my - gy) / cellH)) * columns + (int) ((mx - gx) / cellW);
        return index < shown.size() ? index : null;
    }

    private void pick(int index) {
        ui.click();
        onPick.accept(shown.get(index).id());
        onClose.run();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Style buttons are checked first because they sit inside the panel header, above the
        // outside-click test.
        PickerStyle switchTo = styleButtonAt(mx, my);
        if (switchTo != null) {
            ui.click();
            setStyle(switchTo);
            return true;
        }
        // widgets below the modal never receive this click, so the popup always consumes it
        Integer index = indexAt(mx, my);
        if (index != null) {
            pick(index);
            return true;
        }
        // the search field takes clicks inside the panel; clicking outside the popup dismisses it
        if (mx < px || my < py || mx >= px + pw || my >= py + ph) {
            onClose.run();
            return true;
        }
        search.mouseClicked(mx, my, button);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double delta) {
        // Grid rows scroll two per wheel notch, list rows three.
        int step = style == PickerStyle.GRID ? 2 : 3;
        scrollRow = Math.max(0, Math.min(Math.max(0, rows() - visibleRows), scrollRow - (int) Math.signum(delta) * step));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        switch (key) {
            case 41 -> { // escape
                ui.click();
                onClose.run();
            }
            case 40, 88 -> { // return, keypad enter
                if (!shown.isEmpty()) {
                    // Clamped for safety, although filter and move already keep the selection in
                    // range.
                    pick(Math.min(selected, shown.size() - 1));
                }
            }
            case 80 -> { // left arrow
                // Only with several columns: in a single column the arrows move the search field's caret instead.
                if (columns > 1) {
                    move(-1);
                } else {
                    search.keyPressed(key, scanCode, modifiers);
                }
            }
            case 79 -> { // right arrow
                if (columns > 1) {
                    move(1);
                } else {
                    search.keyPressed(key, scanCode, modifiers);
                }
            }
            // Moving by the column count goes one row up or down in the grid, and by one entry in
            // the single-column views.
            case 82 -> move(-columns); // up arrow
            case 81 -> move(columns); // down arrow
            // Page moves go by one screenful of cells; move clamps them at the first or last
            // entry.
            case 75 -> move(-columns * visibleRows); // page up
            case 78 -> move(columns * visibleRows); // page down
            case 43 -> { // tab
                // Cycle the view modes (shift walks them backwards).
                List<PickerStyle> allowed = styles.allowed();
                if (allowed.size() > 1) {
                    int i = allowed.indexOf(style);
                    // With the modifier set, step is size - 1, which modulo the size means one
                    // backwards: with three modes, index 0 goes to 2. An unknown current style
                    // (index -1) is treated as index 0.
                    int step = (modifiers & 3) != 0 ? allowed.size() - 1 : 1;
                    ui.click();
                    setStyle(allowed.get((Math.max(0, i) + step) % allowed.size()));
                }
            }
            default -> search.keyPressed(key, scanCode, modifiers);
        }
        // Every key is consumed, so nothing underneath the modal reacts while it is open.
        return true;
    }

    private void move(int delta) {
        if (shown.isEmpty()) {
            return;
        }
        // A move past either end stops at the first or last entry instead of wrapping.
        selected = Math.max(0, Math.min(shown.size() - 1, selected + delta));
        keepSelectedVisible();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Typing edits the search field, whose change callback is filter, so the list is re-ranked
        // on each character.
        search.charTyped(c, modifiers);
        return true;
    }

    @Override
    public Component narration() {
        if (shown.isEmpty()) {
            return Component.translatable("confee.picker.none");
        }
        // Reads out the selected entry together with the popup title.
        Entry e = shown.get(Math.min(selected, shown.size() - 1));
        return Component.translatable("confee.narration.picker", title, Component.literal(e.name()));
    }

    /**
     * Hovering a grid cell shows the entry's full name and id, a list row its description; hovering a style
     * button names the view mode.
     */
    @Override
    public @Nullable Component tooltip(double mx, double my) {
        PickerStyle button = styleButtonAt(mx, my);
        if (button != null) {
            return nameOf(button).copy().append(Component.literal("\n")
                    .append(Component.translatable("confee.picker.style.switch")).withStyle(ChatFormatting.GRAY));
        }
        Integer index = indexAt(mx, my);
        if (index == null) {
            return null;
        }
        Entry e = shown.get(index);
        if (style == PickerStyle.GRID) {
            // A grid cell shows only an icon, so its tooltip adds the name and the id; list rows
            // show the full description instead, not just its first line.
            return Component.literal(e.name()).append(Component.literal("\n" + e.id()).withStyle(ChatFormatting.GRAY));
        }
        return e.description() == null ? null : Component.literal(e.description());
    }
}
