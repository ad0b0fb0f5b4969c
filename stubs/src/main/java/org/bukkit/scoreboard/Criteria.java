// Stand-in for Bukkit's org.bukkit.scoreboard.Criteria: the statistic criteria's names.
package org.bukkit.scoreboard;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;

public interface Criteria {
    String getName();

    /**
     * Bukkit's version checks that the statistic is untyped; this one makes no such check.
     */
    static Criteria statistic(Statistic statistic) {
        return () -> "minecraft.custom:minecraft." + statistic.getKey().getKey();
    }

    static Criteria statistic(Statistic statistic, Material material) {
        return typed(statistic, material);
    }

    static Criteria statistic(Statistic statistic, EntityType type) {
        return typed(statistic, type);
    }

    private static Criteria typed(Statistic statistic, Keyed of) {
        return () -> "minecraft." + statistic.getKey().getKey() + ":minecraft." + of.getKey().getKey();
    }
}
