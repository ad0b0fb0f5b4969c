package co.callavan.xstats.data;

/**
 * Per-stat values gathered over one period.
 *
 * @param key the period the values belong to, or {@code -1} when empty
 * @param values one count per stat; a slot past the end reads as zero
 */
public record Bucket(int key, long[] values) {

    public long get(int key, int index) {
        // A bucket for a different period key reads as zero, so counts from an earlier day, week
        // or month never show.
        return key == this.key && index < values.length ? values[index] : 0;
    }
}
