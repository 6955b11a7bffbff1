// Plain stand-in for Minecraft's net.minecraft.world.level.Level: not the class itself; only what this mod uses.
package net.minecraft.world.level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * One dimension's blocks (chunks of palette-indexed sections), block entities and entities, held in
 * memory. Chunks are created (and filled with the flat layers, if any) on first access.
 */
public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = key("overworld"); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = key("the_nether"); // NETHER

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    /** What an explosion may break: nothing (NONE) or the blocks in its reach. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_; // random
    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    private final int minY;
    private final int height;
    /** [0] game time, [1] day time; the same array is shared by every level of one server. */
    protected final long[] clock;
    /** Flat generator layers by y - minY (null entries are air), or null for an empty world. */
    private final BlockState[] layers;
    private final Map<Long, LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();
    private LevelChunk lastChunk; // one reference, so a reader on another thread never pairs a key with the wrong chunk
    private final WorldBorder border = new WorldBorder();
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new HashMap<>();
    protected final List<Player> playerList = new ArrayList<>();
    private DamageSources damageSources;

    public Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide, long[] clock,
                 @Nullable BlockState[] layers, long seed) {
        this.dimension = dimension;
        this.type = type;
        this.minY = type.f_156647_();
        this.height = type.f_156648_();
        this.f_46443_ = clientSide;
        this.clock = clock;
        this.layers = layers;
        // Seeded from the world seed mixed with the hash of the dimension's id, so each dimension
        // gets the same sequence on every run; Minecraft's Level creates its random source without
        // a seed.
        this.f_46441_ = RandomSource.m_216335_(seed ^ dimension.m_135782_().hashCode());
    }

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public DimensionType m_6042_() { return type; } // dimensionType
    public boolean m_5776_() { return f_46443_; } // isClientSide
    @Override public RandomSource m_213780_() { return f_46441_; } // getRandom
    @Override @Nullable public MinecraftServer m_7654_() { return null; } // getServer
    @Override public int m_141937_() { return minY; } // getMinBuildHeight
    @Override public int m_141928_() { return height; } // getHeight
    public long m_46467_() { return clock[0]; } // getGameTime
    public WorldBorder m_6857_() { return border; } // getWorldBorder
    /**
     * Built from the game time alone; Minecraft's version also takes the world difficulty, the
     * chunk's inhabited time and the moon phase into account.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(m_46467_()); } // getCurrentDifficultyAt
    public DamageSources m_269111_() { // damageSources
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    // ---- chunks ----
    protected void onChunkAccess(LevelChunk chunk) { } // host: servers note the access to keep it loaded

    /** The chunk at chunk coordinates, created (and generated) when first asked for. */
    public LevelChunk m_6325_(int x, int z) { // getChunk
        LevelChunk c = lastChunk;
        if (c == null || c.m_7697_().f_45578_ != x || c.m_7697_().f_45579_ != z) {
            long key = ChunkPos.m_45589_(x, z);
            c = chunks.get(key);
            if (c == null) {
                c = new LevelChunk(this, new ChunkPos(x, z));
                generate(c);
                chunks.put(key, c);
            }
            lastChunk = c;
        }
        onChunkAccess(c);
        return c;
    }

    @Nullable protected LevelChunk peekChunk(int x, int z) { return chunks.get(ChunkPos.m_45589_(x, z)); } // host: no load

    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunkAt

    @Nullable public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean load) { // getChunk
        // The status argument is ignored: a chunk is either held in full or, with load false,
        // absent and null. Minecraft can hand back a chunk that is only generated up to the asked
        // status.
        return load || m_7232_(x, z) ? m_6325_(x, z) : null;
    }

    /** Whether the chunk is loaded; a client view has every chunk it holds loaded. */
    @Override public boolean m_7232_(int x, int z) { return chunks.containsKey(ChunkPos.m_45589_(x, z)); } // hasChunk
    public boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // hasChunkAt

    private void generate(LevelChunk c) {
        if (layers == null) return;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null) continue;
            int id = ChunkAccess.idOf(layers[i]);
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) c.setId(x, minY + i, z, id);
        }
    }

    // ---- persistence: every created chunk's sections, block entities, and the non-player entities ----
    /** Host: writes blocks (per chunk: a local palette of block states and 4096-id sections), block entities and entities. */
    public void saveBlocks(File file) throws IOException {
        ListTag list = new ListTag();
        for (LevelChunk c : chunks.values()) {
            CompoundTag ct = new CompoundTag();
            ct.m_128356_("Pos", c.m_7697_().m_45588_());
            Map<Integer, Integer> local = new HashMap<>();
            ListTag palette = new ListTag();
            ListTag sections = new ListTag();
            for (int s = 0; s < c.sectionCount(); s++) {
                short[] sec = c.section(s);
                if (sec == null) continue;
                int[] ids = new int[4096];
                for (int i = 0; i < 4096; i++) {
                    int global = sec[i] & 0xFFFF;
                    ids[i] = local.computeIfAbsent(global, g -> {
                        palette.add(NbtUtils.m_129202_(ChunkAccess.stateOf(g)));
                        return palette.size() - 1;
                    });
                }
                CompoundTag st = new CompoundTag();
                st.m_128405_("Y", s);
                st.m_128385_("Ids", ids);
                sections.add(st);
            }
            ListTag bes = new ListTag();
            for (BlockEntity be : c.blockEntities().values()) bes.add(be.m_187480_());
            ct.m_128365_("Palette", palette);
            ct.m_128365_("Sections", sections);
            ct.m_128365_("BlockEntities", bes);
            list.add(ct);
        }
        ListTag ents = new ListTag();
        for (Entity e : entitiesByUuid.values()) {
            CompoundTag et = new CompoundTag();
            if (!(e instanceof Player) && !e.m_213877_() && e.m_20223_(et)) ents.add(et);
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Chunks", list);
        root.m_128365_("Entities", ents);
        file.getParentFile().mkdirs();
        NbtIo.m_128944_(root, file);
    }

    /** Host: reads what saveBlocks wrote (chunks then entities); nothing happens when the file is absent. */
    public void loadBlocks(File file) throws IOException {
        if (!file.exists()) return;
        CompoundTag root = NbtIo.m_128937_(file);
        ListTag list = root.m_128437_("Chunks", 10);
        for (int n = 0; n < list.size(); n++) {
            CompoundTag ct = list.m_128728_(n);
            ChunkPos pos = new ChunkPos(ct.m_128454_("Pos"));
            LevelChunk c = new LevelChunk(this, pos);
            chunks.put(pos.m_45588_(), c);
            ListTag palette = ct.m_128437_("Palette", 10);
            int[] global = new int[palette.size()];
            for (int i = 0; i < global.length; i++) {
                global[i] = ChunkAccess.idOf(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i)));
            }
            ListTag sections = ct.m_128437_("Sections", 10);
            for (int i = 0; i < sections.size(); i++) {
                CompoundTag st = sections.m_128728_(i);
                int[] ids = st.m_128465_("Ids");
                short[] sec = new short[4096];
                for (int k = 0; k < 4096; k++) sec[k] = (short) global[ids[k]];
                c.setSection(st.m_128451_("Y"), sec);
            }
            ListTag bes = ct.m_128437_("BlockEntities", 10);
            for (int i = 0; i < bes.size(); i++) {
                CompoundTag bt = bes.m_128728_(i);
                BlockPos bp = new BlockPos(bt.m_128451_("x"), bt.m_128451_("y"), bt.m_128451_("z"));
                BlockEntity be = BlockEntity.m_155241_(bp, c.m_8055_(bp), bt);
                if (be != null) {
                    be.m_142339_(this);
                    c.blockEntities().put(bp, be);
                }
            }
        }
        lastChunk = null;
        ListTag ents = root.m_128437_("Entities", 10);
        for (int i = 0; i < ents.size(); i++) {
            EntityType.m_20642_(ents.m_128728_(i), this).ifPresent(e -> {
                if (!entitiesByUuid.containsKey(e.m_20148_()) && !MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, true))) track(e);
            });
        }
    }

    // ---- blocks ----
    @Override public BlockState m_8055_(BlockPos pos) { // getBlockState
        int y = pos.m_123342_();
        if (y < minY || y >= minY + height) return Blocks.f_50016_.m_49966_();
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).stateAt(pos.m_123341_() & 15, y, pos.m_123343_() & 15);
    }

    @Override public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); } // getFluidState

    /** Stores the state; false when unchanged or outside the build height. Flags are accepted but updates are not simulated. */
    @Override public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        int y = pos.m_123342_();
        if (y < minY || y >= minY + height) return false;
        LevelChunk c = m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        int id = ChunkAccess.idOf(state);
        int old = c.setId(pos.m_123341_() & 15, y, pos.m_123343_() & 15, id);
        if (old == id || old < 0) return false;
        BlockState previous = ChunkAccess.stateOf(old);
        BlockPos key = pos.m_7949_();
        if (previous.m_60734_() != state.m_60734_() || !state.m_155947_()) {
            BlockEntity removed = c.blockEntities().remove(key);
            if (removed != null) removed.m_7651_();
        }
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock eb) {
            BlockEntity be = c.blockEntities().get(key);
            if (be == null) {
                be = eb.m_142194_(key, state);
                if (be != null) {
                    be.m_142339_(this);
                    c.blockEntities().put(key, be);
                }
            } else be.m_155250_(state);
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate

    @Override public boolean m_7471_(BlockPos pos, boolean isMoving) { // removeBlock
        // Always writes air and ignores isMoving; Minecraft writes the block form of the
        // position's fluid state, so a waterlogged block leaves its water behind.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Replaces the block with air; drops are not simulated. */
    @Override public boolean m_46961_(BlockPos pos, boolean drop) { // destroyBlock
        // As in removeBlock here, a waterlogged block becomes air rather than water, and no break
        // effect is sent, unlike Minecraft.
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** An explosion (what TNT or a creeper sets off): ExplosionEvent.Start, cancelled: nothing happens; else the blast. */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { // explode
        // Every interaction but NONE breaks blocks here; in Minecraft, MOB explosions break blocks
        // only when the mobGriefing game rule allows it.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    @Override @Nullable public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        if (pos.m_123342_() < minY || pos.m_123342_() >= minY + height) return null;
        return m_46745_(pos).m_7702_(pos);
    }

    public void m_46747_(BlockPos pos) { // removeBlockEntity
        BlockEntity removed = m_46745_(pos).blockEntities().remove(pos.m_7949_());
        if (removed != null) removed.m_7651_();
    }

    @Override public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight
        return m_6325_(x >> 4, z >> 4).topY(x & 15, z & 15, type.m_64299_());
    }

    /** Nothing that stops motion or holds fluid above the position (the stand-in's sky-light test). */
    @Override public boolean m_45527_(BlockPos pos) { // canSeeSky
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** Block raycast: steps through the blocks on the segment and clips their shapes (and fluids if asked). */
    public BlockHitResult m_45547_(ClipContext ctx) { // clip
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = floor(from.f_82479_), y = floor(from.f_82480_), z = floor(from.f_82481_);
        int ex = floor(to.f_82479_), ey = floor(to.f_82480_), ez = floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tdy = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tdz = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tx = dx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
        double ty = dy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
        double tz = dz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
        int guard = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 2;
        for (int i = 0; i < guard; i++) {
            BlockHitResult hit = clipBlock(ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        return BlockHitResult.m_82426_(to, nearest(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    @Nullable private BlockHitResult clipBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape shape = switch (ctx.block()) {
            case OUTLINE, VISUAL -> state.m_60808_(this, pos);
            default -> state.m_60812_(this, pos);
        };
        List<AABB> boxes = new ArrayList<>(shape.m_83299_());
        // Every mode but NONE counts flowing fluid as well as sources; Minecraft's SOURCE_ONLY
        // mode takes only source blocks.
        FluidState fluid = state.m_60819_();
        // Any fluid counts as a full cube unless the context ignores fluids.
        if (ctx.fluid() != ClipContext.Fluid.NONE && !fluid.m_76178_()) boxes.add(new AABB(0, 0, 0, 1, 1, 1));
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, nearest(from.f_82479_ - to.f_82479_, from.f_82480_ - to.f_82480_, from.f_82481_ - to.f_82481_), pos, true);
            }
            Optional<Vec3> at = box.m_82371_(from, to);
            if (at.isPresent()) {
                Vec3 p = at.get();
                double d = p.m_82557_(from);
                if (d < bestDist) { bestDist = d; best = new BlockHitResult(p, face(box, p), pos, false); }
            }
        }
        return best;
    }

    private static Direction face(AABB b, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.f_82479_ - b.f_82288_) < e) return Direction.WEST;
        if (Math.abs(p.f_82479_ - b.f_82291_) < e) return Direction.EAST;
        if (Math.abs(p.f_82480_ - b.f_82289_) < e) return Direction.DOWN;
        if (Math.abs(p.f_82480_ - b.f_82292_) < e) return Direction.UP;
        if (Math.abs(p.f_82481_ - b.f_82290_) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x < 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return y < 0 ? Direction.DOWN : Direction.UP;
        return z < 0 ? Direction.NORTH : Direction.SOUTH;
    }

    // ---- collision ----
    /** True when no block collision shape and no other entity's box overlaps the box. */
    @Override public boolean m_45756_(@Nullable Entity entity, AABB box) { // noCollision
        // Only block collision shapes inside the build height are tested. Minecraft's noCollision
        // also counts the world border and entities that can be collided with, such as boats.
        int x0 = floor(box.f_82288_), x1 = floor(box.f_82291_ - 1.0E-7), y0 = floor(box.f_82289_), y1 = floor(box.f_82292_ - 1.0E-7);
        int z0 = floor(box.f_82290_), z1 = floor(box.f_82293_ - 1.0E-7);
        for (int x = x0; x <= x1; x++) for (int y = Math.max(y0, minY); y <= Math.min(y1, minY + height - 1); y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) continue;
            for (AABB local : state.m_60812_(this, pos).m_83299_()) {
                if (local.m_82386_(x, y, z).m_82381_(box)) return false;
            }
        }
        return true;
    }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); } // noCollision

    // ---- entities ----
    /** Adds a new entity after EntityJoinLevelEvent; false if it is removed, already present, or the event is cancelled. */
    @Override public boolean m_7967_(Entity entity) { // addFreshEntity
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        track(entity);
        return true;
    }

    protected void track(Entity entity) {
        entitiesByUuid.put(entity.m_20148_(), entity);
        entitiesById.put(entity.m_19879_(), entity);
        if (entity instanceof Player p && !playerList.contains(p)) playerList.add(p);
    }

    /** Drops the entity from this level's storage, posting EntityLeaveLevelEvent. */
    public void untrack(Entity entity) { // host-internal
        if (entitiesByUuid.get(entity.m_20148_()) != entity) return;
        entitiesByUuid.remove(entity.m_20148_());
        entitiesById.remove(entity.m_19879_());
        if (entity instanceof Player p) playerList.remove(p);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Nullable public Entity m_6815_(int id) { return entitiesById.get(id); } // getEntity

    public List<? extends Player> m_6907_() { return Collections.unmodifiableList(playerList); } // players

    @Nullable public Player m_46003_(UUID id) { // getPlayerByUUID
        for (Player p : playerList) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public Iterable<Entity> entityList() { return new ArrayList<>(entitiesByUuid.values()); } // host-internal

    @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) {
            if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    @Override public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); } // getEntitiesOfClass

    // ---- sounds and particles: nothing is heard or drawn, so they are accepted and dropped ----
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
    public void m_6269_(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) { } // playSound
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { } // addParticle

    /**
     * Does nothing; Minecraft's Level closes its chunk source here.
     */
    @Override public void close() { }
}
