// Stand-in for Bukkit's org.bukkit.Bukkit: only what xStats and its framework call, answered by the stand-in server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jetbrains.annotations.Nullable;

import standin.StandInPlayer;
import standin.StandInServer;

public final class Bukkit {

    private static volatile StandInServer server;

    private Bukkit() {
    }

    /** Set by the stand-in server as it starts, and cleared as it stops. */
    public static void setServer(@Nullable StandInServer running) {
        // Any value replaces the current one, null included, whereas Bukkit's own setServer throws
        // UnsupportedOperationException when a server is already set.
        server = running;
    }

    private static StandInServer server() {
        StandInServer running = server;
        // With no server set, every method here throws IllegalStateException, where Bukkit's own
        // class fails with a NullPointerException instead.
        if (running == null) throw new IllegalStateException("No stand-in server is running");
        return running;
    }

    public static PluginManager getPluginManager() {
        return server().plugins();
    }

    public static ServicesManager getServicesManager() {
        return server().services();
    }

    public static CommandMap getCommandMap() {
        return server().commands();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().console();
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server().scheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server().scheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server().scheduler();
    }

    public static List<World> getWorlds() {
        return List.of(server().world());
    }

    public static @Nullable World getWorld(String name) {
        World world = server().world();
        return world.getName().equals(name) ? world : null;
    }

    /** The server folder, which holds usercache.json. */
    public static File getWorldContainer() {
        return server().folder().toFile();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().online();
    }

    public static @Nullable Player getPlayer(UUID id) {
        StandInPlayer player = server().player(id);
        return player != null && player.isOnline() ? player : null;
    }

    public static @Nullable Player getPlayerExact(String name) {
        StandInPlayer player = server().player(name);
        return player != null && player.isOnline() ? player : null;
    }

    /** Never null: a UUID the server hasn't seen gives a player with no name. */
    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().offline(id);
    }

    public static @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server().player(name);
    }

    public static Set<OfflinePlayer> getBannedPlayers() {
        return server().banned();
    }

    public static PlayerProfile createProfile(@Nullable UUID id, @Nullable String name) {
        return server().profile(id, name);
    }
}
