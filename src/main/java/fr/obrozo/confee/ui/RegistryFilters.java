package fr.obrozo.confee.ui;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.api.BiomeFilter;
import fr.obrozo.confee.api.EffectFilter;
import fr.obrozo.confee.api.EnchantmentFilter;
import fr.obrozo.confee.api.EntityFilter;
import fr.obrozo.confee.api.ItemFilter;
import fr.obrozo.confee.core.Option;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Compiles an {@link Option}'s registry filters into a membership test over registry ids. The accepted id set is computed once
 * per (registry, filters, world) and cached, so a predicate does not re-derive it on every call.
 *
 * <p>An id is accepted when it matches any of the filters; a filter not understood here matches nothing.
 */
public final class RegistryFilters {

	/**
	 * The key is the registry plus the filter list's string form, for example
	 * "minecraft:item|[BLOCKS]". The same filters in another order get a separate entry.
	 */
	private static final java.util.Map<String, java.util.Set<String>> CACHE = new java.util.HashMap<>();

	/**
	 * Tracked by the client level, which is separate from the registry access RegistryEntries
	 * watches.
	 */
	@Nullable
	private static Object cachedWorld;

	private RegistryFilters() {
	}

	/** The membership test for the option's filters, or null when the option has no usable filter. */
	@Nullable
	public static Predicate<String> of(@Nullable Option<?> option) {
		if (option == null || option.filters().isEmpty() || option.registry() == null) {
			// Returns null rather than a predicate that rejects everything.
			return null;
		}
		// Computed now, so a returned predicate keeps this world's set even after the world
		// changes.
		java.util.Set<String> accepted = accepted(option.registry(), option.filters());
		// Ids are trimmed before the lookup. Air is never accepted because RegistryEntries.ids
		// drops it.
		return id -> accepted.contains(id.trim());
	}

	private static synchronized java.util.Set<String> accepted(String registry, List<Enum<?>> filters) {
		var world = Minecraft.getInstance().level;
		if (world != cachedWorld) {
			CACHE.clear();
			cachedWorld = world;
		}
		return CACHE.computeIfAbsent(registry + "|" + filters, key -> {
			java.util.Set<String> out = new java.util.HashSet<>();
			for (String id : RegistryEntries.ids(registry)) {
				var location = net.minecraft.resources.Identifier.tryParse(id);
				if (location == null) {
					continue;
				}
				for (Enum<?> filter : filters) {
					try {
						if (matches(registry, location, filter)) {
							out.add(id);
							// Filters are OR-ed: the first match is enough.
							break;
						}
					} catch (RuntimeException | LinkageError e) {
						// A failing check is logged and the next filter is tried.
						ConfeeLog.warn("Cannot check {} against {}: {}", id, filter, e.toString());
					}
				}
			}
			return out;
		});
	}

	private static boolean matches(String registry, net.minecraft.resources.Identifier id, Enum<?> filter) {
		if (filter instanceof EntityFilter entityFilter) {
			// The entity type registry returns its default type for an unknown id, so presence is
			// checked first.
			if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
				return false;
			}
			EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
			// "Living" means the type has registered default attributes, not a category.
			return entityFilter == EntityFilter.LIVING ? DefaultAttributes.hasSupplier(type) : type.getCategory().name().equals(entityFilter.name());
		}
		if (filter instanceof ItemFilter itemFilter) {
			// A block without an item, or an unknown id, resolves to air and is rejected.
			Item item = "minecraft:block".equals(registry)
					? (BuiltInRegistries.BLOCK.containsKey(id) ? BuiltInRegistries.BLOCK.getValue(id).asItem() : Items.AIR)
					: (BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : Items.AIR);
			if (item == Items.AIR) {
				return false;
			}
			return itemFilter == ItemFilter.BLOCKS ? item instanceof BlockItem : tabItems(itemFilter).contains(item);
		}
		if (filter instanceof EffectFilter effectFilter) {
			MobEffect effect = BuiltInRegistries.MOB_EFFECT.getValue(id);
			// The effect's category name must equal the filter name, such as BENEFICIAL.
			return effect != null && BuiltInRegistries.MOB_EFFECT.containsKey(id) && effect.getCategory().name().equals(effectFilter.name());
		}
		if (filter instanceof EnchantmentFilter enchantmentFilter) {
			// Treasure and curse read the enchantment tags; the others compare the enchantment's supported items tag.
			return switch (enchantmentFilter) {
				case TREASURE -> RegistryEntries.tagMembers("minecraft:enchantment", "minecraft:treasure").contains(id.toString());
				case CURSE -> RegistryEntries.tagMembers("minecraft:enchantment", "minecraft:curse").contains(id.toString());
				default -> {
					String items = RegistryEntries.enchantmentSupportedItems(id);
					// This is an exact string match, for example "#minecraft:enchantable/armor". A
					// nested or broader tag does not count.
					yield items != null && supportedTags(enchantmentFilter).stream().anyMatch(tag -> items.equals("#" + tag.location()));
				}
			};
		}
		if (filter instanceof BiomeFilter biomeFilter) {
			// The biome tag is derived from the filter name: OCEAN reads "minecraft:is_ocean".
			return RegistryEntries.tagMembers("minecraft:worldgen/biome", "minecraft:is_" + biomeFilter.name().toLowerCase(java.util.Locale.ROOT)).contains(id.toString());
		}
		// Unknown filter: it matches no id.
		return false;
	}

	private static final java.util.Map<ItemFilter, java.util.Set<Item>> TABS = new java.util.HashMap<>();

	@Nullable
	private static Object tabsWorld = new Object();

	/** The items the vanilla creative tab named after the filter lists, built once per tab and world. */
	private static synchronized java.util.Set<Item> tabItems(ItemFilter filter) {
		var world = Minecraft.getInstance().level;
		if (world != tabsWorld) {
			TABS.clear();
			tabsWorld = world;
		}
		return TABS.computeIfAbsent(filter, itemFilter -> {
			java.util.Set<Item> items = new java.util.HashSet<>();
			// Creative tabs are not data-driven: their contents are built here, after ItemComponents.ensureBound().
			try {
				var mc = Minecraft.getInstance();
				// On the main menu, the default feature flags and the vanilla registry lookup
				// stand in for the level's.
				var features = mc.level != null ? mc.level.enabledFeatures() : net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS;
				var provider = mc.level != null ? mc.level.registryAccess() : net.minecraft.data.registries.VanillaRegistries.createWorldLookup();
				// The tab id is the lowercased filter name in the "minecraft" namespace. An
				// unknown tab gives null and an empty set.
				var tab = net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", itemFilter.name().toLowerCase(java.util.Locale.ROOT)));
				if (tab != null) {
					ItemComponents.ensureBound();
					// Passing false leaves out the items shown only to players with operator
					// permissions.
					tab.buildContents(new CreativeModeTab.ItemDisplayParameters(features, false, provider));
					for (ItemStack stack : tab.getDisplayItems()) {
						items.add(stack.getItem());
					}
				}
			} catch (RuntimeException | LinkageError e) {
				ConfeeLog.warn("Cannot build the creative tab {}: {}", itemFilter, e.toString());
			}
			if (items.isEmpty()) {
				// An empty set makes the filter reject every item.
				ConfeeLog.warn("Creative tab {} is empty: the filter accepts no item", itemFilter);
			}
			return items;
		});
	}

	/** The item tags an enchantment filter stands for. */
	private static java.util.Set<net.minecraft.tags.TagKey<Item>> supportedTags(EnchantmentFilter filter) {
		// The switch is exhaustive, so a new enchantment filter must be mapped here. TREASURE and
		// CURSE are resolved by tag membership in matches().
		return switch (filter) {
			case TREASURE, CURSE -> java.util.Set.of();
			case ARMOR -> java.util.Set.of(net.minecraft.tags.ItemTags.ARMOR_ENCHANTABLE);
			case ARMOR_FEET -> java.util.Set.of(net.minecraft.tags.ItemTags.FOOT_ARMOR_ENCHANTABLE);
			case ARMOR_LEGS -> java.util.Set.of(net.minecraft.tags.ItemTags.LEG_ARMOR_ENCHANTABLE);
			case ARMOR_CHEST -> java.util.Set.of(net.minecraft.tags.ItemTags.CHEST_ARMOR_ENCHANTABLE);
			case ARMOR_HEAD -> java.util.Set.of(net.minecraft.tags.ItemTags.HEAD_ARMOR_ENCHANTABLE);
			// An enchantment matches WEAPON when its supported items are any one of these tags.
			case WEAPON -> java.util.Set.of(net.minecraft.tags.ItemTags.WEAPON_ENCHANTABLE, net.minecraft.tags.ItemTags.MELEE_WEAPON_ENCHANTABLE,
					net.minecraft.tags.ItemTags.SWEEPING_ENCHANTABLE, net.minecraft.tags.ItemTags.SHARP_WEAPON_ENCHANTABLE, net.minecraft.tags.ItemTags.FIRE_ASPECT_ENCHANTABLE);
			case DIGGER -> java.util.Set.of(net.minecraft.tags.ItemTags.MINING_ENCHANTABLE, net.minecraft.tags.ItemTags.MINING_LOOT_ENCHANTABLE);
			case FISHING_ROD -> java.util.Set.of(net.minecraft.tags.ItemTags.FISHING_ENCHANTABLE);
			case TRIDENT -> java.util.Set.of(net.minecraft.tags.ItemTags.TRIDENT_ENCHANTABLE);
			case BREAKABLE -> java.util.Set.of(net.minecraft.tags.ItemTags.DURABILITY_ENCHANTABLE);
			case BOW -> java.util.Set.of(net.minecraft.tags.ItemTags.BOW_ENCHANTABLE);
			case WEARABLE -> java.util.Set.of(net.minecraft.tags.ItemTags.EQUIPPABLE_ENCHANTABLE);
			case CROSSBOW -> java.util.Set.of(net.minecraft.tags.ItemTags.CROSSBOW_ENCHANTABLE);
			case VANISHABLE -> java.util.Set.of(net.minecraft.tags.ItemTags.VANISHING_ENCHANTABLE);
		};
	}
}
