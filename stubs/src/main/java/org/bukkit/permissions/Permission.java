// Stand-in for Bukkit's org.bukkit.permissions.Permission: only what xStats calls.
package org.bukkit.permissions;

import java.util.Locale;

public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        // Bukkit's Permission keeps the name's case; this lowercases it.
        this.name = name.toLowerCase(Locale.ROOT);
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
