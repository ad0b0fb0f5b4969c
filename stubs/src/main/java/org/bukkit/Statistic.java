// Stand-in for Bukkit's org.bukkit.Statistic: the statistics xStats' default config and stat names reach.
package org.bukkit;

import java.util.Locale;

/**
 * Holds only some of Bukkit's statistics, so Statistic.valueOf on one left out, such as
 * DAMAGE_TAKEN or SLEEP_IN_BED, throws IllegalArgumentException here, though Bukkit has that
 * constant.
 */
public enum Statistic implements Keyed {
    // Typed: the key is the category's name in a statistics file.
    MINE_BLOCK(Type.BLOCK, "mined"), CRAFT_ITEM(Type.ITEM, "crafted"), USE_ITEM(Type.ITEM, "used"),
    BREAK_ITEM(Type.ITEM, "broken"), PICKUP(Type.ITEM, "picked_up"), DROP(Type.ITEM, "dropped"),
    KILL_ENTITY(Type.ENTITY, "killed"), ENTITY_KILLED_BY(Type.ENTITY, "killed_by"),
    // Untyped, named as in a statistics file.
    PLAYER_KILLS, DEATHS, MOB_KILLS, JUMP, FISH_CAUGHT, DAMAGE_DEALT, ANIMALS_BRED, TRADED_WITH_VILLAGER, RAID_WIN,
    LEAVE_GAME, TOTAL_WORLD_TIME, SNEAK_TIME, TIME_SINCE_DEATH, TIME_SINCE_REST,
    WALK_ONE_CM, SPRINT_ONE_CM, CROUCH_ONE_CM, SWIM_ONE_CM, WALK_ON_WATER_ONE_CM, WALK_UNDER_WATER_ONE_CM,
    CLIMB_ONE_CM, FLY_ONE_CM, AVIATE_ONE_CM, HORSE_ONE_CM, BOAT_ONE_CM, MINECART_ONE_CM, PIG_ONE_CM,
    STRIDER_ONE_CM, HAPPY_GHAST_ONE_CM, NAUTILUS_ONE_CM,
    // Untyped, whose file name differs from the constant's.
    ARMOR_CLEANED("clean_armor"), BANNER_CLEANED("clean_banner"), BEACON_INTERACTION("interact_with_beacon"),
    BREWINGSTAND_INTERACTION("interact_with_brewingstand"), CAKE_SLICES_EATEN("eat_cake_slice"),
    CAULDRON_FILLED("fill_cauldron"), CAULDRON_USED("use_cauldron"), CHEST_OPENED("open_chest"),
    CRAFTING_TABLE_INTERACTION("interact_with_crafting_table"), DISPENSER_INSPECTED("inspect_dispenser"),
    DROPPER_INSPECTED("inspect_dropper"), DROP_COUNT("drop"), ENDERCHEST_OPENED("open_enderchest"),
    FLOWER_POTTED("pot_flower"), FURNACE_INTERACTION("interact_with_furnace"), HOPPER_INSPECTED("inspect_hopper"),
    ITEM_ENCHANTED("enchant_item"), NOTEBLOCK_PLAYED("play_noteblock"), NOTEBLOCK_TUNED("tune_noteblock"),
    PLAY_ONE_MINUTE("play_time"), RECORD_PLAYED("play_record"), SHULKER_BOX_OPENED("open_shulker_box"),
    TRAPPED_CHEST_TRIGGERED("trigger_trapped_chest");

    public enum Type {
        UNTYPED, ITEM, BLOCK, ENTITY
    }

    private final Type type;
    private final String key;

    Statistic() {
        this(Type.UNTYPED, null);
    }

    Statistic(String key) {
        this(Type.UNTYPED, key);
    }

    Statistic(Type type, String key) {
        this.type = type;
        this.key = key;
    }

    public Type getType() {
        return type;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key != null ? key : name().toLowerCase(Locale.ROOT));
    }
}
