// Stand-in for Bukkit's org.bukkit.Material: a few dozen blocks and items, with what xStats calls.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // Blocks that are items too.
    STONE(true, true), GRANITE(true, true), DIORITE(true, true), ANDESITE(true, true), DEEPSLATE(true, true),
    GRASS_BLOCK(true, true), DIRT(true, true), COBBLESTONE(true, true), SAND(true, true), GRAVEL(true, true),
    OAK_LOG(true, true), OAK_PLANKS(true, true), OAK_LEAVES(true, true), COAL_ORE(true, true), IRON_ORE(true, true),
    GOLD_ORE(true, true), DIAMOND_ORE(true, true), NETHERRACK(true, true), OBSIDIAN(true, true), GLASS(true, true),
    TORCH(true, true), CHEST(true, true), CRAFTING_TABLE(true, true), FURNACE(true, true),
    // Blocks only.
    WATER(true, false), LAVA(true, false), FIRE(true, false),
    // Items only.
    STONE_PICKAXE(false, true), IRON_PICKAXE(false, true), DIAMOND_PICKAXE(false, true), DIAMOND_SWORD(false, true),
    BOW(false, true), ARROW(false, true), FISHING_ROD(false, true), BREAD(false, true), COOKED_BEEF(false, true),
    COAL(false, true), IRON_INGOT(false, true), DIAMOND(false, true), STICK(false, true),
    // Kept only for old plug-ins.
    LEGACY_STONE(true, true);

    private final boolean block;
    private final boolean item;

    Material(boolean block, boolean item) {
        this.block = block;
        this.item = item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    @Deprecated
    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    @Override
    public NamespacedKey getKey() {
        // LEGACY_STONE gets minecraft:legacy_stone here, while Bukkit's Material throws
        // IllegalArgumentException when asked for a legacy material's key.
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
