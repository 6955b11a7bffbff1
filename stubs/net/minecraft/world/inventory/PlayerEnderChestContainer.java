// Plain stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer: not the class itself; only what this mod uses.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player's 27-slot ender chest. */
public class PlayerEnderChestContainer implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public PlayerEnderChestContainer() { Arrays.fill(this.items, ItemStack.f_41583_); }

    public int m_6643_() { return this.items.length; } // getContainerSize
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < this.items.length ? this.items[slot] : ItemStack.f_41583_; } // getItem
    /**
     * This stub stores the stack as given, unlike the real ender chest, which is a
     * SimpleContainer: there, setItem trims a stack larger than the container's limit of 64 down
     * to 64 and then calls setChanged.
     */
    public void m_6836_(int slot, ItemStack stack) { this.items[slot] = stack; } // setItem
    public ItemStack m_7407_(int slot, int count) { // removeItem
        ItemStack stack = this.m_8020_(slot);
        return stack.m_41619_() || count <= 0 ? ItemStack.f_41583_ : stack.m_41620_(count);
    }
    public ItemStack m_8016_(int slot) { ItemStack s = this.m_8020_(slot); this.items[slot] = ItemStack.f_41583_; return s; } // removeItemNoUpdate
    public boolean m_7983_() { return Arrays.stream(this.items).allMatch(ItemStack::m_41619_); } // isEmpty
    public void m_6596_() { } // setChanged: nothing listens in the stand-in
    public void m_6211_() { Arrays.fill(this.items, ItemStack.f_41583_); } // clearContent

    /** Merges into matching stacks, then empty slots; returns what did not fit (the given stack is left unchanged). */
    public ItemStack m_19173_(ItemStack stack) { // addItem
        ItemStack rest = stack.m_41777_();
        for (int i = 0; i < this.items.length && !rest.m_41619_(); i++) {
            ItemStack here = this.items[i];
            if (!here.m_41619_() && ItemStack.m_150942_(here, rest) && here.m_41613_() < here.m_41741_()) {
                int moved = Math.min(rest.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(moved);
                rest.m_41774_(moved);
            }
        }
        for (int i = 0; i < this.items.length && !rest.m_41619_(); i++) {
            if (this.items[i].m_41619_()) { this.items[i] = rest; rest = ItemStack.f_41583_; }
        }
        return rest;
    }

    public ListTag m_7927_() { // createTag
        ListTag list = new ListTag();
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].m_41619_()) continue;
            CompoundTag t = new CompoundTag();
            t.m_128344_("Slot", (byte) i);
            list.add(this.items[i].m_41739_(t));
        }
        return list;
    }

    public void m_7797_(ListTag list) { // fromTag
        this.m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            int slot = t.m_128445_("Slot") & 255;
            if (slot < this.items.length) this.items[slot] = ItemStack.m_41712_(t);
        }
    }
}
