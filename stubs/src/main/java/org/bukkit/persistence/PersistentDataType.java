// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType: only what xStats calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<C> getComplexType();
}
