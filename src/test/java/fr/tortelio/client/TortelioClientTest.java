/*
 * Runs the mod the way the game does and checks it only through what the game would see. load()
 * starts a local HTTP server that serves files under ../stubs/web, writes tortelio.properties,
 * constructs TortelioClient once while capturing its log, replaces quitAction with a counter,
 * posts AddLayers on the mod bus and waits for the first cosmetics fetch. Tests then drive the mod
 * through ScreenEvent.Opening, paired START and END tick events, renderer.render and
 * RenderArmEvent. They read results from the Recorder, from standard output and from the quits
 * counter. Static state is shared by every test: the settings file, TortelioClient's flags, the
 * Minecraft singleton's screen and the request log. reset() restores what the tests change.
 */
package fr.tortelio.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sun.net.httpserver.HttpServer;

import fr.tortelio.client.cosmetics.CosmeticLayer;
import fr.tortelio.client.cosmetics.CosmeticsData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.Main.Recorder;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import com.mojang.realmsclient.RealmsMainScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mod as the game runs it: constructed once, driven by the stand-in's events, cosmetics served from stubs/web. */
class TortelioClientTest {
    /**
     * The player whose catalog entry gives the cosmetics halo and bracers, in that order, as
     * checked in cosmeticsAreFetchedAtLoadAndEvery400Ticks.
     */
    static final UUID SAMPLE = UUID.fromString("0f3c2a9e-5b7d-4e21-9a4c-6d8e1f2b3c4d");
    /**
     * Request paths in arrival order. The HTTP server's thread appends while the test thread
     * reads, so a copy-on-write list is used.
     */
    static final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Built once so that the layers added in load() stay on the same renderer objects the tests
     * draw with. Map.copyOf copies only the map, not the renderers.
     */
    static final Map<String, LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<?>>> renderers = Main.playerRenderers();
    static String cosmetics, loadLog;
    /**
     * Counts quitAction calls in place of a real quit; reset() sets it back to 0 before each test.
     */
    static int quits;

    @BeforeAll
    static void load() throws Exception {
        // Port 0 lets the system pick a free port, read back after start(). A backlog of 0 uses
        // the system default.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            Path file = Path.of("../stubs/web" + x.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives 404 with length -1, which means no body. Writing the
            // empty array afterwards sends nothing.
            x.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            x.getResponseBody().write(body);
            x.close();
        });
        web.start();
        cosmetics = "http://127.0.0.1:" + web.getAddress().getPort();
        // Written before construction, because the constructor logs the server and cosmetics URL
        // it finds there (see loadsOnTheClientOnly).
        settings("server=127.0.0.1:25565\ncosmetics=" + cosmetics + "\n");
        loadLog = logged(TortelioClient::new);
        // Set after construction, so every later quit only increments quits.
        TortelioClient.quitAction = () -> quits++;
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(Map.copyOf(renderers)));
        // Without this wait, cosmetic data used by the tests could still be loading on the fetch
        // thread.
        awaitFetch();
    }

    @BeforeEach
    void reset() throws Exception {
        // Some tests overwrite the file, and the mod reads it at each use, so each test starts
        // from the load-time settings.
        settings("server=127.0.0.1:25565\ncosmetics=" + cosmetics + "\n");
        // Clears all three flags, so each test starts as if no title screen had been seen and no
        // connect or quit were queued.
        TortelioClient.connectionStarted = TortelioClient.pendingConnect = TortelioClient.pendingQuit = false;
        // The render-error test turns cosmetics off; without this reset, every later drawing test
        // would see 0 vertices.
        CosmeticLayer.disabled = false;
        quits = 0;
    }

    static void settings(String text) throws Exception {
        Files.writeString(Path.of("tortelio.properties"), text);
    }

    /**
     * Returns everything printed while run executes. System.out is restored in finally, so a
     * failing assertion inside run still leaves output working.
     */
    static String logged(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /**
     * Polls every 10 ms, at most 1000 times (about 10 s), while a thread named tortelio-cosmetics
     * exists. It returns at once when no such thread is running.
     */
    static void awaitFetch() throws InterruptedException {
        for (int i = 0; i < 1000 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("tortelio-cosmetics")); i++) Thread.sleep(10);
    }

    /**
     * EVENT_BUS.post returns true when a listener cancelled the event, so true here means the
     * screen is allowed to open.
     */
    static boolean opens(Screen screen) {
        return !MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen));
    }

    /**
     * One game tick is a START event followed by an END event, as the game loop posts them.
     */
    static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    static Recorder render(LivingEntityRenderer<AbstractClientPlayer, ?> renderer, AbstractClientPlayer player) {
        Recorder drawn = new Recorder();
        // 0xF000F0 is the full-light value Main also uses. The last argument is where Main passes
        // the tick count.
        renderer.render(player, new PoseStack(), drawn, 0xF000F0, 10);
        return drawn;
    }

    static Recorder arm(HumanoidArm arm) {
        Recorder drawn = new Recorder();
        MinecraftForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), drawn, 0xF000F0, new AbstractClientPlayer(SAMPLE), arm));
        return drawn;
    }

    @Test
    void loadsOnTheClientOnly() throws Exception {
        assertEquals("[Tortelio] actif - connexion automatique vers 127.0.0.1:25565 - cosmetiques : " + cosmetics + "\n", loadLog);
        // Defines TortelioClient afresh from its class bytes and reports
        // net.minecraft.client.Minecraft as missing, as on a dedicated server. Every other class
        // is delegated to the parent loader.
        ClassLoader server = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("net.minecraft.client.Minecraft")) throw new ClassNotFoundException(name);
                if (!name.equals(TortelioClient.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        Class<?> onServer = server.loadClass(TortelioClient.class.getName());
        // The new copy of the class has its own static fields, so its quitAction must be set
        // separately from the one set in load().
        onServer.getField("quitAction").set(null, (Runnable) () -> {});
        // On that side the constructor must neither throw nor print anything.
        assertEquals("", logged(() -> assertDoesNotThrow(() -> onServer.getConstructor().newInstance())));
    }

    @Test
    void settingsAreReadAtEachUseWithTheirFallbacks() throws Exception {
        settings("server=127.0.0.1:25570\ncosmetics=https://127.0.0.1/c\n");
        assertEquals("127.0.0.1:25570", TortelioClient.serverAddress());
        assertEquals("https://127.0.0.1/c", TortelioClient.cosmeticsUrl());
        // A blank server falls back to DEFAULT_SERVER, and an ftp URL for cosmetics gives null.
        settings("server=  \ncosmetics=ftp://127.0.0.1/c\n");
        assertEquals(TortelioClient.DEFAULT_SERVER, TortelioClient.serverAddress());
        assertNull(TortelioClient.cosmeticsUrl());
    }

    @Test
    void connectsByItselfAfterTheFirstTitleScreen() {
        TitleScreen title = new TitleScreen();
        // The first title screen is allowed. The connection starts on the following tick, not
        // during the Opening event.
        assertTrue(opens(title));
        tick();
        ConnectScreen connect = (ConnectScreen) Minecraft.getInstance().screen;
        // The ConnectScreen keeps the title screen as its parent. The server entry is named
        // Tortelio and carries the configured address.
        assertSame(title, connect.parent);
        assertEquals("127.0.0.1:25565", connect.address.toString());
        assertEquals("Tortelio", connect.server.name);
        assertEquals("127.0.0.1:25565", connect.server.ip);
    }

    @Test
    void aFailedConnectionClosesTheGameOnTheNextTick() throws Exception {
        // Integer.parseInt fails on "port" inside ServerAddress.parseString. The failed connection
        // queues a quit that only runs on the second tick.
        settings("server=127.0.0.1:port\n");
        opens(new TitleScreen());
        tick();
        assertEquals(0, quits);
        tick();
        assertEquals(1, quits);
    }

    @Test
    void blockedScreensAreLoggedBeforeTheConnectionAndCloseTheGameAfter() {
        List<Screen> seenLater = new CopyOnWriteArrayList<>();
        // A listener at HIGH priority that skips cancelled events. It sees none of the blocked
        // screens, so the mod cancels them at a higher priority.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, ScreenEvent.Opening.class, e -> seenLater.add(e.getNewScreen()));
        String log = logged(() -> {
            // JoinMultiplayerScreen is passed as an anonymous subclass, so blocking must also
            // match subclasses.
            for (Screen blocked : List.of(new SelectWorldScreen(), new CreateWorldScreen(), new JoinMultiplayerScreen() {},
                    new DirectJoinServerScreen(), new RealmsMainScreen())) assertFalse(opens(blocked));
            tick();
        });
        assertTrue(seenLater.isEmpty());
        assertTrue(log.startsWith("[Tortelio] ecran bloque : SelectWorldScreen\n"), log);
        // Before any connection, blocked screens are only logged and cancelled; the game is not
        // closed.
        assertEquals(0, quits);
        opens(new TitleScreen());
        tick();
        // Once connected, a blocked screen queues a quit, which runs on the next tick.
        assertFalse(opens(new CreateWorldScreen()));
        tick();
        assertEquals(1, quits);
    }

    @Test
    void aSecondTitleScreenClosesTheGame() {
        assertTrue(opens(new TitleScreen()));
        tick();
        // A title screen after the connection is cancelled, and the quit happens on the next tick
        // with its log line.
        assertFalse(opens(new TitleScreen()));
        assertEquals("[Tortelio] deconnecte du serveur : fermeture du jeu.\n", logged(TortelioClientTest::tick));
        assertEquals(1, quits);
    }

    @Test
    void aQuitAndAConnectInTheSameTickQuitFirst() {
        Screen before = Minecraft.getInstance().screen;
        // Both a connect and a quit are queued before one tick. The quit runs and the screen is
        // left as it was, with no ConnectScreen opened.
        opens(new TitleScreen());
        opens(new SelectWorldScreen());
        tick();
        assertEquals(1, quits);
        assertSame(before, Minecraft.getInstance().screen);
    }

    @Test
    void cosmeticsAreFetchedAtLoadAndEvery400Ticks() throws Exception {
        assertEquals(List.of("halo", "bracers"), CosmeticsData.forPlayer(SAMPLE).stream().map(d -> d.id).toList());
        int before = asked.size();
        // 400 ticks trigger exactly one more fetch, and it requests only players.json.
        for (int i = 0; i < 400; i++) tick();
        awaitFetch();
        assertEquals(List.of("/cosmetics/players.json"), asked.subList(before, asked.size()));
    }

    @Test
    void aFailedFetchKeepsTheLastTables() {
        // A fetch from a path the server doesn't have throws IllegalStateException, and the
        // player's two cosmetics stay loaded.
        assertThrows(IllegalStateException.class, () -> CosmeticsData.refreshNow(cosmetics + "/missing/"));
        assertEquals(2, CosmeticsData.forPlayer(SAMPLE).size());
    }

    @Test
    void cosmeticsAreDrawnOnThePlayersBones() {
        for (var renderer : renderers.values()) {
            Recorder drawn = render(renderer, new AbstractClientPlayer(SAMPLE));
            // Each skin renderer must draw 80 vertices in three colours. The largest x is 8.6
            // pixels, converted to blocks by dividing by 16.
            assertEquals(80, drawn.positions.size());
            assertEquals(Set.of("#ffd700", "#8b4513", "#c0c0c0"), drawn.colours);
            assertEquals(8.6f / 16, drawn.positions.stream().mapToDouble(p -> p.x).max().orElseThrow(), 1e-5);
        }
        // A player with no catalog entry draws nothing.
        assertEquals(0, render(renderers.get("default"), new AbstractClientPlayer(UUID.randomUUID())).positions.size());
    }

    @Test
    void nothingIsDrawnForAnInvisiblePlayerOrAHiddenBone() {
        AbstractClientPlayer player = new AbstractClientPlayer(SAMPLE);
        player.invisible = true;
        assertEquals(0, render(renderers.get("default"), player).positions.size());
        HumanoidModel<?> model = renderers.get("slim").getModel();
        // Hiding the head bone removes the colour #ffd700. The renderers are shared with other
        // tests, so the bone is made visible again in finally.
        model.f_102808_.f_104207_ = false;
        try {
            assertFalse(render(renderers.get("slim"), new AbstractClientPlayer(SAMPLE)).colours.contains("#ffd700"));
        } finally {
            model.f_102808_.f_104207_ = true;
        }
    }

    @Test
    void armCosmeticsAreDrawnInFirstPerson() {
        Recorder right = arm(HumanoidArm.RIGHT), left = arm(HumanoidArm.LEFT);
        assertEquals(28, right.positions.size());
        assertEquals(28, left.positions.size());
        // The right arm is drawn entirely at negative x and the left arm at positive x, on the arm
        // pivots at -5 and 5.
        assertTrue(right.positions.stream().allMatch(p -> p.x < 0));
        assertTrue(left.positions.stream().allMatch(p -> p.x > 0));
        assertEquals(Set.of("#8b4513", "#c0c0c0"), right.colours);
    }

    @Test
    void aRenderErrorInEitherViewTurnsEveryCosmeticOff() {
        // A renderer whose model is a String rather than a HumanoidModel. The second error is an
        // arm event with a null PoseStack.
        LivingEntityRenderer<AbstractClientPlayer, String> notHumanoid = new LivingEntityRenderer<>("no model");
        FMLJavaModLoadingContext.get().getModEventBus().post(new EntityRenderersEvent.AddLayers(Map.of("odd", notHumanoid)));
        for (Runnable error : List.<Runnable>of(() -> render(notHumanoid, new AbstractClientPlayer(SAMPLE)),
                () -> MinecraftForge.EVENT_BUS.post(new RenderArmEvent(null, new Recorder(), 0, new AbstractClientPlayer(SAMPLE), HumanoidArm.RIGHT)))) {
            // Re-enabled before each error so that each one alone must log exactly one
            // "cosmetiques desactives" line and leave both views drawing nothing.
            CosmeticLayer.disabled = false;
            assertEquals(1, logged(error).lines().filter(l -> l.startsWith("[Tortelio] cosmetiques desactives")).count());
            assertEquals(0, render(renderers.get("default"), new AbstractClientPlayer(SAMPLE)).positions.size());
            assertEquals(0, arm(HumanoidArm.RIGHT).positions.size());
        }
    }
}
