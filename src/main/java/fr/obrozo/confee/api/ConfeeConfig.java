package fr.obrozo.confee.api;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/** Instance de config gérée par Confee : accès aux valeurs, persistance, écran. */
public interface ConfeeConfig<T> {

    /**
     * Instance liée, ou <code>null</code>.
     */
    @Nullable
    T get();

    /** Écrit la config. */
    void save();

    /** Relit le fichier. */
    void reload();

    /** Remet chaque champ à sa valeur par défaut. */
    void resetAll();

    /** Écouteur appelé à chaque changement. */
    void onChange(Runnable listener);

    /** Écran d'édition ; <code>parent</code> est l'écran de retour. */
    Screen createScreen(Screen parent);

    /**
     * This is the mod ID given at registration, e.g. "confee" for Confee's own settings.
     */
    String modId();

    /**
     * Null for the default config, matching Confee.get with a null name.
     */
    @Nullable
    String name();

    ConfigScope scope();
}
