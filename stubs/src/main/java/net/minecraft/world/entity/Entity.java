// Stand-in for Minecraft 1.20.1 (not the game's code): an entity, here its UUID and whether it is invisible.
package net.minecraft.world.entity;

import java.util.UUID;

public class Entity {
    private final UUID uuid;
    public boolean invisible;

    public Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public UUID m_20148_() {
        return uuid;
    }
}
