// Stand-in for the Minecraft 1.20.1 client with Forge (not the game's code): constructs the @Mod classes named as
// arguments as Forge does, then drives them as the game would: renderers, the title screen, 20 ticks a second, and
// the commands read from standard input between ticks.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.realmsclient.RealmsMainScreen;

public class Main {
    static final int FULL_LIGHT = 0xF000F0;
    static final Map<String, Supplier<Screen>> SCREENS = new TreeMap<>(Map.of(
            "TitleScreen", TitleScreen::new,
            "SelectWorldScreen", SelectWorldScreen::new,
            "CreateWorldScreen", CreateWorldScreen::new,
            "JoinMultiplayerScreen", JoinMultiplayerScreen::new,
            "DirectJoinServerScreen", DirectJoinServerScreen::new,
            "RealmsMainScreen", RealmsMainScreen::new));

    /** The player renderers of each skin, as the game makes them: a humanoid model at the player's pivots. */
    public static Map<String, LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<?>>> playerRenderers() {
        // Both skins get identical models. In the game, the slim renderer's model has narrower
        // arms than the default one.
        Map<String, LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<?>>> skins = new LinkedHashMap<>();
        skins.put("default", new LivingEntityRenderer<>(new HumanoidModel<>()));
        skins.put("slim", new LivingEntityRenderer<>(new HumanoidModel<>()));
        return skins;
    }

    public static void main(String[] args) throws Exception {
        // Only classes named on the command line are constructed, and only if they carry @Mod.
        // Forge instead discovers mods from their mod files.
        for (String name : args) {
            Class<?> mod = Class.forName(name);
            if (mod.isAnnotationPresent(Mod.class)) mod.getConstructor().newInstance();
            else System.out.println("refused, not a @Mod class: " + name);
        }
        var skins = playerRenderers();
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(new LinkedHashMap<>(skins)));
        Minecraft.getInstance().setScreen(new TitleScreen());

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception e) {
                System.out.println("standard input: " + e);
            }
        }, "stdin");
        input.setDaemon(true);
        input.start();
        for (int ticks = 0; ; ticks++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            boolean ended = !input.isAlive();
            for (String line; (line = commands.poll()) != null; ) command(line.trim().split("\\s+"), skins.get("default"), ticks);
            if (ended) return;
            // A fixed 50 ms sleep after each tick's work, so ticks run slower than 20 a second.
            // The game instead times its ticks to keep up with 20 a second.
            Thread.sleep(50);
        }
    }

    static void command(String[] words, LivingEntityRenderer<AbstractClientPlayer, ?> renderer, int ticks) {
        try {
            Recorder drawn = new Recorder();
            if (words.length == 2 && words[0].equals("open") && SCREENS.containsKey(words[1])) {
                Minecraft.getInstance().setScreen(SCREENS.get(words[1]).get());
                return;
            } else if (words.length == 2 && words[0].equals("render")) {
                renderer.render(new AbstractClientPlayer(UUID.fromString(words[1])), new PoseStack(), drawn, FULL_LIGHT, ticks);
            } else if (words.length == 3 && words[0].equals("arm")) {
                MinecraftForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), drawn, FULL_LIGHT,
                        new AbstractClientPlayer(UUID.fromString(words[1])), HumanoidArm.valueOf(words[2].toUpperCase())));
            } else {
                throw new IllegalArgumentException();
            }
            System.out.println(drawn);
        } catch (IllegalArgumentException e) {
            System.out.println("usage: open " + String.join("|", SCREENS.keySet()) + " | render <uuid> | arm <uuid> left|right");
        }
    }

    /** A buffer that records the position and colour of each vertex drawn into it. */
    public static class Recorder implements MultiBufferSource, VertexConsumer {
        public final List<Vector3f> positions = new ArrayList<>();
        public final Set<String> colours = new LinkedHashSet<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return this;
        }

        @Override
        public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
            positions.add(pose.transformPosition(x, y, z, new Vector3f()));
            return this;
        }

        @Override
        public VertexConsumer m_85950_(float r, float g, float b, float a) {
            colours.add(String.format("#%02x%02x%02x", Math.round(r * 255), Math.round(g * 255), Math.round(b * 255)));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int light) {
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public String toString() {
            Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);
            for (Vector3f p : positions) {
                min.min(p);
                max.max(p);
            }
            return positions.size() + " vertices" + (positions.isEmpty() ? "" : String.format(
                    ", x %.3f..%.3f, y %.3f..%.3f, z %.3f..%.3f, colours %s",
                    min.x, max.x, min.y, max.y, min.z, max.z, colours));
        }
    }
}
