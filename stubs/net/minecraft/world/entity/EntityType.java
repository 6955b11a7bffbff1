// Plain stand-in for Minecraft's net.minecraft.world.entity.EntityType: not the class itself; only what this mod uses.
package net.minecraft.world.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Only types constructed in this stub, such as the five constants below, can be found by id,
     * whereas the game looks ids up in its entity type registry.
     */
    private static final Map<String, EntityType<?>> BY_ID = new ConcurrentHashMap<>(); // every built type by id (first, so the constants below can register)
    public static final EntityType<Zombie> f_20501_ = Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F).m_20712_("minecraft:zombie"); // ZOMBIE
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20716_().m_20712_("minecraft:player"); // PLAYER: players are made by the server, not the factory
    public static final EntityType<ItemEntity> f_20461_ = Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("minecraft:item"); // ITEM
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F).m_20712_("minecraft:armor_stand"); // ARMOR_STAND
    public static final EntityType<Sheep> f_20520_ = Builder.<Sheep>m_20704_(Sheep::new, MobCategory.CREATURE).m_20699_(0.9F, 1.3F).m_20712_("minecraft:sheep"); // SHEEP

    static { DefaultAttributes.put(f_20532_, Player.m_36340_().m_22265_()); }

    /** The type parameter is raw so an implicitly typed lambda factory lets T be inferred from what it builds. */
    @FunctionalInterface
    @SuppressWarnings("rawtypes")
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType type, Level level); // create
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune, summonable;
    private final int trackingRange, updateInterval;
    private final ResourceLocation id;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune, boolean summonable,
                      int trackingRange, int updateInterval, ResourceLocation id) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.fireImmune = fireImmune;
        this.summonable = summonable; this.trackingRange = trackingRange; this.updateInterval = updateInterval; this.id = id;
        BY_ID.put(id.toString(), this);
    }


    /** Makes the entity named by the tag's "id" and loads the tag into it; empty for an unknown id. */
    public static Optional<Entity> m_20642_(CompoundTag tag, Level level) { // create
        // An unknown id gives an empty result here without the warning that the game logs when it
        // skips such an entity.
        EntityType<?> type = BY_ID.get(new ResourceLocation(tag.m_128461_("id")).toString());
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity == null) return Optional.empty();
        entity.m_20258_(tag);
        return Optional.of(entity);
    }

    public boolean m_20672_() { return this.fireImmune; } // fireImmune

    public static ResourceLocation m_20613_(EntityType<?> type) { return type.id; } // getKey
    public EntityDimensions m_20680_() { return this.dimensions; } // getDimensions
    public String m_20675_() { return "entity." + this.id.m_135827_() + "." + this.id.m_135815_().replace('/', '.'); } // getDescriptionId
    public Component m_20676_() { return Component.m_237115_(this.m_20675_()); } // getDescription

    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tagMembers(tag.f_203868_(), new HashSet<>()).contains(this.id.toString()); } // is

    private static final Map<ResourceLocation, Set<String>> TAG_CACHE = new ConcurrentHashMap<>();

    /** Entity-type ids listed by data/<ns>/tags/entity_types/<path>.json on the classpath ("#" entries are followed). */
    private static Set<String> tagMembers(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<String> cached = TAG_CACHE.get(tag);
        if (cached != null) return cached;
        Set<String> out = new HashSet<>();
        if (!seen.add(tag)) return out;
        String path = "data/" + tag.m_135827_() + "/tags/entity_types/" + tag.m_135815_() + ".json";
        try {
            Enumeration<URL> urls = EntityType.class.getClassLoader().getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                    for (JsonElement e : json.getAsJsonArray("values")) {
                        String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (v.startsWith("#")) out.addAll(tagMembers(new ResourceLocation(v.substring(1)), seen));
                        else out.add(new ResourceLocation(v).toString());
                    }
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw new IllegalStateException("Could not read entity type tag " + tag, ex);
        }
        TAG_CACHE.put(tag, out);
        return out;
    }

    @Nullable
    public T m_20615_(Level level) { return this.factory.m_20721_(this, level); } // create

    /**
     * Creates the entity at the block (centred), lets a mob finish its spawn (given the stack's tag), loads the stack's
     * EntityTag over the entity's own data (keeping its UUID), and adds it to the level.
     */
    @Nullable
    public T m_20592_(ServerLevel level, @Nullable ItemStack stack, @Nullable Player player, BlockPos pos, MobSpawnType reason,
                      boolean offsetY, boolean offsetYMore) { // spawn
        T entity = this.m_20615_(level);
        if (entity == null) return null;
        CompoundTag itemTag = stack == null ? null : stack.m_41783_();
        // The offsetYMore argument is ignored and offsetY adds a fixed 1.0, whereas the game works
        // the offset out from the block collision shapes under the entity's box.
        double y = pos.m_123342_() + (offsetY ? 1.0D : 0.0D);
        entity.m_7678_(pos.m_123341_() + 0.5D, y, pos.m_123343_() + 0.5D, level.m_213780_().m_188501_() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
            if (!mob.finalizeSpawnWithEvent(level, level.m_6436_(mob.m_20183_()), reason, null, itemTag)) return null;
        }
        // The player is not consulted here, unlike the game, which lets only operators apply
        // EntityTag to entities that need operator rights for it.
        if (itemTag != null && itemTag.m_128425_("EntityTag", 10)) {
            UUID uuid = entity.m_20148_();
            entity.m_20258_(entity.m_20240_(new CompoundTag()).m_128391_(itemTag.m_128469_("EntityTag")));
            entity.m_20084_(uuid);
        }
        // Only the entity itself is added, and null comes back when adding fails, while the game
        // adds it with its passengers and returns it either way.
        return level.m_7967_(entity) ? entity : null;
    }

    @Override
    public String toString() { return "EntityType[" + this.id + "]"; }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean fireImmune, summonable = true;
        private int trackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); } // of
        public Builder<T> m_20699_(float width, float height) { this.dimensions = EntityDimensions.m_20395_(width, height); return this; } // sized
        public Builder<T> m_20702_(int range) { this.trackingRange = range; return this; } // clientTrackingRange
        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; } // updateInterval
        public Builder<T> m_20719_() { this.fireImmune = true; return this; } // fireImmune
        public Builder<T> m_20716_() { this.summonable = false; return this; } // noSummon
        public EntityType<T> m_20712_(String id) { // build
            return new EntityType<>(this.factory, this.category, this.dimensions, this.fireImmune, this.summonable, this.trackingRange,
                    this.updateInterval, new ResourceLocation(id));
        }
    }
}
