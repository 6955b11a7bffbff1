/*
 * Cancels or trims world-changing Forge events that would touch an authored cell of the single
 * canonical Gate. Every handler defers to isProtected, which accepts only server levels of
 * dimension Level.f_46428_ and derives the canonical anchor from that level's height limits. It
 * then rejects positions outside the Gate bounds and looks up the rest in a blueprint mask in
 * local coordinates. Explosions still go ahead but lose their protected positions; the other
 * events are canceled outright.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SelectionGateProtectionEvents {
    /**
     * One blueprint built with seed 0 is the mask for every check; only whether an element is NONE
     * matters.
     */
    private static final SelectionGateBlueprint MASK = new SelectionGateBlueprint(0L);

    private SelectionGateProtectionEvents() {
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!isProtected(event.getLevel(), event.getPos())) {
            return;
        }
        // Only a protected position reaches here: the break is canceled and the player gets the
        // message.tog_ascension.gate.unbreakable key, styled RED.
        event.setCanceled(true);
        event.getPlayer().m_5661_(
                Component.m_237115_("message.tog_ascension.gate.unbreakable")
                        .m_130940_(ChatFormatting.RED), true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        boolean protectedPlacement = isProtected(event.getLevel(), event.getPos());
        // A multi-block placement is also canceled when any replaced position is protected, even
        // if the main position is not.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiPlace) {
            protectedPlacement |= multiPlace.getReplacedBlockSnapshots().stream()
                    .map(BlockSnapshot::getPos)
                    .anyMatch(position -> isProtected(event.getLevel(), position));
        }
        if (protectedPlacement) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onFluidPlacement(BlockEvent.FluidPlaceBlockEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPortalSpawn(BlockEvent.PortalSpawnEvent event) {
        if (isProtected(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (isProtected(event.getEntity().m_9236_(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Other dimensions return early so no position is checked one by one; removing positions
        // rather than canceling lets the rest of the explosion go ahead.
        if (!event.getLevel().m_46472_().equals(Level.f_46428_)) {
            return;
        }
        event.getAffectedBlocks().removeIf(position -> isProtected(event.getLevel(), position));
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        // The piston's own position and the face offset position are checked before the structure,
        // so these cases cancel even when there is no resolver.
        if (isProtected(event.getLevel(), event.getPos())
                || isProtected(event.getLevel(), event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }
        PistonStructureResolver resolver = event.getStructureHelper();
        // With no resolver, or when its m_60422_() result is false, only the two positions above
        // are guarded.
        if (resolver == null || !resolver.m_60422_()) {
            return;
        }
        // Retracting moves blocks against the event direction, so movement is flipped unless the
        // move type is an extension.
        Direction movement = event.getPistonMoveType().isExtend
                ? event.getDirection() : event.getDirection().m_122424_();
        // Positions in the m_60437_ list are checked as they are; positions in the m_60436_ list
        // are checked together with their neighbour one step along movement.
        boolean touchesGate = resolver.m_60437_().stream()
                .anyMatch(position -> isProtected(event.getLevel(), position))
                || resolver.m_60436_().stream().anyMatch(position -> isProtected(event.getLevel(), position)
                || isProtected(event.getLevel(), position.m_121945_(movement)));
        if (touchesGate) {
            event.setCanceled(true);
        }
    }

    /**
     * Checks run from cheapest to costliest: level type and dimension, then anchor, then bounds,
     * then the mask lookup. A level whose height limits leave no valid anchor protects nothing.
     */
    static boolean isProtected(LevelAccessor level, BlockPos worldPosition) {
        if (!(level instanceof ServerLevel serverLevel)
                || !serverLevel.m_46472_().equals(Level.f_46428_)) {
            return false;
        }
        Optional<BlockPos> anchor = SelectionGateSingleton.canonicalAnchor(
                serverLevel.m_141937_(), serverLevel.m_151558_());
        if (anchor.isEmpty()) {
            return false;
        }
        GateBounds bounds = GateBounds.around(anchor.orElseThrow(), SelectionGateSingleton.ENTRANCE_FACING);
        if (!bounds.contains(worldPosition)) {
            return false;
        }
        BlockPos local = GateOrientation.toLocal(
                anchor.orElseThrow(), SelectionGateSingleton.ENTRANCE_FACING, worldPosition);
        return MASK.elementAt(local.m_123341_(), local.m_123342_(), local.m_123343_())
                != SelectionGateBlueprint.Element.NONE;
    }
}
