package co.callavan.xstats.core;

import co.callavan.xstats.core.command.CommandFailure;
import co.callavan.xstats.core.command.CommandSpec;
import co.callavan.xstats.core.command.Invocation;
import co.callavan.xstats.core.command.Subcommands;
import co.callavan.xstats.core.config.ConfigSpec;
import co.callavan.xstats.core.task.Tasks;
import co.callavan.xstats.core.text.Message;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A plug-in built from its config: on enable and on every {@code /<name> reload} it reads
 * config.yml and runs {@link #setup}, then brings the modules, commands and permissions in line
 * with what the setup declared.
 *
 * <p>A module keeps running while its key is declared again; a new key's module is built and
 * enabled, and a module whose key is gone is disabled. Commands are registered afresh each time,
 * so a command turned off in config goes away and its aliases follow the config. Permissions are
 * removed and added again only where a node or its default changed.</p>
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

    private static final Message RELOADED = Message.of("<prefix><success>Reloaded</success> config.yml.");
    private static final Message FAILED = Message.of("<prefix><error>That went wrong; the console says why.");

    /** In the order they were enabled. */
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final List<Command> commands = new ArrayList<>();
    /** The permissions this plug-in added, with the defaults it gave them. */
    private Map<String, PermissionDefault> permissions = new HashMap<>();
    private volatile C config;
    private Tasks tasks;

    @Override
    public final void onEnable() {
        tasks = new Tasks(this);
        configure();
        checkForUpdate(config.updateChecker());
    }

    @Override
    public final void onDisable() {
        applyModules(Map.of());
        shutdown();
        unregisterCommands();
        applyPermissions(Map.of());
    }

    /** The config read last, on enable or reload. */
    public C config() {
        return config;
    }

    public Tasks tasks() {
        return tasks;
    }

    /** The staff permission: the root command and its subcommands need it. */
    public String adminPermission() {
        return getName().toLowerCase(Locale.ROOT) + ".staff";
    }

    protected abstract ConfigSpec<C> configSpec();

    /** The plug-in's bStats id; 0 means no metrics. This build sends none whatever it is. */
    protected int bStatsId() {
        return 0;
    }

    /** Declares the modules, commands and permissions for {@code config}; runs on every reload. */
    protected abstract void setup(Setup setup, C config);

    /** Runs on disable, after every module is disabled. */
    protected void shutdown() {
    }

    /** Reads config.yml, applies its theme and runs the setup. */
    private void configure() {
        C config = configSpec().load(getDataFolder().toPath().resolve("config.yml"), getLogger());
        this.config = config;
        Message.theme(config.theme());
        Setup setup = new Setup();
        setup(setup, config);
        applyModules(setup.modules());
        String root = getName().toLowerCase(Locale.ROOT);
        List<CommandSpec> specs = new ArrayList<>(setup.commands());
        List<CommandSpec> subcommands = new ArrayList<>(setup.subcommands());
        subcommands.add(CommandSpec.named("reload").permission(adminPermission())
                .usage("/" + root + " reload").executes(this::reload));
        specs.add(CommandSpec.named(root).permission(adminPermission())
                .description(getName() + "'s staff commands.")
                .usage("/" + root + " " + Subcommands.names(subcommands))
                .completes(Subcommands.completer(subcommands))
                .executes(Subcommands.executor(subcommands)));
        unregisterCommands();
        Map<String, PermissionDefault> wanted = new LinkedHashMap<>();
        for (CommandSpec spec : specs) {
            Command command = new SpecCommand(spec);
            Bukkit.getCommandMap().register(root, command);
            commands.add(command);
            if (!spec.permission().isBlank() && spec.permissionDefault() != null) {
                wanted.put(spec.permission(), spec.permissionDefault());
            }
        }
        wanted.putAll(setup.permissions());
        applyPermissions(wanted);
    }

    /**
     * Disables the modules whose keys are gone, the last enabled first, then builds and enables
     * the new keys' modules.
     */
    private void applyModules(Map<String, Supplier<? extends Module>> wanted) {
        // Gone ones go first, so a new module can take what an old one held, such as a port.
        for (String key : modules.keySet().stream().filter(key -> !wanted.containsKey(key)).toList().reversed()) {
            try {
                modules.remove(key).disable();
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "Couldn't stop " + key, ex);
            }
        }
        wanted.forEach((key, factory) -> {
            if (modules.containsKey(key)) return;
            try {
                Module module = factory.get();
                module.enable();
                modules.put(key, module);
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "Couldn't start " + key, ex);
            }
        });
    }

    /** Removes the permissions no longer wanted or whose default changed, and adds the new ones. */
    private void applyPermissions(Map<String, PermissionDefault> wanted) {
        PluginManager manager = Bukkit.getPluginManager();
        Map<String, PermissionDefault> kept = new HashMap<>();
        permissions.forEach((node, def) -> {
            if (wanted.get(node) == def) kept.put(node, def);
            else manager.removePermission(node);
        });
        wanted.forEach((node, def) -> {
            // A node another plug-in registered is left to it.
            if (!kept.containsKey(node) && manager.getPermission(node) == null) {
                manager.addPermission(new Permission(node, def));
                kept.put(node, def);
            }
        });
        permissions = kept;
    }

    private void unregisterCommands() {
        // Every label of a command, aliases and prefixed ones too, maps to the same object.
        Bukkit.getCommandMap().getKnownCommands().values().removeIf(commands::contains);
        commands.clear();
    }

    private void reload(Invocation invocation) {
        configure();
        RELOADED.send(invocation.sender());
    }

    /** Asks the settings' url for the newest version, off the server's threads. */
    private void checkForUpdate(UpdateCheckerSettings settings) {
        if (!settings.enabled() || settings.url().isBlank()) return;
        String current = getPluginMeta().getVersion();
        tasks.async(() -> {
            try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
                HttpRequest request = HttpRequest.newBuilder(URI.create(settings.url().strip()))
                        .timeout(Duration.ofSeconds(5)).build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                String latest = response.body().strip();
                if (newer(latest, current)) {
                    getLogger().info(getName() + " " + latest + " is out; this server runs " + current + ".");
                }
            } catch (Exception ex) {
                getLogger().info("Couldn't check for a new version: " + ex);
            }
        });
    }

    /** Whether dotted version {@code latest} is above {@code current}; "1.2" is the same as "1.2.0". */
    static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Long.compare(number(a, i), number(b, i));
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    /** The leading digits of part {@code i}, so "0-SNAPSHOT" reads as 0; a missing part is 0. */
    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** A declared command as the server sees it. */
    private final class SpecCommand extends Command {
        private final CommandSpec spec;

        SpecCommand(CommandSpec spec) {
            super(spec.name(), spec.description(), spec.usage(), spec.aliases());
            this.spec = spec;
            if (!spec.permission().isBlank()) setPermission(spec.permission());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            try {
                Invocation invocation = new Invocation(sender, args, spec.usage(), config().errorMessages());
                invocation.require(spec.permission());
                spec.executor().execute(invocation);
            } catch (CommandFailure failure) {
                failure.message().send(sender, failure.placeholders());
            } catch (RuntimeException ex) {
                getLogger().log(Level.SEVERE, "/" + label + " " + String.join(" ", args) + " failed", ex);
                FAILED.send(sender);
            }
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return spec.allows(sender) ? spec.completer().complete(sender, args) : List.of();
        }
    }
}
