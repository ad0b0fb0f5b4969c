/*
 * Network mode's configuration, read by ChangeFeed.open: with enabled false, or on SQLite, that
 * method hands back a feed that does nothing; otherwise checkEvery seconds becomes the period
 * between reads.
 */
package co.callavan.xstats.core.db;

import co.callavan.xstats.core.config.Comment;
import co.callavan.xstats.core.config.Range;

/** Whether several servers share their changes through one database, and how often they check. */
public record NetworkSettings(
        @Comment({"On when several servers share this plugin's MySQL or MariaDB database, so a change",
                "made on one (a ban, a payment) reaches the others within a few seconds.",
                "Leave it off for a single server: it does nothing on SQLite."})
        boolean enabled,

        @Comment("Seconds between checks for the other servers' changes.")
        @Range(min = 1, max = 60)
        int checkEvery) {

    // Off by default, with a three-second check once it is turned on.
    public static final NetworkSettings DEFAULTS = new NetworkSettings(false, 3);
}
