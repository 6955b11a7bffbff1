// Plain stand-in for Minecraft's net.minecraft.world.item.BucketItem: not the class itself; only what this host needs.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.FillBucketEvent;

/**
 * A bucket, empty or holding water. Used, it looks at the block ahead (fluid sources count for the empty bucket) and
 * posts FillBucketEvent with that hit; cancelled, nothing changes. The empty bucket then takes up the water source it
 * hit; the water bucket pours into the hit cell when it can be replaced, else into the cell beside the face. Outside
 * creative one bucket becomes the other.
 */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack stack = player.m_21120_(hand);
        boolean empty = content == Fluids.f_76191_;
        BlockHitResult hit = m_41435_(level, player, empty ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (MinecraftForge.EVENT_BUS.post(new FillBucketEvent(player, stack, level, hit))) return InteractionResultHolder.m_19100_(stack);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        BlockPos pos = hit.m_82425_();
        if (empty) {
            if (!level.m_6425_(pos).m_76170_()) return InteractionResultHolder.m_19100_(stack);
            // Any fluid source is taken and gives the water bucket; Minecraft fills the bucket
            // with that fluid, such as lava.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        } else {
            if (!level.m_8055_(pos).m_247087_()) pos = pos.m_121945_(hit.m_82434_());
            if (!level.m_8055_(pos).m_247087_()) return InteractionResultHolder.m_19100_(stack);
            // Unlike Minecraft, water is not evaporated in the Nether here.
            level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 11);
        }
        if (player.m_150110_().f_35937_) return InteractionResultHolder.m_19090_(stack);
        ItemStack other = new ItemStack(empty ? Items.f_42447_ : Items.f_42446_);
        if (stack.m_41613_() == 1) return InteractionResultHolder.m_19090_(other);
        stack.m_41774_(1);
        player.m_36356_(other);
        return InteractionResultHolder.m_19090_(stack);
    }
}
