// Stand-in for Minecraft 1.20.1 (not the game's code): a render type; the plain stand-in draws nothing itself.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private RenderType() {
    }

    /** The entity render type for that texture. */
    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType();
    }
}
