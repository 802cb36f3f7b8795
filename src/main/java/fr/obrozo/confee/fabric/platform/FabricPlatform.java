package fr.obrozo.confee.fabric.platform;

import fr.obrozo.confee.platform.Platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Fabric/Quilt implementation of {@link Platform}, backed by {@link FabricLoader}.
 */
public final class FabricPlatform implements Platform {

    @Override
    public String getPlatformName() {
        // A loaded "quilt_loader" mod means Quilt. Every other loader reports Fabric.
        return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "Quilt" : "Fabric";
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public List<Path> getModRootPaths() {
        // Each mod contributes all of its root paths, so one mod may add several entries. The list
        // is built fresh on every call.
        List<Path> roots = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            roots.addAll(mod.getRootPaths());
        }
        return roots;
    }

    @Override
    public Collection<String> getModIds() {
        // Unlike getTopLevelModIds, this lists every loaded mod, including nested and module mods.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId())
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public Optional<String> getModDisplayName(String modId) {
        return FabricLoader.getInstance().getModContainer(modId)
                .map(ModContainer::getMetadata)
                .map(meta -> meta.getName());
    }

    @Override
    public Collection<String> getTopLevelModIds() {
        // Nested (Jar-in-Jar) mods and child modules are left out; only the real mods are listed.
        return FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> mod.getContainingMod().isEmpty() && !isChildModule(mod.getMetadata()))
                .map(mod -> mod.getMetadata().getId())
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Whether {@code meta} is a child/module of another mod rather than a real top-level mod
     * (Fabric API's modules, and any mod that declares a parent in its ModMenu metadata).
     */
    private static boolean isChildModule(ModMetadata meta) {
        // A Fabric API module (not the aggregating Fabric API meta-mod itself).
        if (meta.containsCustomValue("fabric-api:module-lifecycle") && !meta.getId().equals("fabric-api")) {
            return true;
        }
        // A mod that declares itself a child of another mod via the ModMenu metadata key.
        if (!meta.containsCustomValue("modmenu")) return false;
        CustomValue modmenu = meta.getCustomValue("modmenu");
        // A "modmenu" value that is not an object, or has no "parent" key, does not make the mod a
        // child.
        return modmenu.getType() == CustomValue.CvType.OBJECT && modmenu.getAsObject().containsKey("parent");
    }

    @Override
    public Optional<String> getModDescription(String modId) {
        // A blank or whitespace-only description reads as absent, the same as no description.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(mod -> mod.getMetadata().getDescription())
                .filter(s -> !s.isBlank());
    }

    @Override
    public Optional<Path> getModIcon(String modId) {
        // Only present when the mod's metadata declares an icon; the 64px variant is resolved
        // through the mod's own container.
        return FabricLoader.getInstance().getModContainer(modId).flatMap(mod ->
                mod.getMetadata().getIconPath(64).flatMap(mod::findPath));
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Set<String> getModsWithOwnConfigScreen() {
        // Without ModMenu loaded, no mod is reported, even one that declares a "modmenu"
        // entrypoint.
        if (!FabricLoader.getInstance().isModLoaded("modmenu")) return Set.of();
        // A TreeSet keeps the ids sorted and counts a mod with several "modmenu" entrypoints once.
        Set<String> ids = new TreeSet<>();
        // Only the providing mod's id is read. Asking for Object keeps ModMenu's own types out of
        // this class.
        for (var container : FabricLoader.getInstance().<Object>getEntrypointContainers("modmenu", Object.class)) {
            ids.add(container.getProvider().getMetadata().getId());
        }
        return ids;
    }
}
