/*
 * Presents a map-valued option as rows of a key text field next to a ScalarEditor for the value,
 * each with a remove button. Rows are rebuilt from the session value with keys turned into
 * strings, and every key or value edit runs edited, which checks all rows and commits an
 * unmodifiable map in row order only if all pass. Each Entry keeps its value in current, which the
 * ScalarEditor reads and writes through callbacks. syncValue reloads from the session only when no
 * key or value widget is focused and no row shows an error.
 */
package fr.obrozo.confee.ui.screen;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.core.Option;
import fr.obrozo.confee.core.OptionType;
import fr.obrozo.confee.ui.EditSession;
import fr.obrozo.confee.ui.Ui;
import fr.obrozo.confee.ui.ValueText;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.DropdownWidget;
import fr.obrozo.confee.ui.widget.IconButton;
import fr.obrozo.confee.ui.widget.TextFieldWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A map option: rows of a key field and a {@link ScalarEditor} value, with an
 * add button and a remove button per entry. The map is only committed when
 * every key is non-blank and unique and every value is valid.
 */
final class MapRow extends OptionRow {
   private static final int GAP = 2;
   /**
    * Height of one row before any error line.
    */
   private static final int ENTRY_H = 18;

   private final Function<ValueText.Problem, Component> problemText;
   private final Consumer<ConfeeWidget> focusRequest;
   private final DropdownWidget.Opener opener;
   private final List<Entry> entries = new ArrayList();
   private final ButtonWidget add;
   @Nullable
   private Map<?, ?> shownMap;

   MapRow(Ui ui, EditSession session, Option<?> option, Component name, @Nullable Component description, Function<ValueText.Problem, Component> problemText, Consumer<ConfeeWidget> focusRequest, DropdownWidget.Opener opener) {
      super(ui, session, option, name, description, null);
      this.problemText = problemText;
      this.focusRequest = focusRequest;
      this.opener = opener;
      this.add = new ButtonWidget(ui, Component.translatable("confee.button.add"), ButtonWidget.Style.NORMAL, this::addEntry);
      this.rebuild();
   }

   private Map<?, ?> current() {
      return (Map)this.session.get(this.option);
   }

   /**
    * Keys are shown through String.valueOf; no check runs here, so recreated fields start with no
    * error.
    */
   private void rebuild() {
      this.entries.clear();
      this.current().forEach((k, v) -> {
         this.entries.add(new Entry(String.valueOf(k), v));
      });
      this.shownMap = this.current();
   }

   /**
    * Keys are trimmed before checking, so "a" and " a" collide: the first keeps its place and the
    * second gets the duplicate error. The map is built even when a check fails, but it is
    * committed only when all rows pass.
    */
   private void edited() {
      Map<String, Object> map = new LinkedHashMap();
      Set<String> seen = new HashSet();
      boolean ok = true;

      for(Entry entry : this.entries) {
         String key = entry.key.text().trim();
         if (key.isEmpty()) {
            entry.key.setError(Component.translatable("confee.error.empty_key"));
            ok = false;
         } else if (!seen.add(key)) {
            entry.key.setError(Component.translatable("confee.error.duplicate_key"));
            ok = false;
         } else {
            entry.key.setError(null);
         }

         if (entry.value.error() != null) {
            ok = false;
         }

         // A blank or duplicate key still goes into the map, but that map is then never committed.
         map.put(key, entry.current);
      }

      if (ok) {
         Map<String, Object> value = Collections.unmodifiableMap(map);
         @SuppressWarnings({"rawtypes", "unchecked"})
         Option raw = this.option;
         this.session.set(raw, value);
         this.shownMap = value;
      }

   }

   /** The value a freshly added entry starts with, by element type. */
   private Object defaultValue() {
      OptionType type = this.option.elementType();
      Object value;
      switch (type) {
         case BOOLEAN -> value = false;
         case INT -> value = 0;
         case LONG -> value = 0L;
         case FLOAT -> value = 0.0F;
         case DOUBLE -> value = 0.0;
         // Enum values start at the first constant.
         case ENUM -> value = this.option.enumClass().getEnumConstants()[0];
         default -> value = "";
      }

      return value;
   }

   private void addEntry() {
      // A new row starts with an empty key, so edited flags it and the map is not committed until
      // a key is typed.
      Entry entry = new Entry("", defaultValue());
      this.entries.add(entry);
      this.edited();
      this.focusRequest.accept(entry.key);
   }

   private void remove(Entry entry) {
      this.entries.remove(entry);
      this.edited();
      // Focus always returns to the add button after a removal.
      this.focusRequest.accept(this.add);
   }

   @Override
   void syncValue() {
      // Rebuilding during typing would throw away the focused field's text.
      boolean editing = entries.stream().anyMatch(e -> e.key.isFocused() || e.value.widget.isFocused());
      if (!editing && !Objects.equals(shownMap, current()) && entries.stream().noneMatch(e -> e.error() != null)) {
          rebuild();
      }
   }

   @Override
   int layout(int x, int y, int width) {
       this.x = x;
       this.y = y;
       this.width = width;
       this.reset.setBounds(x + width - 11, y - 1, 11, 11);
       int cx = x + 6;
       // Content width keeps 14 pixels for the remove button plus GAP. Example: width 206 gives
       // 184, so keyW is 73: a key field 71 wide and a value 111 wide at cx + 73.
       int cw = width - 6 - 14 - GAP;
       int keyW = cw * 2 / 5;
       layoutSubtitle(width);
       int cy = y + this.headerHeight();

       for(Entry entry : this.entries) {
           entry.key.setBounds(cx, cy, keyW - GAP, ENTRY_H);
           // The value widget is centered vertically in the row using its own height.
           entry.value.widget.setBounds(cx + keyW, cy + (ENTRY_H - entry.value.height()) / 2, cw - keyW, entry.value.height());
           entry.remove.setBounds(cx + cw + GAP, cy + 2, 14, 14);
           // An error adds an 11-pixel line below the row.
           cy += ENTRY_H + (entry.error() != null ? 11 : 0) + GAP;
       }

       this.add.setBounds(cx, cy, Math.min(cw, this.add.preferredWidth()), 18);
       cy += 18;
       this.height = cy - y;
       return this.height;
   }

   @Override
   void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      Theme t = this.ui.theme();
      if (!this.session.isDefault(this.option)) {
         Draw.rect(g, this.x, this.y + 3, 3, 3, t.accent());
      }

      Draw.textFit(g, this.ui.font(), this.name, this.x + 6, this.y + 1, this.width - 6 - 22 - 6, this.labelColor());
      this.renderSubtitle(g);
      this.renderRestartIcon(g);
      this.reset.render(g, mouseX, mouseY, delta);

      for(Entry entry : this.entries) {
         entry.key.render(g, mouseX, mouseY, delta);
         entry.value.widget.render(g, mouseX, mouseY, delta);
         entry.remove.render(g, mouseX, mouseY, delta);
         if (entry.error() != null) {
            // Errors are drawn under the key field and may span the full row width minus the
            // indent.
            Draw.textFit(g, this.ui.font(), entry.error(), entry.key.x, entry.key.y + ENTRY_H + 2, this.width - 6, t.error());
         }
      }

      this.add.render(g, mouseX, mouseY, delta);
   }

   @Override
   List<ConfeeWidget> widgets() {
       List<ConfeeWidget> list = new ArrayList<>();
       list.add(reset);
       for (Entry entry : entries) { list.add(entry.key); list.add(entry.value.widget); list.add(entry.remove); }
       list.add(add);
       return list;
   }

   @Override
   boolean hasError() {
      return !this.hiddenByCondition && this.entries.stream().anyMatch((e) -> {
         return e.error() != null;
      });
   }

   private final class Entry {
      final TextFieldWidget key;
      final ScalarEditor value;
      Object current;
      final IconButton remove;

      Entry(String keyText, Object initial) {
         // The value lives here; the ScalarEditor reads it and writes it back through its
         // callbacks, and each write triggers edited.
         this.current = initial;
         this.key = new TextFieldWidget(MapRow.this.ui, Component.translatable("confee.map.key"), keyText, 256, null, (s) -> {
            MapRow.this.edited();
         });
         this.key.setHint(Component.translatable("confee.map.key"));
         this.value = new ScalarEditor(MapRow.this.ui, name, MapRow.this.option.elementType(), MapRow.this.option.enumClass(), () -> {
            return this.current;
         }, (v) -> {
            this.current = v;
            MapRow.this.edited();
         }, MapRow.this.problemText, MapRow.this.opener);
         this.remove = new IconButton(MapRow.this.ui, Icon.CROSS, Component.translatable("confee.tooltip.remove"), 14, MapRow.this.ui.theme()::textOnDark, () -> {
            MapRow.this.remove(this);
         });
      }

      @Nullable
      Component error() {
         // A key error is shown before a value error.
         return this.key.error() != null ? this.key.error() : this.value.error();
      }
   }
}
