package fr.obrozo.confee.ui.screen;

import com.mojang.blaze3d.Blaze3D;

import fr.obrozo.confee.api.Theme;
import fr.obrozo.confee.external.ExternalConfig;
import fr.obrozo.confee.ui.Labels;
import fr.obrozo.confee.ui.render.Draw;
import fr.obrozo.confee.ui.render.Icon;
import fr.obrozo.confee.ui.widget.ButtonWidget;
import fr.obrozo.confee.ui.widget.ConfeeWidget;
import fr.obrozo.confee.ui.widget.IconButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The screen shown instead of the editor when another mod's file can't be edited: its format isn't
 * supported or it couldn't be read. It tells why, and offers to open the file and, when a backup
 * exists, to restore the original.
 */
public final class UnreadableFileScreen extends ConfeeScreen {

    private static final int TITLE_H = 22;
    private static final int PAD = 8;
    /** The panel is at most 400 px wide, like the file-select screen. */
    private static final int MAX_W = 400;

    private final ExternalConfig config;

    private IconButton back;
    private final List<Row> rows = new ArrayList<>();

    public UnreadableFileScreen(Screen parent, ExternalConfig config) {
        // The schema is never read: an unreadable file has none.
        super(Component.translatable("confee.screen.title", Labels.modName(config.modId()),
                config.relativePath()), parent);
        this.config = config;
    }

    @Override
    protected Theme theme() {
        return Theme.DEFAULT;
    }

    @Override
    protected void build() {
        back = new IconButton(ui, Icon.BACK, Component.translatable("confee.nav.back"), 16,
                ui.theme()::titleBarText, this::onClose);
        rows.clear();
        rows.add(new Row.Banner(ui, message(), null));
        rows.add(new Row.Single(ui, new ButtonWidget(ui, Component.translatable("confee.button.open_file"),
                ButtonWidget.Style.NORMAL, () -> Blaze3D.openPath(config.file()))));
        if (config.hasBackup()) {
            rows.add(new Row.Single(ui, new ButtonWidget(ui, Component.translatable("confee.button.restore"),
                    ButtonWidget.Style.NORMAL, this::confirmRestore)));
        }
    }

    private Component message() {
        return config.status() == ExternalConfig.Status.UNSUPPORTED_FORMAT
                ? Component.translatable("confee.unreadable.unsupported", config.problem())
                : Component.translatable("confee.unreadable.unreadable", config.problem());
    }

    /** Restores the backed-up original after a confirmation, then edits it if it now reads. */
    private void confirmRestore() {
        Modal modal = new Modal(ui, Component.translatable("confee.modal.restore_all.title"),
                Component.translatable("confee.modal.restore_all.message", config.relativePath()),
                this::closeOverlay);
        modal.button(Component.translatable("confee.button.restore"), true, () -> {
            closeOverlay();
            if (!config.restoreOriginal()) return;
            if (config.status() == ExternalConfig.Status.OK) {
                minecraft.gui.setScreen(new ConfigScreen(parent, config));
            } else {
                // Still unreadable: show the restored file's own problem.
                build();
            }
        });
        modal.button(Component.translatable("confee.button.cancel"), false, this::closeOverlay);
        openOverlay(modal);
    }

    @Override
    protected List<ConfeeWidget> widgets() {
        List<ConfeeWidget> list = new ArrayList<>();
        list.add(back);
        for (Row row : rows) {
            list.addAll(row.widgets());
        }
        return list;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        Theme t = ui.theme();
        Draw.rect(g, 0, 0, width, height, t.panelBgDeep());
        int w = Math.min(MAX_W, width - 16);
        int x = (width - w) / 2;
        Draw.rect(g, x, TITLE_H, w, height - TITLE_H, t.panelBg());
        int y = TITLE_H + PAD;
        for (Row row : rows) {
            y += row.layout(x + PAD, y, w - PAD * 2) + PAD;
            row.render(g, mouseX, mouseY, delta);
        }

        Draw.rect(g, 0, 0, width, TITLE_H - 2, t.titleBarBg());
        Draw.rect(g, 0, TITLE_H - 2, width, 1, t.toggleOffTrack());
        Draw.rect(g, 0, TITLE_H - 1, width, 1, t.outline());
        back.setBounds(3, 2, 16, 16);
        back.render(g, mouseX, mouseY, delta);
        Draw.textFit(g, font, title, 23, (TITLE_H - 2 - 8) / 2, width - 30, t.titleBarText());
    }
}
