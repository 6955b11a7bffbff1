// Plain stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: not the class itself; only what this mod uses.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/** Steps run one after another on the test's ticks: each step runs once, or every tick for a span. */
public class GameTestSequence {
    private record Step(int ticks, Runnable action, boolean succeed) {
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private int ticksInStep;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence m_177562_(Runnable action) { // thenExecute
        this.steps.add(new Step(1, action, false));
        return this;
    }

    public GameTestSequence m_177559_(int ticks, Runnable action) { // thenExecuteFor
        this.steps.add(new Step(ticks, action, false));
        return this;
    }

    public void m_177543_() { // thenSucceed
        this.steps.add(new Step(1, () -> { }, true));
    }

    /** Runs this tick's step; the helper calls it once per test tick. */
    void tick() {
        if (this.index >= this.steps.size()) {
            return;
        }
        Step step = this.steps.get(this.index);
        step.action().run();
        if (step.succeed()) {
            this.helper.m_177412_();
        }
        if (++this.ticksInStep >= step.ticks()) {
            this.index++;
            this.ticksInStep = 0;
        }
    }
}
