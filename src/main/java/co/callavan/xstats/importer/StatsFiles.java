package co.callavan.xstats.importer;

import co.callavan.xstats.data.PlayerRecord;
import co.callavan.xstats.stat.StatDef;
import co.callavan.xstats.stat.Vanilla;
import co.callavan.xstats.storage.Store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/// Reads the stats files the server writes for each player and turns them into rows for
/// [Store#importRows].
///
/// The `stats` folder is looked for as `players/stats` and as bare `stats` under the level root,
/// which is found by searching a few levels up from the folder given ([levelRoot]).
public final class StatsFiles {

	/// Everything read from the given folders.
	public record Result(List<Store.Imported> players, int files, int skipped, List<Path> folders) {}

	/// One stats file per player, the most recently modified winning, and the number of files left out.
	public record Index(List<Map.Entry<UUID, Path>> files, int skipped) {}

	/// The result of reading one chunk of [Index#files].
	public record Part(List<Store.Imported> players, int skipped) {}

	/// Larger stats files are treated as unreadable.
	static final long MAX_BYTES = 4L * 1024 * 1024;

	private StatsFiles() {}

	/// The nearest folder holding a `level.dat`, checking the given folder and up to three parents;
	/// the folder given if none is found.
	public static Path levelRoot(Path stats) {
		// Made absolute so getParent can walk up. A relative path could run out of parents early.
		Path at = stats.toAbsolutePath();
		// Depth 0 is the folder itself, so at most four folders are checked. From
		// world/players/stats, "world" is found at depth 2.
		for (int depth = 0; depth <= 3 && at != null; depth++, at = at.getParent()) {
			if (Files.isRegularFile(at.resolve("level.dat"))) return at;
		}
		return stats;
	}

	/// The existing stats folders under the level root of `stats`.
	public static List<Path> folders(Path stats) {
		List<Path> out = new ArrayList<>();
		Path root = levelRoot(stats);
		// Both layouts are read when both exist. The order matters in index, where the first file
		// seen wins a tie.
		for (Path candidate : List.of(root.resolve("players").resolve("stats"), root.resolve("stats"))) {
			if (Files.isDirectory(candidate)) out.add(candidate);
		}
		return out;
	}

	/// Reads every stats file under `folders` at once.
	public static Result read(List<Path> folders, List<StatDef> tracked, Function<UUID, String> nameOf) {
		Index index = index(folders);
		Part part = readPart(index.files(), tracked, nameOf);
		return new Result(part.players(), index.files().size(), index.skipped() + part.skipped(), folders);
	}

	/// Lists the stats files worth reading, one per player, the newest winning. Files not named for
	/// a UUID, symbolic links and folders that can't be listed count as skipped.
	public static Index index(List<Path> folders) {
		// Insertion order keeps chunks in discovery order.
		Map<UUID, Path> newest = new LinkedHashMap<>();
		int skipped = 0;
		for (Path folder : folders) {
			try (var stream = Files.newDirectoryStream(folder, "*.json")) {
				for (Path file : stream) {
					UUID id = uuid(file);
					// isRegularFile follows links, so links are rejected separately.
					if (id == null || Files.isSymbolicLink(file) || !Files.isRegularFile(file)) {
						skipped++;
						continue;
					}
					Path kept = newest.get(id);
					// Only a strictly newer file replaces the kept one. On equal times the file
					// from the earlier folder stays.
					if (kept == null || Files.getLastModifiedTime(file)
							.compareTo(Files.getLastModifiedTime(kept)) > 0) newest.put(id, file);
				}
			} catch (IOException e) {
				// A failure while listing, or while reading a modification time, ends that
				// folder's scan and counts as one skip however many files it held. Files already
				// kept from it remain.
				skipped++;
			}
		}
		// Copied into standalone entries in an unmodifiable list.
		return new Index(newest.entrySet().stream().map(e -> Map.entry(e.getKey(), e.getValue()))
				.toList(), skipped);
	}

	/// Parses one chunk of files into rows ready for [Store#importRows].
	///
	/// Only stats with a positive value are kept, and a player with none gets no row.
	public static Part readPart(List<Map.Entry<UUID, Path>> files, List<StatDef> tracked, Function<UUID, String> nameOf) {
		int skipped = 0;
		List<Store.Imported> players = new ArrayList<>();
		for (Map.Entry<UUID, Path> entry : files) {
			try {
				Map<String, Map<String, Long>> stats = parse(entry.getValue());
				if (stats == null) {
					skipped++;
					continue;
				}
				Map<String, Long> values = new HashMap<>();
				Map<String, Boolean> vanilla = new HashMap<>();
				for (StatDef stat : tracked) {
					Long value = value(stat, stats);
					// Null (the stat can't come from the files), zero and negative values are all
					// dropped.
					if (value != null && value > 0) {
						values.put(stat.id(), value);
						// Records per stat whether it came from vanilla terms.
						vanilla.put(stat.id(), stat.source() instanceof StatDef.Vanillas);
					}
				}
				if (!values.isEmpty()) {
					// The file's modification time stands in as the player's last seen time.
					long lastSeen = Files.getLastModifiedTime(entry.getValue()).toMillis();
					players.add(new Store.Imported(entry.getKey(), nameOf.apply(entry.getKey()), lastSeen, values, vanilla));
				}
			} catch (IOException | RuntimeException e) {
				skipped++;
			}
		}
		return new Part(players, skipped);
	}

	/// One stat's value in one parsed file, or `null` for a stat the files can't supply.
	static Long value(StatDef stat, Map<String, Map<String, Long>> stats) {
		return switch (stat.source()) {
			case StatDef.Vanillas vanilla -> {
				long sum = 0;
				// A stat made of several vanilla terms is their sum.
				for (Vanilla.Term term : vanilla.terms()) sum += Vanilla.fromFile(term, stats);
				yield sum;
			}
			// Play time comes from "play_time" and any other tracked kind from "leave_game".
			case StatDef.Tracked tracked -> Vanilla.fromFile(Vanilla.term(tracked.kind()
					== StatDef.Tracked.Kind.PLAYTIME ? "play_time" : "leave_game"), stats);
			default -> null;
		};
	}

	/// The UUID-to-name map from the server's usercache, or an empty map if the file is missing,
	/// too large or malformed.
	public static Map<UUID, String> userCache(Path file) {
		Map<UUID, String> names = new HashMap<>();
		try {
			// The cap is 64 MiB (67,108,864 bytes).
			if (!Files.isRegularFile(file) || Files.size(file) > 64L * 1024 * 1024) return names;
			JsonElement root;
			try (Reader reader = Files.newBufferedReader(file)) {
				root = JsonParser.parseReader(reader);
			}
			if (!root.isJsonArray()) return names;
			for (JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) continue;
				JsonObject entry = element.getAsJsonObject();
				JsonElement uuid = entry.get("uuid");
				JsonElement name = entry.get("name");
				if (uuid == null || name == null || !uuid.isJsonPrimitive() || !name.isJsonPrimitive()) continue;
				// Appending ".json" lets the file-name parser read a bare UUID string.
				UUID id = uuid(uuid.getAsString() + ".json");
				// Names that don't match PlayerRecord.NAME are dropped.
				if (id != null && PlayerRecord.NAME.matcher(name.getAsString()).matches()) {
					names.put(id, name.getAsString());
				}
			}
		} catch (IOException | RuntimeException e) {
			// A partly read cache is not trusted at all.
			names.clear();
		}
		return names;
	}

	/// The UUID a `.json` file name stands for, or `null` if the name isn't one.
	private static UUID uuid(String fileName) {
		try {
			// Drops the last five characters. A name shorter than that throws and yields null.
			return UUID.fromString(fileName.substring(0, fileName.length() - ".json".length()));
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	private static UUID uuid(Path file) {
		return uuid(file.getFileName().toString());
	}

	/// The numeric entries of every category in a stats file, or `null` if the file is too large
	/// or has no `stats` object.
	static Map<String, Map<String, Long>> parse(Path file) throws IOException {
		// The cap is MAX_BYTES, 4 MiB (4,194,304 bytes).
		if (Files.size(file) > MAX_BYTES) return null;
		JsonElement root;
		try (Reader reader = Files.newBufferedReader(file)) {
			root = JsonParser.parseReader(reader);
		}
		if (!root.isJsonObject() || !root.getAsJsonObject().has("stats")
				|| !root.getAsJsonObject().get("stats").isJsonObject()) return null;

		Map<String, Map<String, Long>> categories = new HashMap<>();
		for (var category : root.getAsJsonObject().getAsJsonObject("stats").entrySet()) {
			// Categories that aren't objects are left out, and so are non-numeric entries inside a
			// category.
			if (!category.getValue().isJsonObject()) continue;
			Map<String, Long> values = new HashMap<>();
			for (var stat : category.getValue().getAsJsonObject().entrySet()) {
				if (stat.getValue().isJsonPrimitive() && stat.getValue().getAsJsonPrimitive().isNumber()) {
					values.put(stat.getKey(), stat.getValue().getAsLong());
				}
			}
			categories.put(category.getKey(), values);
		}
		return categories;
	}
}
