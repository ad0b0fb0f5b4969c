/*
 * Resolves the plugin's PlaceholderAPI placeholders from the engine's records and leaderboards.
 * onRequest routes each request by its shape: a `top_` prefix goes to top, `rank_` gives a
 * player's rank, `kd` divides all-time kills by deaths, and anything else is a stat param with an
 * optional `_raw` suffix for the unformatted number. Requests for params the catalog doesn't know
 * return null, and every request answers empty until the engine is ready.
 */
package co.callavan.xstats.hook;

import co.callavan.xstats.XStats;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.data.Board;
import co.callavan.xstats.data.Engine;
import co.callavan.xstats.data.PlayerRecord;
import co.callavan.xstats.stat.Catalog;
import co.callavan.xstats.stat.Format;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public final class StatPlaceholders extends PlaceholderExpansion {

	private final XStats xstats;

	public StatPlaceholders(XStats xstats) {
		this.xstats = xstats;
	}

	@Override
	public boolean persist() {
		// Keeps the expansion registered when PlaceholderAPI reloads its expansions.
		return true;
	}

	@Override
	public @NotNull String getIdentifier() {
		return "xstats";
	}

	@Override
	public @NotNull String getVersion() {
		return xstats.getPluginMeta().getVersion();
	}

	@Override
	public @NotNull String getAuthor() {
		return String.join(", ", xstats.getPluginMeta().getAuthors());
	}

	@Override
	public String onRequest(OfflinePlayer player, @NotNull String request) {
		Engine engine = xstats.engine();
		// An empty string rather than null while loading, so known placeholders don't fall through
		// as unhandled.
		if (engine == null || !engine.ready()) return "";
		Catalog.Snapshot catalog = xstats.catalog().snapshot();

		// Leaderboard entries don't depend on the player, so this branch comes before the record
		// lookup; the configured leaderboard count caps which ranks can be shown.
		if (request.startsWith("top_")) return top(engine, catalog, request.substring("top_".length()),
				xstats.config().leaderboards().size());

		// A null player or one without a record leaves record null, which the branches below treat
		// as zero.
		PlayerRecord record = player == null ? null : engine.player(player.getUniqueId());

		if (request.startsWith("rank_")) {
			Catalog.StatPeriod cell = catalog.byParam().get(request.substring("rank_".length()));
			if (cell == null) return null;
			int rank = record == null ? 0 : engine.rank(record, cell.stat(), cell.period());
			// Rank 0, which a missing record also yields, is shown as an empty string.
			return rank == 0 ? "" : Integer.toString(rank);
		}
		if (request.equals("kd")) {
			Optional<Long> kills = value(engine, catalog, record, "kills");
			Optional<Long> deaths = value(engine, catalog, record, "deaths");
			// Null when the catalog defines no kills or deaths stat.
			if (kills.isEmpty() || deaths.isEmpty()) return null;
			return Format.ratio(kills.get(), deaths.get());
		}

		boolean raw = request.endsWith("_raw");
		Catalog.StatPeriod cell =
				catalog.byParam().get(raw ? request.substring(0, request.length() - "_raw".length()) : request);
		if (cell == null) return null;
		long value = record == null ? 0 : engine.value(record, cell.stat(), cell.period());
		return raw ? Long.toString(value) : Format.value(cell.stat(), value);
	}

	/// A stat's all-time value for the player (0 without a record), or empty if the catalog has no
	/// such stat.
	private static Optional<Long> value(Engine engine, Catalog.Snapshot catalog, PlayerRecord record, String stat) {
		return catalog.get(stat)
				.map(def -> record == null ? 0L : engine.value(record, def, Period.ALL));
	}

	/// `top_<param>_<n>_<field>` with `<field>` one of `name`, `value` or `raw`. A malformed or
	/// unknown request returns null; a rank beyond the board or its `places` returns an empty string.
	private static String top(Engine engine, Catalog.Snapshot catalog, String request, int places) {
		// Parsed from the right because the param may hold underscores. For "kills_3_name", fieldAt
		// is 7 and rankAt is 5, giving param "kills", n "3" and field "name".
		int fieldAt = request.lastIndexOf('_');
		// With no underscore, or only one, rankAt ends up -1; for "kills" fieldAt is -1 and the
		// request returns null.
		int rankAt = fieldAt < 0 ? -1 : request.lastIndexOf('_', fieldAt - 1);
		if (rankAt < 0) return null;

		String field = request.substring(fieldAt + 1);
		Catalog.StatPeriod cell = catalog.byParam().get(request.substring(0, rankAt));
		int n;
		try {
			n = Integer.parseInt(request.substring(rankAt + 1, fieldAt));
		} catch (NumberFormatException e) {
			return null;
		}

		if (cell == null || n < 1 || !(field.equals("name") || field.equals("value") || field.equals("raw"))) return null;

		Board board = engine.leaderboards().get(cell.stat().id(), cell.period());
		if (board == null || n > board.size() || n > places) return "";
		return switch (field) {
			// order and values are parallel arrays, so rank n sits at index n - 1.
			case "name" -> board.order()[n - 1].name();
			case "value" -> Format.value(cell.stat(), board.values()[n - 1]);
			default -> Long.toString(board.values()[n - 1]);
		};
	}
}
