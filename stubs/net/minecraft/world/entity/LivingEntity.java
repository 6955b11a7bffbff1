// Plain stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected final ItemStack[] handItems = {ItemStack.f_41583_, ItemStack.f_41583_};
    protected final ItemStack[] armorItems = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class); // stacks whose modifiers are applied
    private float health;
    protected float lastHurt;
    public int f_20916_; // hurtTime
    public int f_20919_; // deathTime
    protected boolean f_20890_; // dead
    public float f_20883_; // yBodyRot
    public float f_20885_; // yHeadRot
    public float f_20900_, f_20901_, f_20902_; // xxa, yya, zza
    private float speed;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    @Nullable private InteractionHand usedItemHand;
    protected ItemStack f_20935_ = ItemStack.f_41583_; // useItem
    protected int f_20936_; // useItemRemaining
    public boolean f_20911_; // swinging
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND; // swingingArm
    @Nullable private List<ItemEntity> capturedDrops;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = this.m_21233_();
        this.f_20883_ = this.f_20885_ = this.m_146908_();
        this.stepHeight = 0.6F;
    }

    public static AttributeSupplier.Builder m_21183_() { // createLivingAttributes
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- attributes / health ----
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return this.attributes.m_22146_(attribute); } // getAttribute
    public double m_21133_(Attribute attribute) { return this.attributes.m_22181_(attribute); } // getAttributeValue
    protected double valueOr0(Attribute attribute) { return this.attributes.m_22171_(attribute) ? this.attributes.m_22181_(attribute) : 0.0D; }
    public float m_21223_() { return this.health; } // getHealth
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, this.m_21233_())); } // setHealth
    public final float m_21233_() { return (float) this.m_21133_(Attributes.f_22276_); } // getMaxHealth
    /**
     * Unlike Minecraft with Forge, this stub posts no LivingHealEvent, so listeners cannot change
     * or cancel healing.
     */
    public void m_5634_(float amount) { if (this.health > 0.0F) this.m_21153_(this.health + amount); } // heal
    public boolean m_21224_() { return this.health <= 0.0F; } // isDeadOrDying
    @Override public boolean m_6084_() { return !this.m_213877_() && this.health > 0.0F; } // isAlive
    @Override public boolean m_6087_() { return !this.m_213877_(); } // isPickable

    // ---- movement ----
    public float m_6113_() { return this.speed; } // getSpeed
    public void m_7910_(float speed) { this.speed = speed; } // setSpeed
    public void m_21564_(float zza) { this.f_20902_ = zza; } // setZza
    public void m_21567_(float yya) { this.f_20901_ = yya; } // setYya
    public void m_21570_(float xxa) { this.f_20900_ = xxa; } // setXxa
    public float m_6080_() { return this.f_20885_; } // getYHeadRot
    public void m_5616_(float rot) { this.f_20885_ = rot; } // setYHeadRot
    public boolean m_21515_() { return !this.m_9236_().f_46443_; } // isEffectiveAi
    public boolean m_6040_() { return false; } // canBreatheUnderwater
    public boolean m_5803_() { return false; } // isSleeping

    /** Walks by the input (strafe, up, forward) with gravity and friction. */
    public void m_7023_(Vec3 input) { // travel
        if (this.m_20069_()) {
            this.m_19920_(0.02F, input);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            Vec3 v = this.m_20184_().m_82490_(0.8D);
            this.m_20256_(this.m_20068_() ? v : v.m_82520_(0.0D, -0.02D, 0.0D));
            return;
        }
        float friction = this.m_20096_() ? 0.546F : 0.91F;
        this.m_19920_(this.m_20096_() ? this.speed : 0.02F, input); // block friction 0.6 on the ground, air control otherwise
        this.m_6478_(MoverType.SELF, this.m_20184_());
        Vec3 v = this.m_20184_();
        double vy = this.m_20068_() ? v.f_82480_ : (v.f_82480_ - 0.08D) * 0.98D;
        this.m_20334_(v.f_82479_ * friction, vy, v.f_82481_ * friction);
    }

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (this.f_20916_ > 0) this.f_20916_--;
        if (this.f_19802_ > 0) this.f_19802_--;
        if (!this.m_9236_().f_46443_) this.detectEquipmentUpdates();
        this.tickEffects();
        if (!this.f_20935_.m_41619_()) this.updateUsingItem();
        this.m_8107_();
        if (this.m_21224_()) this.m_6153_();
    }

    public void m_8107_() { // aiStep
        if (!this.m_9236_().f_46443_ && this.m_146888_() > 0) this.thaw();
        if (this.m_21515_()) this.m_6140_();
        if (!this.m_21224_() && !this.m_20159_()) this.m_7023_(new Vec3(this.f_20900_, this.f_20901_, this.f_20902_));
        this.f_20883_ = this.m_146908_();
    }

    /** Frost (ShinsooBaangEntity adds it up to the freeze threshold) wears off a tick at a time; at the threshold it hurts 1 a second. */
    private void thaw() {
        // Minecraft hurts a fully frozen entity every 40 ticks, not every 20, and out of powder
        // snow it thaws 2 a tick rather than 1.
        if (this.m_146888_() >= this.m_146891_() && this.f_19797_ % 20 == 0) this.m_6469_(this.m_269291_().source("freeze", null, null), 1.0F);
        this.m_146917_(this.m_146888_() - 1);
    }

    protected void m_6140_() { } // serverAiStep

    protected void m_6153_() { // tickDeath
        if (++this.f_20919_ >= 20 && !(this instanceof Player) && !this.m_213877_()) this.m_142687_(RemovalReason.KILLED);
    }

    // ---- damage ----
    /** Ticks after a landed hit during which a new hit only counts for what it adds over the last one. */
    private static final int HIT_SHIELD_TICKS = 10;

    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        // Unlike Minecraft, this stub does not check shield blocking or fire immunity before
        // taking damage.
        if (this.m_9236_().f_46443_ || MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (this.m_6673_(source) || this.m_21224_()) return false;
        boolean shielded = this.f_19802_ > 0;
        float dealt = shielded ? amount - this.lastHurt : amount;
        if (shielded && dealt <= 0.0F) return false;
        this.m_6475_(source, dealt);
        this.lastHurt = amount;
        if (!shielded) {
            this.f_19802_ = HIT_SHIELD_TICKS;
            this.f_20916_ = 10;
        }
        if (source.m_7639_() instanceof LivingEntity attacker) {
            this.m_6703_(attacker);
            attacker.lastHurtMob = this;
            double awayX = attacker.m_20185_() - this.m_20185_(), awayZ = attacker.m_20189_() - this.m_20189_();
            if (!shielded && awayX * awayX + awayZ * awayZ > 1.0E-4D) this.m_147240_(0.4D, awayX, awayZ); // knocked away from the attacker
        }
        if (this.m_21224_()) this.m_6667_(source);
        return true;
    }

    /**
     * Posts the hurt event, then lets armour take its share and removes the rest from health.
     * Each armour point stops 4% of the damage, up to 80% at 20 points (toughness is not used by the mod).
     */
    protected void m_6475_(DamageSource source, float amount) { // actuallyHurt
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        // In Minecraft the armour share falls as the hit grows and is skipped for damage tagged to
        // bypass armour; here it is the same fraction for every hit and every source, and neither
        // resistance nor absorption is applied.
        float armourShare = (float) Math.min(0.8D, this.valueOr0(Attributes.f_22284_) * 0.04D);
        float left = event.getAmount() * (1.0F - armourShare);
        if (left > 0.0F) this.m_21153_(this.health - left);
    }

    public void m_6667_(DamageSource source) { // die
        if (this.m_213877_() || this.f_20890_) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        this.f_20890_ = true;
        this.m_20124_(Pose.DYING);
        if (!this.m_9236_().f_46443_) this.dropAllDeathLoot(source);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        this.capturedDrops = new ArrayList<>();
        if (this.m_6125_()) this.m_5907_();
        List<ItemEntity> drops = this.capturedDrops;
        this.capturedDrops = null;
        // The looting level is always 0 here, and no loot table or experience is dropped, unlike
        // Minecraft; only what dropEquipment spawns reaches the event.
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, this.lastHurtByMob instanceof Player);
        if (!MinecraftForge.EVENT_BUS.post(event)) for (ItemEntity drop : event.getDrops()) this.m_9236_().m_7967_(drop);
    }

    protected boolean m_6125_() { return true; } // shouldDropLoot
    public boolean m_6149_() { return !this.m_6162_(); } // shouldDropExperience
    public boolean m_6162_() { return false; } // isBaby
    protected void m_5907_() { } // dropEquipment

    /** Drops a stack at this entity (collected while dying so LivingDropsEvent sees it). */
    @Nullable
    public ItemEntity m_19983_(ItemStack stack) { // spawnAtLocation
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20186_() + 0.5D, this.m_20189_(), stack);
        item.m_32060_();
        if (this.capturedDrops != null) this.capturedDrops.add(item); else this.m_9236_().m_7967_(item);
        return item;
    }

    public void m_147240_(double strength, double x, double z) { // knockback
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0D - this.valueOr0(Attributes.f_22278_));
        if (strength <= 0.0D) return;
        this.f_19812_ = true;
        Vec3 v = this.m_20184_();
        Vec3 push = new Vec3(event.getRatioX(), 0.0D, event.getRatioZ()).m_82541_().m_82490_(strength);
        this.m_20334_(v.f_82479_ / 2.0D - push.f_82479_, this.m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_,
                v.f_82481_ / 2.0D - push.f_82481_);
    }

    public boolean m_6779_(LivingEntity target) { // canAttack
        return !(target instanceof Player p && (p.m_5833_() || p.m_7500_())) && target.m_6084_();
    }

    public boolean m_142582_(Entity other) { // hasLineOfSight
        if (other.m_9236_() != this.m_9236_()) return false;
        Vec3 from = this.m_146892_(), to = other.m_146892_();
        if (to.m_82557_(from) > 128.0D * 128.0D) return false;
        return this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    @Nullable public LivingEntity m_21188_() { return this.lastHurtByMob; } // getLastHurtByMob
    public int m_21213_() { return this.lastHurtByMobTimestamp; } // getLastHurtByMobTimestamp
    public void m_6703_(@Nullable LivingEntity mob) { this.lastHurtByMob = mob; this.lastHurtByMobTimestamp = this.f_19797_; } // setLastHurtByMob
    @Nullable public LivingEntity m_21214_() { return this.lastHurtMob; } // getLastHurtMob

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance effect) { return this.m_147207_(effect, null); } // addEffect
    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) { // addEffect
        MobEffectEvent.Applicable check = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(check);
        if (check.getResult() == Event.Result.DENY) return false;
        MobEffectInstance existing = this.activeEffects.get(effect.m_19544_());
        if (existing == null) {
            this.activeEffects.put(effect.m_19544_(), effect);
            effect.m_19544_().m_6385_(this, this.attributes, effect.m_19564_());
            return true;
        }
        int oldAmp = existing.m_19564_();
        if (!existing.m_19558_(effect)) return false;
        effect.m_19544_().m_6386_(this, this.attributes, oldAmp);
        effect.m_19544_().m_6385_(this, this.attributes, existing.m_19564_());
        return true;
    }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return this.activeEffects.get(effect); } // getEffect
    public boolean m_21023_(MobEffect effect) { return this.activeEffects.containsKey(effect); } // hasEffect
    public boolean m_21195_(MobEffect effect) { // removeEffect
        MobEffectInstance removed = this.activeEffects.remove(effect);
        if (removed != null) effect.m_6386_(this, this.attributes, removed.m_19564_());
        return removed != null;
    }
    /** For each slot whose stack changed since the last tick: the old stack's attribute modifiers out, the new one's in. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = this.lastEquipment.getOrDefault(slot, ItemStack.f_41583_), now = this.m_6844_(slot);
            if (ItemStack.m_41728_(last, now)) continue;
            // Unlike Forge, this stub posts no LivingEquipmentChangeEvent when a slot's stack
            // changes.
            last.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = this.attributes.m_22146_(attribute);
                if (instance != null) instance.m_22120_(modifier.m_22209_());
            });
            now.m_41638_(slot).forEach((attribute, modifier) -> {
                AttributeInstance instance = this.attributes.m_22146_(attribute);
                if (instance != null) { instance.m_22120_(modifier.m_22209_()); instance.m_22118_(modifier); }
            });
            this.lastEquipment.put(slot, now.m_41777_());
        }
    }

    private void tickEffects() {
        for (MobEffectInstance e : new ArrayList<>(this.activeEffects.values())) {
            if (!e.m_19552_(this, () -> { })) this.m_21195_(e.m_19544_());
        }
    }

    // ---- equipment / hands ----
    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return slot.m_20743_() == EquipmentSlot.Type.HAND ? this.handItems[slot.m_20749_()] : this.armorItems[slot.m_20749_()];
    }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) this.handItems[slot.m_20749_()] = stack; else this.armorItems[slot.m_20749_()] = stack;
    }
    public ItemStack m_21205_() { return this.m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem
    public ItemStack m_21206_() { return this.m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem
    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return this.m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) { // setItemInHand
        this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; } // getMainArm
    public void m_21011_(InteractionHand hand, boolean updateSelf) { this.f_20911_ = true; this.f_20912_ = hand; } // swing
    public void m_21190_(InteractionHand hand) { } // broadcastBreakEvent: no clients to tell in the stand-in

    // ---- item use ----
    public void m_6672_(InteractionHand hand) { // startUsingItem
        ItemStack stack = this.m_21120_(hand);
        if (stack.m_41619_() || !this.f_20935_.m_41619_()) return;
        // Forge's LivingEntityUseItemEvent Start, Tick and Finish are never posted in this stub,
        // so listeners cannot change the use duration or the finished stack.
        this.f_20935_ = stack;
        this.f_20936_ = stack.m_41720_().m_8105_(stack);
        this.usedItemHand = hand;
    }
    public InteractionHand m_7655_() { return this.usedItemHand == null ? InteractionHand.MAIN_HAND : this.usedItemHand; } // getUsedItemHand
    public ItemStack m_21211_() { return this.f_20935_; } // getUseItem
    public int m_21212_() { return this.f_20936_; } // getUseItemRemainingTicks
    public boolean m_6117_() { return !this.f_20935_.m_41619_(); } // isUsingItem
    private void updateUsingItem() {
        if (this.f_20935_ != this.m_21120_(this.m_7655_())) { this.m_5810_(); return; }
        this.f_20935_.m_41720_().m_5929_(this.m_9236_(), this, this.f_20935_, this.f_20936_);
        if (--this.f_20936_ <= 0 && !this.f_20935_.m_41619_()) {
            ItemStack result = this.f_20935_.m_41720_().m_5922_(this.f_20935_, this.m_9236_(), this);
            this.m_21008_(this.m_7655_(), result);
            this.m_5810_();
        }
    }
    public void m_21253_() { // releaseUsingItem (host: the player let go of the use key)
        if (!this.f_20935_.m_41619_()) this.f_20935_.m_41720_().m_5551_(this.f_20935_, this.m_9236_(), this, this.f_20936_);
        this.m_5810_();
    }
    public void m_5810_() { this.f_20935_ = ItemStack.f_41583_; this.f_20936_ = 0; this.usedItemHand = null; } // stopUsingItem

    // ---- save / load ----
    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128350_("Health", this.health);
        tag.m_128405_("HurtTime", this.f_20916_);
        tag.m_128405_("DeathTime", this.f_20919_);
        tag.m_128365_("Attributes", this.attributes.m_22180_());
        if (!this.activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : this.activeEffects.values()) list.add(e.m_19555_(new CompoundTag()));
            tag.m_128365_("ActiveEffects", list);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128425_("Attributes", 9)) this.attributes.m_22168_(tag.m_128437_("Attributes", 10));
        if (tag.m_128425_("ActiveEffects", 9)) {
            ListTag list = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (e != null) this.activeEffects.put(e.m_19544_(), e);
            }
        }
        if (tag.m_128425_("Health", 99)) this.m_21153_(tag.m_128457_("Health"));
        this.f_20916_ = tag.m_128451_("HurtTime");
        this.f_20919_ = tag.m_128451_("DeathTime");
    }
}
