// Stand-in for Minecraft 1.20.1 (not the game's code): a bone of a model, its pivot (pixels), angles (radians) and visibility.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

public class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public boolean f_104207_ = true;

    public ModelPart(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves the pose to the pivot, then turns it by the z, y and x angles. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(x / 16f, y / 16f, z / 16f);
        pose.m_252781_(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }
}
