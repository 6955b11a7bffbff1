/*
 * Persists per-player skill progress as world saved data: unlocked skills, a nine-slot loadout,
 * shinsoo and stamina pools capped at 100, one-time grant flags, per-position XP and per-skill
 * cooldown deadlines. Every public method is synchronized on the instance and reaches a player's
 * record through state, which creates a default record on first touch, so reads also add entries.
 * Each mutator first calls ensureWritable and, when something actually changed, calls changed to
 * bump that player's revision. m_7176_ writes the map to NBT and load rebuilds it, clamping sizes
 * and values and migrating old skill ids; a tag from a newer version is kept verbatim and blocks
 * every mutator.
 */
package br.com.zalrerix.tog.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SkillPlayerSavedData extends SavedData {
    /**
     * Used for slot bounds checks, the loadout array length, and how many slot tags are written
     * and read.
     */
    public static final int LOADOUT_SIZE = 9;
    /**
     * Upper bound for both shinsoo and stamina; new records start full, and loaded values are
     * clamped into 0..100.
     */
    public static final int RESOURCE_CAP = 100;
    private static final Logger LOGGER = LoggerFactory.getLogger(SkillPlayerSavedData.class);
    private static final String DATA_NAME = "tog_ascension_skill_players";
    private static final int DATA_VERSION = 5;
    /**
     * At most this many player entries are read from a tag; later entries are ignored.
     */
    private static final int MAX_PLAYERS = 100_000;
    /**
     * Caps each id list or id-keyed map on both write and read, so a set of 600 unlocked skills
     * saves only its first 512 in insertion order.
     */
    private static final int MAX_IDS = 512;
    /**
     * Longer id strings are treated as absent by readId instead of being parsed.
     */
    private static final int MAX_ID_LENGTH = 256;

    /**
     * Insertion-ordered, so players are written in the order they were first touched or loaded.
     */
    private final Map<UUID, PlayerState> players = new LinkedHashMap<>();
    /**
     * Stays DATA_VERSION for fresh data; when a loaded tag is newer, ensureWritable throws and
     * m_7176_ returns preservedFutureData.
     */
    private int loadedDataVersion = DATA_VERSION;
    /**
     * Copy of the whole loaded tag when its version is newer than DATA_VERSION; null otherwise.
     */
    private CompoundTag preservedFutureData;

    /**
     * Passes load as the reader for an existing tag and the no-argument constructor as the factory
     * for a new instance, both under DATA_NAME.
     */
    public static SkillPlayerSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(SkillPlayerSavedData::load, SkillPlayerSavedData::new, DATA_NAME);
    }

    /**
     * The snapshot is detached from the live record, so later mutations do not show through it; an
     * unknown player gets a default record created as a side effect.
     */
    public synchronized StateView view(UUID playerId) {
        return state(playerId).view();
    }

    /**
     * Returns false for an already unlocked skill, so the revision moves only on a real change.
     */
    public synchronized boolean unlock(UUID playerId, ResourceLocation skillId) {
        ensureWritable();
        PlayerState state = state(playerId);
        if (!state.unlocked.add(skillId)) {
            return false;
        }
        changed(state);
        return true;
    }

    /**
     * Rejects bad slots, null or locked skills, and assigning a skill to the slot that already
     * holds it. Example: a skill in slot 2 assigned to slot 5 leaves slot 2 null and slot 5
     * holding it.
     */
    public synchronized boolean assign(UUID playerId, int slot, ResourceLocation skillId) {
        ensureWritable();
        if (slot < 0 || slot >= LOADOUT_SIZE || skillId == null) {
            return false;
        }
        PlayerState state = state(playerId);
        if (!state.unlocked.contains(skillId) || skillId.equals(state.loadout[slot])) {
            return false;
        }
        // Clears any other slot holding the same skill, keeping each skill in at most one slot.
        for (int i = 0; i < state.loadout.length; i++) {
            if (skillId.equals(state.loadout[i])) {
                state.loadout[i] = null;
            }
        }
        state.loadout[slot] = skillId;
        changed(state);
        return true;
    }

    /**
     * Returns false for an out-of-range or already empty slot, leaving the revision unchanged.
     */
    public synchronized boolean clearSlot(UUID playerId, int slot) {
        ensureWritable();
        if (slot < 0 || slot >= LOADOUT_SIZE) {
            return false;
        }
        PlayerState state = state(playerId);
        if (state.loadout[slot] == null) {
            return false;
        }
        state.loadout[slot] = null;
        changed(state);
        return true;
    }

    /**
     * An out-of-range slot yields null, the same as an empty slot.
     */
    public synchronized ResourceLocation skillInSlot(UUID playerId, int slot) {
        if (slot < 0 || slot >= LOADOUT_SIZE) {
            return null;
        }
        return state(playerId).loadout[slot];
    }

    /**
     * All-or-nothing: both pools must cover the cost before either is reduced. Example: shinsoo
     * 10, stamina 50, cost 20/5 returns false and nothing changes.
     */
    public synchronized boolean consume(UUID playerId, SkillCost cost) {
        ensureWritable();
        PlayerState state = state(playerId);
        if (state.shinsoo < cost.shinsoo() || state.stamina < cost.stamina()) {
            return false;
        }
        state.shinsoo -= cost.shinsoo();
        state.stamina -= cost.stamina();
        changed(state);
        return true;
    }

    /**
     * Adds the cost back with each pool capped at RESOURCE_CAP, and calls changed only if a pool
     * moved. Example: shinsoo 95 refunded 10 becomes 100.
     */
    public synchronized void refund(UUID playerId, SkillCost cost) {
        ensureWritable();
        PlayerState state = state(playerId);
        int oldShinsoo = state.shinsoo;
        int oldStamina = state.stamina;
        state.shinsoo = Math.min(RESOURCE_CAP, state.shinsoo + cost.shinsoo());
        state.stamina = Math.min(RESOURCE_CAP, state.stamina + cost.stamina());
        if (oldShinsoo != state.shinsoo || oldStamina != state.stamina) {
            changed(state);
        }
    }

    /**
     * Negative amounts count as zero, so pools can only rise; returns whether either pool moved,
     * so both at 100 returns false.
     */
    public synchronized boolean restoreResources(UUID playerId, int shinsoo, int stamina) {
        ensureWritable();
        PlayerState state = state(playerId);
        int oldShinsoo = state.shinsoo;
        int oldStamina = state.stamina;
        state.shinsoo = Math.min(RESOURCE_CAP, state.shinsoo + Math.max(0, shinsoo));
        state.stamina = Math.min(RESOURCE_CAP, state.stamina + Math.max(0, stamina));
        if (oldShinsoo == state.shinsoo && oldStamina == state.stamina) {
            return false;
        }
        changed(state);
        return true;
    }

    /**
     * Returns false only when both pools are full. With shinsoo 100 and stamina 40, stamina
     * becomes 41 and shinsoo stays 100.
     */
    public synchronized boolean regenerate(UUID playerId) {
        ensureWritable();
        PlayerState state = state(playerId);
        if (state.shinsoo >= RESOURCE_CAP && state.stamina >= RESOURCE_CAP) {
            return false;
        }
        state.shinsoo = Math.min(RESOURCE_CAP, state.shinsoo + 1);
        state.stamina = Math.min(RESOURCE_CAP, state.stamina + 1);
        changed(state);
        return true;
    }

    /**
     * True only on the first call for a player.
     */
    public synchronized boolean markLighthouseItemGranted(UUID playerId) {
        ensureWritable();
        PlayerState state = state(playerId);
        if (state.lighthouseItemGranted) {
            return false;
        }
        state.lighthouseItemGranted = true;
        changed(state);
        return true;
    }

    /**
     * Null or already recorded positions return false.
     */
    public synchronized boolean markClassWeaponGranted(UUID playerId, ResourceLocation positionId) {
        ensureWritable();
        final PlayerState state = state(playerId);
        if (positionId == null || state.classWeaponGrantedPositions.contains(positionId)) {
            return false;
        }
        state.classWeaponGrantedPositions.add(positionId);
        changed(state);
        return true;
    }

    /**
     * Cooldowns hold the absolute game time a skill becomes available; remaining ticks is that
     * minus gameTime, floored at zero, and zero for a skill with no entry. Example: availableAt
     * 1200 at gameTime 1150 gives 50.
     */
    public synchronized long cooldownRemaining(UUID playerId, ResourceLocation skillId, long gameTime) {
        return Math.max(0L, state(playerId).cooldowns.getOrDefault(skillId, 0L) - gameTime);
    }

    public synchronized void startCooldown(UUID playerId, ResourceLocation skillId, long gameTime, int cooldownTicks) {
        ensureWritable();
        PlayerState state = state(playerId);
        // Saturates at Long.MAX_VALUE instead of wrapping when gameTime plus cooldownTicks would
        // overflow; any earlier deadline for the skill is overwritten.
        long availableAt = gameTime > Long.MAX_VALUE - cooldownTicks ? Long.MAX_VALUE : gameTime + cooldownTicks;
        state.cooldowns.put(skillId, availableAt);
        changed(state);
    }

    /**
     * Returns the new total; a non-positive amount returns the current total, defaulting to 0,
     * without marking a change.
     */
    public synchronized long addPositionXp(UUID playerId, ResourceLocation positionId, long amount) {
        ensureWritable();
        if (amount <= 0L) {
            return state(playerId).positionXp.getOrDefault(positionId, 0L);
        }
        PlayerState state = state(playerId);
        long old = state.positionXp.getOrDefault(positionId, 0L);
        // Saturates at Long.MAX_VALUE, e.g. an old total of Long.MAX_VALUE - 5 plus 10 stays at
        // Long.MAX_VALUE.
        long updated = old > Long.MAX_VALUE - amount ? Long.MAX_VALUE : old + amount;
        state.positionXp.put(positionId, updated);
        changed(state);
        return updated;
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        if (loadedDataVersion > DATA_VERSION && preservedFutureData != null) {
            // Disk I/O must never write a downgraded representation over a newer state.
            return preservedFutureData.m_6426_();
        }
        tag.m_128405_("dataVersion", DATA_VERSION);
        ListTag playerList = new ListTag();
        players.forEach((playerId, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("playerId", playerId);
            entry.m_128405_("dataVersion", DATA_VERSION);
            entry.m_128356_("revision", state.revision);
            entry.m_128405_("shinsoo", state.shinsoo);
            entry.m_128405_("stamina", state.stamina);
            entry.m_128379_("lighthouseItemGranted", state.lighthouseItemGranted);
            entry.m_128365_("classWeaponGrantedPositions", writeIds(state.classWeaponGrantedPositions));
            entry.m_128365_("unlocked", writeIds(state.unlocked));
            // All nine slots are written, empty ones as a tag holding only its slot number.
            ListTag loadout = new ListTag();
            for (int slot = 0; slot < LOADOUT_SIZE; slot++) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.m_128405_("slot", slot);
                if (state.loadout[slot] != null) {
                    slotTag.m_128359_("skillId", state.loadout[slot].toString());
                }
                loadout.add(slotTag);
            }
            entry.m_128365_("loadout", loadout);
            entry.m_128365_("positionXp", writeLongMap(state.positionXp, "positionId", "xp"));
            entry.m_128365_("cooldowns", writeLongMap(state.cooldowns, "skillId", "availableAt"));
            playerList.add(entry);
        });
        tag.m_128365_("players", playerList);
        return tag;
    }

    /**
     * Math.max floors a negative stored version at 0, which makes it take every migration step in
     * migrateSkillId.
     */
    private static SkillPlayerSavedData load(CompoundTag tag) {
        SkillPlayerSavedData data = new SkillPlayerSavedData();
        data.loadedDataVersion = Math.max(0, tag.m_128451_("dataVersion"));
        // A newer top-level version stops parsing: the instance keeps no players, only the copied
        // tag for m_7176_ to return.
        if (data.loadedDataVersion > DATA_VERSION) {
            data.preservedFutureData = tag.m_6426_();
            LOGGER.error("Skill player dataVersion {} is newer than {}; preserving without mutation.",
                    data.loadedDataVersion, DATA_VERSION);
            return data;
        }
        ListTag playerList = tag.m_128437_("players", Tag.TAG_COMPOUND);
        for (int index = 0; index < Math.min(playerList.size(), MAX_PLAYERS); index++) {
            CompoundTag entry = playerList.m_128728_(index);
            // Entries failing the playerId check are skipped.
            if (!entry.m_128403_("playerId")) {
                continue;
            }
            int playerDataVersion = Math.max(0, entry.m_128451_("dataVersion"));
            // Only this entry is skipped; the rest of the list keeps loading.
            if (playerDataVersion > DATA_VERSION) {
                LOGGER.error("Ignoring skill state for {} with newer dataVersion {}.",
                        entry.m_128342_("playerId"), playerDataVersion);
                continue;
            }
            PlayerState state = new PlayerState();
            state.revision = Math.max(0L, entry.m_128454_("revision"));
            // A missing numeric resource loads as a full pool; a present one is clamped, e.g. 150
            // loads as 100 and -5 as 0.
            state.shinsoo = entry.m_128425_("shinsoo", Tag.TAG_ANY_NUMERIC)
                    ? clampResource(entry.m_128451_("shinsoo")) : RESOURCE_CAP;
            state.stamina = entry.m_128425_("stamina", Tag.TAG_ANY_NUMERIC)
                    ? clampResource(entry.m_128451_("stamina")) : RESOURCE_CAP;
            state.lighthouseItemGranted = entry.m_128471_("lighthouseItemGranted");
            state.classWeaponGrantedPositions
                    .addAll(readIds(entry.m_128437_("classWeaponGrantedPositions", Tag.TAG_STRING)));
            // Unlocked ids are migrated before the loadout is read, because each slot is kept only
            // if its migrated id is in this set.
            readIds(entry.m_128437_("unlocked", Tag.TAG_STRING)).stream()
                    .map(id -> migrateSkillId(id, playerDataVersion))
                    .forEach(state.unlocked::add);
            ListTag loadout = entry.m_128437_("loadout", Tag.TAG_COMPOUND);
            // Reads at most nine slot tags and uses each tag's slot field rather than its list
            // position; out-of-range slots and locked or unreadable ids are dropped.
            for (int slotIndex = 0; slotIndex < Math.min(loadout.size(), LOADOUT_SIZE); slotIndex++) {
                CompoundTag slotTag = loadout.m_128728_(slotIndex);
                int slot = slotTag.m_128451_("slot");
                ResourceLocation skillId = migrateSkillId(
                        readId(slotTag.m_128461_("skillId")), playerDataVersion);
                if (slot >= 0 && slot < LOADOUT_SIZE && skillId != null
                        && state.unlocked.contains(skillId)) {
                    state.loadout[slot] = skillId;
                }
            }
            readLongMap(entry.m_128437_("positionXp", Tag.TAG_COMPOUND), "positionId", "xp", state.positionXp);
            // Cooldowns pass through a temporary map because two stored ids can migrate to the
            // same new id; merge then keeps the later deadline.
            final Map<ResourceLocation, Long> loadedCooldowns = new LinkedHashMap<>();
            readLongMap(entry.m_128437_("cooldowns", Tag.TAG_COMPOUND), "skillId", "availableAt", loadedCooldowns);
            loadedCooldowns.forEach((id, value) -> state.cooldowns
                    .merge(migrateSkillId(id, playerDataVersion), value, Math::max));
            // When a player id appears twice, the first entry wins.
            data.players.putIfAbsent(entry.m_128342_("playerId"), state);
        }
        return data;
    }

    /**
     * Even read-only calls add a default record here, which m_7176_ will then write.
     */
    private PlayerState state(UUID playerId) {
        return players.computeIfAbsent(playerId, ignored -> new PlayerState());
    }

    /**
     * Saturates the per-player revision at Long.MAX_VALUE before calling m_77762_ on the SavedData
     * base.
     */
    private void changed(PlayerState state) {
        if (state.revision < Long.MAX_VALUE) {
            state.revision++;
        }
        m_77762_();
    }

    /**
     * Every mutator calls this first, so state loaded from a newer version is never modified.
     */
    private void ensureWritable() {
        if (loadedDataVersion > DATA_VERSION) {
            throw new IllegalStateException("Skill player SavedData is newer than this runtime");
        }
    }

    private static int clampResource(int value) {
        return Math.max(0, Math.min(RESOURCE_CAP, value));
    }

    private static ListTag writeIds(Set<ResourceLocation> ids) {
        ListTag result = new ListTag();
        ids.stream().limit(MAX_IDS).map(ResourceLocation::toString).map(StringTag::m_129297_)
                .forEach(result::add);
        return result;
    }

    /**
     * Skips unreadable ids and collapses duplicates while keeping the list order.
     */
    private static Set<ResourceLocation> readIds(ListTag list) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        for (int index = 0; index < Math.min(list.size(), MAX_IDS); index++) {
            ResourceLocation id = readId(list.m_128778_(index));
            if (id != null) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Negative values are written as zero, and entries beyond MAX_IDS are not written.
     */
    private static ListTag writeLongMap(Map<ResourceLocation, Long> values, String idKey, String valueKey) {
        ListTag result = new ListTag();
        values.entrySet().stream().limit(MAX_IDS).forEach(value -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(idKey, value.getKey().toString());
            entry.m_128356_(valueKey, Math.max(0L, value.getValue()));
            result.add(entry);
        });
        return result;
    }

    private static void readLongMap(
            ListTag list, String idKey, String valueKey, Map<ResourceLocation, Long> destination) {
        for (int index = 0; index < Math.min(list.size(), MAX_IDS); index++) {
            CompoundTag entry = list.m_128728_(index);
            ResourceLocation id = readId(entry.m_128461_(idKey));
            if (id != null) {
                destination.put(id, Math.max(0L, entry.m_128454_(valueKey)));
            }
        }
    }

    /**
     * Null or over-long strings yield null without calling m_135820_.
     */
    private static ResourceLocation readId(String raw) {
        return raw == null || raw.length() > MAX_ID_LENGTH ? null : ResourceLocation.m_135820_(raw);
    }

    /**
     * Steps chain: an id stored under version 3 passes the version-4 rename first, and the
     * version-5 check then applies to that result; for example version 4 turns
     * wave_harmonic_current into wave_shinsoo_rain, while version 5 leaves it as is.
     */
    private static ResourceLocation migrateSkillId(ResourceLocation id, int playerDataVersion) {
        // Maps skill ids stored by older data versions to their current names.
        if (id == null || !"tog_ascension".equals(id.m_135827_())) {
            return id;
        }
        var migrated = id;
        if (playerDataVersion < 4) {
            migrated = switch (id.m_135815_()) {
                case "wave_flow_perception" -> new ResourceLocation("tog_ascension", "wave_shinsoo_baang");
                case "wave_first_baang" -> new ResourceLocation("tog_ascension", "wave_shinsoo_reinforcement");
                case "wave_current_impulse" -> new ResourceLocation("tog_ascension", "wave_shinsoo_orb");
                default -> id;
            };
        }
        if (playerDataVersion < 5 && "wave_harmonic_current".equals(migrated.m_135815_())) {
            return new ResourceLocation("tog_ascension", "wave_shinsoo_rain");
        }
        return migrated;
    }

    /**
     * Mutable record held in the players map and touched only inside the synchronized methods.
     */
    private static final class PlayerState {
        private long revision;
        private int shinsoo = RESOURCE_CAP;
        private int stamina = RESOURCE_CAP;
        private boolean lighthouseItemGranted;
        private final Set<ResourceLocation> classWeaponGrantedPositions = new LinkedHashSet<>();
        private final Set<ResourceLocation> unlocked = new LinkedHashSet<>();
        private final ResourceLocation[] loadout = new ResourceLocation[LOADOUT_SIZE];
        private final Map<ResourceLocation, Long> positionXp = new LinkedHashMap<>();
        private final Map<ResourceLocation, Long> cooldowns = new LinkedHashMap<>();

        /**
         * Set.copyOf and Map.copyOf reject null elements, so the loadout, which holds null for
         * empty slots, is copied through an ArrayList instead.
         */
        private StateView view() {
            return new StateView(revision, shinsoo, stamina, lighthouseItemGranted,
                    Set.copyOf(classWeaponGrantedPositions), Set.copyOf(unlocked),
                    Collections.unmodifiableList(new ArrayList<>(Arrays.asList(loadout.clone()))),
                    Map.copyOf(positionXp), Map.copyOf(cooldowns));
        }
    }

    public record StateView(
            long revision,
            int shinsoo,
            int stamina,
            boolean lighthouseItemGranted,
            Set<ResourceLocation> classWeaponGrantedPositions,
            Set<ResourceLocation> unlocked,
            List<ResourceLocation> loadout,
            Map<ResourceLocation, Long> positionXp,
            Map<ResourceLocation, Long> cooldownAvailableAt) {
        /**
         * Copies again so views built outside PlayerState are also immutable, with loadout keeping
         * its null entries.
         */
        public StateView {
            classWeaponGrantedPositions = Set.copyOf(classWeaponGrantedPositions);
            unlocked = Set.copyOf(unlocked);
            loadout = Collections.unmodifiableList(new ArrayList<>(loadout));
            positionXp = Map.copyOf(positionXp);
            cooldownAvailableAt = Map.copyOf(cooldownAvailableAt);
        }
    }
}
