// Stand-in for Minecraft 1.20.1 (not the game's code): a render type, here only the texture it draws with.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    public final ResourceLocation texture;

    private RenderType(ResourceLocation texture) {
        this.texture = texture;
    }

    /** The entity render type for that texture. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType(texture);
    }
}
