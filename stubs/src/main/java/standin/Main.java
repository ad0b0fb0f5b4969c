// Stand-in for the server's start and console: starts it in a folder, loads the plug-in jars given, reads lines from standard input.
//
// java -jar paper-standin.jar <server folder> [--papi] <plugin jars...>
//
// Each line is one of these verbs, or else a registered command run as the console ("/" optional; a
// line starting with "/" is always a command):
//   as <player> <command line>                      run a command as an online player
//   join <name>                                     a player joins (PlayerJoinEvent)
//   quit <name>                                     a player quits (PlayerQuitEvent)
//   stat <player> <STATISTIC>[:<MATERIAL|ENTITY>] <value>   set a statistic
//   look <player> <yaw> <pitch>                     turn the player's camera
//   op <player> / deop <player>                     make or unmake a server operator
//   perm <player> <node> true|false                 grant or deny a permission explicitly
//   ban <player> / pardon <player>                  edit the ban list
//   complete [as <player>] <partial line>           what tab completion offers (a trailing space counts)
//   papi <player> <text>                            fill in placeholders, as /papi parse does
//   displays                                        list the text displays in the world with their text
//   chunk <x> <z>                                   a chunk of the world loads (ChunkLoadEvent)
//   stop                                            disable the plug-ins and exit (so does the end of input)
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("Usage: java -jar paper-standin.jar <server folder> [--papi] <plugin jars...>");
            System.exit(2);
        }
        List<String> jars = new ArrayList<>(List.of(args).subList(1, args.length));
        boolean papi = jars.remove("--papi");
        StandInServer server = StandInServer.start(Path.of(args[0]), papi);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String jar : jars) {
            try {
                loaded.add(server.load(Path.of(jar)));
            } catch (RuntimeException | LinkageError failed) {
                server.logger().log(Level.SEVERE, "Couldn't load " + jar, failed);
            }
        }
        enableInOrder(server, loaded);
        server.logger().info("Done: type a command, or stop");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!run(server, line.stripLeading())) break;
            } catch (ArrayIndexOutOfBoundsException missing) {
                server.print("Something is missing from that line");
            } catch (RuntimeException failed) {
                server.print("Couldn't do that: " + failed.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Each plug-in after the plug-ins it depends or soft-depends on; one missing a dependency isn't enabled. */
    private static void enableInOrder(StandInServer server, List<JavaPlugin> loaded) {
        List<JavaPlugin> waiting = new ArrayList<>(loaded);
        while (!waiting.isEmpty()) {
            JavaPlugin next = waiting.stream().filter(plugin -> meta(plugin).depend().stream().noneMatch(name -> waits(waiting, name))
                    && meta(plugin).softdepend().stream().noneMatch(name -> waits(waiting, name)))
                .findFirst().orElse(waiting.getFirst());
            waiting.remove(next);
            List<String> missing = meta(next).depend().stream().filter(name -> !server.plugins().isPluginEnabled(name)).toList();
            if (missing.isEmpty()) server.enable(next);
            else server.logger().severe("Couldn't enable " + next.getName() + ": it needs " + String.join(", ", missing));
        }
    }

    private static StandInPlugins.Meta meta(JavaPlugin plugin) {
        return (StandInPlugins.Meta) plugin.getPluginMeta();
    }

    private static boolean waits(List<JavaPlugin> waiting, String name) {
        return waiting.stream().anyMatch(plugin -> plugin.getName().equals(name));
    }

    /** Runs one line; false on stop. */
    private static boolean run(StandInServer server, String line) {
        if (line.isBlank()) return true;
        if (line.startsWith("/")) {
            server.dispatch(server.console(), line);
            return true;
        }
        String[] words = line.strip().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> {
                return false;
            }
            case "as" -> server.dispatch(online(server, words[1]), rest(line, 2));
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(online(server, words[1]));
            case "stat" -> {
                StandInPlayer player = player(server, words[1]);
                String[] stat = words[2].toUpperCase(Locale.ROOT).split(":");
                Statistic statistic = Statistic.valueOf(stat[0]);
                int value = Integer.parseInt(words[3]);
                if (stat.length == 1) player.setStatistic(statistic, value);
                else if (statistic.getType() == Statistic.Type.ENTITY) player.setStatistic(statistic, EntityType.valueOf(stat[1]), value);
                else player.setStatistic(statistic, Material.valueOf(stat[1]), value);
                server.logger().info("Set " + player.getName() + "'s " + words[2] + " to " + value);
            }
            case "look" -> {
                player(server, words[1]).turn(Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                server.logger().info(words[1] + " looks at yaw " + words[2] + ", pitch " + words[3]);
            }
            case "op", "deop" -> {
                player(server, words[1]).setOp(words[0].equalsIgnoreCase("op"));
                server.logger().info((words[0].equalsIgnoreCase("op") ? "Made " : "Made no longer ") + words[1] + " a server operator");
            }
            case "perm" -> {
                player(server, words[1]).grant(words[2], Boolean.parseBoolean(words[3]));
                server.logger().info("Set " + words[2] + " to " + Boolean.parseBoolean(words[3]) + " for " + words[1]);
            }
            case "ban", "pardon" -> {
                server.ban(player(server, words[1]), words[0].equalsIgnoreCase("ban"));
                server.logger().info((words[0].equalsIgnoreCase("ban") ? "Banned " : "Unbanned ") + words[1]);
            }
            case "complete" -> {
                boolean asPlayer = words.length > 2 && words[1].equalsIgnoreCase("as");
                CommandSender sender = asPlayer ? online(server, words[2]) : server.console();
                List<String> offered = server.complete(sender, rest(line, asPlayer ? 3 : 1));
                server.print("Completions: " + (offered.isEmpty() ? "(none)" : String.join(", ", offered)));
            }
            case "papi" -> server.print(server.placeholders(online(server, words[1]), rest(line, 2)));
            case "displays" -> {
                for (Entity entity : server.world().entities()) {
                    if (!(entity instanceof StandInTextDisplay display)) continue;
                    Location at = display.getLocation();
                    String text = PlainTextComponentSerializer.plainText().serialize(display.text());
                    server.print("Text display at " + at.getX() + " " + at.getY() + " " + at.getZ() + ":\n  "
                        + text.replace("\n", "\n  "));
                }
            }
            case "chunk" -> server.chunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            default -> server.dispatch(server.console(), line);
        }
        return true;
    }

    /** A player seen before, online or not. */
    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException("No player called " + name + " has been here");
        return player;
    }

    private static StandInPlayer online(StandInServer server, String name) {
        StandInPlayer player = player(server, name);
        if (!player.isOnline()) throw new IllegalArgumentException(name + " isn't online");
        return player;
    }

    /** The line after its first words, as typed (trailing spaces kept). */
    private static String rest(String line, int words) {
        int at = 0;
        for (int word = 0; word < words; word++) {
            while (at < line.length() && Character.isWhitespace(line.charAt(at))) at++;
            while (at < line.length() && !Character.isWhitespace(line.charAt(at))) at++;
        }
        if (at >= line.length()) throw new IllegalArgumentException("Something is missing after " + line.strip());
        return line.substring(at + 1);
    }
}
