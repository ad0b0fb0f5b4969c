// Stand-in for the server's command map (org.bukkit.command.CommandMap): commands registered at run time, dispatched by line.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public final class StandInCommands implements CommandMap {

    private final StandInServer server;
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    StandInCommands(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ':' + name, command);
        for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        return known.putIfAbsent(name, command) == null;
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }

    /** False, with a message to the sender, when no command has that label. */
    boolean dispatch(CommandSender sender, String line) {
        String[] words = strip(line).split(" ");
        Command command = known.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        // Bukkit's map wraps a failing command in a CommandException; here it is logged and the
        // sender is told.
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException | LinkageError failed) {
            server.logger().log(Level.SEVERE, "Unhandled exception executing command '" + strip(line) + "'", failed);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
        return true;
    }

    /** A label alone completes to the labels it starts; after a space, the command completes its arguments. */
    List<String> complete(CommandSender sender, String line) {
        String[] words = strip(line).split(" ", -1);
        if (words.length == 1) {
            String start = words[0].toLowerCase(Locale.ROOT);
            return known.keySet().stream().filter(label -> label.startsWith(start)).sorted().toList();
        }
        Command command = known.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        List<String> offered = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return offered == null ? List.of() : offered;
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
