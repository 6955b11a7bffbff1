// Plain stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: not the class itself; only what this mod uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/** Per-entity typed values; ids are numbered per class, continuing from the superclass's last id. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();
    /**
     * Only set here. Minecraft also reads it and clears it when packing changes.
     */
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) { // defineId
        int last = -1;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer id = LAST_ID.get(c);
            if (id != null) { last = id; break; }
        }
        int id = last + 1;
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.m_135021_(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { // define
        // Minecraft also rejects unregistered serializers here.
        if (values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Data id " + key.m_135015_() + " is defined twice");
        values.put(key.m_135015_(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) { // get
        if (!values.containsKey(key.m_135015_())) throw new IllegalArgumentException("Unknown data item " + key.m_135015_() + " on " + entity);
        return (T) values.get(key.m_135015_());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { // set: notifies the entity when the value changes
        T old = m_135370_(key);
        if (!java.util.Objects.equals(old, value)) {
            values.put(key.m_135015_(), value);
            dirty = true;
            entity.m_7350_(key);
        }
    }
}
