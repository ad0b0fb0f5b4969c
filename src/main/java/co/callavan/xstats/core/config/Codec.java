package co.callavan.xstats.core.config;

/**
 * Reads a config value from its raw YAML scalar and writes it back. A value that can't be read
 * throws IllegalArgumentException, whose message follows the key in the console's warning.
 */
public interface Codec<T> {
    T decode(Object raw);

    Object encode(T value);
}
