package co.callavan.xstats.core.command;

import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The usual things a {@link Completer} offers. */
public final class Completions {

    private Completions() {
    }

    /** The online players' names that start with {@code prefix}, in any case. */
    public static List<String> players(CommandSender sender, String prefix) {
        return matching(prefix, Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
    }

    /** The options that start with {@code prefix}, in any case, in their order. */
    public static List<String> matching(String prefix, Collection<String> options) {
        return options.stream()
                .filter(option -> option.regionMatches(true, 0, prefix, 0, prefix.length()))
                .toList();
    }
}
