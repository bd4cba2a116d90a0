package dev.milaria.fakefriend.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * The bookkeeping of pale skins, nothing else: which pale skin belongs to which player,
 * which one is being built, what refused to build and when to try again.
 * No GPU here, nothing to register or release.
 * {@link PaleSkins} adds the textures around it.
 *
 * <p>Thread-safe. A finished build that nobody needs any more is rejected through {@link #wanted},
 * its texture gets closed by the caller instead of registered.
 */
public final class PaleSkinLedger {

	/** How long a player whose skin failed to build is left alone before trying once more. */
	public static final long RETRY_MS = 15_000L;

	/**
	 * source records which skin version the pale texture was made from, so a changed skin no
	 * longer matches.
	 */
	private record Built(Identifier source, Identifier pale) {}
	/**
	 * retryAt is an absolute wall-clock time in milliseconds.
	 */
	private record Failed(Identifier source, long retryAt) {}

	/**
	 * At most one entry per player in each map; a new build for another version replaces the old
	 * reservation.
	 */
	private final Map<UUID, Built> ready = new ConcurrentHashMap<>();
	private final Map<UUID, Identifier> building = new ConcurrentHashMap<>();
	private final Map<UUID, Failed> failed = new ConcurrentHashMap<>();

	/** The registered pale texture — but only for the source it was built from. */
	public Identifier get(UUID player, Identifier source) {
		if (player == null || source == null) return null;
		Built b = ready.get(player);
		// A ready entry for an older source yields null, which lets callers start a rebuild.
		return b != null && b.source().equals(source) ? b.pale() : null;
	}

	/**
	 * Reserves the build: only one at a time per player.
	 * @return false if this version is already built, already building, or still cooling down after a failure.
	 */
	public synchronized boolean begin(UUID player, Identifier source, long nowMs) {
		if (player == null || source == null) return false;
		if (get(player, source) != null) return false;
		// A reservation for a different source is overwritten below, which makes the earlier build
		// unwanted.
		if (source.equals(building.get(player))) return false;
		Failed f = failed.get(player);
		// The cooldown applies only to the same source; a new skin version may build at once.
		if (f != null && f.source().equals(source) && nowMs < f.retryAt()) return false;
		building.put(player, source);
		return true;
	}

	/** True if the finished build should still go in: the reservation is the same version and is not cancelled. */
	public synchronized boolean wanted(UUID player, Identifier source) {
		return player != null && source != null && source.equals(building.get(player));
	}

	/** The build has landed and was registered under {@code pale}. */
	public synchronized void finish(UUID player, Identifier source, Identifier pale) {
		// A finish for a cancelled or superseded reservation is ignored, and the texture it names
		// stays with the caller.
		if (!wanted(player, source)) return;
		building.remove(player);
		failed.remove(player);
		ready.put(player, new Built(source, pale));
	}

	/**
	 * The build has not succeeded: no pale skin for now, and no retries for a while.
	 * @return true if this is the first failure for this version — worth logging.
	 */
	public synchronized boolean fail(UUID player, Identifier source, long nowMs) {
		if (player == null || source == null) return false;
		// Removes only if the reservation still names this source, so a newer build in flight
		// keeps its reservation.
		building.remove(player, source);
		Built b = ready.get(player);
		if (b != null && b.source().equals(source)) ready.remove(player);
		// Each failure restarts the cooldown, e.g. a failure at 1000 ms blocks retries until 16000
		// ms.
		Failed prev = failed.put(player, new Failed(source, nowMs + RETRY_MS));
		// Repeated failures of the same source return false, so they are logged only once.
		return prev == null || !prev.source().equals(source);
	}

	/** Drops everything and returns the textures that now have to be released. */
	public synchronized List<Identifier> clear() {
		List<Identifier> doomed = new ArrayList<>();
		// Only finished textures are returned; in-flight builds are later refused by wanted and
		// closed by their workers.
		for (Built b : ready.values()) doomed.add(b.pale());
		ready.clear();
		building.clear();
		failed.clear();
		return doomed;
	}
}
