// Stands in for Minecraft's server clock manager: the ticks each world clock has counted.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public synchronized void setTotalTicks(Holder<WorldClock> clock, long total) { ticks.put(clock.value(), total); }

    public synchronized long getTotalTicks(Holder<WorldClock> clock) { return ticks.getOrDefault(clock.value(), 0L); }
}
