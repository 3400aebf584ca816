/*
 * Auto-connects the client once, and blocks certain screens, through a small state machine of
 * static flags. onScreenOpening only cancels screens and sets connectionStarted, pendingConnect,
 * pendingQuit and connectParent. onClientTick reads those flags at the end of the next tick, so
 * connecting and quitting never run inside the screen event itself. The connection is built by
 * reflection: game classes are found by name, and the static factories and the ConnectScreen entry
 * point are matched by signature. The same handlers also hook up the cosmetics layers and refresh
 * cosmetics data. tortelio.properties is reread on every configuration call.
 */
package fr.tortelio.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.tortelio.client.cosmetics.CosmeticLayer;
import fr.tortelio.client.cosmetics.CosmeticsData;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Connexion automatique au serveur Tortelio.
 *
 * Dès le premier écran titre, le client se connecte seul au serveur configuré. Les écrans
 * de sélection/création de monde, multijoueur et Realms sont bloqués. Si l'écran titre
 * réapparaît ou qu'un écran bloqué s'ouvre après la connexion, le jeu se ferme.
 *
 * La connexion passe par réflexion.
 */
@Mod("tortelio_client")
public class TortelioClient {

    /** Identifiant du mod client : sert aussi de dossier d'actifs (assets/<id>/). */
    public static final String MOD_ID = "tortelio_client";

    /** Adresse utilisée si aucune adresse n'est configurée dans tortelio.properties. */
    static final String DEFAULT_SERVER = "203.0.113.10:25566";

    /**
     * Compared by name through isA, so subclasses of the title screen match too.
     */
    static final String TITLE = "net.minecraft.client.gui.screens.TitleScreen";

    /**
     * Matched by name against the whole superclass chain, so a listed class that isn't present
     * never causes a loading error.
     */
    static final String[] BLOCKED = {
            "net.minecraft.client.gui.screens.worldselection.SelectWorldScreen",
            "net.minecraft.client.gui.screens.worldselection.CreateWorldScreen",
            "net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen",
            "net.minecraft.client.gui.screens.DirectJoinServerScreen",
            "com.mojang.realmsclient.RealmsMainScreen",
    };

    /** Ferme le jeu ; surchargeable. */
    public static Runnable quitAction = () -> System.exit(0);

    /**
     * Never reset: only the first title screen starts a connection, and every later one quits.
     */
    static boolean connectionStarted = false;
    static boolean pendingConnect = false;
    /**
     * Quitting is deferred to onClientTick so quitAction never runs from inside a screen event.
     */
    static boolean pendingQuit = false;
    /**
     * Instance of the first title screen, used as the parent of the connection screen; connect
     * builds a fresh one if this is still null.
     */
    static Screen connectParent = null;

    public TortelioClient() {
        try {
            // Probes without initializing the class; where it can't be found, the constructor
            // returns before registering any listener.
            Class.forName("net.minecraft.client.Minecraft", false, TortelioClient.class.getClassLoader());
        } catch (Throwable t) {
            return; // serveur dédié : ne rien toucher
        }

        // HIGHEST priority, so a cancelled screen is cancelled before lower-priority listeners
        // that don't receive cancelled events can see it.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ScreenEvent.Opening.class, TortelioClient::onScreenOpening);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, TortelioClient::onClientTick);

        try {
            // Cosmetic hooks are optional: a failure here is only logged, so auto-connect still
            // works.
            FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false, EntityRenderersEvent.AddLayers.class, TortelioClient::onAddLayers);
        } catch (Throwable t) {
            log("cosmetiques indisponibles : " + t);
        }
        try {
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RenderArmEvent.class, TortelioClient::onRenderArm);
        } catch (Throwable t) {
            log("cosmetiques en vue 1re personne indisponibles : " + t);
        }
        log("actif - connexion automatique vers " + serverAddress()
                + (cosmeticsUrl() != null ? " - cosmetiques : " + cosmeticsUrl() : ""));
        CosmeticsData.refreshAsync(cosmeticsUrl());
    }

    static void log(String msg) {
        System.out.println("[Tortelio] " + msg);
    }

    /**
     * Walks the superclass chain comparing names; a null screen gives false, and a subclass of a
     * listed class gives true.
     */
    static boolean isA(Object screen, String className) {
        for (Class<?> c = screen == null ? null : screen.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) return true;
        }
        return false;
    }

    public static void onScreenOpening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // A null new screen means a screen is closing, which is never blocked.
        if (next == null) return;

        if (isA(next, TITLE)) {
            if (!connectionStarted) {
                connectionStarted = true;
                pendingConnect = true;
                connectParent = next; // écran parent de l'écran de connexion
            } else {
                // Retour à l'écran titre : le masquer et fermer le jeu.
                event.setCanceled(true);
                pendingQuit = true;
            }
            return;
        }

        // Before the connection starts, a blocked screen is only cancelled and logged; after it
        // starts, the game also quits.
        for (String blocked : BLOCKED) {
            if (isA(next, blocked)) {
                event.setCanceled(true);
                if (connectionStarted) pendingQuit = true;
                else log("ecran bloque : " + next.getClass().getSimpleName());
                return;
            }
        }
    }

    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin is wrapped in its own try, so one failing renderer doesn't stop the layer
        // being added to the others.
        for (String skin : event.getSkins()) {
            try {
                LivingEntityRenderer<?, ?> renderer = event.getSkin(skin);
                if (renderer != null) renderer.m_115326_(new CosmeticLayer(renderer));
            } catch (Throwable t) {
                log("couche de cosmetiques non ajoutee (" + skin + ") : " + t);
            }
        }
    }

    public static void onRenderArm(RenderArmEvent event) {
        if (CosmeticLayer.disabled) return;
        try {
            List<CosmeticsData.Def> list = CosmeticsData.forPlayer(event.getPlayer().m_20148_());
            if (list.isEmpty()) return;
            // Ordinal 1 is taken as the right arm, which makes renderFirstPersonArm pick bone 2
            // instead of 3.
            boolean rightArm = event.getArm().ordinal() == 1;
            VertexConsumer vc = event.getMultiBufferSource().m_6299_(RenderType.m_110458_(CosmeticLayer.WHITE));
            // Time comes from the static tick counter, not from the entity, so the first-person
            // animation advances one step per client tick.
            CosmeticLayer.renderFirstPersonArm(event.getPoseStack(), vc, rightArm, list, ticks / 20f, event.getPackedLight());
        } catch (Throwable t) {
            // This is the same flag the third-person layer reads, so one error here turns off
            // cosmetics in both views.
            CosmeticLayer.disabled = true;
            log("cosmetiques desactives apres une erreur de rendu (1re personne) : " + t);
        }
    }

    static int ticks = 0;

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts; otherwise every tick would be handled twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Refreshes every 400 ticks (20 s at 20 ticks per second); the first refresh from here
        // happens at ticks = 400.
        if (++ticks % 400 == 0) CosmeticsData.refreshAsync(cosmeticsUrl());
        // Quit is checked first and returns, so a connect pending in the same tick is never
        // started.
        if (pendingQuit) {
            pendingQuit = false;
            log("deconnecte du serveur : fermeture du jeu.");
            quitAction.run();
            return;
        }
        if (pendingConnect) {
            pendingConnect = false;
            try {
                connect(serverAddress());
            } catch (Throwable t) {
                log("connexion automatique impossible : " + t);
                t.printStackTrace();
                // A failed connection quits on the next tick instead of leaving the player on the
                // title screen.
                pendingQuit = true;
            }
        }
    }

    // ---- Configuration ----

    static Properties props() {
        // Built fresh on each call; a missing file leaves it empty, so callers fall back to their
        // defaults.
        Properties p = new Properties();
        Path file = Paths.get("tortelio.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                p.load(in);
            } catch (Exception e) {
                log("tortelio.properties illisible : " + e);
            }
        }
        return p;
    }

    static String serverAddress() {
        String v = props().getProperty("server", "").trim();
        // A missing or blank value selects DEFAULT_SERVER.
        return v.isEmpty() ? DEFAULT_SERVER : v;
    }

    static String cosmeticsUrl() {
        String v = props().getProperty("cosmetics", "").trim();
        return v.matches("https?://[^\\s]+") ? v : null;
    }

    // ---- Connexion réflexive ----

    static Class<?> cls(String name) throws ClassNotFoundException {
        // Tries the mod's loader, then the thread context loader, then Class.forName with the
        // caller's loader; only that last attempt can throw to the caller.
        try {
            return Class.forName(name, false, TortelioClient.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader ctx = Thread.currentThread().getContextClassLoader();
            if (ctx != null) {
                try {
                    return Class.forName(name, false, ctx);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return Class.forName(name);
        }
    }

    static void connect(String address) throws Exception {
        Class<?> mcClass = cls("net.minecraft.client.Minecraft");
        Class<?> screenClass = cls("net.minecraft.client.gui.screens.Screen");
        Class<?> serverAddressClass = cls("net.minecraft.client.multiplayer.resolver.ServerAddress");
        Class<?> serverDataClass = cls("net.minecraft.client.multiplayer.ServerData");
        Class<?> connectScreenClass = cls("net.minecraft.client.gui.screens.ConnectScreen");

        // findStatic matches the single public static method taking no arguments and returning the
        // owner type, and it is invoked on null.
        Object minecraft = findStatic(mcClass, mcClass).invoke(null);
        // Same lookup, for the single static method taking a String and returning a ServerAddress.
        Object serverAddress = findStatic(serverAddressClass, serverAddressClass, String.class).invoke(null, address);
        Object serverData = serverDataClass
                .getConstructor(String.class, String.class, boolean.class)
                .newInstance("Tortelio", address, false);
        Object parent = connectParent;
        // Falls back on a new title screen built with its no-argument constructor.
        if (parent == null) parent = cls(TITLE).getConstructor().newInstance();

        Method start = null;
        // Picks the first public static method whose first four parameter types match exactly; any
        // extra parameters are filled in below.
        for (Method m : connectScreenClass.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && p.length >= 4
                    && p[0] == screenClass
                    && p[1] == mcClass
                    && p[2] == serverAddressClass
                    && p[3] == serverDataClass) {
                start = m;
                break;
            }
        }
        if (start == null) throw new NoSuchMethodException("ConnectScreen.startConnecting");

        Object[] args = new Object[start.getParameterCount()];
        args[0] = parent;
        args[1] = minecraft;
        args[2] = serverAddress;
        args[3] = serverData;
        // Extra boolean parameters get false and all others get null; for example, a fifth boolean
        // parameter makes the arguments (parent, minecraft, serverAddress, serverData, false).
        for (int i = 4; i < args.length; i++) args[i] = start.getParameterTypes()[i] == boolean.class ? false : null;
        log("connexion a " + address);
        start.invoke(null, args);
    }

    /**
     * Only public methods are searched, and the return and parameter types must match exactly;
     * zero matches or more than one match both throw NoSuchMethodException.
     */
    static Method findStatic(Class<?> owner, Class<?> returnType, Class<?>... parameters) throws NoSuchMethodException {
        Method result = null;
        for (Method m : owner.getMethods()) {
            if (Modifier.isStatic(m.getModifiers())
                    && m.getReturnType() == returnType
                    && Arrays.equals(m.getParameterTypes(), parameters)) {
                if (result != null) throw new NoSuchMethodException("signature ambiguë dans " + owner.getName());
                result = m;
            }
        }
        if (result == null) throw new NoSuchMethodException("méthode introuvable dans " + owner.getName());
        return result;
    }
}
