// Plain stand-in for Forge's net.minecraftforge.event.entity.player.FillBucketEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.entity.player;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a player uses a bucket; cancelling stops the fill or empty. */
@Cancelable
public class FillBucketEvent extends PlayerEvent {
    private final ItemStack current;
    private final Level level;
    @Nullable private final HitResult target;

    public FillBucketEvent(Player player, ItemStack current, Level level, @Nullable HitResult target) {
        super(player);
        this.current = current;
        this.level = level;
        this.target = target;
    }

    public Level getLevel() { return level; }

    @Nullable public HitResult getTarget() { return target; }
}
