package fr.obrozo.confee.platform;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Acces aux services specifiques a la plateforme (Forge / NeoForge).
 */
public interface Platform {

    /** Nom lisible de la plateforme, ex. {@code "Forge"}. */
    String getPlatformName();

    /** Dossier "config" de l'instance. */
    Path getConfigDir();

    /** Vrai cote client. */
    boolean isClient();

    /** Vrai en environnement de developpement. */
    boolean isDevelopmentEnvironment();

    /** Identifiants de tous les mods charges. */
    Collection<String> getModIds();

    /** Nom d'affichage d'un mod, si connu. */
    Optional<String> getModDisplayName(String modId);

    /** Le mod est-il charge dans cette session de jeu ? */
    boolean isModLoaded(String modId);

    /** Fichiers de config dont le cycle de vie est deja pris par un autre systeme. */
    default Set<Path> getLoaderManagedConfigFiles() {
        // Empty by default, so no config file is treated as managed by another system.
        return Set.of();
    }

    /** Fichiers d'un mod dont un autre systeme (ex. un Spec Forge) gere deja le cycle de vie. */
    default java.util.List<LoaderConfig> getLoaderConfigs(String modId) {
        // No loader-managed files by default, so the mod's screen lists only declared and raw
        // files.
        return java.util.List.of();
    }

    /** Racines de tous les mods charges. */
    default java.util.List<Path> getModRootPaths() {
        return java.util.List.of();
    }

    /** Mods qui exposent au moins un fichier gere par le loader. */
    default Set<String> getLoaderConfigModIds() {
        // Empty by default, so no mod gets into the entry point through loader-managed files
        // alone.
        return Set.of();
    }

    /** Mods qui ont deja leur propre ecran de config. */
    default Set<String> getModsWithOwnConfigScreen() {
        return Set.of();
    }

    /** Identifiants des mods de premier niveau, pour la liste des mods. */
    default java.util.Collection<String> getTopLevelModIds() {
        // By default every loaded mod counts as top level.
        return getModIds();
    }

    /**
     * Description courte d'un mod. Absente par defaut.
     */
    default Optional<String> getModDescription(String modId) {
        return Optional.empty();
    }

    /**
     * Image du mod, lue dans ses metadonnees. Absente par defaut.
     */
    default Optional<Path> getModIcon(String modId) {
        return Optional.empty();
    }
}
