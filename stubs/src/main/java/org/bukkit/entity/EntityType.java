// Stand-in for Bukkit's org.bukkit.entity.EntityType: a few mobs and things, with what xStats calls.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), SPIDER(true), ENDERMAN(true), COW(true), PIG(true),
    SHEEP(true), CHICKEN(true), VILLAGER(true), WOLF(true),
    ITEM(false), ARROW(false), TEXT_DISPLAY(false), UNKNOWN(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    public NamespacedKey getKey() {
        // UNKNOWN gets minecraft:unknown here, while Bukkit's EntityType throws for UNKNOWN.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
