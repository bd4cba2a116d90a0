// Stands in for Minecraft's GoalSelector: runs a mob's goals by priority, one goal per control flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : goals) {
            if (e.running || !e.goal.canUse() || blocked(e)) continue;
            for (Entry other : goals) {
                if (other.running && other.priority > e.priority && shares(other, e)) {
                    other.running = false;
                    other.goal.stop();
                }
            }
            e.running = true;
            e.goal.start();
        }
        // Every running goal ticks on each call and requiresUpdateEveryTick is never read, unlike
        // Minecraft, where goals that do not require it tick only every other tick.
        for (Entry e : goals) if (e.running) e.goal.tick();
    }

    // A goal waits while a goal of the same or a better priority holds one of its flags.
    private boolean blocked(Entry e) {
        for (Entry other : goals) {
            if (other != e && other.running && other.priority <= e.priority && shares(other, e)) return true;
        }
        return false;
    }

    private static boolean shares(Entry a, Entry b) {
        for (Goal.Flag f : a.goal.getFlags()) if (b.goal.getFlags().contains(f)) return true;
        return false;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
