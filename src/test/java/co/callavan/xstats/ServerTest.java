package co.callavan.xstats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterAll;

import standin.StandInConsole;
import standin.StandInPlayer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs xStats in the stand-in server as the server runs its jar: plugin.yml read from
 * target/classes, enabled, driven by players, the console and commands.
 */
abstract class ServerTest {
    static StandInServer server;
    static XStats xstats;

    /** A fresh server in a new folder, with the given YAML written to config.yml first. */
    static void start(String config) throws IOException {
        start(Files.createTempDirectory("xstats"), config);
    }

    /** The same in a given server folder, such as the last one, for a restart. */
    static void start(Path folder, String config) throws IOException {
        server = StandInServer.start(folder, true);
        write(folder, config);
        xstats = (XStats) server.load(Path.of("target/classes"));
        server.enable(xstats);
        await(() -> xstats.engine() != null && xstats.engine().ready());
    }

    /** Writes config.yml as start does and applies it with /xstats reload; gives the replies. */
    static List<String> reload(String config) throws IOException {
        write(server.folder(), config);
        return run(console(), "xstats reload", "Reloaded config.yml.");
    }

    private static void write(Path folder, String config) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins/xStats"));
        // No test asks the internet for a newer version unless it says where to ask.
        Files.writeString(data.resolve("config.yml"), config.contains("update-checker:") ? config
                : config + "\nupdate-checker:\n  enabled: false\n");
    }

    @AfterAll
    static void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    static StandInConsole console() {
        return server.console();
    }

    static void await(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) fail("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a command and waits for a reply holding the text; gives every reply from this run. */
    static List<String> run(CommandSender sender, String line, String expected) {
        int before = messages(sender).size();
        server.dispatch(sender, line);
        await(() -> messages(sender).stream().skip(before).anyMatch(m -> m.contains(expected)));
        List<String> all = messages(sender);
        return all.subList(before, all.size());
    }

    static List<String> messages(CommandSender sender) {
        return sender instanceof StandInPlayer player ? player.messages() : console().messages();
    }

    /** A save now, through /xstats save. */
    static void save() {
        run(console(), "xstats save", "Saved");
    }
}
