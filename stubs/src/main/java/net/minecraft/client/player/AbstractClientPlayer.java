// Stand-in for Minecraft 1.20.1 (not the game's code): a player seen by the client.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class AbstractClientPlayer extends Entity {
    public AbstractClientPlayer(UUID uuid) {
        super(uuid);
    }
}
