package co.callavan.xstats.api;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Fills in the block another plugin added to a player's profile. */
@FunctionalInterface
public interface ProfileSectionProvider {

    /** Writes the block for a player. */
    @NotNull List<ProfileLine> lines(@NotNull UUID player, boolean privateProfile);
}
