// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Priority goal scheduler: each tick running goals that may not continue are stopped, then idle goals
 * whose flags are free (or held by an interruptable goal of a larger priority number) and that canUse
 * are started (displacing those holders), then every running goal ticks.
 */
public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) { // addGoal
        this.availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** Stops and drops every goal the filter accepts. */
    public void m_262460_(java.util.function.Predicate<Goal> filter) { // removeAllGoals
        for (WrappedGoal w : new ArrayList<>(this.availableGoals)) {
            if (!filter.test(w.m_26015_())) continue;
            w.m_8041_();
            this.lockedFlags.values().removeIf(holder -> holder == w);
            this.availableGoals.remove(w);
        }
    }

    private boolean flagsAvailable(WrappedGoal w) {
        for (Goal.Flag f : w.m_26015_().m_7684_()) {
            WrappedGoal holder = this.lockedFlags.get(f);
            if (holder != null && holder != w && !holder.m_26002_(w)) return false;
        }
        return true;
    }

    /**
     * The game also skips goals whose flags the mob has disabled; this stub has no disabled flags.
     */
    public void m_25373_() { // tick
        // 1. stop goals that can no longer run
        for (WrappedGoal w : new ArrayList<>(this.availableGoals)) {
            if (w.m_7620_() && !w.m_26015_().m_8045_()) w.m_8041_();
        }
        this.lockedFlags.values().removeIf(holder -> !holder.m_7620_());
        // 2. start goals in priority order
        List<WrappedGoal> ordered = new ArrayList<>(this.availableGoals);
        ordered.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal w : ordered) {
            if (w.m_7620_() || !this.flagsAvailable(w) || !w.m_26015_().m_8036_()) continue;
            for (Goal.Flag f : w.m_26015_().m_7684_()) {
                WrappedGoal holder = this.lockedFlags.get(f);
                if (holder != null && holder != w) holder.m_8041_();
                this.lockedFlags.put(f, w);
            }
            this.lockedFlags.values().removeIf(holder -> !holder.m_7620_() && holder != w);
            w.m_8056_();
        }
        // 3. tick running goals
        for (WrappedGoal w : new ArrayList<>(this.availableGoals)) {
            if (w.m_7620_()) w.m_26015_().m_8037_();
        }
    }
}
