package co.callavan.xstats.stat;

import co.callavan.xstats.api.StatUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;

public final class Vanilla {

    /**
     * The groups of Minecraft's stats. The key is the group's name in a
     * statistics file after "minecraft:"; plain untyped stats are CUSTOM.
     */
    public enum Category {
        /**
         * CUSTOM has no single Statistic; each custom stat is looked up by name in statistic().
         */
        CUSTOM("custom", null, Of.NONE),
        MINED("mined", Statistic.MINE_BLOCK, Of.BLOCK),
        CRAFTED("crafted", Statistic.CRAFT_ITEM, Of.ITEM),
        USED("used", Statistic.USE_ITEM, Of.ITEM),
        BROKEN("broken", Statistic.BREAK_ITEM, Of.ITEM),
        PICKED_UP("picked_up", Statistic.PICKUP, Of.ITEM),
        DROPPED("dropped", Statistic.DROP, Of.ITEM),
        KILLED("killed", Statistic.KILL_ENTITY, Of.ENTITY),
        KILLED_BY("killed_by", Statistic.ENTITY_KILLED_BY, Of.ENTITY);

        enum Of {
            NONE, BLOCK, ITEM, ENTITY
        }

        final String key;
        final Statistic statistic;

        final Of of;

        Category(String key, Statistic statistic, Of of) {
            this.key = key;
            this.statistic = statistic;
            this.of = of;
        }

        public String key() {
            return key;
        }

        static Category byKey(String key) {
            // Returns null for an unknown key. "custom" gives CUSTOM, which term() rejects after a
            // colon.
            for (Category category : values()) if (category.key.equals(key)) return category;
            return null;
        }
    }

    /**
     * A stat's address: a category and a name inside it. A plain custom
     * stat has the CUSTOM category and is written by its name alone.
     */
    public record Term(Category category, String name) {

        /**
         * term() rejects "*" without a category, so only typed categories can hold a wildcard.
         */
        public boolean all() {
            return name.equals("*");
        }

        /** The stat as other places write or record it. */
        @Override
        public String toString() {
            // This form is what term() parses, so term(t.toString()) gives back an equal Term.
            return category == Category.CUSTOM ? name : category.key + ':' + name;
        }
    }

    private Vanilla() {
    }

    /**
     * The term the players wrote: "play_time", "mined:sand" or
     * "killed:zombie" - with the stat's name inside the category always
     * the stats file's name, and "*" for any.
     */
    public static Term term(String value) {
        // Stripping comes after trimming and lowercasing and before the colon search, so
        // "Minecraft:play_time" and "minecraft:mined:sand" lose the namespace first. Otherwise the
        // namespace's colon would be taken as the category split.
        String trimmed = strip(value.strip().toLowerCase(Locale.ROOT));
        int colon = trimmed.indexOf(':');
        if (colon < 0) {
            // The old spelling "play_one_minute" becomes "play_time", so both give the same Term
            // and toString writes the new name.
            String key = OLD_KEYS.getOrDefault(trimmed, trimmed);
            // sleep_in_straw_bed is let through though no Bukkit stat matches it. Its Reader is
            // then unavailable and reads 0, so only fromFile can give it a value.
            if (statistic(key) == null && !key.equals("sleep_in_straw_bed"))
                throw new IllegalArgumentException("\"" + value.strip() + "\" isn't one of Minecraft's stats");
            return new Term(Category.CUSTOM, key);
        }
        Category category = Category.byKey(trimmed.substring(0, colon));
        String name = strip(trimmed.substring(colon + 1));
        if (category == null || category == Category.CUSTOM)
            throw new IllegalArgumentException(
                "\"" + value.strip() + "\": the part before : must be mined, crafted, used, broken, picked_up, dropped, killed or killed_by");
        // Only the name's shape is checked here. Whether such a block, item or mob exists is
        // settled later by reader().
        if (!name.equals("*") && !name.matches("[a-z0-9_./]+"))
            throw new IllegalArgumentException("\"" + value.strip() + "\" isn't a block, item or mob name");
        return new Term(category, name);
    }

    private static String strip(String name) {
        return name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
    }

    public static StatUnit unit(Term term) {
        if (term.category() != Category.CUSTOM) return StatUnit.COUNT;
        String name = term.name();
        // Tick stats are tested before the name patterns. Distance stats stay in centimetres,
        // since stored() converts only ticks.
        if (TICKS.contains(name)) return StatUnit.TIME;
        if (name.endsWith("_one_cm")) return StatUnit.DISTANCE;
        if (name.startsWith("damage_")) return StatUnit.DAMAGE;
        return StatUnit.COUNT;
    }

    /**
     * A stat by its name as it is written in statistics files
     * ("play_time") - translated to the enum's name when it was
     * renamed. Null when Minecraft hasn't got that stat. Only plain
     * untyped stats count - the typed ones are totalled per material and
     * entity instead.
     */
    static Statistic statistic(String name) {
        // Names not in RENAMED are simply uppercased: "jump" looks up JUMP, while "play_time"
        // looks up PLAY_ONE_MINUTE.
        String enumName = RENAMED.getOrDefault(name, name.toUpperCase(Locale.ROOT));
        try {
            Statistic statistic = Statistic.valueOf(enumName);
            // Typed stats give null, so a bare "mine_block" isn't taken as a custom stat.
            return statistic.getType() == Statistic.Type.UNTYPED ? statistic : null;
        } catch (IllegalArgumentException notAStat) {
            return null;
        }
    }

    static long stored(Term term, long raw) {
        // Integer division truncates the seconds: 1,250 ticks give 62, not 62.5. It runs once on
        // the sum, so a total is truncated only once.
        return term.category() == Category.CUSTOM && TICKS.contains(term.name()) ? raw / 20 : raw;
    }

    public static final class Reader {

        private final Term term;
        private final Statistic statistic;
        private final Material[] materials;
        private final EntityType[] entities;

        private Reader(Term term, Statistic statistic, Material[] materials, EntityType[] entities) {
            this.term = term;
            this.statistic = statistic;
            this.materials = materials;
            this.entities = entities;
        }

        public boolean available() {
            return statistic != null;
        }

        /**
         * The stat right now - each typed stat summed across its
         * materials or entities, a wildcard across every block, item or
         * living mob Minecraft knows.
         */
        public long read(Player player) {
            if (statistic == null) return 0;
            long raw = 0;
            // Only NONE reads the untyped stat. The materials and entities arrays are null for
            // CUSTOM and are not touched then.
            switch (term.category().of) {
                case NONE -> raw = player.getStatistic(statistic);
                case BLOCK, ITEM -> {
                    for (Material material : materials) raw += player.getStatistic(statistic, material);
                }
                case ENTITY -> {
                    for (EntityType type : entities) raw += player.getStatistic(statistic, type);
                }
            }
            return stored(term, raw);
        }
    }

    public static Reader reader(Term term) {
        Category category = term.category();
        if (category == Category.CUSTOM)
            return new Reader(term, statistic(term.name()), null, null);
        switch (category.of) {
            // CUSTOM, the only NONE category, returns above, so this case is never reached.
            case NONE -> throw new IllegalStateException();
            case BLOCK, ITEM -> {
                List<Material> matches = new ArrayList<>();
                for (Material material : Material.values()) {
                    // Legacy constants are passed over before their key is asked for. Only current
                    // materials are matched by key or summed by a wildcard.
                    if (material.isLegacy()) continue;
                    // One material can be both a block and an item. MINED looks at blocks only,
                    // the other material categories at items only.
                    boolean ofKind = category.of == Category.Of.BLOCK ? material.isBlock() : material.isItem();
                    if (ofKind && (term.all() || material.getKey().getKey().equals(term.name())))
                        matches.add(material);
                }
                // A name that matches nothing leaves the statistic null rather than throwing, so
                // the Reader is unavailable and reads 0.
                return new Reader(term, matches.isEmpty() ? null : category.statistic, matches.toArray(Material[]::new), null);
            }
            case ENTITY -> {
                List<EntityType> matches = new ArrayList<>();
                for (EntityType type : EntityType.values()) {
                    //noinspection deprecation
                    if (type == EntityType.UNKNOWN || !type.isAlive()) continue;
                    if (term.all() || type.getKey().getKey().equals(term.name())) matches.add(type);
                }
                return new Reader(term, matches.isEmpty() ? null : category.statistic, null, matches.toArray(EntityType[]::new));
            }
        }
        // Every Of value returns or throws in the switch. This line is reached only if an Of
        // constant gets no case.
        throw new IllegalStateException();
    }

    /**
     * Checks the names this class translates against Bukkit's own
     * criteria names: each untyped stat, and each category's key.
     * Anything that disagrees is reported, together with what it should
     * be instead.
     */
    public static List<String> verify() {
        List<String> differences = new ArrayList<>();
        for (Statistic statistic : Statistic.values()) {
            if (statistic.getType() != Statistic.Type.UNTYPED) continue;
            String key = Criteria.statistic(statistic).getName();
            String prefix = "minecraft.custom:minecraft.";
            if (!key.startsWith(prefix)) {
                differences.add(statistic + " is " + key);
                continue;
            }
            String name = key.substring(prefix.length());
            // The criteria name gives the file name, e.g. PLAY_ONE_MINUTE gives "play_time".
            // statistic("play_time") must lead back to PLAY_ONE_MINUTE, or RENAMED lacks an entry.
            if (statistic(name) != statistic) differences.add(name + " should be " + statistic);
        }
        for (Category category : Category.values()) {
            if (category == Category.CUSTOM) continue;
            // One sample per category is enough: the expected form is e.g.
            // "minecraft.mined:minecraft.stone".
            String key = category.of == Category.Of.ENTITY
                ? Criteria.statistic(category.statistic, EntityType.ZOMBIE).getName()
                : Criteria.statistic(category.statistic, category.of == Category.Of.BLOCK ? Material.STONE : Material.STONE_PICKAXE).getName();
            String name = category.of == Category.Of.ENTITY ? "zombie"
                : category.of == Category.Of.BLOCK ? "stone" : "stone_pickaxe";
            if (!key.equals("minecraft." + category.key + ":minecraft." + name))
                differences.add(category.key + " is " + key);
        }
        return differences;
    }

    /** How many untyped stats there are to choose from. */
    public static int untyped() {
        int count = 0;
        for (Statistic candidate : Statistic.values())
            if (candidate.getType() == Statistic.Type.UNTYPED) count++;
        return count;
    }

    /**
     * A stat read from a statistics file's contents - the
     * "minecraft:" category's map of stat names to counts. Stats counted
     * in ticks are turned to seconds, as on a live player.
     */
    public static long fromFile(Term term, Map<String, Map<String, Long>> statistics) {
        // The top-level keys carry the namespace, e.g. "minecraft:custom" or "minecraft:mined". A
        // missing category reads 0.
        Map<String, Long> category = statistics.get("minecraft:" + term.category().key);
        if (category == null) return 0;
        long raw = 0;
        // The wildcard adds every entry of the category as the file has it, with no filtering by
        // block, item or mob.
        if (term.all()) {
            for (long value : category.values()) raw += value;
        } else {
            for (Map.Entry<String, Long> entry : category.entrySet()) {
                String part = strip(entry.getKey());
                // A file still using "play_one_minute" counts toward play_time. If a file holds
                // both spellings, the two entries add up.
                if (term.category() == Category.CUSTOM) part = OLD_KEYS.getOrDefault(part, part);
                if (part.equals(term.name())) raw += entry.getValue();
            }
        }
        return stored(term, raw);
    }

    /**
     * Stat names whose Bukkit enum name isn't simply the name uppercased.
     * {@link #verify} checks them against Bukkit.
     */
    static final Map<String, String> RENAMED = Map.ofEntries(
        Map.entry("clean_armor", "ARMOR_CLEANED"),
        Map.entry("clean_banner", "BANNER_CLEANED"),
        Map.entry("interact_with_beacon", "BEACON_INTERACTION"),
        Map.entry("interact_with_brewingstand", "BREWINGSTAND_INTERACTION"),
        Map.entry("eat_cake_slice", "CAKE_SLICES_EATEN"),
        Map.entry("fill_cauldron", "CAULDRON_FILLED"),
        Map.entry("use_cauldron", "CAULDRON_USED"),
        Map.entry("open_chest", "CHEST_OPENED"),
        Map.entry("interact_with_crafting_table", "CRAFTING_TABLE_INTERACTION"),
        Map.entry("inspect_dispenser", "DISPENSER_INSPECTED"),
        Map.entry("inspect_dropper", "DROPPER_INSPECTED"),
        Map.entry("drop", "DROP_COUNT"),
        Map.entry("open_enderchest", "ENDERCHEST_OPENED"),
        Map.entry("pot_flower", "FLOWER_POTTED"),
        Map.entry("interact_with_furnace", "FURNACE_INTERACTION"),
        Map.entry("inspect_hopper", "HOPPER_INSPECTED"),
        Map.entry("enchant_item", "ITEM_ENCHANTED"),
        Map.entry("play_noteblock", "NOTEBLOCK_PLAYED"),
        Map.entry("tune_noteblock", "NOTEBLOCK_TUNED"),
        Map.entry("play_time", "PLAY_ONE_MINUTE"),
        Map.entry("play_record", "RECORD_PLAYED"),
        Map.entry("open_shulker_box", "SHULKER_BOX_OPENED"),
        Map.entry("trigger_trapped_chest", "TRAPPED_CHEST_TRIGGERED"));

    /** Older stat names and the names they are read as now. */
    static final Map<String, String> OLD_KEYS = Map.of("play_one_minute", "play_time");

    /** Stats Minecraft counts in ticks; they are stored in seconds. */
    static final Set<String> TICKS = Set.of("play_time", "total_world_time", "time_since_death", "time_since_rest", "sneak_time");
}
