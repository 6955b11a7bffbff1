// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: not the class itself; only what this mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar), then 4 armour slots (36-39) and the offhand (40). */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = new ArrayList<>(Arrays.asList(filled(36))); // items
    public final List<ItemStack> f_35975_ = new ArrayList<>(Arrays.asList(filled(4))); // armor
    public final List<ItemStack> f_35976_ = new ArrayList<>(Arrays.asList(filled(1))); // offhand
    public int f_35977_; // selected
    public final Player f_35978_; // player

    public Inventory(Player player) { this.f_35978_ = player; }

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.f_41583_);
        return a;
    }

    /**
     * There is no hotbar check: Minecraft gives the empty stack when the selected index is outside
     * 0-8, while here 9-35 give a main slot and 36 or more throw.
     */
    public ItemStack m_36056_() { return this.f_35974_.get(this.f_35977_); } // getSelected

    public int m_6643_() { return 41; } // getContainerSize
    public ItemStack m_8020_(int slot) { // getItem
        return slot < 36 ? this.f_35974_.get(slot) : slot < 40 ? this.f_35975_.get(slot - 36) : slot == 40 ? this.f_35976_.get(0) : ItemStack.f_41583_;
    }
    public void m_6836_(int slot, ItemStack stack) { // setItem
        if (slot < 36) this.f_35974_.set(slot, stack); else if (slot < 40) this.f_35975_.set(slot - 36, stack); else if (slot == 40) this.f_35976_.set(0, stack);
        this.m_6596_();
    }
    public ItemStack m_7407_(int slot, int count) { // removeItem
        ItemStack stack = this.m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(count);
        this.m_6596_();
        return taken;
    }
    public ItemStack m_8016_(int slot) { // removeItemNoUpdate
        ItemStack stack = this.m_8020_(slot);
        this.m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }
    public boolean m_7983_() { // isEmpty
        for (int i = 0; i < this.m_6643_(); i++) if (!this.m_8020_(i).m_41619_()) return false;
        return true;
    }
    public void m_6596_() { } // setChanged: nothing listens in the stand-in
    public void m_6211_() { // clearContent
        for (int i = 0; i < this.m_6643_(); i++) this.m_6836_(i, ItemStack.f_41583_);
    }

    /** Merges into matching main-inventory stacks, then empty slots; the stack shrinks by what fits. True when anything went in. */
    public boolean m_36054_(ItemStack stack) { // add
        // Fills slots 0-35 in index order only, while Minecraft first tops up the selected slot
        // and the offhand, and puts a damaged item into a free slot without merging.
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack here = this.f_35974_.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                int moved = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (this.f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack placed = stack.m_41777_();
                placed.m_41764_(moved);
                this.f_35974_.set(i, placed);
                stack.m_41774_(moved);
            }
        }
        if (stack.m_41613_() != before) this.m_6596_();
        return stack.m_41613_() < before;
    }

    public void m_150079_(ItemStack stack) { // placeItemBackInInventory
        this.m_36054_(stack);
        if (!stack.m_41619_()) this.f_35978_.m_36176_(stack.m_41777_(), false);
        stack.m_41764_(0);
    }

    public boolean m_36063_(ItemStack stack) { // contains
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack here = this.m_8020_(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack)) return true;
        }
        return false;
    }

    public void m_36071_() { // dropAll
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack stack = this.m_8020_(i);
            // Spawns each stack at the player's position, while Minecraft's dropAll throws each
            // one out in a random direction through the player's drop.
            if (!stack.m_41619_()) { this.f_35978_.m_19983_(stack); this.m_6836_(i, ItemStack.f_41583_); }
        }
    }

    public ListTag m_36026_(ListTag list) { // save
        for (int i = 0; i < this.m_6643_(); i++) {
            ItemStack stack = this.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            list.add(stack.m_41739_(t));
        }
        return list;
    }

    public void m_36035_(ListTag list) { // load
        for (int i = 0; i < this.m_6643_(); i++) this.m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(t);
            if (stack.m_41619_()) continue;
            if (slot < 36) this.f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 104) this.f_35975_.set(slot - 100, stack);
            else if (slot == 150) this.f_35976_.set(0, stack);
        }
    }
}
