// Stand-in for Minecraft 1.20.1 (not the game's code): draws an entity's model, then its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.Entity;

public class LivingEntityRenderer<T extends Entity, M> implements RenderLayerParent<T, M> {
    private final M model;
    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    public boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** The model itself is not drawn here: only its layers, standing still. */
    public void render(T entity, PoseStack pose, MultiBufferSource source, int light, float ageInTicks) {
        for (RenderLayer<T, M> layer : layers) layer.m_6494_(pose, source, light, entity, 0, 0, 0, ageInTicks, 0, 0);
    }
}
