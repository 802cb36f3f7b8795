package fr.obrozo.confee.ui.render;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.ui.screen.Textures;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Mob portraits - the inventory entity model when a client level is loaded, else the front view of a known mob skin. */
public final class MobDrawing {
    /**
     * Texture path, texture height in pixels (64 or 32), and limb width in pixels (4, or 2 for the
     * skeleton family).
     */
    private record Skin(String texture, int textureHeight, int limb) {}

    /**
     * Keyed by full entity id; only these ids have a front view to fall back on.
     */
    private static final Map<String, Skin> SKINS = Map.of(
            "minecraft:zombie", new Skin("minecraft:textures/entity/zombie/zombie.png", 64, 4),
            "minecraft:husk", new Skin("minecraft:textures/entity/zombie/husk.png", 64, 4),
            "minecraft:drowned", new Skin("minecraft:textures/entity/zombie/drowned.png", 64, 4),
            "minecraft:skeleton", new Skin("minecraft:textures/entity/skeleton/skeleton.png", 32, 2),
            "minecraft:stray", new Skin("minecraft:textures/entity/skeleton/stray.png", 32, 2),
            "minecraft:wither_skeleton", new Skin("minecraft:textures/entity/skeleton/wither_skeleton.png", 32, 2),
            "minecraft:player", new Skin("minecraft:textures/entity/player/wide/steve.png", 64, 4));

    // One entity per mob id, cached for the current level and reused every frame.
    private static final Map<String, Entity> ENTITIES = new HashMap<>();
    /**
     * The level the cached entities were created in, compared by identity so that a new level
     * empties the cache.
     */
    private static @Nullable ClientLevel entitiesLevel;
    // Set after the first model failure; the front view is used from then on.
    private static boolean modelFailed;

    private MobDrawing() {}

    /** Draws {@code entityId} into (x, y, width, height). A non-zero {@code outlineColor} adds an
     *  outline, and {@code outlineOnly} draws only the outline. Returns {@code false} when
     *  nothing could be drawn. */
    public static boolean draw(GuiGraphicsExtractor g, String entityId, int x, int y, int width, int height, int outlineColor, boolean outlineOnly) {
        Skin skin = SKINS.get(entityId);
        // An outline colour of 0 with outlineOnly still asks for an outline, drawn white.
        boolean wantsOutline = outlineColor != 0 || outlineOnly;
        // The front view is preferred for outlines and when no level is loaded.
        if (skin != null && Textures.size(skin.texture())[0] > 0
                && (wantsOutline || Minecraft.getInstance().level == null)) {
            drawSkin(g, skin, x, y, width, height, outlineColor, outlineOnly);
            return true;
        }
        // The model cannot draw an outline alone, so outlineOnly never reaches it; a model failure
        // falls through to the front view.
        if (!outlineOnly && safeModel(g, entityId, x, y, width, height)) {
            return true;
        }
        // Reached when a level is loaded but the model was not drawn.
        if (skin != null && Textures.size(skin.texture())[0] > 0) {
            drawSkin(g, skin, x, y, width, height, outlineColor, outlineOnly);
            return true;
        }
        return false;
    }

    private static boolean safeModel(GuiGraphicsExtractor g, String entityId, int x, int y, int width, int height) {
        // The flag is never reset here, so after one failure the model is not tried again.
        if (modelFailed) return false;
        try {
            return model(g, entityId, x, y, width, height);
        } catch (RuntimeException | LinkageError e) {
            modelFailed = true;
            ConfeeLog.warn("Cannot draw the model of {} ({}); the front view is used", entityId, e.toString());
            return false;
        }
    }

    /** Draws the entity with the inventory renderer, scaled to the box and facing the viewer. */
    private static boolean model(GuiGraphicsExtractor g, String entityId, int x, int y, int width, int height) {
        ClientLevel level = Minecraft.getInstance().level;
        Identifier id = Identifier.tryParse(entityId);
        if (level == null || id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false;
        // Cached entities belong to the level they were created in, so a level change empties the
        // cache.
        if (entitiesLevel != level) {
            ENTITIES.clear();
            entitiesLevel = level;
        }
        Entity entity = ENTITIES.computeIfAbsent(entityId, k -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            // A null from create is not stored by computeIfAbsent, so creation is tried again on
            // the next frame.
            Entity created = type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
            // The size is read before the insert, so cached entities get -1000, -1001 and so on,
            // each distinct.
            if (created != null) created.setId(-1000 - ENTITIES.size());
            return created;
        });
        // Entities that are not living are never posed here; draw then falls back to the front
        // view.
        if (!(entity instanceof LivingEntity living)) return false;

        // The 0.1 floor avoids dividing by zero, and the 1.6 width factor leaves room for arms.
        // For a 1.95 by 0.6 zombie in a 32x32 box: 0.8 * min(16.4, 33.3) gives about 13.1.
        float scale = 0.8F * Math.min(
                height / Math.max(0.1F, living.getBbHeight()),
                width / Math.max(0.1F, living.getBbWidth() * 1.6F));
        // Moves the model to the player's position.
        if (Minecraft.getInstance().player != null) {
            living.setPos(Minecraft.getInstance().player.position());
        }
        // Face the viewer.
        living.yBodyRot = 180.0F;
        // The previous-tick values are set too, so interpolation between ticks adds no turn.
        living.yBodyRotO = 180.0F;
        living.setYRot(180.0F);
        living.yHeadRot = 180.0F;
        living.yHeadRotO = 180.0F;
        living.setXRot(0.0F);

        // Vertical offset that centers the model in the box.
        float offset = (height - living.getBbHeight() * scale) / (2.0F * scale);
        // With scale 13.1 and height 32 the offset is (32 - 25.5) / 26.2, about 0.25. The renderer
        // takes a whole scale of at least 1.
        InventoryScreen.extractEntityInInventoryFollowsMouse(g, x, y, x + width, y + height,
                Math.max(1, Math.round(scale)), offset, x + width / 2.0F, y + height / 2.0F, living);
        return true;
    }

    private static void drawSkin(GuiGraphicsExtractor g, Skin skin, int x, int y, int width, int height, int outlineColor, boolean outlineOnly) {
        int limb = skin.limb();
        // Head or body width 8 plus one arm on each side: 16 for limb 4, 12 for limb 2.
        int modelW = 8 + 2 * limb;
        // Scale of the front view (modelW x 32), floored to a whole number once it reaches 1.
        float s = Math.min((height - 2) / 32.0F, (float) (width - 2) / modelW);
        // A 34x34 box with limb 4 gives min(1.0, 2.0) = 1. A 20-pixel-high box gives 0.5625, which
        // stays fractional.
        if (s >= 1.0F) s = (float) Math.floor(s);
        int w = Math.round(modelW * s);
        int h = Math.round(32.0F * s);
        int ox = x + (width - w) / 2;
        // Bottom-aligned, keeping one pixel below for the outline ring.
        int oy = y + height - 1 - h;
        // {modelX, modelY, width, height, u, v}
        int[][] parts = {
                {limb, 0, 8, 8, 8, 8},
                {limb, 8, 8, 12, 20, 20},
                {0, 8, limb, 12, 40 + limb, 16 + limb},
                {limb + 8, 8, limb, 12, 40 + limb, 16 + limb},
                {limb + 4 - limb, 20, limb, 12, limb, 16 + limb},
                {limb + 4, 20, limb, 12, limb, 16 + limb}
        };
        // The 8-wide body spans x 2 to 10 here, so the legs move to x 3 and 7 and stay inside it.
        if (limb == 2) {
            // Skeleton limbs are two pixels wide, not four.
            parts[4][0] = limb + 1;
            parts[5][0] = limb + 5;
        }
        // Screen rects per part, rounded from the scaled corners: every part then spans exactly
        // its scaled model size and meets its neighbors on a shared boundary.
        int[][] rects = new int[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            int rx = ox + Math.round(p[0] * s);
            int ry = oy + Math.round(p[1] * s);
            rects[i] = new int[]{rx, ry, ox + Math.round((p[0] + p[2]) * s) - rx, oy + Math.round((p[1] + p[3]) * s) - ry};
        }
        // Drawn as a one-pixel ring around the composed silhouette, so the outline follows
        // every limb.
        if (outlineColor != 0 || outlineOnly) outline(g, rects, ox - 1, oy - 1, w + 2, h + 2, outlineColor != 0 ? outlineColor : 0xFFFFFFFF);
        if (outlineOnly) return;
        Identifier texture = Identifier.parse(skin.texture());
        int texH = skin.textureHeight();
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            int[] r = rects[i];
            // Each part's texture region (p[2] x p[3]) is stretched to its screen rect on a
            // 64-wide sheet.
            g.blit(RenderPipelines.GUI_TEXTURED, texture, r[0], r[1],
                    p[4], p[5], r[2], r[3], p[2], p[3], 64, texH);
        }
        // Hat overlay, blitted over the head from (40, 8).
        int[] head = rects[0];
        // Uses the head rect so the overlay matches the head exactly.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, head[0], head[1],
                40.0F, 8.0F, head[2], head[3], 8, 8, 64, texH);
    }

    /** A one-pixel outline around the parts' footprint, drawn as horizontal runs. */
    private static void outline(GuiGraphicsExtractor g, int[][] rects, int bx, int by, int bw, int bh, int color) {
        // Footprint with a one-cell margin around the box.
        boolean[][] inside = new boolean[bh + 2][bw + 2];
        // Grid cell (mx, my) maps to screen (bx - 1 + mx, by - 1 + my).
        for (int[] r : rects) {
            for (int py = r[1]; py < r[1] + r[3]; py++) {
                for (int px = r[0]; px < r[0] + r[2]; px++) {
                    int mx = px - bx + 1;
                    int my = py - by + 1;
                    // Cells outside the grid are skipped.
                    if (my < 0 || my >= inside.length || mx < 0 || mx >= inside[0].length) continue;
                    inside[my][mx] = true;
                }
            }
        }
        for (int my = 0; my < inside.length; my++) {
            int runStart = -1;
            // Runs one past the last column so that a run reaching the right edge is still drawn.
            for (int mx = 0; mx <= inside[0].length; mx++) {
                // Ring cells are empty cells next to a filled one on a side; diagonal contact does
                // not count, so corners stay open.
                boolean ring = mx < inside[0].length && !inside[my][mx] && touches(inside, mx, my);
                if (ring && runStart < 0) {
                    runStart = mx;
                } else if (!ring && runStart >= 0) {
                    Draw.rect(g, bx - 1 + runStart, by - 1 + my, mx - runStart, 1, color);
                    runStart = -1;
                }
            }
        }
    }

    /**
     * Four-neighbour test, with each side checked against the grid bounds.
     */
    private static boolean touches(boolean[][] inside, int x, int y) {
        return (y > 0 && inside[y - 1][x])
                || (y < inside.length - 1 && inside[y + 1][x])
                || (x > 0 && inside[y][x - 1])
                || (x < inside[0].length - 1 && inside[y][x + 1]);
    }
}
