// Plain stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: not the class itself; only what this mod uses.
package net.minecraft.network.syncher;

/** A typed slot id in an entity's synched data. */
public class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    public EntityDataAccessor(int id, EntityDataSerializer<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    public int m_135015_() { return id; } // getId

    @Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
    @Override public int hashCode() { return id; }
    @Override public String toString() { return "<entity data: " + id + ">"; }
}
