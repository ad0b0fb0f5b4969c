// Stand-in for Paper's io.papermc.paper.registry.RegistryKey: only what xStats calls.
package io.papermc.paper.registry;

import org.bukkit.Sound;

public interface RegistryKey<T> {
    RegistryKey<Sound> SOUND_EVENT = new RegistryKey<>() {
    };
}
