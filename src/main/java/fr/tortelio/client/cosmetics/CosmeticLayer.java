/*
 * Draws flat-coloured boxes and quads from CosmeticsData definitions in the pose of four humanoid
 * model bones. m_6494_ collects the player's definitions and bones, renderAll moves into each
 * bone's space, renderPart applies scaling and animation, and cube, quads and face emit the
 * vertices. Every vertex uses the same UV on a white texture, so the colour comes from the vertex.
 * renderFirstPersonArm reuses renderPart with a fixed offset in place of a bone transform. The
 * static disabled flag is shared with TortelioClient's arm handler, and any rendering error sets
 * it for the rest of the session.
 */
package fr.tortelio.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Dessine les cosmétiques autour des os du joueur. */
public class CosmeticLayer extends RenderLayer {

    /** Texture blanche : UV fixes, la couleur vient des sommets. */
    public static final ResourceLocation WHITE = new ResourceLocation(fr.tortelio.client.TortelioClient.MOD_ID, "textures/white.png");

    public CosmeticLayer(RenderLayerParent parent) {
        super(parent);
    }

    /**
     * Passed as the overlay value of every vertex.
     */
    static final int NO_OVERLAY = 655360;
    /**
     * Replaces the world light for cubes whose emissive value c[9] is above 0.5.
     */
    static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Multiplier that turns degrees into radians for the JOML rotations.
     */
    static final float D2R = 0.017453292f;

    /** Coupe-circuit : si un rendu lève une erreur, on désactive la fonctionnalité
     *  plutôt que de faire crasher le client à chaque image. */
    public static volatile boolean disabled = false;

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource source, int light, Entity entity,
                        float limbSwing, float limbSwingAmount, float partialTicks,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        if (disabled) return;
        try {
        if (entity.m_20145_()) return; // joueur invisible
        List<CosmeticsData.Def> defs = CosmeticsData.forPlayer(entity.m_20148_());
        if (defs.isEmpty()) return;

        // Assumes the parent model is a HumanoidModel; a ClassCastException is caught below and
        // disables the layer.
        HumanoidModel<?> model = (HumanoidModel<?>) this.m_117386_();
        VertexConsumer vc = source.m_6299_(RenderType.m_110458_(WHITE));
        // The array order sets bone indices 0 to 3, which Part.bone refers to.
        ModelPart[] bones = {model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_};
        // ageInTicks / 20 gives time in seconds at 20 ticks per second.
        renderAll(pose, vc, bones, defs, ageInTicks / 20f, light);
        } catch (Throwable t) {
            disabled = true;
            System.out.println("[Tortelio] cosmetiques desactives apres une erreur de rendu : " + t);
            t.printStackTrace();
        }
    }

    /** Rend tous les cosmétiques sur leurs os. */
    public static void renderAll(PoseStack pose, VertexConsumer vc, ModelPart[] bones,
                                 List<CosmeticsData.Def> defs, float time, int light) {
        for (CosmeticsData.Def def : defs) {
            for (CosmeticsData.Part part : def.parts) {
                // An index beyond the four bones is skipped instead of throwing.
                ModelPart bone = part.bone < bones.length ? bones[part.bone] : null;
                if (bone == null || !bone.f_104207_) continue; // os absent ou masqué
                // Push before the bone transform and pop in finally, so the stack stays balanced
                // even when an error propagates up to m_6494_.
                pose.m_85836_();
                try {
                    bone.m_104299_(pose);
                    renderPart(pose, vc, def, part, time, light);
                } finally {
                    pose.m_85849_();
                }
            }
        }
    }

    /** Cosmétiques du bras en vue 1re personne. */
    public static void renderFirstPersonArm(PoseStack pose, VertexConsumer vc, boolean rightArm,
                                            List<CosmeticsData.Def> defs, float time, int light) {
        int wanted = rightArm ? 2 : 3; // bras droit : os 2, bras gauche : os 3
        for (CosmeticsData.Def def : defs) {
            for (CosmeticsData.Part part : def.parts) {
                if (part.bone != wanted) continue;
                pose.m_85836_();
                // The offset is 5 model pixels, 5/16 = 0.3125 units, and its sign is mirrored
                // between the arms.
                float sx = rightArm ? -5f : 5f;
                try {
                    // décalage latéral et légère inclinaison, en miroir selon le bras
                    pose.m_252880_(sx / 16f, 0.125f, 0f);
                    pose.m_252781_(new org.joml.Quaternionf().rotationZ(rightArm ? 0.1f : -0.1f));
                    renderPart(pose, vc, def, part, time, light);
                } finally {
                    pose.m_85849_();
                }
            }
        }
    }

    /** Espace de l'os posé : unités modèle, origine au pivot de l'os. */
    public static void renderPart(PoseStack pose, VertexConsumer vc, CosmeticsData.Def def,
                                  CosmeticsData.Part part, float time, int light) {
        pose.m_85836_();
        try {
            // After this scale, cube and quad coordinates and animation amplitudes are in model
            // pixels, with 16 pixels to one unit.
            pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);

            // Bob: the vertical offset is sin(time·speed)·amp pixels.
            if (def.anim == 1) pose.m_252880_(0f, (float) Math.sin(time * def.speed) * def.amp, 0f);
            // Spin in degrees modulo 360: with time 10 and speed 45, 450 % 360 gives a 90°
            // rotation.
            if (def.anim == 2) rotateAround(pose, def.animPivot,
                    new org.joml.Quaternionf().rotationY((time * def.speed % 360f) * D2R));
            // trRot holds X, Y and Z angles in degrees and is passed reversed to rotationZYX.
            if (def.hasTransform) rotateAround(pose, def.trPivot,
                    new org.joml.Quaternionf().rotationZYX(def.trRot[2] * D2R, def.trRot[1] * D2R, def.trRot[0] * D2R));

            // battement d'ailes : une seule amplitude par définition
            float flap = def.anim == 3 ? (def.base + def.amp * (float) Math.sin(time * def.speed)) * D2R : 0f;

            for (float[] c : part.cubes) {
                // The flap sign in c[10] is +1 or −1 for the two wings; 0, or any animation other
                // than 3, draws the cube unrotated.
                int flapSign = (int) c[10];
                if (flapSign != 0 && def.anim == 3) {
                    pose.m_85836_();
                    try {
                        // The −1 wing uses the pivot mirrored on X and the opposite angle, so the
                        // two wings flap symmetrically.
                        float[] pivot = flapSign == 1 ? def.animPivot
                                : new float[]{-def.animPivot[0], def.animPivot[1], def.animPivot[2]};
                        rotateAround(pose, pivot,
                                new org.joml.Quaternionf().rotationY(flapSign == 1 ? -flap : flap));
                        cube(pose, vc, c, light);
                    } finally {
                        pose.m_85849_();
                    }
                } else {
                    cube(pose, vc, c, light);
                }
            }
            if (part.quads.length > 0) quads(pose, vc, part.quads, light);
        } finally {
            pose.m_85849_();
        }
    }

    /** Axes (u, v) du plan selon l'axe normal (0=X, 1=Y, 2=Z). */
    static final int[][] QUAD_AXES = {{1, 2}, {0, 2}, {0, 1}};

    /** Quads plats : normal axis-aligned, plan aligné sur une coordonnée d'axe. */
    static void quads(PoseStack pose, VertexConsumer vc, float[] q, int light) {
        PoseStack.Pose last = pose.m_85850_();
        org.joml.Matrix4f m = last.m_252922_();
        org.joml.Matrix3f n = last.m_252943_();
        float[] p = new float[3];
        float[] normal = new float[3];
        // Each quad takes CosmeticsData.QUAD floats: normal axis, normal value, plane coordinate,
        // umin, vmin, umax, vmax, r, g, b.
        for (int i = 0; i < q.length; i += CosmeticsData.QUAD) {
            int na = (int) q[i];
            // Example: axis 1 (Y) spans the plane on X (u) and Z (v) at y = q[i+2].
            int u = QUAD_AXES[na][0], v = QUAD_AXES[na][1];
            normal[0] = 0; normal[1] = 0; normal[2] = 0;
            normal[na] = q[i + 1];
            p[na] = q[i + 2];
            float umin = q[i + 3], vmin = q[i + 4], umax = q[i + 5], vmax = q[i + 6];
            float r = q[i + 7], g = q[i + 8], b = q[i + 9];
            // Corner order: (umin,vmin), (umax,vmin), (umax,vmax), (umin,vmax).
            for (int k = 0; k < 4; k++) {
                p[u] = (k == 0 || k == 3) ? umin : umax;
                p[v] = (k < 2) ? vmin : vmax;
                vc.m_252986_(m, p[0], p[1], p[2]).m_85950_(r, g, b, 1f).m_7421_(0.5f, 0.5f).m_86008_(NO_OVERLAY).m_85969_(light).m_252939_(n, normal[0], normal[1], normal[2]).m_5752_();
            }
        }
    }

    /** Applique une rotation autour d'un pivot (en unités modèle). */
    static void rotateAround(PoseStack pose, float[] pivot, org.joml.Quaternionf q) {
        // Move to the pivot, rotate, then move back, so points turn around the pivot rather than
        // the current origin.
        pose.m_252880_(pivot[0], pivot[1], pivot[2]);
        pose.m_252781_(q);
        pose.m_252880_(-pivot[0], -pivot[1], -pivot[2]);
    }

    /** Dessine un pavé droit à partir de ses coins min/max, une normale par face. */
    static void cube(PoseStack pose, VertexConsumer vc, float[] c, int light) {
        PoseStack.Pose last = pose.m_85850_();
        org.joml.Matrix4f m = last.m_252922_();
        org.joml.Matrix3f n = last.m_252943_();
        // Layout: min corner 0–2, max corner 3–5, colour 6–8, emissive flag 9; renderPart also
        // reads a flap sign from index 10.
        float x1 = c[0], y1 = c[1], z1 = c[2], x2 = c[3], y2 = c[4], z2 = c[5];
        float r = c[6], g = c[7], b = c[8];
        int brightness = c[9] > 0.5f ? FULL_BRIGHT : light;
        // chaque face : 4 coins (x, y, z) en ordre de quad + normale
        face(vc, m, n, r, g, b, brightness,  0,  0, -1,  x1,y1,z1, x2,y1,z1, x2,y2,z1, x1,y2,z1);
        face(vc, m, n, r, g, b, brightness,  0,  0,  1,  x2,y1,z2, x1,y1,z2, x1,y2,z2, x2,y2,z2);
        face(vc, m, n, r, g, b, brightness, -1,  0,  0,  x1,y1,z2, x1,y1,z1, x1,y2,z1, x1,y2,z2);
        face(vc, m, n, r, g, b, brightness,  1,  0,  0,  x2,y1,z1, x2,y1,z2, x2,y2,z2, x2,y2,z1);
        face(vc, m, n, r, g, b, brightness,  0, -1,  0,  x1,y1,z2, x2,y1,z2, x2,y1,z1, x1,y1,z1);
        face(vc, m, n, r, g, b, brightness,  0,  1,  0,  x1,y2,z1, x2,y2,z1, x2,y2,z2, x1,y2,z2);
    }

    static void face(VertexConsumer vc, org.joml.Matrix4f m, org.joml.Matrix3f n,
                     float r, float g, float b, int light,
                     float nx, float ny, float nz, float... v) {
        // Reads exactly 12 floats, the four corners of one face.
        for (int i = 0; i < 12; i += 3) {
            vc.m_252986_(m, v[i], v[i + 1], v[i + 2]).m_85950_(r, g, b, 1f).m_7421_(0.5f, 0.5f).m_86008_(NO_OVERLAY).m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
        }
    }
}
