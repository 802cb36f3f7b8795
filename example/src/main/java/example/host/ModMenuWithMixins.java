package example.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.ModMenu;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mod Menu's {@link ModMenu#getConfigScreen} with the loaded mods' mixins into it applied around the
 * call, as the Mixin runtime would: the HEAD injectors first (a return value set there cancels the
 * lookup), then the lookup, then the RETURN injectors with its result.
 */
final class ModMenuWithMixins {

    private static final String TARGET = "getConfigScreen";

    private final List<Method> head = new ArrayList<>();
    private final List<Method> tail = new ArrayList<>();

    /** Reads the mixin configs that each mod's fabric.mod.json names, keeping the injectors into ModMenu. */
    ModMenuWithMixins() {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            Path root = mod.getRootPaths().get(0);
            JsonObject meta = read(root.resolve("fabric.mod.json"));
            if (!meta.has("mixins")) continue;
            for (JsonElement config : meta.getAsJsonArray("mixins")) {
                JsonObject mixins = read(root.resolve(config.getAsString()));
                for (String list : new String[] {"mixins", "client"}) {
                    if (!mixins.has(list)) continue;
                    for (JsonElement name : mixins.getAsJsonArray(list)) {
                        collect(mixins.get("package").getAsString() + "." + name.getAsString());
                    }
                }
            }
        }
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void collect(String className) {
        Class<?> mixin;
        try {
            mixin = Class.forName(className);
        } catch (ClassNotFoundException e) {
            System.out.println("Mixin class not on the host's class path, not applied: " + className);
            return;
        }
        Mixin target = mixin.getAnnotation(Mixin.class);
        if (target == null || !List.of(target.value()).contains(ModMenu.class)) return;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null || !List.of(inject.method()).contains(TARGET)) continue;
            method.setAccessible(true);
            String at = inject.at()[0].value();
            (at.equals("HEAD") ? head : tail).add(method);
        }
    }

    /** The config screen Mod Menu shows for {@code modid}, or empty. */
    Optional<Screen> getConfigScreen(String modid, Screen menuScreen) {
        CallbackInfoReturnable<Screen> cir = new CallbackInfoReturnable<>(TARGET, true);
        for (Method method : head) {
            call(method, modid, menuScreen, cir);
            if (cir.isCancelled()) return Optional.ofNullable(cir.getReturnValue());
        }
        cir = new CallbackInfoReturnable<>(TARGET, true, ModMenu.getConfigScreen(modid, menuScreen));
        for (Method method : tail) {
            call(method, modid, menuScreen, cir);
            if (cir.isCancelled()) break;
        }
        return Optional.ofNullable(cir.getReturnValue());
    }

    private static void call(Method method, String modid, Screen menuScreen, CallbackInfoReturnable<Screen> cir) {
        try {
            method.invoke(null, modid, menuScreen, cir);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
