/*
 * Tracks one spawned marker entity per owner UUID and marker kind, storing its level key, entity
 * UUID and expiry tick rather than the entity itself. replace records a new reference and handles
 * the one it displaces. tick drops references whose expiry has been reached, and clear and
 * clearAll drop one owner's or every owner's references. Each removed reference is passed to
 * discardIfLoaded, and the map is static and shared by all calls.
 */
package br.com.zalrerix.tog.skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class SkillMarkerTracker {
    // One marker entity per owner and kind; placing a new one discards the previous.
    private static final Map<UUID, Map<MarkerKind, MarkerRef>> MARKERS = new ConcurrentHashMap<>();

    private SkillMarkerTracker() {
    }

    static void replace(MinecraftServer server,
                        UUID ownerId,
                        MarkerKind kind,
                        ServerLevel level,
                        Entity marker,
                        long expiresAt) {
        MarkerRef replacement = new MarkerRef(level.m_46472_(), marker.m_20148_(), expiresAt);
        MarkerRef previous = MARKERS.computeIfAbsent(ownerId, ignored -> new ConcurrentHashMap<>())
                .put(kind, replacement);
        // On the first placement for this owner and kind, put returns null and discardIfLoaded
        // returns at once.
        discardIfLoaded(server, previous);
    }

    static void tick(MinecraftServer server, long gameTime) {
        MARKERS.entrySet().removeIf(ownerEntry -> {
            ownerEntry.getValue().entrySet().removeIf(markerEntry -> {
                MarkerRef marker = markerEntry.getValue();
                // Expiry is inclusive: a marker with expiresAt 100 is kept at tick 99 and removed
                // at tick 100. Owners whose inner map ends up empty are removed as well.
                if (gameTime < marker.expiresAt) {
                    return false;
                }
                discardIfLoaded(server, marker);
                return true;
            });
            return ownerEntry.getValue().isEmpty();
        });
    }

    static void clear(MinecraftServer server, UUID ownerId) {
        Map<MarkerKind, MarkerRef> owned = MARKERS.remove(ownerId);
        if (owned != null) {
            owned.values().forEach(marker -> discardIfLoaded(server, marker));
        }
    }

    static void clearAll(MinecraftServer server) {
        MARKERS.values().forEach(owned -> owned.values().forEach(marker -> discardIfLoaded(server, marker)));
        MARKERS.clear();
    }

    private static void discardIfLoaded(MinecraftServer server, MarkerRef marker) {
        if (marker == null) {
            return;
        }
        ServerLevel level = server.m_129880_(marker.dimension);
        if (level == null) {
            return;
        }
        Entity entity = level.m_8791_(marker.entityId);
        if (entity != null) {
            entity.m_146870_();
        }
    }

    enum MarkerKind {
        OBSERVER,
        LIGHTHOUSE
    }

    private record MarkerRef(ResourceKey<Level> dimension, UUID entityId, long expiresAt) {
    }
}
