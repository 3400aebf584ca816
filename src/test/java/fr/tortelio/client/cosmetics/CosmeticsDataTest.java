/*
 * Checks how CosmeticsData.parseCatalogForTest turns catalog JSON into Def and Part objects, and
 * that CosmeticLayer animates what it draws. The first test covers rejected ids, cosmetics with no
 * cubes, invalid colours, cube bounds and the part limit. The second covers mirrored parts and
 * palette-coloured quads. The last test draws part 0 at two times and compares the vertex
 * positions.
 */
package fr.tortelio.client.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.main.Main.Recorder;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The catalog's rules, and the animations drawn from it. */
class CosmeticsDataTest {
    /**
     * A valid one-pixel white cube reused as filler. It parses to {0, 0, 0, 1, 1, 1, 1, 1, 1, 0,
     * 0}.
     */
    static final String CUBE = "{\"from\": [0, 0, 0], \"to\": [1, 1, 1], \"color\": \"#FFFFFF\"}";

    @Test
    void olderAndPartsFormsWithTheirBounds() {
        String part = "{\"bone\": \"left_arm\", \"cubes\": [" + CUBE + "]}";
        Map<String, CosmeticsData.Def> catalog = CosmeticsData.parseCatalogForTest("""
                {"cosmetics": [
                  {"id": "cap", "bone": "body", "cubes": [{"from": [4, 2, 100], "to": [1, 0, -2], "color": "#FF0000", "glow": true},
                                                          {"from": [0, 0, 0], "to": [1, 1, 1], "color": "red"}]},
                  {"id": "Bad Id", "bone": "head", "cubes": [%s]},
                  {"id": "empty", "bone": "head", "cubes": []},
                  {"id": "many", "parts": [%s]}
                ]}""".formatted(CUBE, (part + ",").repeat(8) + part));
        // "Bad Id" and "empty", which has no cubes, are dropped, and the remaining keys keep
        // catalog order.
        assertEquals(List.of("cap", "many"), List.copyOf(catalog.keySet()));
        CosmeticsData.Part cap = catalog.get("cap").parts.get(0);
        assertEquals(1, cap.bone);
        assertEquals(1, cap.cubes.size());
        // The "red" cube is dropped, and from and to are sorted per axis. Example: from (4, 2,
        // 100) and to (1, 0, -2) give min (1, 0, -2) and max (4, 2, 64), with z clamped to 64.
        // "glow": true makes the tenth value 1.
        assertArrayEquals(new float[] {1, 0, -2, 4, 2, 64, 1, 0, 0, 1, 0}, cap.cubes.get(0));
        // Nine parts are given and eight are kept. The last kept part is on left_arm, which is
        // bone 3.
        assertEquals(8, catalog.get("many").parts.size());
        assertEquals(3, catalog.get("many").parts.get(7).bone);
    }

    @Test
    void mirrorOfAPreviousPartAndQuadsInThePalette() {
        CosmeticsData.Def wings = CosmeticsData.parseCatalogForTest("""
                {"cosmetics": [{"id": "wings", "parts": [
                  {"bone": "right_arm", "cubes": [{"from": [1, 0, 0], "to": [4, 1, 1], "color": "#00FF00", "group": "right"}],
                   "palette": ["#0000FF", "blue"],
                   "quads": [[0, 1, 2, 0, 0, 1, 1, 0], [1, 0, 2, 3, 0, 5, 1, 0], [0, 1, 2, 0, 0, 1, 1, 1], [3, 1, 2, 0, 0, 1, 1, 0]]},
                  {"bone": "left_arm", "mirrorOf": 0},
                  {"bone": "left_arm", "mirrorOf": 2, "cubes": [%s]},
                  {"bone": "body", "mirrorOf": 0.5, "cubes": [%s]}
                ]}]}""".formatted(CUBE, CUBE)).get("wings");
        // Of the four quads, only two are kept, each stored as 10 floats.
        assertArrayEquals(new float[] {0, 1, 2, 0, 0, 1, 1, 0, 0, 1, 1, -1, 2, 3, 0, 5, 1, 0, 0, 1}, wings.parts.get(0).quads);
        CosmeticsData.Part mirrored = wings.parts.get(1);
        assertEquals(3, mirrored.bone);
        // mirrorOf 0 copies part 0 onto left_arm with x negated and re-sorted, so x from 1 to 4
        // becomes -4 to -1.
        assertArrayEquals(new float[] {-4, 0, 0, -1, 1, 1, 0, 1, 0, 0, 1}, mirrored.cubes.get(0));
        assertArrayEquals(new float[] {0, -1, -2, 0, 0, 1, 1, 0, 0, 1, 1, -1, 2, -5, 0, -3, 1, 0, 0, 1}, mirrored.quads);
        // mirrorOf 2, the part's own index, and the non-integer 0.5 are not applied. Those parts
        // keep their own cube and get no quads.
        for (CosmeticsData.Part own : wings.parts.subList(2, 4)) {
            assertEquals(0, own.quadCount());
            assertArrayEquals(new float[] {0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0}, own.cubes.get(0));
        }
    }

    /**
     * Draws only part 0 at the given time and returns the transformed vertex positions.
     */
    static List<Vector3f> draw(CosmeticsData.Def def, float time) {
        Recorder drawn = new Recorder();
        CosmeticLayer.renderPart(new PoseStack(), drawn, def, def.parts.get(0), time, 0);
        return drawn.positions;
    }

    @Test
    void animationsMoveTheVerticesOverTime() {
        for (String anim : List.of("bob", "spin", "flap", "none")) {
            CosmeticsData.Def def = CosmeticsData.parseCatalogForTest("""
                    {"cosmetics": [{"id": "a", "bone": "body", "anim": {"type": "%s", "speed": 90, "amp": 20, "base": 10},
                      "cubes": [{"from": [1, 0, 0], "to": [3, 1, 1], "color": "#FFFFFF", "group": "left"}]}]}""".formatted(anim)).get("a");
            // bob, spin and flap must move the vertices between time 0 and 0.5; "none" must leave
            // them unchanged.
            assertEquals(!anim.equals("none"), !draw(def, 0f).equals(draw(def, 0.5f)), anim);
        }
    }
}
