// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: only what xStats and its framework call.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    /** Called once by the stand-in server's loader, before onLoad. */
    public final void init(PluginMeta meta, File dataFolder, Logger logger) {
        if (this.meta != null) throw new IllegalStateException(meta.getName() + " is set up already");
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Set by the stand-in server: true from just before onEnable until onDisable returns. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return meta == null ? getClass().getName() : meta.getName() + " v" + meta.getVersion();
    }
}
