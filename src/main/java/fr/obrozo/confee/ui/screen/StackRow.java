/*
 * Shows an item-stack option as a header above a StackEditor; each field edit calls edited, which
 * commits only the SNBT that check() returns. shown holds the value the editor was built from or
 * last committed. syncValue rebuilds the editor from the session only when no field is focused and
 * no error is pending, so text the user is still typing is not overwritten.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.widget.ConfeeWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One full-width setting row for an item-stack option: the shared header (name, default dot,
 * reset), then the {@link StackEditor} under it. The editor writes back only when its fields
 * compose into valid SNBT, and rebuilds when the session value changes from elsewhere.
 */
final class StackRow extends OptionRow {
    private final Ui ui;
    private final BiConsumer<String, Consumer<String>> picker;
    /**
     * Replaced on each build; after a rebuild, widgets() hands out the new editor's fields.
     */
    private StackEditor stack;
    private Object shown;

    StackRow(Ui ui, EditSession session, Option<?> option, Component name, @Nullable Component description,
             BiConsumer<String, Consumer<String>> picker) {
        super(ui, session, option, name, description, null);
        this.ui = ui;
        this.picker = picker;
        build();
    }

    private void build() {
        shown = session.get(option);
        // The session value is passed as text through String.valueOf, so a null value becomes
        // "null".
        stack = new StackEditor(ui, option, name, String.valueOf(shown), picker, this::edited);
    }

    private void edited() {
        String snbt = stack.check();
        if (snbt != null) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Option raw = option;
            session.set(raw, snbt);
            // Recording the committed SNBT keeps syncValue from treating the user's own edit as an
            // outside change.
            shown = snbt;
        }
    }

    @Override
    void syncValue() {
        // Any focused field (item, count or extra) counts as editing.
        boolean editing = stack.widgets().stream().anyMatch(ConfeeWidget::isFocused);
        if (!editing && !Objects.equals(shown, session.get(option)) && stack.error() == null) {
            build();
        }
    }

    @Override
    int layout(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
        layoutSubtitle(width);
        // An 11x11 reset button at the right edge, 1px above the row top.
        reset.setBounds(x + width - 11, y - 1, 11, 11);
        int h = headerHeight();
        // The editor is indented 6px under the header, and its returned height already includes
        // 11px for an error line.
        h += stack.layout(x + 6, y + h, width - 6);
        return height = h;
    }

    @Override
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // A 3x3 accent dot marks a non-default, editable value.
        if (!session.isDefault(option) && !option.readOnly()) {
            Draw.rect(g, x, y + 3, 3, 3, ui.theme().accent());
        }
        // The name is fitted with 34px reserved beyond the indent; at width 200 it gets 166px.
        Draw.textFit(g, ui.font(), name, x + 6, y + 1,
                width - 6 - 22 - 6, labelColor());
        renderSubtitle(g);
        renderRestartIcon(g);
        reset.render(g, mouseX, mouseY, delta);
        List<ConfeeWidget> fields = stack.widgets();
        for (ConfeeWidget widget : fields) {
            widget.render(g, mouseX, mouseY, delta);
        }
        if (stack.error() != null) {
            // The error goes 2px under the last field, which is the extra field when present; the
            // list is never empty because the item field is always included.
            ConfeeWidget last = fields.get(fields.size() - 1);
            Draw.textFit(g, ui.font(), stack.error(), x + 6,
                    last.y + last.height + 2, width - 6, ui.theme().error());
        }
    }

    @Override
    List<ConfeeWidget> widgets() {
        List<ConfeeWidget> list = new ArrayList<>(stack.widgets());
        list.add(reset);
        return list;
    }

    @Override
    boolean hasError() {
        // An error is ignored while the row is hidden by its condition.
        return !hiddenByCondition && stack.error() != null;
    }
}
