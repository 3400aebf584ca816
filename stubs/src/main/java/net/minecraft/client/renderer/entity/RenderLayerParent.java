// Stand-in for Minecraft 1.20.1 (not the game's code): a renderer that layers draw on.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<T, M> {
    M getModel();
}
