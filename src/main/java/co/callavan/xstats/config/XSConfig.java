/*
 * Declares the plugin's whole configuration as a tree of nested records, with a DEFAULTS instance
 * and the SPEC that ties them to the config machinery. XSConfig's top-level components hold the
 * nested settings records, and those hold plain values, lists, a map, Message texts or Colour
 * values. DEFAULTS is built before SPEC because SPEC is created from it, and static finals
 * initialise in textual order. The private helpers defaultStats and stat feed DEFAULTS, and SPEC
 * registers Colour's codec, a blank StatSettings template and a version number.
 */
package co.callavan.xstats.config;

import co.callavan.xstats.core.ErrorMessages;
import co.callavan.xstats.core.UpdateCheckerSettings;
import co.callavan.xstats.core.XenaConfig;
import co.callavan.xstats.core.command.Toggle;
import co.callavan.xstats.core.config.Comment;
import co.callavan.xstats.core.config.ConfigSpec;
import co.callavan.xstats.core.config.Range;
import co.callavan.xstats.core.db.NetworkSettings;
import co.callavan.xstats.core.db.StorageSettings;
import co.callavan.xstats.core.text.Message;
import co.callavan.xstats.core.text.TextStyle;
import co.callavan.xstats.core.text.Theme;

import java.time.DayOfWeek;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every record here is built positionally, so a record's component order is also the argument
 * order of its constructor call in DEFAULTS. Moving or adding a component means changing that call
 * in the same place.
 */
public record XSConfig(
    @Comment({
        "The look xStats' messages share. The default messages use these as tags, so changing",
        "a colour here restyles them all. Write a style as MiniMessage tags: <gray>,",
        "<#3EC407>, or <gold><bold>."
    })
    Theme theme,

    @Comment("What players are told.")
    Messages messages,

    @Comment("The commands players use. Blank permission means everyone may.")
    Commands commands,

    @Comment({
        "The stats xStats keeps, in the order /stats and the website show them. Each has:",
        "  name: what players see.",
        "  source: where the numbers come from:",
        "    one of Minecraft's own stats, as /scoreboard names them: player_kills, jump,",
        "      mined:diamond_ore, killed:zombie, crafted:* (every item). Add several with +.",
        "    xstats:playtime (time online, not counting time standing still with the camera",
        "      unmoved) or xstats:sessions (times joined).",
        "    papi:%placeholder%: a PlaceholderAPI value, such as papi:%vault_eco_balance%,",
        "      read every save and when the player leaves.",
        "  unit: auto, count, time, distance or damage. auto works it out from the source.",
        "  decimals: for papi values with decimals, such as 2 for a balance.",
        "  periods: also count it per day, week and month, for leaderboards and the website.",
        "    Each day a player's stat changes is one row in the database, so only turn it on",
        "    for stats you want leaderboards of.",
        "  in-game: show it on /stats and /leaderboard. Placeholders always work.",
        "  website: show it on the website and in the web API.",
        "An id is 1 to 32 lowercase letters, digits and _. Placeholders use it: %xstats_kills%."
    })
    Map<String, StatSettings> stats,

    @Comment("How stats are read and saved.")
    Collecting collecting,

    Leaderboards leaderboards,

    @Comment("Days, weeks and months, for daily, weekly and monthly leaderboards.")
    Periods periods,

    @Comment({
        "The stats website and its JSON API, served by xStats itself on its own port. Off until",
        "you turn it on: see https://plugins.example/xstats/website/ for safe setups,",
        "behind a reverse proxy or a tunnel."
    })
    Web web,

    @Comment({
        "This server's name in the database, for networks: each server's stats are kept apart",
        "under it and added up for the network. Letters, digits, - and _."
    })
    String serverName,

    @Comment({
        "Where stats are kept. sqlite needs nothing set up. Use mysql for a network, so every",
        "server shares one set of stats and one website. A change here applies on restart."
    })
    StorageSettings storage,

    @Comment({
        "For servers sharing one MySQL database: each server hears about the others' saves",
        "and /stats private, and its leaderboards count the whole network."
    })
    NetworkSettings network,

    @Comment("Tells you when a new version is out.")
    UpdateCheckerSettings updateChecker
)
implements XenaConfig {

    // Satisfies XenaConfig by handing out the ErrorMessages held as the first component of
    // Messages, so the error texts sit under messages rather than at the top level.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    // AUTO is the unit given to every default stat and to the SPEC template. The other four name a
    // unit outright.
    public enum Unit {AUTO, COUNT, TIME, DISTANCE, DAMAGE}

    // One entry of the stats map, keyed by its id. decimals carries a @Range of 0 to 4, and every
    // default stat uses 0.
    public record StatSettings(
        String name,
        String source,
        Unit unit,
        @Range(min = 0, max = 4) int decimals,
        boolean periods,
        boolean inGame,
        boolean website
    ) {}

    // Both commands default to enabled with a blank permission, and only leaderboard gets an extra
    // alias, lb.
    public record Commands(
        @Comment({
            "/stats [player]: a player's stats. /stats private hides your own from the website",
            "(xstats.private, everyone has it)."
        })
        Command stats,
        @Comment({
            "/leaderboard <stat> [daily|weekly|monthly|all] [page]: a leaderboard. Without",
            "xUtilities, whose /top this would clash with, you can add top to its aliases."
        })
        Command leaderboard
    ) {}

    // Implements Toggle with no body of its own, so whatever Toggle requires must be met by the
    // record's accessors enabled, aliases and permission, or by Toggle's own defaults.
    public record Command(boolean enabled, List<String> aliases, String permission) implements Toggle {}

    // Defaults are a save every 5 minutes, 4 players read per tick, AFK-aware playtime and an
    // import on first start. At 4 reads per tick, a save with 40 players online spans 10 ticks.
    public record Collecting(
        @Comment({
            "Minutes between saves. Each save reads online players' stats, a few each tick,",
            "writes what changed, and works out every leaderboard. A crash loses at most this",
            "much of playtime and placeholder stats; Minecraft's own stats are never lost."
        })
        @Range(min = 1, max = 60) int saveEveryMinutes,
        @Comment("Players read per tick during a save. Lower spreads a save over more ticks.")
        @Range(min = 1, max = 50) int readsPerTick,
        @Comment({
            "Leave out of playtime the minutes a player didn't move their camera at all, as when",
            "they're away from the keyboard. Checked at each save, by comparing where they look."
        })
        boolean afkAware,
        @Comment({
            "On first start, read every player's history from the world's stats folder, so",
            "leaderboards aren't empty on day one. /xstats import runs it again."
        })
        boolean importOnFirstStart
    ) {}

    // Defaults keep 100 places, shown 10 to a page, so a full leaderboard runs to 10 pages. Banned
    // players are left out, and in-world boards show 10 lines. Every default sits inside its
    // @Range bounds.
    public record Leaderboards(
        @Comment("Places kept on each leaderboard: for /leaderboard, placeholders and the website.")
        @Range(min = 3, max = 1000) int size,
        @Comment({
            "Leave players banned with /ban out of leaderboards. Players with",
            "xstats.leaderboard.exclude are always left out, such as staff; nobody has it unless",
            "given it, operators included."
        })
        boolean excludeBanned,
        @Comment("Places on each page of /leaderboard.")
        @Range(min = 1, max = 30) int perPage,
        @Comment("Leaderboards in the world: Paper text displays, placed with /xstats board.")
        Boards boards
    ) {}

    // These texts are separate from the chat texts in Messages, so editing /leaderboard's lines
    // leaves the boards unchanged. Their defaults write the green as a literal <#3EC407> rather
    // than using the theme tags, so a theme colour change doesn't reach them either.
    public record Boards(
        @Comment("Places each in-world board shows.")
        @Range(min = 1, max = 20) int lines,
        @Comment("The top line. <stat> and <period> are filled in.")
        Message title,
        @Comment("Each place: <rank>, <player>, <value>.")
        Message line,
        @Comment("When nobody is on it yet.")
        Message empty
    ) {}

    // Defaults give a blank timezone, Monday as the week start and 90 days of daily numbers,
    // inside the 35 to 3650 allowed by @Range.
    public record Periods(
        @Comment({
            "The time zone days start in, such as Europe/London or America/New_York. Blank uses",
            "the server's own."
        })
        String timezone,
        @Comment("The day weeks start on.")
        DayOfWeek weekStarts,
        @Comment({
            "Days to keep each day's numbers. Older days are added into their month, so monthly",
            "and all-time numbers stay right while the database stays small."
        })
        @Range(min = 35, max = 3650) int keepDailyDays,
        @Comment("How periods are named to players.")
        PeriodNames names
    ) {}

    // Display names for the four periods. The defaults are Today, This week, This month and All
    // time.
    public record PeriodNames(String daily, String weekly, String monthly, String all) {}

    public record Web(
        @Comment("Serve the website and the API.")
        boolean enabled,
        @Comment({
            "The address to listen on. 0.0.0.0 is every network the machine has; 127.0.0.1 only",
            "this machine, for a reverse proxy or tunnel on the same machine."
        })
        String bind,
        @Comment({
            "The port. On a shared host, use a port your host gave the server (an extra",
            "allocation), or put the site behind your own domain with a tunnel."
        })
        @Range(min = 1, max = 65535) int port,
        @Comment({
            "The site's address as players open it, such as https://stats.example.com. /stats links",
            "to it, and /xstats web export writes it into the files. Blank leaves the link out."
        })
        String publicUrl,
        @Comment("Serve the website itself. Off serves only the JSON API, for a site hosted elsewhere.")
        boolean site,
        @Comment({
            "Sites hosted elsewhere that may read the API from a visitor's browser, such as",
            "https://example.com. \"*\" lets any site."
        })
        List<String> corsOrigins,
        @Comment({
            "Requests one visitor may make each minute. A visit to a page is a few; more are",
            "answered 429 until the minute is up. Players' heads have a limit of their own, five",
            "times this, since a leaderboard shows many."
        })
        @Range(min = 10, max = 10000) int requestsPerMinute,
        @Comment("Requests handled at once. More wait for a moment, then get 503.")
        @Range(min = 1, max = 512) int maxConcurrent,
        @Comment({
            "Addresses of your reverse proxy or tunnel, or ranges such as 173.245.48.0/20.",
            "Requests from them are counted against the visitor's address the proxy passes on",
            "(in client-ip-header) instead, so the rate limit is per visitor. Leave it empty when",
            "visitors connect directly."
        })
        List<String> trustedProxies,
        @Comment({
            "The header a trusted proxy puts the visitor's address in. X-Forwarded-For suits",
            "nginx, Caddy and most tunnels. CF-Connecting-IP only if Cloudflare is the proxy",
            "listed above, or the one in front of it with nothing reaching yours another way:",
            "visitors can send any header themselves, and only Cloudflare replaces this one."
        })
        String clientIpHeader,
        Avatars avatars,
        @Comment("How the site looks.")
        Branding branding
    ) {}

    // The default URL fills only {uuid} and {size}, and proxying is off.
    public record Avatars(
        @Comment({
            "Where players' heads come from: {uuid}, {name} and {size} are filled in. The default",
            "is mc-heads.net; https://crafatar.com/avatars/{uuid}?size={size}&overlay works too."
        })
        String url,
        @Comment({
            "Fetch heads through xStats and keep them, so visitors' browsers never contact the",
            "service above. Heads are kept in memory for a day."
        })
        boolean proxy
    ) {}

    // name, tagline and logo default to blank. The four Colour components are the only Colour
    // values in the whole config and the type SPEC registers Colour.CODEC for. Their defaults are
    // stored lowercased by Colour.
    public record Branding(
        @Comment("The site's title, such as your server's name. Blank shows \"Server stats\".")
        String name,
        @Comment("A line under the title. Blank for none.")
        String tagline,
        @Comment({
            "A logo: a link (https://...), or a PNG, JPEG, SVG or WebP file in plugins/xStats/web/,",
            "such as logo.png. Blank for none."
        })
        String logo,
        Colour accent,
        Colour background,
        Colour surface,
        Colour text
    ) {}

    // Eighteen components: the shared ErrorMessages first, then seventeen Message texts that
    // DEFAULTS fills in this same order. Since they share one type, swapping two still compiles
    // but gives each the other's default text, so keep both lists aligned.
    public record Messages(
        ErrorMessages error,
        @Comment({
            "/stats. <player> is whose; <first-join> and <last-seen> are when; <playtime> and <kd>",
            "(kills per death) are filled in when the playtime, kills and deaths stats exist."
        })
        Message profileHeader,
        @Comment("One stat. <stat>, <value>, and <rank>: their place on the all-time board, or blank.")
        Message profileLine,
        @Comment("How <rank> looks when they have one.")
        Message profileRank,
        @Comment("A section another plugin adds. <title> is its heading.")
        Message profileSection,
        @Comment("One of its lines: <label> and <value>.")
        Message profileSectionLine,
        @Comment("After the stats, when web.public-url is set. <url> is their page.")
        Message profileLink,
        @Comment("<player> is the name typed.")
        Message neverJoined,
        Message privateOn,
        Message privateOff,
        @Comment("/leaderboard. <stat>, <period>.")
        Message topHeader,
        @Comment("<rank>, <player>, <value>.")
        Message topLine,
        @Comment("The line for the player reading it, when they're on the page.")
        Message topLineSelf,
        Message topEmpty,
        @Comment("<stat> is what was typed; <stats> the ones there are.")
        Message unknownStat,
        @Comment("<stat> has no daily, weekly or monthly numbers.")
        Message noPeriods,
        @Comment("Under a page of /leaderboard. See the docs for <next> and <previous>.")
        Message pageFooter,
        @Comment("Before the database is open, just after startup.")
        Message notReady
    ) {}

    // Builds the fourteen default stats in a LinkedHashMap, whose insertion order keeps the
    // display order the stats comment describes; a HashMap would lose it. Seven have periods on:
    // playtime, kills, deaths, mob_kills, blocks_mined, distance and fish_caught. The other seven
    // are counted all time only.
    private static Map<String, StatSettings> defaultStats() {
        Map<String, StatSettings> stats = new LinkedHashMap<>();
        stats.put("playtime", stat("Playtime", "xstats:playtime", true));
        stats.put("sessions", stat("Sessions", "xstats:sessions", false));
        stats.put("kills", stat("Player kills", "player_kills", true));
        stats.put("deaths", stat("Deaths", "deaths", true));
        stats.put("mob_kills", stat("Mobs killed", "mob_kills", true));
        // mined:* uses the wildcard form, adding every block's mined count into one stat, as
        // crafted:* does for items.
        stats.put("blocks_mined", stat("Blocks mined", "mined:*", true));
        // Distance adds sixteen movement stats joined with +, from walking, sprinting and swimming
        // to each listed mount and vehicle. The Java concatenation only splits the long source
        // across lines.
        stats.put("distance", stat(
            "Distance travelled",
            "walk_one_cm + sprint_one_cm + crouch_one_cm + swim_one_cm + walk_on_water_one_cm + "
                + "walk_under_water_one_cm + climb_one_cm + fly_one_cm + aviate_one_cm + "
                + "horse_one_cm + boat_one_cm + minecart_one_cm + pig_one_cm + strider_one_cm + "
                + "happy_ghast_one_cm + nautilus_one_cm",
            true
        ));
        stats.put("fish_caught", stat("Fish caught", "fish_caught", true));
        // jump is the Minecraft stat name, while the key jumps is the xStats id that placeholders
        // use; the two needn't match.
        stats.put("jumps", stat("Jumps", "jump", false));
        stats.put("damage_dealt", stat("Damage dealt", "damage_dealt", false));
        stats.put("animals_bred", stat("Animals bred", "animals_bred", false));
        stats.put("villager_trades", stat("Villager trades", "traded_with_villager", false));
        stats.put("items_enchanted", stat("Items enchanted", "enchant_item", false));
        stats.put("raids_won", stat("Raids won", "raid_win", false));
        return stats;
    }

    // Fills in what every default stat shares: unit AUTO, 0 decimals, and shown both in game and
    // on the website. Only name, source and periods come from the caller.
    private static StatSettings stat(String name, String source, boolean periods) {
        return new StatSettings(name, source, Unit.AUTO, 0, periods, true, true);
    }

    // Fully built defaults in declaration order: the theme with its prefix and four styles, the
    // messages, both commands, the stat map, collecting, leaderboards, periods, web, the server
    // name main, storage from StorageSettings.defaults given xstats_, then the network and
    // update-checker defaults from their own classes. The four Colour.of calls run while the class
    // initialises and would throw then if a literal broke the #RRGGBB pattern.
    public static final XSConfig DEFAULTS = new XSConfig(
        new Theme("<#3EC407>»</#3EC407> ",
            TextStyle.parse("<gray>"),
            TextStyle.parse("<#3EC407>"),
            TextStyle.parse("<#5EE08A>"),
            TextStyle.parse("<#FF6B6B>")),

        new Messages(
            ErrorMessages.DEFAULTS,
            Message.of("<prefix><highlight><player></highlight>'s stats <dark_gray>·</dark_gray> joined <white><first-join></white>, last seen <white><last-seen></white>"),
            Message.of("  <gray><stat>:</gray> <white><value></white><rank>"),
            Message.of(" <dark_gray>#<rank></dark_gray>"),
            Message.of("<prefix><highlight><title>"),
            Message.of("  <gray><label>:</gray> <white><value>"),
            Message.of("<prefix><click:open_url:'<url>'><hover:show_text:'Open in your browser'><highlight><underlined>See it on the website</underlined></highlight></hover></click>"),
            Message.of("<prefix><error><highlight><player></highlight> has never played here."),
            Message.of("<prefix><success>Your stats are hidden</success> from the website. Leaderboards in game still show you."),
            Message.of("<prefix>Your stats are <highlight>on the website</highlight> again."),
            Message.of("<prefix><highlight><stat></highlight> <dark_gray>·</dark_gray> <period>"),
            Message.of("  <gray><rank>.</gray> <white><player></white> <dark_gray>-</dark_gray> <highlight><value>"),
            Message.of("  <highlight><rank>. <player></highlight> <dark_gray>-</dark_gray> <highlight><value>"),
            Message.of("<prefix>Nobody's on this leaderboard yet."),
            Message.of("<prefix><error>There's no stat called <highlight><stat></highlight>.</error> Try: <stats>"),
            Message.of("<prefix><error><highlight><stat></highlight> is only counted all time."),
            Message.of("<gray>Page <page> of <pages></gray><has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>« Previous</highlight></hover></click></has_previous><has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next »</highlight></hover></click></has_next>"),
            Message.of("<prefix><error>Stats are still loading. Try again in a moment.")
        ),

        new Commands(
            new Command(true, List.of(), ""),
            new Command(true, List.of("lb"), "")
        ),

        defaultStats(),

        new Collecting(5, 4, true, true),

        new Leaderboards(
            100, true, 10,
            new Boards(
                10,
                Message.of("<#3EC407><bold><stat></bold></#3EC407>\n<gray><period>"),
                Message.of("<gray><rank>.</gray> <white><player></white> <#3EC407><value>"),
                Message.of("<gray>Nobody yet")
            )
        ),

        new Periods("", DayOfWeek.MONDAY, 90, new PeriodNames("Today", "This week", "This month", "All time")),

        new Web(
            false, "0.0.0.0", 8804, "", true, List.of("*"), 120, 32, List.of(), "X-Forwarded-For",
            new Avatars("https://mc-heads.net/avatar/{uuid}/{size}", false),
            new Branding(
                "",
                "",
                "",
                Colour.of("#3EC407"),
                Colour.of("#0F1419"),
                Colour.of("#1A222B"),
                Colour.of("#E6EDF3")
            )
        ),

        "main",

        StorageSettings.defaults("xstats_"),

        NetworkSettings.DEFAULTS,

        UpdateCheckerSettings.DEFAULTS
    );

    // Created from XSConfig.class and DEFAULTS, so it must stay declared after DEFAULTS; an
    // earlier static initialiser would see DEFAULTS as null. The StatSettings template is blank,
    // with unit AUTO and 0 decimals, both visibility flags true and periods false, unlike the stat
    // helper, which sets periods for each entry.
    public static final ConfigSpec<XSConfig> SPEC = ConfigSpec.builder(XSConfig.class, DEFAULTS)
        .header(
            "xStats: player stats, leaderboards and a website.",
            "Docs: https://plugins.example/xstats/configuration/",
            "",
            "Apply changes with /xstats reload. A bad value falls back to its default with a",
            "warning in the console; xStats never stops over config. All text is MiniMessage:",
            "https://plugins.example/start/formatting/"
        )
        .codec(Colour.class, Colour.CODEC)
        .template(StatSettings.class, new StatSettings("", "", Unit.AUTO, 0, false, true, true))
        .version(1)
        .build();
}
