/*
 * Two injections wrap Mod Menu's getConfigScreen: at its head a forced Confee editor can cut the
 * call short, and at its return a missing screen is filled with Confee's editor. Both skip mods in
 * Mod Menu's hidden-configs setting and log failures instead of throwing, so Mod Menu's own result
 * then stands.
 */
package fr.obrozo.confee.fabric.mixin;

import com.terraformersmc.modmenu.ModMenu;
import com.terraformersmc.modmenu.config.ModMenuConfig;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.ui.ConfeeScreens;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Mod Menu's screen lookup: Confee's editor replaces a mod's screen where Confee forces it,
 * and fills in for mods that returned none. Mods hidden in Mod Menu's config are left alone.
 */
@Mixin(value = ModMenu.class, remap = false)
public abstract class ModMenuMixin {

    /**
     * Setting a return value at HEAD cancels the method, so the mod's own screen factory is never
     * asked.
     */
    @Inject(method = "getConfigScreen", at = @At("HEAD"), cancellable = true)
    private static void confee$forceEditor(String modid, Screen menuScreen, CallbackInfoReturnable<Screen> cir) {
        if (confee$hidden(modid)) return;
        try {
            Screen screen = ConfeeScreens.forcedEditor(menuScreen, modid);
            if (screen != null) cir.setReturnValue(screen);
        } catch (Throwable t) {
            ConfeeLog.error("Could not open the Confee editor for '" + modid + "', keeping its own screen", t);
        }
    }

    @Inject(method = "getConfigScreen", at = @At("RETURN"), cancellable = true)
    private static void confee$fillMissingScreen(String modid, Screen menuScreen, CallbackInfoReturnable<Screen> cir) {
        // A screen already chosen, by the mod itself or by the head injection, is kept.
        if (cir.getReturnValue() != null) return;
        // Confee's own id is skipped here, leaving its screen to the Mod Menu entry point.
        if (modid.equals("confee") || confee$hidden(modid)) return;
        try {
            Screen screen = ConfeeScreens.forMod(menuScreen, modid);
            if (screen != null) cir.setReturnValue(screen);
        } catch (Throwable t) {
            ConfeeLog.error("Could not open the Confee editor for '" + modid + "'", t);
        }
    }

    private static boolean confee$hidden(String modid) {
        return ModMenuConfig.HIDDEN_CONFIGS.getValue().contains(modid);
    }
}
