/*
 * A spawn egg bound to one sea kind that writes that kind into the stack's EntityTag before each
 * route the superclass spawns through: the stack from super.m_7968_, use with a UseOnContext, use
 * from a player's hand, and dispensing. prepare does the writing via
 * FloorTwoSeaShinheuhEntity.writeStandaloneSpawnData, and hasConfiguredEntityTag checks whether a
 * stack carries it.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class SeaShinheuhSpawnEggItem extends ForgeSpawnEggItem {
    private final SeaShinheuhKind kind;

    public SeaShinheuhSpawnEggItem(Supplier<? extends EntityType<? extends FloorTwoSeaShinheuhEntity>> entityType, SeaShinheuhKind kind, int backgroundColor, int highlightColor, Item.Properties properties) {
        // The raw Supplier cast lets the narrower entity-type supplier pass as the parent
        // constructor's parameter type.
        super((Supplier) entityType, backgroundColor, highlightColor, properties);
        this.kind = kind;
    }

    public SeaShinheuhKind kind() {
        return kind;
    }

    @Override
    public ItemStack m_7968_() {
        return prepare(super.m_7968_());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The tag is written before super runs, so the parent sees the kind data when it reads the
        // stack from the context.
        prepare(context.m_43722_());
        return super.m_6225_(context);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Prepares the stack in the given hand, the same one the parent call receives.
        prepare(player.m_21120_(hand));
        return super.m_7203_(level, player, hand);
    }

    @Override
    @Nullable
    protected DispenseItemBehavior createDispenseBehavior() {
        DispenseItemBehavior parent = super.createDispenseBehavior();
        // A null parent behaviour stays null. Otherwise the wrapper prepares each dispensed stack
        // and then hands it to the parent.
        return parent == null ? null : (source, stack) -> {
            return parent.m_6115_(source, prepare(stack));
        };
    }

    /**
     * True only when the root tag holds an EntityTag compound (NBT type 10) whose TogSeaKind
     * string equals this egg's constant name and whose TogSeaStandalone flag is true. A stack with
     * no tag gives false.
     */
    boolean hasConfiguredEntityTag(ItemStack stack) {
        CompoundTag root = stack.m_41783_();
        if (root == null || !root.m_128425_("EntityTag", 10)) return false;
        CompoundTag entityTag = root.m_128469_("EntityTag");
        return kind.name().equals(entityTag.m_128461_("TogSeaKind"))
            && entityTag.m_128471_("TogSeaStandalone");
    }

    /**
     * Changes the given stack in place and returns it, so a super call's result can be wrapped
     * directly.
     */
    private ItemStack prepare(ItemStack stack) {
        FloorTwoSeaShinheuhEntity.writeStandaloneSpawnData(stack.m_41698_("EntityTag"), kind);
        return stack;
    }
}
