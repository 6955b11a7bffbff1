// Plain stand-in for Minecraft's net.minecraft.server.level.ServerLevel: not the class itself; only what this mod uses.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * A server dimension. A chunk counts as loaded when a ForgeChunkManager ticket forces it, within VIEW_DISTANCE chunks of a
 * player here, or was accessed in the last KEEP_TICKS ticks (as getChunk / block access loads it).
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    public static final int VIEW_DISTANCE = 10;
    public static final int KEEP_TICKS = 300;

    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final File folder;
    /** ForgeChunkManager tickets as of the start of this tick (new tickets take effect a tick later). */
    private Set<Long> ticketChunks = Set.of();
    private BlockPos spawnPos = BlockPos.f_121853_;
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, long[] clock,
                       @Nullable BlockState[] layers, long seed, File folder) {
        super(dimension, type, false, clock, layers, seed);
        this.server = server;
        this.seed = seed;
        this.folder = folder;
        this.dataStorage = new DimensionDataStorage(new File(folder, "data"));
    }

    /** Host: loads the blocks and entities saved by save(). */
    public void load() {
        try {
            loadBlocks(new File(folder, "blocks.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: saves blocks, entities and every dirty SavedData of this level. */
    public void save() {
        try {
            saveBlocks(new File(folder, "blocks.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.m_78151_();
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer
    @Override public ServerLevel m_6018_() { return this; } // getLevel
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public long m_7328_() { return seed; } // getSeed
    public RegistryAccess m_9598_() { return server.m_206579_(); } // registryAccess
    public BlockPos m_220360_() { return spawnPos; } // getSharedSpawnPos
    public float m_220361_() { return spawnAngle; } // getSharedSpawnAngle
    public void m_8733_(BlockPos pos, float angle) { spawnPos = pos.m_7949_(); spawnAngle = angle; } // setDefaultSpawnPos

    // ---- chunk loading ----
    @Override protected void onChunkAccess(LevelChunk chunk) { chunk.lastAccess = clock[0]; }

    @Override public boolean m_7232_(int x, int z) { // hasChunk
        LevelChunk c = peekChunk(x, z);
        if (c != null && clock[0] - c.lastAccess <= KEEP_TICKS) return true;
        long key = ChunkPos.m_45589_(x, z);
        if (ticketChunks.contains(key)) return true;
        for (Player p : playerList) {
            ChunkPos pc = p.m_146902_();
            if (Math.abs(pc.f_45578_ - x) <= VIEW_DISTANCE && Math.abs(pc.f_45579_ - z) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    // ---- entities ----
    /** Host: a chunk's entities are held in memory, so they count as loaded while its chunk is. */
    public boolean m_143319_(long chunkPos) { return m_7232_((int) chunkPos, (int) (chunkPos >> 32)); } // areEntitiesLoaded

    @Nullable public Entity m_8791_(UUID id) { return entitiesByUuid.get(id); } // getEntity

    public Iterable<Entity> m_8583_() { return entityList(); } // getAllEntities

    @SuppressWarnings("unchecked")
    @Override public List<ServerPlayer> m_6907_() { return (List<ServerPlayer>) super.m_6907_(); } // players

    /** Host: takes an entity moving in from another level (posts EntityJoinLevelEvent). */
    public void addEntityForTransfer(Entity entity) {
        if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) track(entity);
    }

    /** Host: lets go of an entity moving to another level (posts EntityLeaveLevelEvent). */
    public void removeEntityForTransfer(Entity entity) { untrack(entity); }

    /** Host: adds a player that logs in or respawns here. */
    public void addPlayer(ServerPlayer player) { addEntityForTransfer(player); }

    /** One tick: advances the shared clock (overworld only), refreshes the ticket view, ticks every entity, drops removed ones. */
    public void m_8793_(BooleanSupplier hasTime) { // tick
        // DayTime advances every tick here. The real level holds it when the doDaylightCycle game
        // rule is off.
        if (m_46472_().equals(Level.f_46428_)) { clock[0]++; clock[1]++; }
        ticketChunks = ForgeChunkManager.getForcedChunks(this);
        for (Entity e : entityList()) {
            if (e.m_9236_() != this) continue; // moved to another level earlier in this tick
            if (!e.m_213877_()) e.m_8119_();
            if (e.m_213877_()) untrack(e);
        }
    }

    // ---- particles (not drawn; the count of receiving players is computed) ----
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, // sendParticles
                                                   double dx, double dy, double dz, double speed) {
        // Nothing is sent to any player. The method only returns how many players are within 32
        // blocks.
        int sent = 0;
        for (ServerPlayer p : m_6907_()) if (p.m_20275_(x, y, z) <= 32.0D * 32.0D) sent++;
        return sent;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, // sendParticles
                                                       double x, double y, double z, int count,
                                                       double dx, double dy, double dz, double speed) {
        double range = force ? 512.0D : 32.0D;
        return player.m_9236_() == this && player.m_20275_(x, y, z) <= range * range;
    }

    @Override public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
