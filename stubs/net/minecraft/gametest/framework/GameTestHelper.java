// Plain stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: not the class itself; only what this mod uses.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One running GameTest: positions relative to the test's origin, spawning, delayed tasks and
 * sequences, and the test's outcome (succeeded, or failed with a message).
 */
public class GameTestHelper {
    private record Delayed(long tick, Runnable task) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean succeeded;
    private String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel m_177100_() { // getLevel
        return this.level;
    }

    public void m_177412_() { // succeed
        if (this.failure == null) {
            this.succeeded = true;
        }
    }

    public void m_177284_(String message) { // fail
        throw new GameTestAssertException(message);
    }

    /**
     * Adds the relative offset to the origin and applies no test rotation, unlike the game's
     * GameTestHelper, which also transforms the position by the test's rotation about its
     * structure block.
     */
    public BlockPos m_177449_(BlockPos relative) { // absolutePos
        return this.origin.m_121955_(relative);
    }

    /**
     * Shifts the vector by the origin's block coordinates only, whereas the game's version also
     * rotates the point with the test.
     */
    public Vec3 m_177227_(Vec3 relative) { // absoluteVec
        return relative.m_82520_(this.origin.m_123341_(), this.origin.m_123342_(), this.origin.m_123343_());
    }

    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) { // spawn
        return spawnAt(type, m_177227_(new Vec3(x + 0.5D, y, z + 0.5D)));
    }

    public <E extends Mob> E m_177321_(EntityType<E> type, int x, int y, int z) { // spawnWithNoFreeWill
        return m_177326_(type, new Vec3(x + 0.5D, y, z + 0.5D));
    }

    public <E extends Mob> E m_177326_(EntityType<E> type, Vec3 relative) { // spawnWithNoFreeWill
        E mob = spawnAt(type, m_177227_(relative));
        mob.m_147272_();
        return mob;
    }

    /**
     * Spawned mobs are not marked persistent here, while the game's spawn calls
     * setPersistenceRequired on any Mob it creates.
     */
    private <E extends Entity> E spawnAt(EntityType<E> type, Vec3 position) {
        E entity = type.m_20615_(this.level);
        if (entity == null) {
            throw new GameTestAssertException("Could not create entity of type " + EntityType.m_20613_(type));
        }
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
        this.level.m_7967_(entity);
        return entity;
    }

    /** A player that is not connected and not added to the level, standing at the test origin. */
    public Player m_177368_() { // makeMockPlayer
        Player player = new Player(this.level, this.origin, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
        };
        return player;
    }

    public void m_177306_(long delay, Runnable task) { // runAfterDelay
        this.delayed.add(new Delayed(this.tick + delay, task));
    }

    public GameTestSequence m_177425_() { // startSequence
        GameTestSequence sequence = new GameTestSequence(this);
        this.sequences.add(sequence);
        return sequence;
    }

    /** Runs this tick's due tasks and sequence steps; a thrown error fails the test. */
    public void tick() {
        if (isDone()) {
            return;
        }
        this.tick++;
        try {
            for (Iterator<Delayed> it = new ArrayList<>(this.delayed).iterator(); it.hasNext(); ) {
                Delayed task = it.next();
                if (task.tick() <= this.tick) {
                    this.delayed.remove(task);
                    task.task().run();
                }
            }
            for (GameTestSequence sequence : new ArrayList<>(this.sequences)) {
                sequence.tick();
            }
        } catch (RuntimeException | AssertionError error) {
            failWith(error);
        }
    }

    public void failWith(Throwable error) {
        if (this.failure == null && !this.succeeded) {
            this.failure = error.getMessage() == null ? error.toString() : error.getMessage();
        }
    }

    public boolean isDone() {
        return this.succeeded || this.failure != null;
    }

    public boolean succeeded() {
        return this.succeeded;
    }

    public String failure() {
        return this.failure;
    }

    public long ticks() {
        return this.tick;
    }
}
