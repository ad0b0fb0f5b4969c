package co.callavan.xstats.example;

import co.callavan.xstats.api.CustomStat;
import co.callavan.xstats.api.Period;
import co.callavan.xstats.api.ProfileLine;
import co.callavan.xstats.api.StatInfo;
import co.callavan.xstats.api.StatUnit;
import co.callavan.xstats.api.XStatsApi;
import co.callavan.xstats.api.event.LeaderboardChangeEvent;
import co.callavan.xstats.api.event.StatsSavedEvent;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * An example of the caller's side of xStats' API: two stats counted on join, a profile section,
 * the two events logged, and a console command that prints what the read calls answer.
 */
public final class ExamplePlugin extends JavaPlugin implements Listener {

    private XStatsApi api;
    /** Counted up by one on every join. */
    private CustomStat joins;
    /** Set to how many players were online at the player's last join. */
    private CustomStat crowd;

    @Override
    public void onEnable() {
        // depend: [xStats] enables xStats first, so get() finds the service.
        api = XStatsApi.get();
        joins = api.registerStat(this, "joins", "Joins", StatUnit.COUNT);
        // The last argument makes it a latest-value stat, taken as set rather than counted up.
        crowd = api.registerStat(this, "crowd", "Online at last join", StatUnit.COUNT, true);
        api.registerProfileSection(this, "example", "Example", (player, privateProfile) -> List.of(
                new ProfileLine("Joins", String.valueOf(api.getStat(player, joins.id(), Period.ALL))),
                new ProfileLine("Online at last join", String.valueOf(api.getStat(player, crowd.id(), Period.ALL)))));
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getCommandMap().register("xstatsexample", new Command("xstatsexample",
                "Prints what xStats' API answers for a player and a stat.",
                "/xstatsexample <player> <stat>", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                show(sender, args);
                return true;
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID player = event.getPlayer().getUniqueId();
        joins.increment(player, 1);
        crowd.set(player, Bukkit.getOnlinePlayers().size());
    }

    /** Fired off the main thread after every save. */
    @EventHandler
    public void onSaved(StatsSavedEvent event) {
        getLogger().info("StatsSavedEvent: " + event.getPlayers() + " players in " + event.getMillis() + " ms");
    }

    /** Fired off the main thread when a board gets a new leader. */
    @EventHandler
    public void onLeader(LeaderboardChangeEvent event) {
        getLogger().info("LeaderboardChangeEvent: " + event.getStat() + " " + event.getPeriod().id()
                + " now led by " + event.getLeaderName() + " (" + event.getLeader() + ") with "
                + event.getValue() + ", before " + event.getPrevious());
    }

    /** The command: each read call for one player and one stat, a line each. */
    private void show(CommandSender sender, String[] args) {
        // Unregistered, so only ops and the console have it.
        if (!sender.hasPermission("xstatsexample.command")) {
            say(sender, "You may not use this.");
            return;
        }
        if (args.length != 2) {
            say(sender, "Usage: /xstatsexample <player> <stat>");
            return;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(args[0]);
        if (target == null) {
            say(sender, args[0] + " has never joined.");
            return;
        }
        UUID player = target.getUniqueId();
        String stat = args[1];
        say(sender, "getStats: " + String.join(", ", api.getStats().stream().map(StatInfo::id).toList()));
        for (Period period : Period.values()) {
            say(sender, "getStat " + period.id() + ": " + api.getStat(player, stat, period)
                    + ", getRank: " + api.getRank(player, stat, period));
        }
        api.getTop(stat, Period.ALL, 3).forEach(entry -> say(sender, "getTop all #" + entry.rank()
                + ": " + entry.name() + " " + entry.value()));
        say(sender, "isPrivate: " + api.isPrivate(player));
        // xStats completes the future at once, but a caller shouldn't count on that.
        api.getProfile(player).thenAccept(profile -> say(sender, profile
                .map(p -> "getProfile: " + p.name() + ", first join " + p.firstJoin() + ", last seen "
                        + p.lastSeen() + ", hidden " + p.hidden() + ", all-time " + p.values().get(Period.ALL))
                .orElse("getProfile: nothing stored")));
    }

    private static void say(CommandSender sender, String text) {
        sender.sendMessage(Component.text(text));
    }
}
