// Plain stand-in for Minecraft's net.minecraft.world.item.Item: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** An item kind: stack size, durability, rarity and the use hooks subclasses override. */
public class Item implements ItemLike {
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF"); // BASE_ATTACK_DAMAGE_UUID
    protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3"); // BASE_ATTACK_SPEED_UUID

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    @Nullable private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
    }

    @Override public Item m_5456_() { return this; } // asItem

    public int m_41459_() { return maxStackSize; } // getMaxStackSize
    public int m_41462_() { return maxDamage; } // getMaxDamage
    public boolean m_41465_() { return maxDamage > 0; } // canBeDepleted

    /** Rarity shown for a stack: enchanted common/uncommon items show as rare. */
    public Rarity m_41460_(ItemStack stack) { // getRarity
        if (!stack.m_41793_()) return rarity;
        return rarity == Rarity.COMMON || rarity == Rarity.UNCOMMON ? Rarity.RARE : rarity == Rarity.RARE ? Rarity.EPIC : rarity;
    }

    public ItemStack m_7968_() { return new ItemStack(this); } // getDefaultInstance

    public String m_5524_() { // getDescriptionId
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
            // An unregistered item gets "item.unregistered" here; Minecraft gives
            // "item.unregistered_sadface".
            descriptionId = "item." + (id == null ? "unregistered" : id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
        }
        return descriptionId;
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(ItemStack)
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); } // getName

    // Use hooks, overridden by subclasses; the defaults do nothing and pass.
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; } // useOn
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; } // interactLivingEntity
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) { return stack; } // finishUsingItem
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int remainingUseTicks) {} // releaseUsing
    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remainingUseTicks) {} // onUseTick
    public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {} // inventoryTick
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; } // hurtEnemy
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {} // appendHoverText
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; } // getUseAnimation
    public int m_8105_(ItemStack stack) { return 0; } // getUseDuration
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); } // isFoil
    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); } // isEnchantable
    public int m_6473_() { return 0; } // getEnchantmentValue

    /** What the player looks at within 5 blocks, fluids included per the mode. */
    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluid) { // getPlayerPOVHitResult
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(5.0D));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    /** Attribute modifiers an item gives in a slot (weapons add attack damage and speed in the main hand). */
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); } // getDefaultAttributeModifiers

    /** Forge hook: client render extensions; not called by this host (nothing renders). */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    /** Builder for an item's fixed settings. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties m_41487_(int size) { // stacksTo
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }
        public Properties m_41499_(int damage) { return maxDamage == 0 ? m_41503_(damage) : this; } // defaultDurability
        public Properties m_41503_(int damage) { // durability
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; } // rarity
        public Properties m_41486_() { this.fireResistant = true; return this; } // fireResistant
    }
}
