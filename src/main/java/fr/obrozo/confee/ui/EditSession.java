package fr.obrozo.confee.ui;

import fr.obrozo.confee.core.EditableConfig;
import fr.obrozo.confee.core.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Session d'edition sur une {@link EditableConfig} : les valeurs modifiees restent
 * en memoire jusqu'a l'enregistrement explicite.
 */
public final class EditSession {

    private final EditableConfig handle;
    /** Modifications en attente, non encore appliquees ni ecrites. */
    private final Map<Option<?>, Object> pending = new LinkedHashMap<>();

    public EditSession(EditableConfig handle) {
        this.handle = handle;
    }

    public EditableConfig handle() {
        return handle;
    }

    /** Valeur effective : la modification en attente prime sur la vraie. */
    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        // containsKey rather than a null check, so a pending null still overrides the real value.
        return pending.containsKey(option) ? (T) pending.get(option) : option.get();
    }

    /** Enregistre une modification en attente (sans appliquer). */
    public <T> void set(Option<T> option, T value) {
        // Compared with the real value, not the pending one: going back to it clears the entry, so
        // isChanged and isDirty turn false again.
        if (Objects.equals(value, option.get())) {
            pending.remove(option); // revenue a la valeur d'origine
        } else {
            pending.put(option, value);
        }
    }

    public boolean isDirty() {
        // Unsaved structure changes make the session dirty even with no pending values.
        return !pending.isEmpty() || handle.hasUnsavedStructure();
    }

    /** Modifications en attente, non encore appliquees. */
    public Map<Option<?>, Object> pendingValues() {
        return Collections.unmodifiableMap(pending);
    }

    /** Option ayant une modification en attente ? */
    public boolean isChanged(Option<?> option) {
        return pending.containsKey(option);
    }

    /**
     * L'option vaut-elle son defaut ? Une option sans defaut compte toujours
     * comme "par defaut".
     */
    public boolean isDefault(Option<?> option) {
        Object def = option.getDefault();
        // A null default always counts as default, whatever the current value.
        return def == null || Objects.equals(def, get(option));
    }

    /**
     * Repasse l'option a son defaut. Options en lecture seule ou sans defaut ignorees.
     * La modification reste en attente jusqu'a l'enregistrement, comme n'importe quelle autre.
     */
    public <T> void resetToDefault(Option<T> option) {
        T def = option.getDefault();
        if (def == null || option.readOnly()) return;
        set(option, def);
    }

    /** Repasse chaque option du schema a son defaut. Reste en attente jusqu'a l'enregistrement. */
    public void resetAllToDefault() {
        handle.schema().root().forEachOption(this::resetToDefault);
    }

    /** Abandonne les modifications en attente et les changements de structure non sauves. */
    public void discard() {
        pending.clear();
        handle.discard();
    }

    /** Resultat d'un enregistrement. */
    public record Result(int changed, boolean restartRequired) {}

    /**
     * Applique les modifications en attente, declenche le hook {@code onChange} et ecrit
     * le fichier. Renvoie le nombre de changements et s'il faut redemarrer.
     */
    public Result commit() {
        // Copied before pending is cleared; the count in the result comes from this copy.
        List<Option<?>> changed = new ArrayList<>(pending.keySet());
        boolean restart = false;
        for (var e : pending.entrySet()) {
            Option<?> opt = e.getKey();
            // Les listes sont normalisees avant d'etre appliquees.
            @SuppressWarnings({"unchecked", "rawtypes"})
            Option typed = opt;
            // The raw type lets the stored Object reach apply; the value is normalized first.
            typed.apply(typed.normalizeList(e.getValue()));
            // One option that requires a restart is enough to flag the whole commit.
            restart |= opt.requiresRestart();
        }
        pending.clear();

        // onChange fires before the save; with no value and no structure change, neither runs.
        if (!changed.isEmpty() || handle.hasUnsavedStructure()) {
            handle.fireOnChange();
            handle.save();
        }
        return new Result(changed.size(), restart);
    }
}
