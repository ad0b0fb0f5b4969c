package co.callavan.xstats.importer;

import co.callavan.xstats.XStats;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.stat.StatDef;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

/// Runs one import of the vanilla stats files: the files are read off the main thread, each chunk
/// is written to the store on the worker, and the result is announced once it has finished.
///
/// Nothing is added twice, so a failed import can simply be run again.
public final class Import {

	/// Stats files read and stored per batch.
	private static final int CHUNK = 500;

	private Import() {}

	/// @param path         the level root or a folder inside it
	/// @param announce     receives the finished report or the reason the import stopped
	public static void run(XStats xstats, Path path, Consumer<String> announce) {
		// Everything runs off the main thread. Only store work goes to the worker, and each
		// hand-off is awaited with get().
		xstats.tasks().async(() -> {
			List<Path> folders = StatsFiles.folders(path);
			if (folders.isEmpty()) {
				// Name the level root that was searched rather than the path given.
				xstats.worker().execute(() -> {
					// The flag is set even when there was nothing to import.
					mark(xstats);
					announce.accept("There's no stats folder in " + StatsFiles.levelRoot(path).getFileName()
							+ " yet, so there's no history to import.");
				});
				return;
			}
			long started = System.currentTimeMillis();

			Engine engine = xstats.engine();
			Map<UUID, String> cached = StatsFiles.userCache(Bukkit.getWorldContainer().toPath().resolve("usercache.json"));
			List<StatDef> tracked = xstats.catalog().snapshot().stats();

			StatsFiles.Index index = StatsFiles.index(folders);
			int stored = 0, players = 0, unreadable = index.skipped();
			try {
				// Save pending changes on the worker before importing.
				xstats.worker().execute(() -> engine.save(System.currentTimeMillis())).get();

				// At most CHUNK files are parsed and held at once. Chunks already stored stay
				// stored if a later one fails.
				for (int head = 0; head < index.files().size(); head += CHUNK) {
					StatsFiles.Part result = StatsFiles.readPart(index.files().subList(head, Math.min(index.files()
							.size(), head + CHUNK)), tracked, id -> cached.containsKey(id) ? cached.get(id) : Bukkit
							.getOfflinePlayer(id).getName());
					unreadable += result.skipped();
					players += result.players().size();

					// Store the chunk on the worker and wait for it to finish.
					int[] wrote = { 0 };
					SQLException[] failed = { null };
					xstats.worker().execute(() -> {
						try {
							wrote[0] = engine.store().importRows(result.players());
							engine.raiseImported(result.players());
						} catch (SQLException e) {
							failed[0] = e;
						}
					}).get();
					// Rethrown here so the catch below reports it like any other store failure.
					if (failed[0] != null) throw failed[0];
					stored += wrote[0];
				}
			} catch (SQLException e) {
				announce.accept("The import stopped: " + e.getMessage() + ". Run /xstats import to try again; " +
						"nothing is added twice.");
				return;
			} catch (InterruptedException e) {
				// Restores the interrupt flag. An interrupted import is not announced.
				Thread.currentThread().interrupt();
				return;
			} catch (ExecutionException | RuntimeException e) {
				announce.accept("The import stopped: " + e + ". Run /xstats import to try again; nothing is " +
						"added twice.");
				return;
			}

			// Effectively final copies for the lambda below.
			int stored_ = stored, players_ = players, unreadable_ = unreadable;
			xstats.worker().execute(() -> {
				try {
					// The flag is set before afterImport, so it stays set even if afterImport
					// fails.
					mark(xstats);
					engine.afterImport();
				} catch (SQLException e) {
					announce.accept("The import stopped: " + e.getMessage() + ". Run /xstats import to try again; " +
							"nothing is added twice.");
					return;
				}
				// Only reached once afterImport succeeded.
				xstats.afterSave();
				long took = System.currentTimeMillis() - started;
				announce.accept("Imported " + stored_ + " stats for " + players_ + " players from " + index.files()
						.size() + " files in " + took + " ms" + (unreadable_ > 0 ? " (" + unreadable_ +
						" files couldn't be read)" : "") + ". Players xStats already counted kept their numbers.");
			});
		});
	}

	/// Records in the store that the import has run; a failure is only logged.
	private static void mark(XStats xstats) {
		try {
			xstats.engine().store().setFlag("imported");
		} catch (SQLException e) {
			xstats.getLogger().warning("Couldn't note that the import ran: " + e.getMessage());
		}
	}
}
