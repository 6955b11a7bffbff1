// Plain stand-in for Forge's net.minecraftforge.common.world.ForgeChunkManager: not the class itself; only what this mod uses.
package net.minecraftforge.common.world;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Chunk tickets per level: (mod id, owner block or entity UUID, ticking) -> forced chunks. The level
 * keeps every chunk in getForcedChunks loaded; save/load carry the tickets across restarts, and on load
 * each mod's validation callback may drop them.
 */
public class ForgeChunkManager {
    private record TicketOwner(String modId, Object owner, boolean ticking) {}

    private static final Map<ServerLevel, Map<TicketOwner, Set<Long>>> TICKETS = new WeakHashMap<>();
    private static final Map<String, LoadingValidationCallback> CALLBACKS = new HashMap<>();

    public static synchronized void setForcedChunkLoadingCallback(String modId, LoadingValidationCallback callback) {
        CALLBACKS.put(modId, callback);
    }

    public static boolean forceChunk(ServerLevel level, String modId, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, modId, owner.m_7949_(), chunkX, chunkZ, add, ticking); // immutable
    }

    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, modId, owner, chunkX, chunkZ, add, ticking);
    }

    /** Adds or removes one ticket; false when the request cannot be honoured (no level, or an unknown mod id). */
    private static synchronized boolean force(ServerLevel level, String modId, Object owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (level == null || owner == null || !FMLJavaModLoadingContext.isModLoaded(modId)) return false;
        long chunk = ChunkPos.m_45589_(chunkX, chunkZ); // asLong
        TicketOwner key = new TicketOwner(modId, owner, ticking);
        // Forge's forceChunk also adds the ticket to the level's chunk source so the chunk loads
        // at once; here the ticket is only recorded.
        Map<TicketOwner, Set<Long>> tickets = TICKETS.computeIfAbsent(level, l -> new LinkedHashMap<>());
        if (add) {
            tickets.computeIfAbsent(key, k -> new HashSet<>()).add(chunk);
        } else {
            Set<Long> chunks = tickets.get(key);
            if (chunks != null && chunks.remove(chunk) && chunks.isEmpty()) tickets.remove(key);
        }
        return true;
    }

    /** Packed positions (ChunkPos.asLong) of every chunk some ticket forces in this level. */
    public static synchronized Set<Long> getForcedChunks(ServerLevel level) {
        Set<Long> all = new HashSet<>();
        TICKETS.getOrDefault(level, Map.of()).values().forEach(all::addAll);
        return all;
    }

    /** The level's tickets as NBT, for the host to store with the level. */
    public static synchronized CompoundTag save(ServerLevel level) {
        ListTag list = new ListTag();
        TICKETS.getOrDefault(level, Map.of()).forEach((owner, chunks) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Mod", owner.modId()); // putString
            if (owner.owner() instanceof BlockPos pos) {
                entry.m_128356_("Block", pos.m_121878_()); // putLong, asLong
            } else {
                entry.m_128362_("Entity", (UUID) owner.owner()); // putUUID
            }
            entry.m_128379_("Ticking", owner.ticking()); // putBoolean
            entry.m_128388_("Chunks", chunks.stream().mapToLong(Long::longValue).toArray()); // putLongArray
            list.add(entry);
        });
        CompoundTag root = new CompoundTag();
        root.m_128365_("Tickets", list); // put
        return root;
    }

    /** Restores saved tickets for a level that is starting, then lets each mod's callback validate its own. */
    public static void load(ServerLevel level, CompoundTag saved) {
        Map<TicketOwner, Set<Long>> tickets = new LinkedHashMap<>();
        ListTag list = saved.m_128437_("Tickets", 10); // getList, compound
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i); // getCompound
            Object owner = entry.m_128441_("Block") ? BlockPos.m_122022_(entry.m_128454_("Block")) : entry.m_128342_("Entity"); // contains, of, getLong, getUUID
            Set<Long> chunks = new HashSet<>();
            for (long c : entry.m_128467_("Chunks")) chunks.add(c); // getLongArray
            if (!chunks.isEmpty()) tickets.put(new TicketOwner(entry.m_128461_("Mod"), owner, entry.m_128471_("Ticking")), chunks); // getString, getBoolean
        }
        Map<String, LoadingValidationCallback> callbacks;
        synchronized (ForgeChunkManager.class) {
            TICKETS.put(level, tickets);
            callbacks = new HashMap<>(CALLBACKS);
        }
        Set<String> mods = new HashSet<>();
        tickets.keySet().forEach(t -> mods.add(t.modId()));
        for (String modId : mods) {
            LoadingValidationCallback callback = callbacks.get(modId);
            if (callback != null) callback.validateTickets(level, new TicketHelper(level, modId));
        }
    }

    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** One mod's saved tickets in one level, as shown to its validation callback. */
    public static class TicketHelper {
        private final ServerLevel level;
        private final String modId;

        TicketHelper(ServerLevel level, String modId) {
            this.level = level;
            this.modId = modId;
        }

        /** Owner block -> the chunks its tickets force (non-ticking and ticking together). */
        public Map<BlockPos, Set<Long>> getBlockTickets() { return owned(BlockPos.class); }

        /**
         * Forge's helper gives each owner a pair of sets with non-ticking and ticking chunks
         * apart; this stub merges them, as for block tickets.
         */
        public Map<UUID, Set<Long>> getEntityTickets() { return owned(UUID.class); }

        private <T> Map<T, Set<Long>> owned(Class<T> type) {
            Map<T, Set<Long>> result = new LinkedHashMap<>();
            synchronized (ForgeChunkManager.class) {
                TICKETS.getOrDefault(level, Map.of()).forEach((owner, chunks) -> {
                    if (owner.modId().equals(modId) && type.isInstance(owner.owner())) {
                        result.computeIfAbsent(type.cast(owner.owner()), k -> new HashSet<>()).addAll(chunks);
                    }
                });
            }
            return Collections.unmodifiableMap(result);
        }

        public void removeAllTickets(BlockPos owner) { removeAll(owner); }

        public void removeAllTickets(UUID owner) { removeAll(owner); }

        private void removeAll(Object owner) {
            synchronized (ForgeChunkManager.class) {
                Map<TicketOwner, Set<Long>> tickets = TICKETS.get(level);
                if (tickets != null) tickets.keySet().removeIf(t -> t.modId().equals(modId) && t.owner().equals(owner));
            }
        }
    }
}
