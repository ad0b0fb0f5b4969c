// Stand-in for Bukkit's org.bukkit.permissions.Permissible: only what xStats calls.
package org.bukkit.permissions;

public interface Permissible {
    /** An explicit grant wins; else the registered permission's default against isOp(); else true only for ops. */
    boolean hasPermission(String name);

    boolean isOp();
}
