// Plain stand-in for Mojang authlib's com.mojang.authlib.GameProfile: not the class itself; only what this mod uses.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * Accepts any id and name; authlib's constructor rejects a null id paired with a blank name.
     */
    public GameProfile(UUID id, String name) { this.id = id; this.name = name; }

    public UUID getId() { return this.id; }
    public String getName() { return this.name; }

    @Override public boolean equals(Object o) { return o instanceof GameProfile p && java.util.Objects.equals(this.id, p.id) && java.util.Objects.equals(this.name, p.name); }
    @Override public int hashCode() { return java.util.Objects.hash(this.id, this.name); }
    @Override public String toString() { return "GameProfile[id=" + this.id + ", name=" + this.name + "]"; }
}
