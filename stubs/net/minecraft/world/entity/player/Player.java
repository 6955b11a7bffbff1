// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Player: not the class itself; only what this mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    /** One chat line or action-bar text shown to this player. */
    public record ReceivedMessage(Component text, boolean actionBar) { }

    /** Host hook: told of every message shown to any player (the launcher prints them). */
    @Nullable public static BiConsumer<Player, ReceivedMessage> messageListener;

    public final List<ReceivedMessage> receivedMessages = new ArrayList<>(); // host: every message this player was shown
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu(); // inventoryMenu
    public AbstractContainerMenu f_36096_ = this.f_36095_; // containerMenu

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.m_20084_(profile.getId());
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() { // createAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    public GameProfile m_36316_() { return this.gameProfile; } // getGameProfile
    public Inventory m_150109_() { return this.inventory; } // getInventory
    public PlayerEnderChestContainer m_36327_() { return this.enderChest; } // getEnderChestInventory
    public Abilities m_150110_() { return this.abilities; } // getAbilities
    public ItemCooldowns m_36335_() { return this.cooldowns; } // getCooldowns
    /**
     * Fixed at false here, so no player is ever creative; in Minecraft both checks are abstract
     * and ServerPlayer answers them from the game mode.
     */
    public boolean m_7500_() { return false; } // isCreative
    @Override public boolean m_5833_() { return false; } // isSpectator
    public void m_6885_() { } // onUpdateAbilities: nothing to send without a client

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) { // getStandingEyeHeight
        return pose == Pose.SWIMMING || pose == Pose.FALL_FLYING || pose == Pose.SPIN_ATTACK ? 0.4F : pose == Pose.CROUCHING ? 1.27F : 1.62F;
    }

    @Override public Component m_7755_() { return Component.m_237113_(this.gameProfile.getName()); } // getName
    @Override public String m_6302_() { return this.gameProfile.getName(); } // getScoreboardName

    // ---- messages ----
    public void m_5661_(Component message, boolean actionBar) { this.receiveMessage(message, actionBar); } // displayClientMessage
    protected void receiveMessage(Component message, boolean actionBar) {
        ReceivedMessage m = new ReceivedMessage(message, actionBar);
        this.receivedMessages.add(m);
        if (messageListener != null) messageListener.accept(this, m);
    }
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { } // playNotifySound: sounds are not needed for any result

    // ---- stats ----
    public void m_36246_(Stat<?> stat) { this.stats.merge(stat, 1, Integer::sum); } // awardStat

    // ---- equipment is the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return switch (slot) {
            case MAINHAND -> this.inventory.m_36056_();
            case OFFHAND -> this.inventory.f_35976_.get(0);
            default -> this.inventory.f_35975_.get(slot.m_20749_());
        };
    }
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        switch (slot) {
            case MAINHAND -> this.inventory.f_35974_.set(this.inventory.f_35977_, stack);
            case OFFHAND -> this.inventory.f_35976_.set(0, stack);
            default -> this.inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** Right-click on an entity: the entity's interact, then the held item's interactLivingEntity. */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) { // interactOn
        if (this.m_5833_()) return InteractionResult.PASS;
        InteractionResult result = entity.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack stack = this.m_21120_(hand);
        // Calls the item's interactLivingEntity directly, while Minecraft goes through the stack
        // and clears the hand when a consuming use leaves the stack empty.
        return !stack.m_41619_() && entity instanceof LivingEntity living ? stack.m_41720_().m_6880_(stack, this, living, hand) : InteractionResult.PASS;
    }

    public boolean m_36356_(ItemStack stack) { return this.inventory.m_36054_(stack); } // addItem

    /** Throws the stack in front of the player; null when empty or when ItemTossEvent was cancelled. */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) { // drop
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(this.m_9236_(), this.m_20185_(), this.m_20188_() - 0.3D, this.m_20189_(), stack);
        // Throws along the look direction at 0.3 with no spread, while Minecraft also adds 0.1
        // upward and a small random offset.
        item.m_20256_(this.m_20154_().m_82490_(0.3D));
        item.m_32010_(40);
        if (includeThrowerName) item.m_32052_(this.m_20148_());
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        this.m_9236_().m_7967_(item);
        return item;
    }

    /** A melee hit with the attack-damage attribute (hurt adds the knockback), after AttackEntityEvent; a landed hit wears the held item. */
    public void m_5706_(Entity target) { // attack
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        // Uses the attribute value as it is, with none of the cooldown scaling, critical, sweep or
        // enchantment bonus that Minecraft's attack applies.
        float damage = (float) this.valueOr0(Attributes.f_22281_);
        ItemStack held = this.m_21205_();
        if (target.m_6469_(this.m_269291_().m_269075_(this), damage) && target instanceof LivingEntity living
                && !held.m_41619_()) held.m_41720_().m_7579_(held, living, this); // the held item's hurtEnemy
    }

    /**
     * Makes the invulnerable ability block every source, while Minecraft checks it in hurt and
     * lets sources that bypass invulnerability through; the drowning, fall, fire and freeze game
     * rules Minecraft consults here are not checked.
     */
    @Override
    public boolean m_6673_(DamageSource source) { return super.m_6673_(source) || this.abilities.f_35934_; } // isInvulnerableTo

    /**
     * Drops the whole inventory even when keepInventory is on, and skips the vanishing-curse
     * removal that Minecraft's dropEquipment does first.
     */
    @Override
    protected void m_5907_() { this.inventory.m_36071_(); } // dropEquipment

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        this.cooldowns.m_41518_();
    }

    @Override
    public void m_7023_(Vec3 input) { } // travel: a player's movement comes from its client, so the server does not move it

    // ---- save / load ----
    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128365_("Inventory", this.inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", this.inventory.f_35977_);
        tag.m_128365_("EnderItems", this.enderChest.m_7927_());
        this.abilities.m_35945_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        this.inventory.m_36035_(tag.m_128437_("Inventory", 10));
        this.inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128425_("EnderItems", 9)) this.enderChest.m_7797_(tag.m_128437_("EnderItems", 10));
        this.abilities.m_35950_(tag);
    }
}
