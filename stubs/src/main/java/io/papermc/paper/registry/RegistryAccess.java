// Stand-in for Paper's io.papermc.paper.registry.RegistryAccess: the stand-in has no registries to give.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    static RegistryAccess registryAccess() {
        throw new UnsupportedOperationException("The stand-in server has no registries");
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
