// Stand-in for Minecraft 1.20.1 (not the game's code): the two arms, in the game's order.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT
}
