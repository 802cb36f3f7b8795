package fr.obrozo.confee.ui;

import fr.obrozo.confee.api.Theme;

/**
 * L'environnement partagé des widgets : la fonte, le thème, l'horloge des tooltips et le son
 * de clic.
 */
public final class Ui {
    /**
     * Milliseconds, on the same clock as now().
     */
    public static final long TOOLTIP_DELAY_MS = 500L;
    public static final long TOOLTIP_WARM_MS = 1_000L;
    public static final long TOOLTIP_FADE_MS = 80L;

    private final net.minecraft.client.gui.Font font;
    private final Theme theme;

    public Ui(net.minecraft.client.gui.Font font, Theme theme) {
        this.font = font;
        this.theme = theme;
    }

    public net.minecraft.client.gui.Font font() {
        return font;
    }

    public Theme theme() {
        return theme;
    }

    /** Un texte assourdi : la teinte se dérive du fond et suit donc tous les thèmes tout seul. */
    public int secondaryText() {
        return fr.obrozo.confee.ui.render.Draw.mix(theme.textOnDark(), theme.panelBg(), 0.35F);
    }

    /** Hauteur d'écran à l'échelle GUI. */
    public int screenHeight() {
        // Read on every call, so it follows window resizes and GUI scale changes.
        return net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    /**
     * L'heure unique des tooltips : tous les widgets datent leur survol sur la même horloge,
     * sans que chacun la redise.
     */
    public long now() {
        // Milliseconds, comparable with the TOOLTIP_* durations.
        return net.minecraft.util.Util.getMillis();
    }

    /** Le clic d'interface de base — le même pour tous les contrôles du mod. */
    public void click() {
        net.minecraft.client.Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance
                        .forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
