// Plain stand-in for Minecraft's net.minecraft.world.entity.Entity: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    private double x, y, z;
    private float yRot, xRot;
    public float f_19859_; // yRotO
    public float f_19860_; // xRotO
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    public boolean f_19862_; // horizontalCollision
    public boolean f_19863_; // verticalCollision
    public boolean f_19864_; // hurtMarked
    public boolean f_19812_; // hasImpulse
    public boolean f_19794_; // noPhysics
    public boolean f_19811_; // noCulling
    public float f_19789_; // fallDistance
    public int f_19797_; // tickCount
    public int f_19802_; // invulnerableTime
    protected final RandomSource f_19796_ = RandomSource.m_216335_(java.util.concurrent.ThreadLocalRandom.current().nextLong()); // random
    protected final SynchedEntityData f_19804_; // entityData
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    private boolean shiftKeyDown, noGravity, invulnerable, invisible, glowingTag, customNameVisible;
    @Nullable private Component customName;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    protected float stepHeight; // how high a ledge move() steps up (0.6 for living entities)
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private final List<Runnable> capabilityListeners = new ArrayList<>();
    private boolean capabilitiesValid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.bb = this.dimensions.m_20393_(0, 0, 0);
        this.eyeHeight = this.m_6431_(this.pose, this.dimensions);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.gatherCapabilities();
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean m_146965_() { return this.destroy; } // shouldDestroy
        public boolean m_146966_() { return this.save; } // shouldSave
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z); // accept
    }

    // ---- hooks subclasses override ----
    protected void m_8097_() { } // defineSynchedData
    protected void m_7378_(CompoundTag tag) { } // readAdditionalSaveData
    protected void m_7380_(CompoundTag tag) { } // addAdditionalSaveData
    public void m_7350_(EntityDataAccessor<?> key) { } // onSyncedDataUpdated

    // ---- identity ----
    public EntityType<?> m_6095_() { return this.type; } // getType
    public int m_19879_() { return this.id; } // getId
    public UUID m_20148_() { return this.uuid; } // getUUID
    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID
    public Level m_9236_() { return this.level; } // level
    public void setLevel(Level level) { this.level = level; } // host: move between levels
    @Nullable
    public MinecraftServer m_20194_() { return this.level == null ? null : this.level.m_7654_(); } // getServer
    public DamageSources m_269291_() { return this.level.m_269111_(); } // damageSources
    public RandomSource m_217043_() { return this.f_19796_; } // getRandom

    // ---- names ----
    public Component m_7755_() { // getName
        return this.customName != null ? this.customName : this.getTypeName();
    }
    protected Component getTypeName() { return this.type.m_20676_(); }
    /**
     * Plain name here; Minecraft adds team formatting and a hover event showing the entity.
     */
    public Component m_5446_() { return this.m_7755_(); } // getDisplayName
    public String m_6302_() { return this.uuid.toString(); } // getScoreboardName
    public void m_6593_(@Nullable Component name) { this.customName = name; } // setCustomName
    public void m_20340_(boolean visible) { this.customNameVisible = visible; } // setCustomNameVisible

    // ---- tags / persistent data ----
    public Set<String> m_19880_() { return this.tags; } // getTags
    public boolean m_20049_(String tag) { return this.tags.size() < 1024 && this.tags.add(tag); } // addTag
    public CompoundTag getPersistentData() { // Forge
        if (this.persistentData == null) this.persistentData = new CompoundTag();
        return this.persistentData;
    }

    // ---- position / rotation ----
    public double m_20185_() { return this.x; } // getX
    public double m_20186_() { return this.y; } // getY
    public double m_20189_() { return this.z; } // getZ
    public double m_20188_() { return this.y + this.eyeHeight; } // getEyeY
    public Vec3 m_20182_() { return new Vec3(this.x, this.y, this.z); } // position
    public Vec3 m_146892_() { return new Vec3(this.x, this.m_20188_(), this.z); } // getEyePosition
    public final Vec3 m_20299_(float partialTick) { // getEyePosition
        double px = this.f_19854_ + (this.x - this.f_19854_) * partialTick, py = this.f_19855_ + (this.y - this.f_19855_) * partialTick;
        return new Vec3(px, py + this.eyeHeight, this.f_19856_ + (this.z - this.f_19856_) * partialTick);
    }
    public BlockPos m_20183_() { return BlockPos.m_274561_(this.x, this.y, this.z); } // blockPosition
    public ChunkPos m_146902_() { return new ChunkPos(this.m_20183_()); } // chunkPosition
    public float m_146908_() { return this.yRot; } // getYRot
    public float m_146909_() { return this.xRot; } // getXRot
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; } // setYRot
    /**
     * Pitch is clamped to -90..90 here; Minecraft's setXRot keeps any finite value, so 120 stays
     * 120 there but becomes 90 here.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); } // setXRot

    public Vec3 m_20154_() { return this.calculateViewVector(this.xRot, this.yRot); } // getLookAngle
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }
    public Direction m_6350_() { // getDirection
        int i = Math.floorMod(Math.round(this.yRot / 90.0F), 4);
        return i == 0 ? Direction.SOUTH : i == 1 ? Direction.WEST : i == 2 ? Direction.NORTH : Direction.EAST;
    }

    public void m_6034_(double x, double y, double z) { // setPos
        this.x = x; this.y = y; this.z = z;
        this.bb = this.dimensions.m_20393_(x, y, z);
    }
    public final void m_146884_(Vec3 pos) { this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // setPos
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z;
        this.m_6034_(x, y, z);
        this.m_146922_(yRot); this.m_146926_(xRot);
        this.f_19859_ = this.yRot; this.f_19860_ = this.xRot;
    }
    public void m_6021_(double x, double y, double z) { // teleportTo
        this.m_7678_(x, y, z, this.yRot, this.xRot);
        for (Entity passenger : this.passengers) this.m_7332_(passenger);
    }

    /** Host: moves this same entity object into another level at the given place (players keep their object). */
    public void changeLevel(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        if (target != this.level) {
            this.m_8127_();
            this.m_20153_();
            if (this.level instanceof ServerLevel old) old.removeEntityForTransfer(this);
            this.level = target;
            // Minecraft copies a non-player into a new entity in the target level and removes the
            // old one; here this object, its id and UUID carry on.
            this.removalReason = null;
            this.m_7678_(x, y, z, yRot, xRot);
            target.addEntityForTransfer(this);
        } else {
            this.m_7678_(x, y, z, yRot, xRot);
        }
    }

    // ---- velocity / movement ----
    public Vec3 m_20184_() { return this.deltaMovement; } // getDeltaMovement
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; } // setDeltaMovement
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); } // setDeltaMovement
    public void m_5997_(double x, double y, double z) { // push
        this.deltaMovement = this.deltaMovement.m_82520_(x, y, z);
        this.f_19812_ = true;
    }
    public boolean m_20096_() { return this.onGround; } // onGround
    public void m_183634_() { this.f_19789_ = 0.0F; } // resetFallDistance
    public boolean m_20068_() { return this.noGravity; } // isNoGravity
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity

    public void m_19920_(float speed, Vec3 input) { // moveRelative
        double len = input.m_82556_();
        if (len < 1.0E-7D) return;
        Vec3 v = (len > 1.0D ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(this.yRot)), cos = Math.cos(Math.toRadians(this.yRot));
        this.m_20256_(this.deltaMovement.m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_, v.f_82481_ * cos + v.f_82479_ * sin));
    }

    /** Moves by the offset, stopping at solid blocks axis by axis (Y, then X, then Z), stepping up low ledges (stepHeight). */
    public void m_6478_(MoverType type, Vec3 offset) { // move
        if (this.f_19794_ || this.level == null) {
            this.m_6034_(this.x + offset.f_82479_, this.y + offset.f_82480_, this.z + offset.f_82481_);
            return;
        }
        if (!this.freeAt(this.bb)) { // already inside a block: it may walk or rise out, but not sink further
            this.m_6034_(this.x + offset.f_82479_, this.y + Math.max(0.0D, offset.f_82480_), this.z + offset.f_82481_);
            this.onGround = offset.f_82480_ < 0.0D;
            if (this.onGround) this.deltaMovement = new Vec3(this.deltaMovement.f_82479_, 0.0D, this.deltaMovement.f_82481_);
            return;
        }
        AABB start = this.bb;
        double dy = this.clipAxis(start, 1, offset.f_82480_);
        AABB box = start.m_82386_(0, dy, 0);
        double dx = this.clipAxis(box, 0, offset.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        double dz = this.clipAxis(box, 2, offset.f_82481_);
        box = box.m_82386_(0, 0, dz);
        boolean grounded = this.onGround || dy != offset.f_82480_ && offset.f_82480_ < 0.0D;
        if (this.stepHeight > 0.0F && grounded && (dx != offset.f_82479_ || dz != offset.f_82481_)) {
            double up = this.clipAxis(start, 1, this.stepHeight);
            AABB s = start.m_82386_(0, up, 0);
            double sx = this.clipAxis(s, 0, offset.f_82479_);
            s = s.m_82386_(sx, 0, 0);
            double sz = this.clipAxis(s, 2, offset.f_82481_);
            s = s.m_82386_(0, 0, sz);
            double down = this.clipAxis(s, 1, -up + Math.min(0.0D, offset.f_82480_));
            if (sx * sx + sz * sz > dx * dx + dz * dz) { box = s.m_82386_(0, down, 0); dx = sx; dz = sz; dy = up + down; }
        }
        this.bb = box;
        this.x = (box.f_82288_ + box.f_82291_) / 2.0D;
        this.y = box.f_82289_;
        this.z = (box.f_82290_ + box.f_82293_) / 2.0D;
        this.f_19862_ = dx != offset.f_82479_ || dz != offset.f_82481_;
        this.f_19863_ = dy != offset.f_82480_;
        this.onGround = this.f_19863_ && offset.f_82480_ < 0.0D;
        // Landing only resets fall distance here; Minecraft first turns it into fall damage, so a
        // 10-block drop hurts there but not here.
        if (this.onGround) this.f_19789_ = 0.0F; else if (dy < 0) this.f_19789_ -= (float) dy;
        Vec3 v = this.deltaMovement;
        this.deltaMovement = new Vec3(dx != offset.f_82479_ ? 0 : v.f_82479_, this.f_19863_ ? 0 : v.f_82480_, dz != offset.f_82481_ ? 0 : v.f_82481_);
        for (Entity p : this.passengers) this.m_7332_(p);
    }

    private boolean freeAt(AABB box) { return this.level.m_45756_(this, box); }

    /** Largest part of the move d along an axis (0 x, 1 y, 2 z) that keeps the box out of blocks. */
    private double clipAxis(AABB from, int axis, double d) {
        if (d == 0.0D) return 0.0D;
        if (this.freeAt(shift(from, axis, d))) return d;
        double lo = 0.0D, hi = d;
        // Bisection can stop the box short of contact by up to |d|/16384, about 0.00006 for a
        // one-block move; Minecraft places it flush.
        for (int i = 0; i < 14; i++) {
            double mid = (lo + hi) / 2.0D;
            if (this.freeAt(shift(from, axis, mid))) lo = mid; else hi = mid;
        }
        return lo;
    }

    private static AABB shift(AABB box, int axis, double d) {
        return axis == 0 ? box.m_82386_(d, 0, 0) : axis == 1 ? box.m_82386_(0, d, 0) : box.m_82386_(0, 0, d);
    }

    /**
     * Compares block states with one block here; Minecraft returns a flag refreshed each tick from
     * water fluid, so waterlogged blocks count there but not here.
     */
    public boolean m_20069_() { // isInWater
        if (this.level == null) return false;
        AABB b = this.bb.m_82406_(0.001D);
        for (int bx = (int) Math.floor(b.f_82288_); bx <= (int) Math.floor(b.f_82291_); bx++)
            for (int by = (int) Math.floor(b.f_82289_); by <= (int) Math.floor(b.f_82292_); by++)
                for (int bz = (int) Math.floor(b.f_82290_); bz <= (int) Math.floor(b.f_82293_); bz++)
                    if (this.level.m_8055_(new BlockPos(bx, by, bz)).m_60713_(Blocks.f_49990_)) return true;
        return false;
    }

    // ---- dimensions ----
    public AABB m_20191_() { return this.bb; } // getBoundingBox
    public AABB m_6921_() { return this.bb; } // getBoundingBoxForCulling
    public float m_20205_() { return this.dimensions.f_20377_; } // getBbWidth
    public float m_20206_() { return this.dimensions.f_20378_; } // getBbHeight
    public EntityDimensions m_6972_(Pose pose) { return this.type.m_20680_(); } // getDimensions
    public void m_6210_() { // refreshDimensions
        this.dimensions = this.m_6972_(this.pose);
        this.eyeHeight = this.m_6431_(this.pose, this.dimensions);
        this.bb = this.dimensions.m_20393_(this.x, this.y, this.z);
    }
    protected float m_6431_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; } // getStandingEyeHeight
    public Pose m_20089_() { return this.pose; } // getPose
    public void m_20124_(Pose pose) { // setPose
        if (this.pose != pose) { this.pose = pose; this.m_6210_(); }
    }

    // ---- distances ----
    public double m_20275_(double x, double y, double z) { // distanceToSqr
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20280_(Entity other) { return this.m_20275_(other.x, other.y, other.z); } // distanceToSqr
    public double m_20238_(Vec3 pos) { return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // distanceToSqr
    public float m_20270_(Entity other) { return (float) Math.sqrt(this.m_20280_(other)); } // distanceTo
    public boolean m_6000_(double camX, double camY, double camZ) { // shouldRender
        // Sizes under 1 count as 1 here; Minecraft uses the size as is, times the client's view
        // scale, so a 0.25 box renders to 16 blocks there, 64 here.
        double size = Math.max(1.0D, (this.bb.m_82362_() + this.bb.m_82376_() + this.bb.m_82385_()) / 3.0D) * 64.0D;
        return this.m_20275_(camX, camY, camZ) < size * size;
    }

    // ---- flags ----
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable
    public void m_6842_(boolean invisible) { this.invisible = invisible; } // setInvisible
    public void m_146915_(boolean glowing) { this.glowingTag = glowing; } // setGlowingTag
    public boolean m_146886_() { return this.glowingTag; } // hasGlowingTag
    public int m_19876_() { return 0xFFFFFF; } // getTeamColor
    @Nullable public Object m_5647_() { return null; } // getTeam: the stand-in has no scoreboard teams
    public boolean m_7307_(Entity other) { return false; } // isAlliedTo
    public boolean m_5833_() { return false; } // isSpectator
    public boolean m_6144_() { return this.shiftKeyDown; } // isShiftKeyDown
    public void m_20260_(boolean down) { this.shiftKeyDown = down; } // setShiftKeyDown (the client's sneak key)
    public boolean m_20310_(int level) { return false; } // hasPermissions
    /**
     * No Fire Protection reduction here; Minecraft shortens a living entity's burn by that
     * enchantment before keeping the longer time.
     */
    public void m_20254_(int seconds) { this.remainingFireTicks = Math.max(this.remainingFireTicks, seconds * 20); } // setSecondsOnFire
    public int m_146888_() { return this.ticksFrozen; } // getTicksFrozen
    public void m_146917_(int ticks) { this.ticksFrozen = ticks; } // setTicksFrozen
    public int m_146891_() { return 140; } // getTicksRequiredToFreeze
    public void m_20301_(int air) { this.airSupply = air; } // setAirSupply
    public int m_6062_() { return 300; } // getMaxAirSupply

    // ---- interaction / damage ----
    public boolean m_6087_() { return false; } // isPickable
    public boolean m_6094_() { return false; } // isPushable
    public boolean m_6097_() { return true; } // isAttackable
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // Only a creative player's damage passes the invulnerable flag here; Minecraft also lets
        // through damage types tagged bypasses_invulnerability, such as falling out of the world.
        return this.removalReason != null || this.invulnerable && !(source.m_7639_() instanceof Player p && p.m_7500_());
    }
    public boolean m_6469_(DamageSource source, float amount) { // hurt: a plain entity only notes the hit
        if (!this.m_6673_(source)) this.f_19864_ = true;
        return false;
    }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // interact
    @Nullable public ItemStack m_142340_() { return null; } // getPickResult
    public Packet<ClientGamePacketListener> m_5654_() { return null; } // getAddEntityPacket: no network in the stand-in
    public boolean m_6084_() { return this.removalReason == null; } // isAlive

    // ---- removal ----
    /** Marks the entity removed; it leaves its level at once (EntityLeaveLevelEvent), so its UUID may be added again. */
    public void m_142687_(RemovalReason reason) { // remove
        if (this.removalReason == null) this.removalReason = reason;
        // Riders are ejected only for destroying reasons here, judged by the argument; Minecraft
        // dismounts riders on every removal and judges by the first recorded reason.
        if (reason.m_146965_()) { this.m_8127_(); this.m_20153_(); }
        if (this.level != null) this.level.untrack(this);
        if (reason.m_146965_()) this.invalidateCaps();
    }
    public void m_146870_() { this.m_142687_(RemovalReason.DISCARDED); } // discard
    public boolean m_213877_() { return this.removalReason != null; } // isRemoved

    // ---- passengers ----
    public List<Entity> m_20197_() { return List.copyOf(this.passengers); } // getPassengers
    @Nullable public Entity m_20202_() { return this.vehicle; } // getVehicle
    public boolean m_20159_() { return this.vehicle != null; } // isPassenger
    public boolean m_20363_(Entity passenger) { return this.passengers.contains(passenger); } // hasPassenger
    protected boolean m_7310_(Entity passenger) { return this.passengers.isEmpty(); } // canAddPassenger
    public boolean m_7998_(Entity vehicle, boolean force) { // startRiding
        // Only the vehicle's own vehicle is checked; Minecraft walks the whole chain above, so
        // with A on B on C it refuses C riding A, which passes here.
        if (vehicle == this || vehicle.vehicle == this || vehicle.level != this.level) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (this.vehicle != null) this.m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }
    public void m_8127_() { // stopRiding
        if (this.vehicle != null) { Entity v = this.vehicle; this.vehicle = null; v.passengers.remove(this); }
    }
    public void m_20153_() { // ejectPassengers
        for (Entity p : new ArrayList<>(this.passengers)) p.m_8127_();
    }
    public void m_7332_(Entity passenger) { this.m_19956_(passenger, Entity::m_6034_); } // positionRider
    protected void m_19956_(Entity passenger, MoveFunction move) { // positionRider
        if (this.m_20363_(passenger)) move.m_20372_(passenger, this.x, this.y + this.dimensions.f_20378_ * 0.75D, this.z);
    }

    // ---- ticking ----
    public void m_8119_() { this.m_6075_(); } // tick
    public void m_6075_() { // baseTick
        this.f_19854_ = this.x; this.f_19855_ = this.y; this.f_19856_ = this.z;
        this.f_19859_ = this.yRot; this.f_19860_ = this.xRot;
        if (this.remainingFireTicks > 0) { // burning: water puts it out, otherwise 1 damage a second unless the type is fire immune
            // A fire-immune type is put out at once here; Minecraft burns its fire down 4 ticks at
            // a time.
            if (this.type.m_20672_() || this.m_20069_()) this.remainingFireTicks = 0;
            else if (this.remainingFireTicks-- % 20 == 0 && this.level != null && !this.level.f_46443_)
                this.m_6469_(this.m_269291_().source("on_fire", null, null), 1.0F);
        }
        this.f_19797_++;
        if (this.vehicle != null) { if (this.vehicle.m_213877_()) this.m_8127_(); else this.vehicle.m_7332_(this); } // a rider follows its vehicle
    }

    // ---- save / load ----
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        tag.m_128365_("Pos", doubles(this.x, this.y, this.z));
        tag.m_128365_("Motion", doubles(this.deltaMovement.f_82479_, this.deltaMovement.f_82480_, this.deltaMovement.f_82481_));
        ListTag rot = new ListTag();
        rot.add(FloatTag.m_128566_(this.yRot));
        rot.add(FloatTag.m_128566_(this.xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", this.f_19789_);
        tag.m_128405_("Fire", this.remainingFireTicks);
        tag.m_128405_("Air", this.airSupply);
        tag.m_128379_("OnGround", this.onGround);
        tag.m_128379_("Invulnerable", this.invulnerable);
        tag.m_128362_("UUID", this.uuid);
        if (this.customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(this.customName));
        if (this.customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (this.noGravity) tag.m_128379_("NoGravity", true);
        if (this.glowingTag) tag.m_128379_("Glowing", true);
        if (this.ticksFrozen > 0) tag.m_128405_("TicksFrozen", this.ticksFrozen);
        if (!this.tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : this.tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        if (this.persistentData != null) tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        CompoundTag caps = this.serializeCaps();
        if (caps != null) tag.m_128365_("ForgeCaps", caps);
        this.m_7380_(tag);
        return tag;
    }

    /** Saves with the type id; false when this entity is not saved (removed for good). Riding links are not kept. */
    public boolean m_20223_(CompoundTag tag) { // save
        // A rider is saved alone here and any type gets an id; Minecraft's save returns false for
        // passengers, nests them under Passengers in the vehicle, and skips unsavable types.
        if (this.removalReason != null && !this.removalReason.m_146966_()) return false;
        tag.m_128359_("id", EntityType.m_20613_(this.type).toString());
        this.m_20240_(tag);
        return true;
    }

    public void m_20258_(CompoundTag tag) { // load
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rot = tag.m_128437_("Rotation", 5);
        // Motion is kept as saved; Minecraft zeroes any part beyond 10 in size, so a saved x of 12
        // loads as 0 there.
        if (motion.size() == 3) this.m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) this.m_7678_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2),
                rot.size() == 2 ? rot.m_128775_(0) : this.yRot, rot.size() == 2 ? rot.m_128775_(1) : this.xRot);
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) this.airSupply = tag.m_128451_("Air");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        this.customName = tag.m_128425_("CustomName", 8) ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowingTag = tag.m_128471_("Glowing");
        this.ticksFrozen = tag.m_128451_("TicksFrozen");
        // Cleared even without a Tags list, and every entry read; Minecraft clears only when the
        // list exists and reads at most 1024.
        this.tags.clear();
        if (tag.m_128425_("Tags", 9)) {
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) this.tags.add(list.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) this.persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("ForgeCaps", 10)) this.deserializeCaps(tag.m_128469_("ForgeCaps"));
        this.m_7378_(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.m_128500_(v));
        return list;
    }

    // ---- Forge capabilities ----
    private void gatherCapabilities() {
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        this.capabilities.putAll(event.getCapabilities());
        this.capabilityListeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) { // Forge
        if (!this.capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : this.capabilities.values()) {
            LazyOptional<T> result = provider.getCapability(cap, side);
            if (result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() { // Forge
        this.capabilitiesValid = false;
        this.capabilityListeners.forEach(Runnable::run);
    }

    public void reviveCaps() { this.capabilitiesValid = true; } // Forge

    @Nullable
    @SuppressWarnings("unchecked")
    private CompoundTag serializeCaps() {
        CompoundTag out = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : this.capabilities.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) out.m_128365_(e.getKey().toString(), ((INBTSerializable<net.minecraft.nbt.Tag>) s).serializeNBT());
        }
        return out.m_128456_() ? null : out;
    }

    @SuppressWarnings("unchecked")
    private void deserializeCaps(CompoundTag tag) {
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : this.capabilities.entrySet()) {
            String key = e.getKey().toString();
            if (tag.m_128441_(key) && e.getValue() instanceof INBTSerializable<?> s) ((INBTSerializable<CompoundTag>) s).deserializeNBT(tag.m_128469_(key));
        }
    }

    @Override
    public String toString() {
        // Full coordinates and no level here; Minecraft's toString also names the level, rounds
        // coordinates to two places and notes a removal reason.
        return this.getClass().getSimpleName() + "['" + this.m_7755_().getString() + "'/" + this.id + ", x=" + this.x + ", y=" + this.y + ", z=" + this.z + "]";
    }
}
