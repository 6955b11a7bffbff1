// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: not the class itself; only what this host needs.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 item slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.f_41583_));

    public ChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.CHEST, pos, state); }

    @Override public int m_6643_() { return items.size(); } // getContainerSize
    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); } // isEmpty
    /**
     * An out-of-range slot gives the empty stack in this stub, unlike the game, where the list
     * lookup throws.
     */
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; } // getItem
    @Override public ItemStack m_7407_(int slot, int amount) { // removeItem
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        m_6596_();
        return taken;
    }
    @Override public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack stack = m_8020_(slot);
        if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.f_41583_);
        return stack;
    }
    @Override public void m_6836_(int slot, ItemStack stack) { // setItem
        // An out-of-range slot is ignored silently in this stub, whereas the game's list throws.
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }
    @Override public void m_6211_() { items.replaceAll(s -> ItemStack.f_41583_); } // clearContent

    @Override public void m_142466_(CompoundTag tag) { // load
        m_6211_();
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int slot = entry.m_128445_("Slot") & 255;
            if (slot < items.size()) items.set(slot, ItemStack.m_41712_(entry));
        }
    }
    @Override protected void m_183515_(CompoundTag tag) { // saveAdditional
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128344_("Slot", (byte) i);
            items.get(i).m_41739_(entry);
            list.add(entry);
        }
        tag.m_128365_("Items", list);
    }
}
