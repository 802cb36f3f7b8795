/*
 * Stand-in of Minecraft's BuiltInRegistries for Confee's build and tests: the built-in registries with a handful of
 * plain vanilla entries each. Data-driven registries (enchantment, biome, dimension, structure) are not here: without a
 * world, Confee reads them from data files.
 */
package net.minecraft.core.registries;

import java.util.function.Consumer;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {

    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, r -> {
        r.register(id("air"), Blocks.AIR);
        r.register(id("stone"), Blocks.STONE);
        r.register(id("white_wool"), Blocks.WHITE_WOOL);
        r.register(id("grass_block"), Blocks.GRASS_BLOCK);
        r.register(id("crafting_table"), Blocks.CRAFTING_TABLE);
        r.register(id("redstone_block"), Blocks.REDSTONE_BLOCK);
        r.register(id("water"), Blocks.WATER);
        r.register(id("lava"), Blocks.LAVA);
    });

    public static final Registry<Item> ITEM = registry(Registries.ITEM, r -> {
        r.register(id("air"), Items.AIR);
        r.register(id("stone"), Items.STONE);
        r.register(id("white_wool"), Items.WHITE_WOOL);
        r.register(id("grass_block"), Items.GRASS_BLOCK);
        r.register(id("crafting_table"), Items.CRAFTING_TABLE);
        r.register(id("redstone_block"), Items.REDSTONE_BLOCK);
        r.register(id("redstone"), Items.REDSTONE);
        r.register(id("diamond"), Items.DIAMOND);
        r.register(id("apple"), Items.APPLE);
        r.register(id("diamond_sword"), Items.DIAMOND_SWORD);
        r.register(id("diamond_pickaxe"), Items.DIAMOND_PICKAXE);
        r.register(id("bucket"), Items.BUCKET);
        r.register(id("water_bucket"), Items.WATER_BUCKET);
        r.register(id("lava_bucket"), Items.LAVA_BUCKET);
        r.register(id("enchanted_book"), Items.ENCHANTED_BOOK);
        r.register(id("zombie_spawn_egg"), Items.ZOMBIE_SPAWN_EGG);
        r.register(id("pig_spawn_egg"), Items.PIG_SPAWN_EGG);
        r.register(id("axolotl_spawn_egg"), Items.AXOLOTL_SPAWN_EGG);
    });

    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE, r -> {
        r.register(id("zombie"), EntityType.ZOMBIE);
        r.register(id("skeleton"), EntityType.SKELETON);
        r.register(id("pig"), EntityType.PIG);
        r.register(id("bat"), EntityType.BAT);
        r.register(id("axolotl"), EntityType.AXOLOTL);
        r.register(id("glow_squid"), EntityType.GLOW_SQUID);
        r.register(id("squid"), EntityType.SQUID);
        r.register(id("cod"), EntityType.COD);
        r.register(id("player"), EntityType.PLAYER);
        r.register(id("item"), EntityType.ITEM);
        r.register(id("arrow"), EntityType.ARROW);
    });

    public static final Registry<MobEffect> MOB_EFFECT = registry(Registries.MOB_EFFECT, r -> {
        r.register(id("speed"), MobEffects.SPEED);
        r.register(id("slowness"), MobEffects.SLOWNESS);
        r.register(id("strength"), MobEffects.STRENGTH);
        r.register(id("poison"), MobEffects.POISON);
        r.register(id("glowing"), MobEffects.GLOWING);
        r.register(id("bad_omen"), MobEffects.BAD_OMEN);
    });

    public static final Registry<Fluid> FLUID = registry(Registries.FLUID, r -> {
        r.register(id("empty"), Fluids.EMPTY);
        r.register(id("flowing_water"), Fluids.FLOWING_WATER);
        r.register(id("water"), Fluids.WATER);
        r.register(id("flowing_lava"), Fluids.FLOWING_LAVA);
        r.register(id("lava"), Fluids.LAVA);
    });

    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT, r -> {
        r.register(SoundEvents.UI_BUTTON_CLICK);
        r.register(SoundEvents.STONE_BREAK);
        r.register(SoundEvents.ZOMBIE_AMBIENT);
        r.register(SoundEvents.PIG_AMBIENT);
    });

    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB, r -> {
        r.register(id("building_blocks"), CreativeModeTabs.BUILDING_BLOCKS);
        r.register(id("colored_blocks"), CreativeModeTabs.COLORED_BLOCKS);
        r.register(id("natural_blocks"), CreativeModeTabs.NATURAL_BLOCKS);
        r.register(id("functional_blocks"), CreativeModeTabs.FUNCTIONAL_BLOCKS);
        r.register(id("redstone_blocks"), CreativeModeTabs.REDSTONE_BLOCKS);
        r.register(id("tools_and_utilities"), CreativeModeTabs.TOOLS_AND_UTILITIES);
        r.register(id("combat"), CreativeModeTabs.COMBAT);
        r.register(id("food_and_drinks"), CreativeModeTabs.FOOD_AND_DRINKS);
        r.register(id("ingredients"), CreativeModeTabs.INGREDIENTS);
        r.register(id("spawn_eggs"), CreativeModeTabs.SPAWN_EGGS);
    });

    /** Every registry above, by its id ("minecraft:item"). */
    public static final Registry<Registry<?>> REGISTRY = registry(ResourceKey.createRegistryKey(id("root")), r -> {
        r.register(Registries.BLOCK.identifier(), BLOCK);
        r.register(Registries.ITEM.identifier(), ITEM);
        r.register(Registries.ENTITY_TYPE.identifier(), ENTITY_TYPE);
        r.register(Registries.MOB_EFFECT.identifier(), MOB_EFFECT);
        r.register(Registries.FLUID.identifier(), FLUID);
        r.register(Registries.SOUND_EVENT.identifier(), SOUND_EVENT);
        r.register(Registries.CREATIVE_MODE_TAB.identifier(), CREATIVE_MODE_TAB);
    });

    /** The items' components, bound only when the pending components it builds are applied. */
    public static final DataComponentInitializers DATA_COMPONENT_INITIALIZERS = new DataComponentInitializers();

    private BuiltInRegistries() {}

    /**
     * These registries are never frozen, unlike the game's after bootstrap, so a caller that casts
     * one to MappedRegistry can still register entries.
     */
    private static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key, Consumer<MappedRegistry<T>> entries) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        entries.accept(registry);
        return registry;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
