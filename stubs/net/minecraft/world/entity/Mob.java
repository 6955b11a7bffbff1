// Plain stand-in for Minecraft's net.minecraft.world.entity.Mob: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector(); // targetSelector
    protected LookControl f_21365_; // lookControl
    protected MoveControl f_21342_; // moveControl
    protected PathNavigation f_21344_; // navigation
    protected int f_21364_; // xpReward
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, canPickUpLoot, noAi;
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = this.m_6037_(level);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() { // createMobAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() { } // registerGoals
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); } // createNavigation

    public PathNavigation m_21573_() { return this.f_21344_; } // getNavigation
    public LookControl m_21563_() { return this.f_21365_; } // getLookControl
    public MoveControl m_21566_() { return this.f_21342_; } // getMoveControl

    @Nullable public LivingEntity m_5448_() { return this.target; } // getTarget
    public void m_6710_(@Nullable LivingEntity target) { // setTarget
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public boolean m_7327_(Entity target) { // doHurtTarget
        float damage = (float) this.valueOr0(Attributes.f_22281_);
        float knockback = (float) this.valueOr0(Attributes.f_22282_);
        // Unlike Minecraft, no enchantment damage or knockback bonus, fire aspect or shield
        // disabling is added to the hit.
        boolean hurt = target.m_6469_(this.m_269291_().m_269333_(this), damage);
        if (hurt && knockback > 0.0F && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(this.m_146908_());
            living.m_147240_(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
            this.m_20334_(this.m_20184_().f_82479_ * 0.6D, this.m_20184_().f_82480_, this.m_20184_().f_82481_ * 0.6D);
        }
        return hurt;
    }

    public void m_147272_() { this.f_21345_.m_262460_(g -> true); this.f_21346_.m_262460_(g -> true); } // removeFreeWill

    // ---- flags ----
    public void m_21530_() { this.persistenceRequired = true; } // setPersistenceRequired
    public void m_21553_(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; } // setCanPickUpLoot
    public boolean m_21531_() { return this.canPickUpLoot; } // canPickUpLoot
    public void m_21557_(boolean noAi) { this.noAi = noAi; } // setNoAi
    public boolean m_21525_() { return this.noAi; } // isNoAi
    public boolean m_6785_(double distanceSquared) { return true; } // removeWhenFarAway
    /**
     * Minecraft's Mob returns false here and only hostile subclasses return true.
     */
    protected boolean m_8028_() { return true; } // shouldDespawnInPeaceful
    /**
     * Minecraft refuses a leash when the mob is already leashed or is an enemy; this stub always
     * allows it.
     */
    public boolean m_6573_(Player player) { return true; } // canBeLeashed
    public int m_5792_() { return 4; } // getMaxSpawnClusterSize

    public void m_21446_(BlockPos center, int radius) { this.restrictCenter = center; this.restrictRadius = radius; } // restrictTo
    /** Host-internal: whether a spot lies inside the home set by restrictTo (always, when none is set). */
    public boolean withinRestriction(net.minecraft.world.phys.Vec3 spot) { return this.restrictRadius < 0.0F || net.minecraft.world.phys.Vec3.m_82512_(this.restrictCenter).m_82557_(spot) <= (double) (this.restrictRadius * this.restrictRadius); }

    // ---- interaction ----
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) { // interact
        // Minecraft's Mob first handles leads, name tags and spawn eggs before mobInteract; this
        // stub goes straight to mobInteract.
        return this.m_6084_() ? this.m_6071_(player, hand) : InteractionResult.PASS;
    }
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // mobInteract

    // ---- spawning ----
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) { // finalizeSpawn
        // Minecraft also adds a random follow-range bonus and may make the mob left-handed here;
        // this stub changes nothing.
        return groupData;
    }

    /** Host: posts MobSpawnEvent.FinalizeSpawn and then finalizeSpawn; false when a listener cancelled the spawn. */
    public boolean finalizeSpawnWithEvent(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                          @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(this, level, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                difficulty, reason, groupData, tag);
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) return false;
        if (!cancelled) this.m_6518_(level, event.getDifficulty(), reason, event.getSpawnData(), event.getSpawnTag());
        return true;
    }

    public static boolean m_217057_(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random) { // checkMobSpawnRules
        // Minecraft asks the block below whether it is a valid spawn for this type; this stub only
        // requires it not to be air.
        return reason == MobSpawnType.SPAWNER || !level.m_8055_(pos.m_7495_()).m_60795_();
    }

    // ---- AI ----
    @Override
    protected void m_6140_() { // serverAiStep
        if (this.noAi) return;
        this.f_21346_.m_25373_();
        this.f_21345_.m_25373_();
        this.f_21344_.m_7638_();
        this.f_21342_.m_8126_();
        this.f_21365_.m_8128_();
    }

    @Override
    public void m_8107_() { // aiStep
        if (!this.m_9236_().f_46443_) this.m_6043_();
        if (this.m_213877_()) return;
        if (this.noAi) { this.f_20900_ = this.f_20901_ = this.f_20902_ = 0.0F; }
        super.m_8107_();
    }

    /** A mob that is not persistent is discarded once every player in its level is over 128 blocks away and removeWhenFarAway agrees. */
    public void m_6043_() { // checkDespawn
        if (this.persistenceRequired || this.m_9236_().m_6907_().isEmpty()) return;
        double nearest = Double.MAX_VALUE;
        for (Player p : this.m_9236_().m_6907_()) if (!p.m_5833_()) nearest = Math.min(nearest, this.m_20280_(p));
        // Minecraft also despawns in peaceful and randomly removes idle mobs farther than 32
        // blocks; this stub has only the far check.
        if (nearest != Double.MAX_VALUE && nearest > 128.0D * 128.0D && this.m_6785_(nearest)) this.m_146870_();
    }

    // ---- save / load ----
    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        tag.m_128365_("HandItems", stacks(this.handItems));
        tag.m_128365_("ArmorItems", stacks(this.armorItems));
        if (this.noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        if (tag.m_128425_("CanPickUpLoot", 1)) this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        readStacks(tag.m_128437_("HandItems", 10), this.handItems);
        readStacks(tag.m_128437_("ArmorItems", 10), this.armorItems);
        this.noAi = tag.m_128471_("NoAI");
    }

    private static ListTag stacks(ItemStack[] items) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }

    private static void readStacks(ListTag list, ItemStack[] into) {
        for (int i = 0; i < into.length && i < list.size(); i++) into[i] = ItemStack.m_41712_(list.m_128728_(i));
    }
}
