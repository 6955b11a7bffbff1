/*
 * Runs the Regular City dimension once the city build is ready, and it is called from each server
 * tick and from player, item and entity events. Players who finished the Floor Two debrief, who
 * need returning to a locked city, or who use a bound return pass are queued in a shared in-memory
 * set. Each tick the set is drained into teleports, and until then build progress is reported to
 * them. The same tick pins the world border, respawns Headon and the 32 Regulars at fixed spots,
 * draws Headon's marker and decorates a few chunks near players. Plot claims and build permission
 * checks read the saved plot owners.
 */
package br.com.zalrerix.tog.tower.city;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerCheckpointService;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.HeadonEntity;
import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.item.RegularCityPassItem;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorPreloadService;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.three.FloorThreeProgressionService;
import br.com.zalrerix.tog.tower.floor.two.ship.FloorTwoShipSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class RegularCityService {
    public static final String CITY_HEADON_TAG = "tog_ascension.regular_city.headon";

    public static final String CITY_REGULAR_TAG = "tog_ascension.regular_city.regular";

    private static final UUID HEADON_ID = identity("headon");

    private static final int REGULAR_COUNT = 32;

    private static final int BUILD_REPORT_INTERVAL = 100;

    private static final int ACTOR_RECONCILE_INTERVAL = 100;

    private static final int PARTICLE_INTERVAL = 10;

    private static final int LANDSCAPE_INTERVAL = 10;

    private static final int LANDSCAPE_CHUNKS_PER_PASS = 2;

    /**
     * UUIDs of players waiting to be moved into the city. The set is only in memory: entries
     * survive a logout but not a restart, and clearRuntimeState empties it. It is a concurrent set
     * because event handlers and the tick loop both add to it.
     */
    private static final Set<UUID> PENDING_TRANSFERS = ConcurrentHashMap.newKeySet();

    /**
     * Gold-coloured dust of size 1.2, used for every point of Headon's question mark.
     */
    private static final DustParticleOptions HEADON_MARKER = new DustParticleOptions(new Vector3f(1.0F, 0.78F, 0.02F), 1.2F);

    // (x, y) offsets tracing a question mark above Headon
    private static final double[][] QUESTION_MARK_POINTS = {{-0.42, 0.78}, {-0.28, 1.06}, {0.0, 1.18}, {0.3, 1.1}, {0.44, 0.86}, {0.38, 0.6}, {0.18, 0.42}, {0.02, 0.26}, {0.0, -0.02}, {0.0, -0.5}};

    private RegularCityService() {
    }

    /**
     * The city is only built when something needs it, so the level is looked up first and the
     * whole pass is skipped when the dimension is missing.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel city = server.m_129880_(TowerFloorKeys.REGULAR_CITY);
        if (city == null) {
            return;
        }
        // The border is re-applied every tick, so any outside change to its centre or size is
        // undone on the next tick.
        enforceWorldBorder(city);
        boolean demand = false;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Demand exists when a player is due to enter the city or is already inside it.
            // Return-pass holders only count once they are queued.
            if (eligibleAfterDebrief(player) || needsLockedCityRecovery(player) || player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
                demand = true;
            }
            if (eligibleAfterDebrief(player) || needsLockedCityRecovery(player)) {
                PENDING_TRANSFERS.add(player.m_20148_());
            }
            // Any player with unlocked powers who has lost their bound pass gets a new one here.
            if (powersUnlocked(player)) {
                ensureReturnPass(player);
            }
        }
        // Players who stay queued while offline still keep the builder running.
        demand |= !PENDING_TRANSFERS.isEmpty();
        if (!TowerFloorPreloadService.suppressPhysicalPreload(server)) {
            // The phase is read before ensureReady, so a build already in progress keeps ticking
            // after demand drops to zero.
            FloorBuildPhase phase = RegularCityBuilder.status(server).phase();
            if (demand) {
                RegularCityBuilder.ensureReady(server);
            }
            if (demand || phase.active()) {
                RegularCityBuilder.tick(server);
            }
        }
        // Transfers, actors and decoration all need a finished city. Until it is ready, queued
        // players only get progress messages.
        if (!RegularCityBuilder.isReady(server)) {
            reportPendingBuild(server);
            return;
        }
        long gameTime = city.m_46467_();
        processTransfers(server, city);
        // Actors are reconciled every 100 game ticks, and only while someone is in the city or
        // waiting to enter.
        if ((!city.m_6907_().isEmpty() || !PENDING_TRANSFERS.isEmpty()) && gameTime % (long) BUILD_REPORT_INTERVAL == 0L) {
            ensureActors(city);
        }
        if (gameTime % (long) PARTICLE_INTERVAL == 0L) {
            emitHeadonMarkers(city);
        }
        if (gameTime % (long) LANDSCAPE_INTERVAL == 0L) {
            decorateNearPlayers(city);
        }
    }

    /**
     * Returns true once the player is queued, even if the build is still running and the teleport
     * happens on a later tick. Returns false for ineligible players and for a blocked build.
     */
    public static boolean requestTransfer(ServerPlayer player, boolean notify) {
        if (player == null || !player.m_6084_() || !eligibleAfterDebrief(player) && !needsLockedCityRecovery(player)) {
            return false;
        }
        FloorBuildStatus status = RegularCityBuilder.status(player.f_8924_);
        // A blocked build phase or an invalid external castle in the blueprint refuses the request
        // outright, so the player is never queued for a city that cannot finish.
        if (status.phase() == FloorBuildPhase.BLOCKED || !RegularCityBlueprint.instance().externalCastleValid()) {
            if (notify) {
                player.m_213846_(Component.m_237110_("message.tog_ascension.regular_city.build_blocked", new Object[] { status.detail() }).m_130940_(ChatFormatting.RED));
            }
            return false;
        }
        PENDING_TRANSFERS.add(player.m_20148_());
        RegularCityBuilder.ensureReady(player.f_8924_);
        if (notify) {
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.preparing").m_130940_(ChatFormatting.AQUA));
        }
        // When the city is already built, the player moves at once instead of waiting for the next
        // tick.
        if (RegularCityBuilder.isReady(player.f_8924_)) {
            ServerLevel city = player.f_8924_.m_129880_(TowerFloorKeys.REGULAR_CITY);
            if (city != null) {
                transferToCity(player, city);
            }
        }
        return true;
    }

    /**
     * Called when a player becomes available on the server. Queued players are handled as in
     * requestTransfer. A player who is already inside the city and still at F2_PASSED only has the
     * arrival recorded.
     */
    public static void onPlayerAvailable(ServerPlayer player) {
        if (player == null || !player.m_6084_()) {
            return;
        }
        if (powersUnlocked(player)) {
            ensureReturnPass(player);
        }
        if (eligibleAfterDebrief(player) || needsLockedCityRecovery(player)) {
            requestTransfer(player, false);
        } else if (player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY) && storyStage(player) == StoryStage.F2_PASSED) {
            commitCityArrival(player);
        }
    }

    /**
     * Returns false when the entity is not the city's tagged Headon, when the player is outside
     * the city, or when the player is too far away, so the caller can fall back to default
     * handling. Every other case is consumed and returns true.
     */
    public static boolean handleHeadonInteraction(ServerPlayer player, HeadonEntity headon) {
        if (player == null || headon == null || !headon.m_19880_().contains("tog_ascension.regular_city.headon") || !player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            return false;
        }
        if (player.m_20280_(headon) > 64.0) {
            return false;
        }
        headon.triggerAnim("dialogue", "talk");
        // Players whose story stage comes before REGULAR_CITY_UNLOCKED only get the not-ready
        // line.
        if (storyStage(player).ordinal() < StoryStage.REGULAR_CITY_UNLOCKED.ordinal()) {
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.headon.not_ready").m_130940_(ChatFormatting.GRAY));
            return true;
        }
        // On the first branch Headon only speaks and shows the confirmation prompt. The pact
        // itself goes through only when this player check is not met.
        if (!player.m_6144_()) {
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.headon.1").m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.headon.2").m_130940_(ChatFormatting.AQUA));
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.headon.confirm").m_130944_(new ChatFormatting[] { ChatFormatting.YELLOW, ChatFormatting.BOLD }));
            return true;
        }
        boolean unlockedNow = TowerPlayerService.unlockOverworldTowerPowers(player);
        // If unlocking failed and the powers were not unlocked already, nothing else happens. A
        // player who already has the powers can repeat the pact and is sent to the overworld
        // again.
        if (!unlockedNow && !powersUnlocked(player)) {
            return true;
        }
        ensureReturnPass(player);
        // The checkpoint is flushed before the dimension change, so the unlocked powers and the
        // pass are saved first.
        TowerCheckpointService.flushAfterMutation(player);
        teleportToOverworld(player);
        // The pact closes the city; the player is queued for Floor Three and taken up once it is ready.
        FloorThreeProgressionService.requestTransfer(player, true);
        return true;
    }

    /**
     * Returns false when the item is not a city pass, is bound to someone else, the holder lacks
     * powers, or the holder is already in the city. If the city is not built yet, the holder is
     * queued and true is returned.
     */
    public static boolean useReturnPass(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || !stack.m_150930_(TogRegistries.REGULAR_CITY_PASS.get())) {
            return false;
        }
        if (!powersUnlocked(player) || !RegularCityPassItem.isBoundTo(stack, player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.regular_city.pass_rejected").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        if (player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.regular_city.pass_already_there").m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        if (!RegularCityBuilder.isReady(player.f_8924_)) {
            RegularCityBuilder.ensureReady(player.f_8924_);
            PENDING_TRANSFERS.add(player.m_20148_());
            player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.preparing").m_130940_(ChatFormatting.AQUA));
            return true;
        }
        ServerLevel city = player.f_8924_.m_129880_(TowerFloorKeys.REGULAR_CITY);
        if (city == null) {
            return false;
        }
        return transferToCity(player, city);
    }

    /**
     * Returns true whenever the marker belongs to a plot, whatever the claim result, so the
     * interaction is consumed. It returns false only when no plot matches the marker or the player
     * is outside the city. Plot numbers shown to players are the index plus one, so index 0
     * appears as plot 1.
     */
    public static boolean claimPlot(ServerPlayer player, BlockPos marker) {
        if (player == null || marker == null || !player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            return false;
        }
        return RegularCityPlots.atMarker(marker).map(plot -> {
            RegularCitySavedData.ClaimResult result = RegularCitySavedData.get(player.f_8924_).claim(plot.index(), player.m_20148_());
            MutableComponent component = switch(result) {
                case CLAIMED ->
                    Component.m_237110_("message.tog_ascension.regular_city.plot.claimed", new Object[] { plot.index() + 1 }).m_130944_(new ChatFormatting[] { ChatFormatting.GOLD, ChatFormatting.BOLD });
                case ALREADY_OWNED ->
                    Component.m_237110_("message.tog_ascension.regular_city.plot.already_owned", new Object[] { plot.index() + 1 }).m_130940_(ChatFormatting.AQUA);
                case TAKEN ->
                    Component.m_237115_("message.tog_ascension.regular_city.plot.taken").m_130940_(ChatFormatting.RED);
                case PLAYER_ALREADY_HAS_PLOT ->
                    Component.m_237115_("message.tog_ascension.regular_city.plot.limit").m_130940_(ChatFormatting.RED);
                case BLOCKED ->
                    Component.m_237115_("message.tog_ascension.regular_city.plot.blocked").m_130940_(ChatFormatting.RED);
            };
            player.m_213846_(component);
            // Only a new claim plays the sound and saves the checkpoint. The other results change
            // nothing and only send a message.
            if (result == RegularCitySavedData.ClaimResult.CLAIMED) {
                player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.25F);
                TowerCheckpointService.flushAfterMutation(player);
            }
            return true;
        }).orElse(false);
    }

    /**
     * Edits outside the city are never restricted here. Inside the city, players passing the
     * level-2 permission check and spectators may always edit, and everyone else may edit only
     * inside a plot they own. Positions outside every plot are denied.
     */
    public static boolean canModify(ServerPlayer player, BlockPos position) {
        if (player == null || position == null || !player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            return true;
        }
        if (player.m_20310_(2) || player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            return true;
        }
        return RegularCityPlots.at(position).flatMap(plot -> RegularCitySavedData.get(player.f_8924_).owner(plot.index())).filter(player.m_20148_()::equals).isPresent();
    }

    public static boolean isCity(Level level) {
        return level != null && level.m_46472_().equals(TowerFloorKeys.REGULAR_CITY);
    }

    /**
     * A LevelAccessor that is not a ServerLevel always yields false.
     */
    public static boolean isCityDimension(LevelAccessor level) {
        return level instanceof ServerLevel serverLevel && isCity(serverLevel);
    }

    public static void clearRuntimeState() {
        PENDING_TRANSFERS.clear();
    }

    private static void processTransfers(MinecraftServer server, ServerLevel city) {
        // The loop walks a copy so that entries can be removed while iterating. Offline players
        // stay queued until they return.
        for (UUID playerId : List.copyOf(PENDING_TRANSFERS)) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                continue;
            }
            // Players with unlocked powers stay eligible so that return-pass requests queued
            // during a build are honoured.
            if (!eligibleAfterDebrief(player) && !needsLockedCityRecovery(player) && !powersUnlocked(player)) {
                PENDING_TRANSFERS.remove(playerId);
            } else if (transferToCity(player, city)) {
                PENDING_TRANSFERS.remove(playerId);
            }
        }
    }

    /**
     * Actors are reconciled before arrival so that Headon is already present. The player is only
     * teleported when outside the city or more than the allowed distance from the arrival point.
     */
    private static boolean transferToCity(ServerPlayer player, ServerLevel city) {
        ensureActors(city);
        Vec3 arrival = Vec3.m_82539_(RegularCityBlueprint.ARRIVAL);
        if (!player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY) || player.m_20182_().m_82557_(arrival) > 16.0) {
            player.m_8999_(city, arrival.f_82479_, arrival.f_82480_, arrival.f_82481_, 180.0F, 0.0F);
        }
        // The dimension is checked again because the teleport might not have moved the player. In
        // that case false is returned and the player stays queued.
        if (!player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY)) {
            return false;
        }
        // Clearing motion and fall distance stops momentum or a pending fall from the previous
        // dimension from hurting the player on arrival. The effect lasts 160 ticks at amplifier 4.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 4, false, false));
        commitCityArrival(player);
        player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.arrived").m_130944_(new ChatFormatting[] { ChatFormatting.GOLD, ChatFormatting.BOLD }));
        player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.plot_hint").m_130940_(ChatFormatting.AQUA));
        city.m_8767_(ParticleTypes.f_123810_, arrival.f_82479_, arrival.f_82480_ + 1.0, arrival.f_82481_, 36, 1.2, 1.6, 1.2, 0.03);
        return true;
    }

    /**
     * Only the F2_PASSED stage is advanced, so repeated arrivals by players at later stages change
     * nothing.
     */
    private static void commitCityArrival(ServerPlayer player) {
        if (storyStage(player) == StoryStage.F2_PASSED) {
            TowerPlayerService.confirmRegularCityArrival(player);
            TowerCheckpointService.flushAfterMutation(player);
        }
    }

    /**
     * The destination is the top of the overworld spawn column by the motion-blocking-no-leaves
     * heightmap, clamped to at least one block above the minimum build height.
     */
    private static void teleportToOverworld(ServerPlayer player) {
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.m_123341_(), spawn.m_123343_());
        BlockPos safe = new BlockPos(spawn.m_123341_(), Math.max(y, overworld.m_141937_() + 1), spawn.m_123343_());
        Vec3 destination = Vec3.m_82539_(safe);
        player.m_8999_(overworld, destination.f_82479_, destination.f_82480_, destination.f_82481_, overworld.m_220361_(), 0.0F);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 160, 4, false, false));
        player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.overworld_arrival").m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.powers_unlocked").m_130940_(ChatFormatting.AQUA));
        player.m_6330_(SoundEvents.f_11860_, SoundSource.PLAYERS, 0.9F, 1.1F);
    }

    /**
     * Every inventory slot is scanned for a pass bound to this player. A pass bound to another
     * player does not count, so a fresh bound pass is added.
     */
    private static void ensureReturnPass(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(TogRegistries.REGULAR_CITY_PASS.get()) && RegularCityPassItem.isBoundTo(stack, player.m_20148_())) {
                return;
            }
        }
        ItemStack pass = new ItemStack(TogRegistries.REGULAR_CITY_PASS.get());
        RegularCityPassItem.bind(pass, player.m_20148_());
        // When the pass cannot be added to the inventory, the fallback call receives it instead.
        if (!player.m_150109_().m_36054_(pass)) {
            player.m_36176_(pass, false);
        }
        player.m_213846_(Component.m_237115_("message.tog_ascension.regular_city.pass_received").m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * Entry condition for first arrival: the player is at F2_PASSED and the Floor Two ship data
     * records their final debrief.
     */
    private static boolean eligibleAfterDebrief(ServerPlayer player) {
        return storyStage(player) == StoryStage.F2_PASSED && FloorTwoShipSavedData.get(player.f_8924_).finalDebriefed(player.m_20148_());
    }

    /**
     * Catches players who reached REGULAR_CITY_UNLOCKED without unlocking powers and are outside
     * the city, so they are sent back to it.
     */
    private static boolean needsLockedCityRecovery(ServerPlayer player) {
        return storyStage(player) == StoryStage.REGULAR_CITY_UNLOCKED && !powersUnlocked(player) && !player.m_284548_().m_46472_().equals(TowerFloorKeys.REGULAR_CITY);
    }

    /**
     * Players with no tower data count as SPAWNED and, in powersUnlocked, as having no powers.
     * That makes every eligibility check false for them.
     */
    private static StoryStage storyStage(ServerPlayer player) {
        return TowerPlayerService.find(player).map(ITowerPlayerData::storyStage).orElse(StoryStage.SPAWNED);
    }

    private static boolean powersUnlocked(ServerPlayer player) {
        return TowerPlayerService.find(player).map(ITowerPlayerData::overworldTowerPowersUnlocked).orElse(false);
    }

    /**
     * Keeps the border centred on 0,0 with size 1500, so the playable area spans -750 to 750 on
     * both axes. A tolerance of 0.01 avoids resetting for tiny float differences.
     */
    private static void enforceWorldBorder(ServerLevel city) {
        if (Math.abs(city.m_6857_().m_6347_()) > 0.01 || Math.abs(city.m_6857_().m_6345_()) > 0.01) {
            city.m_6857_().m_61949_(0.0, 0.0);
        }
        if (Math.abs(city.m_6857_().m_61959_() - 1500.0) > 0.01) {
            city.m_6857_().m_61917_(1500.0);
        }
    }

    /**
     * Progress is paced by overworld time, because the city level may not be ticking yet, and is
     * sent to the action bar once every 100 ticks.
     */
    private static void reportPendingBuild(MinecraftServer server) {
        if (server.m_129783_().m_46467_() % (long) BUILD_REPORT_INTERVAL != 0L) {
            return;
        }
        FloorBuildStatus status = RegularCityBuilder.status(server);
        for (UUID playerId : PENDING_TRANSFERS) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                continue;
            }
            Component message = status.phase() == FloorBuildPhase.BLOCKED ? Component.m_237110_("message.tog_ascension.regular_city.build_blocked", new Object[] { status.detail() }).m_130940_(ChatFormatting.RED) : Component.m_237110_("message.tog_ascension.regular_city.building", new Object[] { status.progressPercent() }).m_130940_(ChatFormatting.AQUA);
            player.m_5661_(message, true);
        }
    }

    /**
     * The chunk at Headon's blueprint position is requested before the entity lookup. The loop
     * bound 32 matches REGULAR_COUNT.
     */
    private static void ensureActors(ServerLevel city) {
        city.m_46745_(RegularCityBlueprint.HEADON);
        ensureHeadon(city);
        for (int index = 0; index < 32; index++) {
            ensureRegular(city, index);
        }
    }

    /**
     * Headon is found by its fixed UUID. If it is missing, a new one is created under that UUID.
     * If it is present, it is reconfigured, which puts it back at the blueprint spot even if it
     * has moved.
     */
    private static void ensureHeadon(ServerLevel city) {
        Entity indexed = city.m_8791_(HEADON_ID);
        if (indexed == null) {
            HeadonEntity headon = TogRegistries.HEADON.get().m_20615_(city);
            if (headon == null) {
                return;
            }
            headon.m_20084_(HEADON_ID);
            configureHeadon(headon);
            city.m_7967_(headon);
            return;
        }
        if (indexed instanceof HeadonEntity found) {
            configureHeadon(found);
        }
    }

    private static void configureHeadon(HeadonEntity headon) {
        Vec3 position = Vec3.m_82539_(RegularCityBlueprint.HEADON);
        headon.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 180.0F, 0.0F);
        headon.m_21557_(false);
        headon.m_20331_(true);
        headon.m_21530_();
        headon.m_20049_("tog_ascension.regular_city.headon");
        headon.m_6593_(Component.m_237115_("entity.tog_ascension.headon"));
    }

    /**
     * Each Regular has a UUID derived from its index, so every reconcile finds the same entity
     * instead of spawning duplicates. An entity with that UUID that is not a RegularEntity is left
     * alone.
     */
    private static void ensureRegular(ServerLevel city, int index) {
        UUID id = identity("regular:" + index);
        // Regulars stand on four concentric rings around the centre
        double angle = (Math.PI * 2) * index / REGULAR_COUNT;
        // The radius cycles through 68, 82, 96 and 110 as index % 4 goes from 0 to 3. For index 5
        // the angle is 2π·5/32, about 0.98 rad, and the ring is 82, giving x = round(0.556·82) =
        // 46 and z = round(0.831·82) = 68.
        int ring = 68 + index % 4 * 14;
        BlockPos position = new BlockPos((int) Math.round(Math.cos(angle) * ring), 64, (int) Math.round(Math.sin(angle) * ring));
        city.m_46745_(position);
        Entity indexed = city.m_8791_(id);
        if (indexed instanceof RegularEntity regular) {
            regular.m_21530_();
            regular.m_20331_(true);
            regular.m_20049_("tog_ascension.regular_city.regular");
            return;
        }
        if (indexed != null) {
            return;
        }
        RegularEntity created = TogRegistries.REGULAR.get().m_20615_(city);
        if (created == null) {
            return;
        }
        created.m_20084_(id);
        // The entity is centred in the block. Its yaw is the ring angle in degrees plus 90, so
        // index 5 faces 56.25 + 90 = 146.25.
        created.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, (float) (angle * 180.0 / Math.PI + 90.0), 0.0F);
        created.m_6518_(city, city.m_6436_(position), MobSpawnType.EVENT, null, null);
        created.m_21530_();
        created.m_20331_(true);
        created.m_20049_("tog_ascension.regular_city.regular");
        created.m_6593_(Component.m_237115_("entity.tog_ascension.regular_city_regular"));
        created.m_20340_(false);
        city.m_7967_(created);
    }

    /**
     * Markers are sent to each player separately and only to players without unlocked powers. Once
     * the pact is made, the question mark disappears for that player. The points are laid out in
     * the x/y plane at Headon's z, starting 0.55 above its head.
     */
    private static void emitHeadonMarkers(ServerLevel city) {
        Entity headon = city.m_8791_(HEADON_ID);
        if (headon == null) {
            return;
        }
        for (ServerPlayer player : city.m_6907_()) {
            if (powersUnlocked(player)) {
                continue;
            }
            double x = headon.m_20185_();
            double y = headon.m_20186_() + (double) headon.m_20206_() + 0.55;
            double z = headon.m_20189_();
            for (double[] point : QUESTION_MARK_POINTS) {
                city.m_8624_(player, HEADON_MARKER, true, x + point[0], y + point[1], z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /**
     * For each player, the 5×5 chunk square is walked ring by ring from radius 0 to 2. A cell
     * counts only when its Chebyshev distance equals the current radius, so the centre appears
     * once and rings 1 and 2 add 8 and 16 cells. Only chunks that are loaded and not yet marked
     * decorated are kept.
     */
    private static void decorateNearPlayers(ServerLevel city) {
        RegularCitySavedData data = RegularCitySavedData.get(city.m_7654_());
        if (data.blocked()) {
            return;
        }
        List<ChunkPos> candidates = new ArrayList<>();
        for (ServerPlayer player : city.m_6907_()) {
            ChunkPos center = player.m_146902_();
            for (int radius = 0; radius <= 2; radius++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        ChunkPos candidate = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                        if (!data.decorated(candidate.m_45588_()) && city.m_7232_(candidate.f_45578_, candidate.f_45579_)) {
                            candidates.add(candidate);
                        }
                    }
                }
            }
        }
        // Overlaps between players are removed, and sorting by packed chunk key makes the choice
        // deterministic. At most 2 chunks are decorated per pass, which spreads block placement
        // across ticks.
        candidates.stream().distinct().sorted(Comparator.comparingLong(ChunkPos::m_45588_)).limit((long) LANDSCAPE_CHUNKS_PER_PASS).forEach(chunk -> decorateChunk(city, data, chunk));
    }

    /**
     * Chunks are always marked decorated, even when nothing is placed, so each chunk is handled at
     * most once.
     */
    private static void decorateChunk(ServerLevel city, RegularCitySavedData data, ChunkPos chunk) {
        int centerX = chunk.m_151390_();
        int centerZ = chunk.m_151393_();
        // A chunk centre at or beyond 750 on either axis lies outside the 1500-wide border, so the
        // chunk is only marked.
        if (Math.abs(centerX) >= 750 || Math.abs(centerZ) >= 750) {
            data.markDecorated(chunk.m_45588_());
            return;
        }
        // The 288-block square around the origin is left untouched. Roads and plot markers are
        // laid everywhere else, and trees only outside the district.
        boolean central = Math.abs(centerX) <= 144 && Math.abs(centerZ) <= 144;
        if (!central) {
            decorateDistrictSurface(city, chunk);
            if (!RegularCityPlots.insideDistrict(centerX, centerZ)) {
                decorateForest(city, chunk);
            }
        }
        data.markDecorated(chunk.m_45588_());
    }

    private static void decorateDistrictSurface(ServerLevel city, ChunkPos chunk) {
        for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
            for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                // All surface work happens at y 63. A plot marker writes a second block one above
                // it.
                BlockPos surface = new BlockPos(x, 63, z);
                if (RegularCityPlots.isRoad(x, z)) {
                    city.m_7731_(surface, Blocks.f_152481_.m_49966_(), 2);
                }
                RegularCityPlots.atMarker(surface).ifPresent(plot -> {
                    city.m_7731_(surface, Blocks.f_50729_.m_49966_(), 2);
                    city.m_7731_(surface.m_7494_(), Blocks.f_50340_.m_49966_(), 2);
                });
            }
        }
    }

    private static void decorateForest(ServerLevel city, ChunkPos chunk) {
        // Seeded per chunk so the same trees are chosen every time
        RandomSource random = RandomSource.m_216335_(chunk.m_45588_() ^ 0x544f47434954594cL);
        // Each chunk gets 2 to 5 tree attempts. Offsets of 3 to 12 keep trunks at least 3 blocks
        // from the chunk's edges.
        int trees = 2 + random.m_188503_(4);
        for (int index = 0; index < trees; index++) {
            int x = chunk.m_45604_() + 3 + random.m_188503_(10);
            int z = chunk.m_45605_() + 3 + random.m_188503_(10);
            // Attempts within 12 blocks of x 0, within 12 of z 72, or inside the district are
            // skipped.
            if (Math.abs(x) >= 12 && Math.abs(z - 72) >= 12 && !RegularCityPlots.insideDistrict(x, z)) {
                BlockPos ground = new BlockPos(x, 63, z);
                // Each tree needs a specific ground block at y 63 with air above it. One attempt
                // in four passes true to addTree.
                if (city.m_8055_(ground).m_60713_(Blocks.f_50440_) && city.m_8055_(ground.m_7494_()).m_60795_()) {
                    Map<Long, BlockState> tree = new LinkedHashMap<>();
                    RegularCityBlueprint.addTree(tree, x, z, random.m_188503_(4) == 0);
                    tree.forEach((packed, state) -> {
                        BlockPos relative = BlockPos.m_122022_(packed);
                        // Tree heights are relative to the blueprint build anchor. Blocks are only
                        // written into air, so no existing block is overwritten.
                        BlockPos world = new BlockPos(relative.m_123341_(), RegularCityBlueprint.BUILD_ANCHOR.m_123342_() + relative.m_123342_(), relative.m_123343_());
                        if (city.m_8055_(world).m_60795_()) {
                            city.m_7731_(world, state, 2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Name-based UUIDs from a fixed prefix and a role give every actor the same id across
     * restarts.
     */
    private static UUID identity(String role) {
        return UUID.nameUUIDFromBytes(("tog:regular-city:" + role).getBytes(StandardCharsets.UTF_8));
    }
}
