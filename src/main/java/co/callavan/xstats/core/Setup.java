package co.callavan.xstats.core;

import co.callavan.xstats.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/**
 * What one run of {@link XenaPlugin#setup} declares. The plug-in compares it with the setup before:
 * see {@link XenaPlugin}.
 */
public final class Setup {

    private final Map<String, Supplier<? extends Module>> modules = new LinkedHashMap<>();
    private final List<CommandSpec> commands = new ArrayList<>();
    private final List<CommandSpec> subcommands = new ArrayList<>();
    private final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();

    Setup() {
    }

    /**
     * A module under a key. The factory is only called when no module runs under that key yet, so
     * a key should change whenever the module has to be built again.
     */
    public void module(String key, Supplier<? extends Module> factory) {
        modules.put(key, factory);
    }

    /** A command of its own, such as {@code /stats}. */
    public void command(CommandSpec spec) {
        commands.add(spec);
    }

    /** A subcommand of the plug-in's root command, such as {@code /xstats status}. */
    public void subcommand(CommandSpec spec) {
        subcommands.add(spec);
    }

    /** A permission node and who has it when nobody was given or denied it. */
    public void permission(String node, PermissionDefault def) {
        permissions.put(node, def);
    }

    Map<String, Supplier<? extends Module>> modules() {
        return modules;
    }

    List<CommandSpec> commands() {
        return commands;
    }

    List<CommandSpec> subcommands() {
        return subcommands;
    }

    Map<String, PermissionDefault> permissions() {
        return permissions;
    }
}
