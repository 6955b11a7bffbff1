// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

/** A goal with its priority and running state inside a GoalSelector. */
public class WrappedGoal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    /** A lower priority number wins; the holder must also be interruptable. */
    public boolean m_26002_(WrappedGoal other) { return this.m_6767_() && other.m_26012_() < this.m_26012_(); } // canBeReplacedBy

    public boolean m_6767_() { return this.goal.m_6767_(); } // isInterruptable

    public void m_8056_() { // start
        if (this.running) return;
        this.running = true;
        this.goal.m_8056_();
    }

    public void m_8041_() { // stop
        if (!this.running) return;
        this.running = false;
        this.goal.m_8041_();
    }

    public boolean m_7620_() { return this.running; } // isRunning

    public int m_26012_() { return this.priority; } // getPriority

    public Goal m_26015_() { return this.goal; } // getGoal
}
