/*
 * Cancels or trims Forge world events that would change blocks at the Second Floor's protected
 * positions. Every handler goes through isProtected, which accepts only a server-side level whose
 * dimension key is TowerFloorKeys.FLOOR_TWO and then asks whether the position is a protected
 * tower block or lies inside the sea blueprint. Every handler except the explosion one cancels the
 * whole event; the explosion handler drops only the protected positions, and the piston handler
 * also checks every block the piston would move.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.sea.FloorTwoSeaBlueprint;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the protected Second Floor tower blocks and the sea blueprint from being broken, placed over,
 * modified, moved by pistons or removed by explosions, entities, fluids, buckets or portals.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoWorldSafety {
    private FloorTwoWorldSafety() {
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Unprotected breaks return early, so ordinary blocks get neither the cancellation nor the
        // message.
        if (!isProtected(event.getLevel(), event.getPos())) return;
        event.setCanceled(true);
        // The player who tried to break the block is shown a red message built from a translation
        // key.
        event.getPlayer().m_5661_(Component.m_237115_("message.tog_ascension.floor_two.outer_world_unbreakable")
                .m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        boolean protectedPlacement = isProtected(event.getLevel(), event.getPos());
        // A multi-block placement also replaces blocks at other positions listed in its snapshots.
        // If any one of them is protected, the whole placement is cancelled, even when the clicked
        // position itself is free.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            protectedPlacement |= multi.getReplacedBlockSnapshots().stream()
                    .map(BlockSnapshot::getPos)
                    .anyMatch(position -> isProtected(event.getLevel(), position));
        }
        if (protectedPlacement) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFluidPlacement(BlockEvent.FluidPlaceBlockEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBucketFill(FillBucketEvent event) {
        // Only BlockHitResult targets are checked; targets of any other hit type let the bucket
        // proceed.
        if (event.getTarget() instanceof BlockHitResult hit
                && isProtected(event.getLevel(), hit.m_82425_()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        // The entity's own level is checked, so the same coordinates in another dimension are not
        // protected.
        if (isProtected(event.getEntity().m_9236_(), event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Explosions outside the floor's dimension return before the per-block loop; isProtected
        // would reject them anyway, so this only skips the work.
        if (!event.getLevel().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) return;
        // Removing the protected positions from the affected list lets the explosion still break
        // everything else, instead of cancelling it outright.
        event.getAffectedBlocks().removeIf(position -> isProtected(event.getLevel(), position));
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        // If the piston's own block or the block at its face offset is protected, the event is
        // cancelled before the resolver is consulted.
        if (isProtected(event.getLevel(), event.getPos()) || isProtected(event.getLevel(), event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        // When there is no resolver, or its resolve call returns false, no moved blocks are
        // checked and the event goes on.
        if (resolver == null || !resolver.m_60422_()) return;
        // Extending moves blocks along the piston's facing, while retracting pulls them back the
        // other way, so the destination check uses the reversed direction.
        Direction movement = event.getPistonMoveType().isExtend
                ? event.getDirection() : event.getDirection().m_122424_();
        // Positions in the first list are checked where they stand. Each position in the second
        // list is checked both where it stands and one step along the movement, so moving a block
        // into protected space is also refused. For example, an upward extension moving a block at
        // y=64 checks y=64 and y=65.
        boolean touchesFloor = resolver.m_60437_().stream().anyMatch(position -> isProtected(event.getLevel(), position))
                || resolver.m_60436_().stream().anyMatch(position -> isProtected(event.getLevel(), position)
                || isProtected(event.getLevel(), position.m_121945_(movement)));
        if (touchesFloor) event.setCanceled(true);
    }

    /**
     * Any level that is not a ServerLevel returns false, so client-side events are never cancelled
     * here.
     */
    static boolean isProtected(LevelAccessor level, BlockPos position) {
        return level instanceof ServerLevel serverLevel
                && serverLevel.m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                && isProtectedTowerPosition(position);
    }

    /**
     * This check needs no level and does not check the dimension; callers must do that themselves.
     */
    public static boolean isProtectedTowerPosition(BlockPos position) {
        // Protected tower blocks or any position inside the sea blueprint.
        return FloorTwoInfiniteBlueprint.isProtectedTowerBlock(position)
                || FloorTwoSeaBlueprint.containsWorldPosition(position);
    }
}
