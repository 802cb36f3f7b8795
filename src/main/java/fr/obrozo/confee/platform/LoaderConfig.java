package fr.obrozo.confee.platform;

import fr.obrozo.confee.core.EditableConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Un fichier de config qu'un <b>autre systeme</b> (un Spec Forge, par exemple) gere deja.
 */
public interface LoaderConfig {

    /** Mod proprietaire. */
    String modId();

    /** Categorie technique (COMMON, CLIENT, SERVER...). */
    String type();

    /** Nom du fichier. */
    String fileName();

    /** Lecture seule ? */
    boolean readOnly();

    /** La configuration est-elle chargee dans cette session ? */
    boolean loaded();

    /** Ouvre une session d'edition sur ce fichier, {@code null} si cela n'a pas reussi. */
    @Nullable
    EditableConfig open();
}
