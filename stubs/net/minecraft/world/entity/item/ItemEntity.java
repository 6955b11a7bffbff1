// Plain stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: not the class itself; only what this mod uses.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A dropped item stack: falls and slides, and once its pickup delay has run out a touching player
 * (only the target player, when one is set) takes as much of the stack as fits in the inventory.
 * It disappears after 6000 ticks or when the stack is empty.
 */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack stack = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** A stack dropped at a point, tossed up with a small random sideways push. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(level.m_213780_().m_188500_() * 0.2 - 0.1, 0.2, level.m_213780_().m_188500_() * 0.2 - 0.1);
        this.m_32045_(stack);
    }

    public ItemStack m_32055_() { return this.stack; } // getItem

    public void m_32045_(ItemStack stack) { this.stack = stack; } // setItem

    public void m_32010_(int ticks) { this.pickupDelay = ticks; } // setPickUpDelay

    public void m_32060_() { this.pickupDelay = 10; } // setDefaultPickUpDelay

    public void m_32052_(@Nullable UUID thrower) { this.thrower = thrower; } // setThrower

    /** Only this player may pick the item up (null: anyone). */
    public void m_266426_(@Nullable UUID target) { this.target = target; } // setTarget

    @Override
    public void m_8119_() { // tick
        if (this.stack.m_41619_()) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        // A delay of 32767, which Minecraft never counts down, runs out here like any other.
        if (this.pickupDelay > 0) this.pickupDelay--;
        Vec3 motion = this.m_20184_();
        if (!this.m_20068_()) motion = motion.m_82520_(0.0, this.m_20069_() ? -0.005 : -0.04, 0.0);
        this.m_20256_(motion);
        this.m_6478_(MoverType.SELF, this.m_20184_());
        double friction = this.m_20096_() ? 0.6 * 0.98 : 0.98;
        motion = this.m_20184_();
        this.m_20334_(motion.f_82479_ * friction, motion.f_82480_ * 0.98, motion.f_82481_ * friction);
        if (this.m_20096_() && this.m_20184_().f_82480_ < 0.0) this.m_20256_(this.m_20184_().m_82542_(1.0, -0.5, 1.0));
        if (this.m_9236_().f_46443_) return;
        // An age of -32768, which keeps an item forever in Minecraft, counts up here like any
        // other.
        if (++this.age >= 6000) {
            this.m_146870_();
            return;
        }
        // Nearby equal stacks are not merged here, as Minecraft does.
        if (this.pickupDelay == 0) {
            for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82377_(1.0, 0.5, 1.0), Player::m_6084_)) {
                this.m_6123_(player);
                if (this.m_213877_()) return;
            }
        }
    }

    /** A player touching the item takes what fits of the stack. */
    public void m_6123_(Player player) { // playerTouch
        if (this.m_9236_().f_46443_ || this.pickupDelay != 0 || (this.target != null && !this.target.equals(player.m_20148_()))) return;
        player.m_150109_().m_36054_(this.stack);
        if (this.stack.m_41619_()) this.m_146870_();
    }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { // hurt
        if (this.m_6673_(source) || this.m_213877_()) return false;
        this.health -= (int) amount;
        if (this.health <= 0) this.m_146870_();
        return true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128376_("Health", (short) this.health);
        tag.m_128376_("Age", (short) this.age);
        tag.m_128376_("PickupDelay", (short) this.pickupDelay);
        if (this.thrower != null) tag.m_128362_("Thrower", this.thrower);
        if (this.target != null) tag.m_128362_("Owner", this.target);
        if (!this.stack.m_41619_()) tag.m_128365_("Item", this.stack.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        this.health = tag.m_128448_("Health");
        this.age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) this.pickupDelay = tag.m_128448_("PickupDelay");
        this.thrower = tag.m_128403_("Thrower") ? tag.m_128342_("Thrower") : null;
        this.target = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (this.stack.m_41619_()) this.m_146870_();
    }
}
