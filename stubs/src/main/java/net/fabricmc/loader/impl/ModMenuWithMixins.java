/*
 * Stand-in of the Mixin runtime that Fabric Loader runs, for Confee's tests and example host: the loaded
 * mods' mixins into Mod Menu's ModMenu applied around its getConfigScreen.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.ModMenu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.util.Annotations;

/**
 * Mod Menu's {@link ModMenu#getConfigScreen} with the loaded mods' mixins into it applied around the
 * call, as the Mixin runtime would: the HEAD injectors first (a return value set there cancels the
 * lookup), then the lookup, then the RETURN injectors with its result.
 */
public final class ModMenuWithMixins {

    private static final String TARGET = "getConfigScreen";

    private final List<Method> head = new ArrayList<>();
    private final List<Method> tail = new ArrayList<>();

    /** Reads the mixin configs that each loaded mod's fabric.mod.json names, keeping the injectors into ModMenu. */
    public ModMenuWithMixins() {
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.mods.values()) {
            if (!mod.json.has("mixins")) continue;
            for (JsonElement config : mod.json.getAsJsonArray("mixins")) {
                JsonObject mixins = read(mod.root.resolve(config.getAsString()));
                for (String list : new String[] {"mixins", "client"}) {
                    if (!mixins.has(list)) continue;
                    for (JsonElement name : mixins.getAsJsonArray(list)) {
                        collect(mod.loader, mixins.get("package").getAsString() + "." + name.getAsString());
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

    private void collect(ClassLoader loader, String className) {
        Class<?> mixin;
        ClassNode node = new ClassNode();
        try (InputStream bytes = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
            mixin = Class.forName(className, true, loader);
        } catch (IOException | ClassNotFoundException e) {
            System.out.println("Mixin class not found, not applied: " + className);
            return;
        }
        // @Mixin is kept in the class file only, not at run time: its targets are read from there.
        AnnotationNode target = Annotations.getInvisible(node, Mixin.class);
        if (target == null || !Annotations.<Type>getValue(target, "value", true).contains(Type.getType(ModMenu.class))) return;
        for (Method method : mixin.getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null || !List.of(inject.method()).contains(TARGET)) continue;
            method.setAccessible(true);
            // Only the first @At is read, and any value but HEAD runs as if it were RETURN, unlike
            // Mixin, which injects at every listed point as each names.
            String at = inject.at()[0].value();
            (at.equals("HEAD") ? head : tail).add(method);
        }
    }

    /** The config screen Mod Menu shows for {@code modid}, or empty. */
    public Optional<Screen> getConfigScreen(String modid, Screen menuScreen) {
        // Always made cancellable, whatever the @Inject's cancellable says, whereas in Mixin
        // setting a return value from an injector not marked cancellable throws.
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
