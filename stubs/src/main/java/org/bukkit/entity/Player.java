// Stand-in for Bukkit's org.bukkit.entity.Player: only what xStats calls.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    long getFirstPlayed();

    /** Each throws IllegalArgumentException when the statistic's type doesn't fit the arguments. */
    int getStatistic(Statistic statistic);

    int getStatistic(Statistic statistic, Material material);

    int getStatistic(Statistic statistic, EntityType type);
}
