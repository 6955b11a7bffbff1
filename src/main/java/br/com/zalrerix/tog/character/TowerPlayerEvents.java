/*
 * Wires the player capability into Forge's lifecycle: it attaches data to every player, copies it
 * across clones, prepares the first spawn at login, and sends a full sync when a player logs in,
 * respawns, changes dimension or starts tracking itself. Pending admin character operations are
 * cancelled on clone, dimension change and logout, Rachel entry operations on dimension change and
 * logout, and both are cleared entirely when the server stops.
 */
package br.com.zalrerix.tog.character;

import br.com.zalrerix.tog.admin.AdminCharacterService;
import br.com.zalrerix.tog.entry.RachelEntryService;
import br.com.zalrerix.tog.tower.gate.runtime.SelectionGateSpawnService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Forge event hooks for the player capability; sync is server driven. */
public final class TowerPlayerEvents {
    @SubscribeEvent
    public void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players get a provider; the registered listener invalidates the provider's
        // LazyOptional when the entity's capabilities are invalidated.
        if (!(event.getObject() instanceof Player)) {
            return;
        }
        var provider = new TowerPlayerDataProvider();
        event.addCapability(TowerPlayerCapability.ID, provider);
        event.addListener(provider::invalidate);
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        AdminCharacterService.cancelAllFor(event.getOriginal().m_20148_());
        var original = event.getOriginal();
        // The original's capabilities are revived so its data can be read, then invalidated again
        // in finally even if the copy throws.
        original.reviveCaps();
        try {
            TowerPlayerService.copyForClone(original, event.getEntity());
        } finally {
            original.invalidateCaps();
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            TowerPlayerService.syncFull(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A player needs an initial spawn when neither the spawn nor an invitation is
            // recorded; a missing capability yields false and skips it.
            boolean needsInitialSpawn = TowerPlayerService.find(player)
                    .map(data -> !data.initialSpawnPrepared() && !data.invitationIssued())
                    .orElse(false);
            // Repair applies only to players already spawned without an invitation who are still
            // at SPAWNED and whose surface the gate spawn service flags for repair.
            boolean needsLegacySurfaceRepair = TowerPlayerService.find(player)
                    .map(data -> data.initialSpawnPrepared() && !data.invitationIssued()
                            && data.storyStage() == br.com.zalrerix.tog.character.StoryStage.SPAWNED
                            && SelectionGateSpawnService.needsLegacySurfaceRepair(player))
                    .orElse(false);
            // If placement fails, the player is synced and the method returns before the spawn is
            // marked prepared, so the next login tries again.
            if ((needsInitialSpawn || needsLegacySurfaceRepair)
                    && !SelectionGateSpawnService.placeInitialSpawn(player)) {
                TowerPlayerService.syncFull(player);
                return;
            }
            // The spawn is marked only after placement succeeded; a failed mark also returns
            // before Rachel reconciliation runs.
            if (needsInitialSpawn && !TowerPlayerService.markInitialSpawnPrepared(player)) {
                TowerPlayerService.syncFull(player);
                return;
            }
            RachelEntryService.reconcileOnLogin(player);
            TowerPlayerService.syncFull(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Unlike login, respawn syncs first and reconciles the Rachel entry afterwards.
            TowerPlayerService.syncFull(player);
            RachelEntryService.reconcileOnLogin(player);
        }
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AdminCharacterService.cancelAllFor(player.m_20148_());
            RachelEntryService.cancel(player.m_20148_());
            TowerPlayerService.syncFull(player);
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        AdminCharacterService.cancelAllFor(event.getEntity().m_20148_());
        RachelEntryService.cancel(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        AdminCharacterService.clearAll();
        RachelEntryService.clearAll();
    }

    @SubscribeEvent
    public void onPlayerStartsTracking(PlayerEvent.StartTracking event) {
        // A full sync is sent only when the player starts tracking itself; tracking any other
        // entity sends nothing here.
        if (event.getEntity() == event.getTarget() && event.getEntity() instanceof ServerPlayer player) {
            TowerPlayerService.syncFull(player);
        }
    }
}
