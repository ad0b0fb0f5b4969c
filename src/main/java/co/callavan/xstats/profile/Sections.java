package co.callavan.xstats.profile;

import co.callavan.xstats.api.ProfileLine;
import co.callavan.xstats.api.ProfileSectionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The sections plugins add to the profile, kept in the order they come and filled under one
 * deadline so a slow section is dropped instead of holding up the rest. A section that fails is
 * skipped and logged once.
 */
public final class Sections {

    /** The most time one fill waits on all sections together. */
    static final long TIMEOUT_MS = 500;

    /**
     * A section is known by its key: adding one with a key already present replaces that one.
     */
    public record Section(Plugin plugin, String key, String title, ProfileSectionProvider provider) {}

    /** A section's filled lines. */
    public record Filled(String key, String title, List<ProfileLine> lines) {}

    /**
     * Copy-on-write so fill can take a snapshot while sections are added or removed. The list
     * keeps the order sections were added in.
     */
    private final List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Keys whose failure was already logged, so each key warns once until it is added again.
     */
    private final Set<String> failed = ConcurrentHashMap.newKeySet();
    private final Logger logger;
    private final ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor();

    public Sections(Logger logger) {
        this.logger = logger;
    }

    /** Adds a section, replacing any with the same key, and forgets that the key failed before. */
    public void add(Section section) {
        // The replacement goes to the end of the order, not to the old one's place.
        sections.removeIf(other -> other.key().equals(section.key()));
        sections.add(section);
        // A section added again may warn once more if it fails again.
        failed.remove(section.key());
    }

    public void remove(String key) {
        sections.removeIf(section -> section.key().equals(key));
    }

    public void removeDisabled() {
        sections.removeIf(section -> !section.plugin().isEnabled());
    }

    public boolean isEmpty() {
        return sections.isEmpty();
    }

    /**
     * Fills the sections for one player, all at once, bounded by the one deadline. A section that
     * has not answered by the deadline is dropped.
     */
    public List<Filled> fill(UUID target, boolean full) {
        // Index i of the snapshot must match index i of the futures, even if sections change
        // during the fill.
        List<Section> snapshot = List.copyOf(sections);
        if (snapshot.isEmpty()) {
            return List.of();
        }
        List<CompletableFuture<List<ProfileLine>>> futures = new ArrayList<>();
        for (Section section : snapshot) {
            // Every section starts before any wait, so they run side by side. A fill takes about
            // TIMEOUT_MS at most, not TIMEOUT_MS per section.
            CompletableFuture<List<ProfileLine>> future = CompletableFuture.supplyAsync(
                    // A section whose plugin is disabled gives nothing.
                    () -> section.plugin().isEnabled() ? section.provider().lines(target, full) : List.<ProfileLine>of(),
                    threads);
            futures.add(future);
        }

        // One deadline for all of them: a wait costs only what's left after the ones before.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
        List<Filled> filled = new ArrayList<>();
        for (int i = 0; i < snapshot.size(); i++) {
            Section section = snapshot.get(i);
            try {
                // Past the deadline this waits 0, which still picks up answers that are already
                // done. For example, if the first wait takes 300 ms, the rest share the last 200
                // ms.
                long remaining = Math.max(0, deadline - System.nanoTime());
                List<ProfileLine> lines = futures.get(i).get(remaining, TimeUnit.NANOSECONDS);
                if (lines != null && !lines.isEmpty()) {
                    // List.copyOf keeps later changes by the provider out of the result. It throws
                    // on a null line, which counts as a failure below.
                    filled.add(new Filled(section.key(), section.title(), List.copyOf(lines)));
                }
            } catch (TimeoutException e) {
                // Cancelling makes a late answer ignored. CompletableFuture does not interrupt the
                // provider's thread.
                futures.get(i).cancel(true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is kept for the caller, and the sections filled so far are
                // returned.
                return filled;
            } catch (ExecutionException | RuntimeException e) {
                // add is true only the first time for a key, which is what limits the warning to
                // once.
                if (failed.add(section.key())) {
                    logger.warning(section.plugin().getName() + "'s profile section " + section.key()
                            + " failed: " + (e.getCause() != null ? e.getCause() : e)
                            + ". It's skipped where it fails.");
                }
            }
        }
        // The result is in section order. Empty, null, timed-out and failed sections are left out.
        return filled;
    }
}
