/* Stand-in of Minecraft's EntityType for Confee's build and tests: a handful of vanilla types (ids in BuiltInRegistries). */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {

    public static final EntityType<LivingEntity> ZOMBIE = new EntityType<>(MobCategory.MONSTER);
    public static final EntityType<LivingEntity> SKELETON = new EntityType<>(MobCategory.MONSTER);
    public static final EntityType<LivingEntity> PIG = new EntityType<>(MobCategory.CREATURE);
    public static final EntityType<LivingEntity> BAT = new EntityType<>(MobCategory.AMBIENT);
    public static final EntityType<LivingEntity> AXOLOTL = new EntityType<>(MobCategory.AXOLOTLS);
    public static final EntityType<LivingEntity> GLOW_SQUID = new EntityType<>(MobCategory.UNDERGROUND_WATER_CREATURE);
    public static final EntityType<LivingEntity> SQUID = new EntityType<>(MobCategory.WATER_CREATURE);
    public static final EntityType<LivingEntity> COD = new EntityType<>(MobCategory.WATER_AMBIENT);
    public static final EntityType<LivingEntity> PLAYER = new EntityType<>(MobCategory.MISC);
    public static final EntityType<Entity> ITEM = new EntityType<>(MobCategory.MISC);
    public static final EntityType<Entity> ARROW = new EntityType<>(MobCategory.MISC);

    private final MobCategory category;

    /**
     * Keeps only the spawn category, unlike Minecraft, where a type also carries its factory, size
     * and other settings from EntityType.Builder.
     */
    private EntityType(MobCategory category) {
        this.category = category;
    }

    public MobCategory getCategory() {
        return category;
    }

    /** The stand-in spawns nothing. */
    @Nullable
    public T create(Level level, EntitySpawnRequest request) {
        return null;
    }
}
