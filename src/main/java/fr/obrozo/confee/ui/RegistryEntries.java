package fr.obrozo.confee.ui;

import fr.obrozo.confee.ConfeeLog;
import fr.obrozo.confee.core.PseudoRegistries;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.level.validation.DirectoryValidator;

import org.jetbrains.annotations.Nullable;

/**
 * The ids and tags of a registry, read from the loaded world when possible, otherwise from the game's and the mods' data
 * files. Results are cached until the world changes; a failed read is cached as an empty list.
 */
public final class RegistryEntries {

	/** The vanilla dimensions, added when the dimension registry is listed from data files. */
	private static final List<String> VANILLA_DIMENSIONS = List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");

	/**
	 * Keys carry a kind prefix ("ids|", "tags|", "members|", "enchantment-items|") so one registry
	 * name cannot collide across kinds. Values are sorted, immutable lists.
	 */
	private static final java.util.Map<String, List<String>> CACHE = new java.util.HashMap<>();

	/**
	 * Registries already reported as empty. This set is never cleared, so each registry is
	 * reported at most once while the class is loaded.
	 */
	private static final java.util.Set<String> WARNED = new java.util.HashSet<>();

	/**
	 * Compared by identity with the result of world(). A null value is its own cache generation,
	 * so lists built on the main menu are dropped once a world loads.
	 */
	@Nullable
	private static Object cachedWorld;

	/**
	 * Created lazily and shared by every data-file reader.
	 */
	@Nullable
	private static VanillaPackResources vanillaData;

	private RegistryEntries() {
	}

	/** The entries of a registry, or an empty list if none can be read. */
	public static synchronized List<String> ids(String registry) {
		if (PseudoRegistries.isPseudo(registry)) {
			// Pseudo registries are cached under the same "ids|" key as real ones.
			return cached("ids|" + registry, () -> new java.util.HashSet<>(PseudoRegistries.ids(registry)));
		}
		return cached("ids|" + registry, () -> loadIds(registry));
	}

	/** The tags of a registry ("#"-prefixed), empty for pseudo registries or when none can be read. */
	public static synchronized List<String> tags(String registry) {
		if (PseudoRegistries.isPseudo(registry)) {
			// Not cached: the answer is always empty.
			return List.of();
		}
		return cached("tags|" + registry, () -> loadTags(registry));
	}

	/** The entry ids of a tag in a registry. */
	public static synchronized Set<String> tagMembers(String registry, String tagId) {
		// Callers get their own mutable set, since the cached list is immutable and shared.
		return new java.util.HashSet<>(cached("members|" + registry + "|" + tagId, () -> loadTagMembers(registry, tagId, new java.util.HashSet<>())));
	}

	/** Resolves a tag to its concrete entry ids, following the nested "#tag" references (cycles are cut by {@code visiting}). */
	private static Set<String> loadTagMembers(String registry, String tagId, Set<String> visiting) {
		Set<String> out = new java.util.HashSet<>();
		final var tag = net.minecraft.resources.Identifier.tryParse(tagId);
		// The visiting set is shared by the whole resolution, so a tag reached a second time adds
		// nothing. This stops cycles, and the union is unaffected.
		if (tag == null || !visiting.add(tagId)) {
			return out;
		}
		var world = world();
		if (world != null) {
			final var found = world.lookup(key(registry));
			if (found.isPresent()) {
				Registry reg = found.get();
				final Optional<?> set = reg.get(net.minecraft.tags.TagKey.create((ResourceKey) key(registry), tag));
				set.ifPresent(holders -> ((Iterable<Holder<?>>) holders).forEach(holder -> holder.unwrapKey().ifPresent(k -> out.add(k.identifier().toString()))));
				// An empty or missing tag in the world falls through to the data files.
				if (!out.isEmpty()) {
					return out;
				}
			}
		}
		// Otherwise read the tag JSON (values + nested tags) from vanilla data and from the mods' data directories.
		String path = Registries.tagsDirPath(key(registry)) + "/" + tag.getPath() + ".json";
		List<String> jsons = new java.util.ArrayList<>();
		try {
			if (vanillaData == null) {
				vanillaData = new ServerPacksSource(new DirectoryValidator(p -> false)).getVanillaPack();
			}
			IoSupplier<InputStream> resource = vanillaData.fullResources().getResource(
					net.minecraft.server.packs.PackType.SERVER_DATA,
					net.minecraft.resources.Identifier.fromNamespaceAndPath(tag.getNamespace(), path));
			// Null when the vanilla data has no such file, as with tags of mod namespaces.
			if (resource != null) {
				try (InputStream in = resource.get()) {
					jsons.add(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
				}
			}
		} catch (IOException | RuntimeException e) {
			ConfeeLog.warn("Cannot read the tag {}: {}", tagId, e.toString());
		}
		// Every mod's copy of the file is read, and all their values are merged with the vanilla
		// ones.
		for (java.nio.file.Path root : fr.obrozo.confee.platform.Services.PLATFORM.getModRootPaths()) {
			java.nio.file.Path file = root.resolve("data").resolve(tag.getNamespace()).resolve(path);
			if (java.nio.file.Files.isRegularFile(file)) {
				try {
					jsons.add(java.nio.file.Files.readString(file));
				} catch (IOException e) {
					ConfeeLog.warn("Cannot read {}: {}", file, e.toString());
				}
			}
		}
		for (String json : jsons) {
			try {
				var values = com.google.gson.JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("values");
				if (values == null) {
					continue;
				}
				for (com.google.gson.JsonElement value : values) {
					// An entry is either a plain string or an object; only the object's "id" is
					// read.
					String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
					if (entry.startsWith("#")) {
						out.addAll(loadTagMembers(registry, entry.substring(1), visiting));
					} else {
						out.add(entry);
					}
				}
			} catch (RuntimeException e) {
				ConfeeLog.warn("Cannot read the tag {}: {}", tagId, e.toString());
			}
		}
		return out;
	}

	/**
	 * The {@code supported_items} of an enchantment: its "#"-prefixed tag from the loaded world, or the raw value of its data
	 * file. Null when unknown.
	 */
	@Nullable
	public static synchronized String enchantmentSupportedItems(net.minecraft.resources.Identifier id) {
		var found = cached("enchantment-items|" + id, () -> {
			Set<String> out = new java.util.HashSet<>();
			var world = world();
			if (world != null) {
				// Only a tag-backed supported_items has a key. A direct item list yields nothing
				// here and falls back to the data files.
				world.lookup(net.minecraft.core.registries.Registries.ENCHANTMENT).flatMap(reg -> reg.getOptional(id)).flatMap(e -> e.definition().supportedItems().unwrapKey()).ifPresent(tag -> out.add("#" + tag.location()));
				if (!out.isEmpty()) {
					return out;
				}
			}
			for (String json : dataJsons(id, Registries.elementsDirPath(net.minecraft.core.registries.Registries.ENCHANTMENT))) {
				try {
					var value = com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("supported_items");
					// Only a single string value is kept; an array form is ignored.
					if (value != null && value.isJsonPrimitive()) {
						out.add(value.getAsString());
					}
				} catch (RuntimeException e) {
					ConfeeLog.warn("Cannot read the enchantment {}: {}", id, e.toString());
				}
			}
			return out;
		});
		// If several files disagree, the first value in sorted order wins.
		return found.isEmpty() ? null : found.get(0);
	}

	/** The content of an element's data file in vanilla data and in the mods' data directories. */
	private static List<String> dataJsons(net.minecraft.resources.Identifier id, String dir) {
		String path = dir + "/" + id.getPath() + ".json";
		List<String> jsons = new java.util.ArrayList<>();
		try {
			if (vanillaData == null) {
				vanillaData = new ServerPacksSource(new DirectoryValidator(p -> false)).getVanillaPack();
			}
			IoSupplier<InputStream> resource = vanillaData.fullResources().getResource(
					net.minecraft.server.packs.PackType.SERVER_DATA,
					net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), path));
			if (resource != null) {
				try (InputStream in = resource.get()) {
					jsons.add(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
				}
			}
		} catch (IOException | RuntimeException e) {
			ConfeeLog.warn("Cannot read {}: {}", path, e.toString());
		}
		for (java.nio.file.Path root : fr.obrozo.confee.platform.Services.PLATFORM.getModRootPaths()) {
			java.nio.file.Path file = root.resolve("data").resolve(id.getNamespace()).resolve(path);
			if (java.nio.file.Files.isRegularFile(file)) {
				try {
					jsons.add(java.nio.file.Files.readString(file));
				} catch (IOException e) {
					ConfeeLog.warn("Cannot read {}: {}", file, e.toString());
				}
			}
		}
		return jsons;
	}

	/** Returns the cached sorted values for {@code key}, computing them when absent; the cache is cleared when the world changes. */
	private static List<String> cached(String key, Loader loader) {
		var world = world();
		// The world is compared by identity, so joining another world clears every cached list,
		// including those built from data files on the menu.
		if (world != cachedWorld) {
			CACHE.clear();
			cachedWorld = world;
		}
		return CACHE.computeIfAbsent(key, k -> {
			try {
				// The TreeSet removes duplicates and sorts. A failing loader is cached as an empty
				// list and is not retried until the world changes.
				return java.util.List.copyOf(new java.util.TreeSet<>(loader.load()));
			} catch (RuntimeException | LinkageError e) {
				ConfeeLog.warn("Cannot list {}: {}", k, e.toString());
				return java.util.List.of();
			}
		});
	}

	/** A computation of the entries of a key; errors are reported per key. */
	private interface Loader {
		Set<String> load();
	}

	/** The registry access of the loaded world, or null on the main menu. */
	@Nullable
	private static RegistryAccess world() {
		var mc = Minecraft.getInstance();
		// The integrated server's registries are preferred over those sent by a remote server.
		if (mc.getSingleplayerServer() != null) {
			return mc.getSingleplayerServer().registryAccess();
		}
		return mc.getConnection() != null ? mc.getConnection().registryAccess() : null;
	}

	private static ResourceKey<? extends Registry<?>> key(String registry) {
		// Throws on an invalid registry name. Inside a loader, that ends in cached() as an empty
		// list.
		return ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.parse(registry));
	}

	private static Optional<? extends Registry<?>> fromWorldOrGame(String registry) {
		var world = world();
		if (world != null) {
			var found = world.lookup(key(registry));
			if (found.isPresent()) {
				return found;
			}
		}
		// Built-in registries are available without a world. Data-driven ones are not, so they
		// return empty here and are read from files.
		return Optional.ofNullable(net.minecraft.core.registries.BuiltInRegistries.REGISTRY.getValue(net.minecraft.resources.Identifier.parse(registry)));
	}

	/** Reads the ids of a registry from the world or the game, falling back to the data files of the registry's directory. */
	private static Set<String> loadIds(String registry) {
		Set<String> out = new java.util.HashSet<>();
		var found = fromWorldOrGame(registry);
		if (found.isPresent()) {
			found.get().keySet().forEach(id -> out.add(id.toString()));
		} else {
			// The namespace is dropped: "minecraft:worldgen/biome" lists the "worldgen/biome"
			// directory.
			String dir = net.minecraft.resources.Identifier.parse(registry).getPath();
			out.addAll(dataFiles(dir));
			// The dimension registry also lists the vanilla dimensions.
			if ("minecraft:dimension".equals(registry)) {
				out.addAll(VANILLA_DIMENSIONS);
			}
		}
		// Warn only once per registry that yields nothing.
		if (out.isEmpty() && WARNED.add(registry)) {
			ConfeeLog.warn("Unknown or empty registry '{}': no suggestions", registry);
		}
		// Air is removed after the emptiness check, so a registry holding only air returns empty
		// without a warning.
		out.remove("minecraft:air");
		return out;
	}

	/** Reads the tags of a registry from the loaded world first, falling back to the tag files of the data directories. */
	private static Set<String> loadTags(String registry) {
		Set<String> out = new java.util.HashSet<>();
		var found = fromWorldOrGame(registry);
		// Without a world, even a built-in registry's tags come from the tag files.
		if (world() != null && found.isPresent()) {
			found.get().getTags().forEach(tag -> out.add("#" + tag.key().location()));
		}
		if (out.isEmpty()) {
			// No tags found: list the tag files of the data directories.
			for (String id : dataFiles(Registries.tagsDirPath(key(registry)))) {
				out.add("#" + id);
			}
		}
		return out;
	}

	/** The ids of the JSON files of a data directory, in vanilla data and in the mods' data directories. */
	private static Set<String> dataFiles(String dir) {
		Set<String> out = new java.util.HashSet<>();
		try {
			if (vanillaData == null) {
				vanillaData = new ServerPacksSource(new DirectoryValidator(file -> false)).getVanillaPack();
			}
			// A failure here must not stop the mod-file listing below.
			for (String namespace : vanillaData.fullResources().getNamespaces(net.minecraft.server.packs.PackType.SERVER_DATA)) {
				// Each resource id arrives as "<namespace>:<dir>/<name>.json"; addJson strips that
				// back to a registry id.
				vanillaData.fullResources().listResources(net.minecraft.server.packs.PackType.SERVER_DATA, namespace, dir,
						(id, stream) -> addJson(out, id, dir));
			}
		} catch (RuntimeException e) {
			ConfeeLog.warn("Cannot read the game data files: {}", e.toString());
		}
		// Mod data files: the id is `<namespace>:<path without .json>`.
		for (java.nio.file.Path root : fr.obrozo.confee.platform.Services.PLATFORM.getModRootPaths()) {
			java.nio.file.Path data = root.resolve("data");
			if (!java.nio.file.Files.isDirectory(data)) {
				continue;
			}
			try (var namespaces = java.nio.file.Files.list(data)) {
				for (java.nio.file.Path ns : namespaces.toList()) {
					var folder = ns.resolve(dir);
					if (!java.nio.file.Files.isDirectory(folder)) {
						continue;
					}
					// Any "/" is stripped from the directory name so the namespace joins cleanly
					// into the id.
					String namespace = ns.getFileName().toString().replace("/", "");
					try (var files = java.nio.file.Files.walk(folder)) {
						files.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
							// Windows separators become "/". For example,
							// data/mymod/loot_table/chests/a.json in "loot_table" gives
							// "mymod:chests/a".
							String rel = folder.relativize(p).toString().replace('\\', '/');
							String id = namespace + ":" + rel.substring(0, rel.length() - ".json".length());
							// Skip file names that are not valid ids.
							if (net.minecraft.resources.Identifier.tryParse(id) != null) {
								out.add(id);
							}
						});
					}
				}
			} catch (IOException | RuntimeException e) {
				// A failing root is logged and the remaining roots are still listed.
				ConfeeLog.warn("Cannot list data files of {}: {}", root, e.toString());
			}
		}
		return out;
	}

	/** Adds the registry entry named by a data-file location ({@code <namespace>:<dir>/<name>.json}). */
	private static void addJson(Set<String> out, net.minecraft.resources.Identifier file, String dir) {
		String path = file.getPath();
		// With dir "tags/item", "minecraft:tags/item/logs.json" becomes "minecraft:logs".
		// Resources outside dir are ignored.
		if (path.endsWith(".json") && path.startsWith(dir + "/")) {
			out.add(file.getNamespace() + ":" + path.substring(dir.length() + 1, path.length() - ".json".length()));
		}
	}
}
