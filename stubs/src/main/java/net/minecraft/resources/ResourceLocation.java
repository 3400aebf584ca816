// Stand-in for Minecraft 1.20.1 (not the game's code): names a resource, namespace:path.
package net.minecraft.resources;

public class ResourceLocation {
    public ResourceLocation(String namespace, String path) {
    }
}
