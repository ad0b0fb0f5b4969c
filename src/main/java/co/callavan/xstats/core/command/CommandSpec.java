package co.callavan.xstats.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;

/**
 * A command as a plug-in declares it: its names, permission (blank: everyone may), the default of
 * that permission (null: left to others), usage, completer and executor.
 */
public record CommandSpec(String name, List<String> aliases, String permission,
        PermissionDefault permissionDefault, String description, String usage,
        Completer completer, Executor executor) {

    /** A command everyone may use until it's given a permission. */
    public static Builder named(String name) {
        return new Builder(name, List.of(), "");
    }

    /** A command with the aliases and permission its config entry gives. */
    public static Builder named(String name, Toggle toggle) {
        return new Builder(name, toggle.aliases(), toggle.permission().strip());
    }

    /** Whether {@code sender} may use it. */
    public boolean allows(CommandSender sender) {
        return permission.isBlank() || sender.hasPermission(permission);
    }

    public static final class Builder {
        private final String name;
        private final List<String> aliases;
        private String permission;
        private PermissionDefault permissionDefault;
        private String description = "";
        private String usage;
        private Completer completer = Completer.NONE;

        private Builder(String name, List<String> aliases, String permission) {
            this.name = name;
            this.aliases = aliases;
            this.permission = permission;
            this.usage = "/" + name;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        /** Registers the command's permission with this default, when it has one. */
        public Builder permissionDefault(PermissionDefault permissionDefault) {
            this.permissionDefault = permissionDefault;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder usage(String usage) {
            this.usage = usage;
            return this;
        }

        public Builder completes(Completer completer) {
            this.completer = completer;
            return this;
        }

        public CommandSpec executes(Executor executor) {
            return new CommandSpec(name, aliases, permission, permissionDefault, description, usage,
                    completer, executor);
        }
    }
}
