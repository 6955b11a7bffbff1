// Plain stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: not the class itself; only what this mod uses.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Spawns its entity type where it is used (on a block face, or into water looked at). */
public class SpawnEggItem extends Item {
    @Nullable private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** The type named by the stack's EntityTag.id when known, else the egg's own. */
    public EntityType<?> m_43228_(@Nullable CompoundTag tag) { // getType
        if (tag != null && tag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) return BuiltInRegistries.f_256780_.m_7745_(id);
            }
        }
        return defaultType;
    }

    @Override public InteractionResult m_6225_(UseOnContext context) { // useOn
        Level level = context.m_43725_();
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        BlockPos clicked = context.m_8083_();
        Direction face = context.m_43719_();
        BlockState state = level.m_8055_(clicked);
        // Minecraft handles a clicked spawner before this point by setting its entity and using
        // one egg. The stub does not, and it posts no entity-placed game event after a spawn.
        BlockPos spawnAt = state.m_60812_(level, clicked).m_83281_() ? clicked : clicked.m_121945_(face);
        EntityType<?> type = m_43228_(stack.m_41783_());
        if (type != null && type.m_20592_(serverLevel, stack, context.m_43723_(), spawnAt, MobSpawnType.SPAWN_EGG, true,
                !clicked.equals(spawnAt) && face == Direction.UP) != null) {
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack stack = player.m_21120_(hand);
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResultHolder.m_19090_(stack);
        BlockPos pos = hit.m_82425_();
        if (!(level.m_8055_(pos).m_60734_() instanceof LiquidBlock)) return InteractionResultHolder.m_19098_(stack);
        // Unlike Minecraft, there is no check that the player may interact at this position, which
        // fails the use there. Success also awards no item-used statistic and posts no game event.
        EntityType<?> type = m_43228_(stack.m_41783_());
        if (type == null || type.m_20592_(serverLevel, stack, player, pos, MobSpawnType.SPAWN_EGG, false, false) == null) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResultHolder.m_19096_(stack);
    }
}
