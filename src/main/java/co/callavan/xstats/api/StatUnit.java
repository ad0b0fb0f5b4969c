package co.callavan.xstats.api;

/** How a stat's number is meant to read. */
public enum StatUnit {
    /**
     * Values stay longs whatever the unit. The unit only says how a value reads.
     */
    COUNT,
    DISTANCE,
    TIME,
    DAMAGE
}
