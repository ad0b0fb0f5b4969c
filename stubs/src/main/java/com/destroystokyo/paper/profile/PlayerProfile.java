// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: only what xStats calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface PlayerProfile {
    /** Fills in the missing UUID or name; false when unknown. The stand-in asks only the players it has seen. */
    boolean complete(boolean textures);

    @Nullable UUID getId();

    @Nullable String getName();
}
