package fr.tortelio.client.cosmetics;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cosmétiques — état partagé + fetch HTTP, sans aucune dépendance Minecraft.
 *
 * Bâtis (BONES), modèle d'une pièce ({@link Part} = liste de cubes), descripteur ({@link Def}),
 * et cache comptes → pièces. Un cosmétique peut se composer de PLUSIEURS pièces (souple) ; les
 * BRAS ({@code right_arm}/{@code left_arm}) sont supportés. Découplé du rendu : la validation
 * (parsing + bornes + bones autorisés) est testable sans réseau.
 */
public final class CosmeticsData {

    private CosmeticsData() {}

    /** Bâtis valides. */
    public static final String[] BONES = { "head", "body", "right_arm", "left_arm" };

    /** Triangle web-safe : {@code [kind, sign, p0..p4, r,g,b]} = 10 floats. kind 0..2. */
    public static final int QUAD = 10;

    /** Une pièce : à quel bâtis elle va + la liste PLATE [x1,y1,z1,x2,y2,z2,r,g,b,glow,group] par cube. */
    public static final class Part {
        public int bone; // index dans BONES (0 head, 1 body, 2 right_arm, 3 left_arm)
        public final List<float[]> cubes = new ArrayList<>();
        /** Géométrie web-safe PLATE : {@link #QUAD} floats par triangle, bornée (cf. parseQuads). */
        public float[] quads = new float[0];

        /**
         * Integer division.
         */
        public int quadCount() { return quads.length / QUAD; }
    }

    /** Descripteur d'un cosmétique : sa géométrie (une ou plusieurs pièces) + son animation. */
    public static final class Def {
        public String id;
        /** Pièces composant le cosmétique (au plus 8). Chaque pièce a son bâtis + son set de cubes. */
        public final List<Part> parts = new ArrayList<>();
        /** Animation : 0 aucune, 1 bob, 2 spin, 3 flap. {@code animPivot} = centre de rotation local (px). */
        public int anim;
        public float speed, amp, base;
        public float[] animPivot = new float[3];
        /** Transform de bâtis (table {@code transform}) : pivot = point d'ancre, rot = euler (deg).
         *  {@code hasTransform} = la table est présente. */
        public float[] trPivot = new float[3];
        public float[] trRot = new float[3];
        public boolean hasTransform;

        /** Vrai si au moins une pièce est placée sur un BRAS. */
        public boolean hasArms() {
            // Indexes 2 and 3 are right_arm and left_arm.
            for (Part p : parts) if (p.bone >= 2) return true;
            return false;
        }
    }

    // Client HTTP partagé, timeout de connexion court.
    static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6)).build();

    static volatile Map<String, Def> catalog = Collections.emptyMap();
    static volatile Map<String, List<Def>> players = Collections.emptyMap();
    static volatile long catalogAt = 0L;

    /** Garde-fou anti-parallélisme : un SEUL refresh à la fois. Un appel concurrent est ignoré. */
    static final AtomicBoolean busy = new AtomicBoolean(false);

    /** Cosmétiques d'un joueur (UUID SANS tirets). Vide si aucun / pas encore chargé. */
    public static List<Def> forPlayer(UUID uuid) {
        if (uuid == null) return Collections.emptyList();
        List<Def> l = players.get(uuid.toString().replace("-", ""));
        return l == null ? Collections.emptyList() : l;
    }

    /**
     * Rafraîchit le cache DE FAÇON ASYNCHRONE (thread daemon). N'autorise qu'UN seul refresh actif.
     * Erreurs absorbées (réseau KO ⇒ cache conservé). Le catalogue ne re-télécharge que toutes les 5 min.
     */
    public static void refreshAsync(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) return;
        // The compare-and-set lets only one refresh run at a time. A second call while one is
        // running returns without queuing.
        if (!busy.compareAndSet(false, true)) return; // déjà en vol ⇒ on ignore
        Thread t = new Thread(() -> {
            try {
                refreshNow(baseUrl);
            } catch (Throwable e) {
                System.out.println("[Tortelio] cosmetiques indisponibles : " + e);
            } finally {
                // The flag is reset even on failure, otherwise no later refresh could ever start.
                busy.set(false);
            }
        }, "tortelio-cosmetics");
        // As a daemon, the thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    static String get(String url) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws, so the caller keeps its cached state.
        if (r.statusCode() != 200) throw new IllegalStateException("HTTP " + r.statusCode() + " sur " + url);
        return r.body();
    }

    /** Corps du refresh (bloquant). throws si le réseau/JSON échoue. La table des joueurs n'est
     *  remplacée qu'une fois son parsing terminé (swap final). */
    public static void refreshNow(String baseUrl) throws Exception {
        String base = baseUrl.replaceAll("/+$", "");
        long now = System.currentTimeMillis();
        // The catalog is refetched when it is empty or older than 300000 ms (5 min). A catalog
        // that parses to nothing is therefore refetched on every refresh.
        if (catalog.isEmpty() || now - catalogAt > 300_000L) {
            catalog = parseCatalog(get(base + "/cosmetics/catalog.json"));
            catalogAt = now;
        }
        Map<String, Def> cat = catalog; // référence stable pour la résolution
        Object rawPlayers = Json.parse(get(base + "/cosmetics/players.json"));
        Map<String, List<Def>> next = new HashMap<>();
        Object block = rawPlayers instanceof Map ? ((Map<?, ?>) rawPlayers).get("players") : null;
        if (block instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) block).entrySet()) {
            if (!(e.getKey() instanceof String) || !(e.getValue() instanceof List)) continue;
            List<Def> defs = new ArrayList<>();
            for (Object id : (List<?>) e.getValue()) {
                Def d = id instanceof String ? cat.get((String) id) : null;
                if (d != null) defs.add(d);
            }
            // Keys are lowercased and stripped of dashes to match the key built in forPlayer. A
            // player whose ids all miss the catalog gets no entry.
            if (!defs.isEmpty()) next.put(((String) e.getKey()).toLowerCase().replace("-", ""), defs);
        }
        // The new map is published only after every entry is built, so readers see either the
        // whole old table or the whole new one. If a fetch throws first, the old table stays.
        players = next; // swap APRÈS parsing complet
    }

    /** Coerce un JSON vers un float : absent/non numérique/NaN → 0, sinon borné par symétrie. */
    static float num(Object o, float limit) {
        // Only Double values count. Any other type, including null, gives 0.
        if (!(o instanceof Double)) return 0f;
        double x = (Double) o;
        if (Double.isNaN(x)) return 0f;
        // Values are clamped symmetrically. With a limit of 64, 100 gives 64, -100 gives -64, and
        // infinities are clamped the same way.
        return (float) Math.max(-limit, Math.min(limit, x));
    }

    /** Lit un triplet numérique [a,b,c] (absent/invalide → 0). */
    static float[] vec(Object o, float limit) {
        float[] v = new float[3]; // 0 par défaut
        if (o instanceof List && ((List<?>) o).size() == 3)
            for (int k = 0; k < 3; k++) v[k] = num(((List<?>) o).get(k), limit);
        return v;
    }

    /** Visible pour les tests : parse le catalogue sans passer par le réseau. */
    public static Map<String, Def> parseCatalogForTest(String json) { return parseCatalog(json); }

    /** Parse le catalogue. Gère les formes ancienne (bâtis unique) et nouvelle (parts[]). */
    static Map<String, Def> parseCatalog(String json) {
        Map<String, Def> out = new LinkedHashMap<>();
        Object root = Json.parse(json);
        Object list = root instanceof Map ? ((Map<?, ?>) root).get("cosmetics") : null;
        if (!(list instanceof List)) return out;
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> c = (Map<?, ?>) o;
            Object id = c.get("id");
            // Ids outside 1 to 40 characters of [a-z0-9_-] are skipped.
            if (!(id instanceof String) || !((String) id).matches("[a-z0-9_-]{1,40}")) continue;
            Def d = new Def();
            d.id = (String) id;
            if (c.get("anim") instanceof Map) { // animation (optionnelle), bornée par symétrie
                Map<?, ?> a = (Map<?, ?>) c.get("anim");
                Object t = a.get("type");
                // An unknown or missing type gives 0 (no animation), but the numeric fields are
                // still read.
                d.anim = "bob".equals(t) ? 1 : "spin".equals(t) ? 2 : "flap".equals(t) ? 3 : 0;
                d.speed = num(a.get("speed"), 720f); // vitesse, plafond 720
                d.amp = num(a.get("amp"), 90f);      // amplitude
                d.base = num(a.get("base"), 90f);    // angle de repos flap
                d.animPivot = vec(a.get("pivot"), 64f);
            }
            if (c.get("transform") instanceof Map) { // orientation du bâtis autour d'un joint
                d.hasTransform = true;
                d.trPivot = vec(((Map<?, ?>) c.get("transform")).get("pivot"), 64f);
                d.trRot   = vec(((Map<?, ?>) c.get("transform")).get("rot"), 360f);
            }
            // Pièces : forme `parts` (souple) sinon forme legacy unique (bâtis + cubes) = 1 pièce.
            List<Object> rawParts = new ArrayList<>();
            if (c.get("parts") instanceof List) for (Object p : (List<?>) c.get("parts")) {
                // Parts beyond the eighth are ignored.
                if (rawParts.size() < 8) rawParts.add(p); // garde-fou nb de pièces
            } else { Map<String, Object> legacy = new HashMap<>();
                legacy.put("bone", c.get("bone")); legacy.put("cubes", c.get("cubes"));
                rawParts.add(legacy); }
            boolean any = false;
            for (Object rp : rawParts) {
                if (!(rp instanceof Map)) continue;
                Part part = new Part();
                // indexOf returns -1 for a missing or unknown bone, and max turns that into 0.
                part.bone = Math.max(0, Arrays.asList(BONES).indexOf(((Map<?, ?>) rp).get("bone"))); // inconnu ⇒ head
                // mirrorOf : miroir X d'une pièce déjà décodée (réutilise cubes ET quads). On accepte
                // uniquement un index STRICT à une pièce précédente (anti-cycle, anti-self-loop).
                Object mo = ((Map<?, ?>) rp).get("mirrorOf");
                // mirrorOf must be a whole number pointing at a part already in d.parts, so a part
                // cannot mirror itself or a later part, and no cycle is possible. The index counts
                // kept parts, not raw entries, because non-map entries are skipped before being
                // added.
                if (mo instanceof Double && ((double) mo) == Math.floor(((Double) mo)) && (double) mo >= 0
                        && ((double) mo) < d.parts.size()) part = mirror(d.parts.get(((Double) mo).intValue()), part.bone);
                else { // géométrie explicite : boîtes + quads web-safe
                    parseCubes(((Map<?, ?>) rp).get("cubes"), part);
                    parseQuads(((Map<?, ?>) rp).get("palette"), ((Map<?, ?>) rp).get("quads"), part);
                }
                d.parts.add(part);
                if (!part.cubes.isEmpty() || part.quadCount() > 0) any = true;
            }
            // A cosmetic is kept only if at least one part has cubes or triangles. Empty parts are
            // still kept inside it.
            if (any) out.put(d.id, d);
        }
        return out;
    }

    /** Décode la liste de CUBES d'une pièce (bornes défensives anti-payload). */
    static void parseCubes(Object cubesObj, Part part) {
        if (!(cubesObj instanceof List)) return;
        for (Object ce : (List<?>) cubesObj) { // garde-fou nb de cubes
            // Past 64 cubes, further entries are skipped, not parsed.
            if (!(ce instanceof Map) || part.cubes.size() >= 64) continue;
            Map<?, ?> cube = (Map<?, ?>) ce;
            Object color = cube.get("color");
            // A cube without a valid #RRGGBB colour is dropped entirely.
            if (!(color instanceof String) || !((String) color).matches("#[0-9a-fA-F]{6}")) continue;
            float[] f = vec(cube.get("from"), 64f), t = vec(cube.get("to"), 64f);
            int rgb = Integer.parseInt(((String) color).substring(1), 16);
            // Groupe animé : left = 1, right = 2, 0 = aucun.
            Object grp = cube.get("group");
            float animGroup = "left".equals(grp) ? 1f : "right".equals(grp) ? 2f : 0f;
            // Each axis is reordered to min/max, so from and to may be given either way round.
            // From [4,0,0] to [1,2,2] is stored as [1,0,0,4,2,2].
            part.cubes.add(new float[] { Math.min(f[0], t[0]), Math.min(f[1], t[1]), Math.min(f[2], t[2]),
                    Math.max(f[0], t[0]), Math.max(f[1], t[1]), Math.max(f[2], t[2]),
                    ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f,
                    Boolean.TRUE.equals(cube.get("glow")) ? 1f : 0f, animGroup });
        }
    }

    static final int MAX_QUADS = 6000;
    /** Décode la géométrie web-safe (triangles + palette) d'une pièce, stockée à plat. */
    static void parseQuads(Object paletteObj, Object quadsObj, Part part) {
        // Palette bornée : entrées hex #RRGGBB valides seulement.
        List<float[]> pal = new ArrayList<>();
        if (paletteObj instanceof List) for (Object pe : (List<?>) paletteObj) {
            if (pal.size() >= 64) break;
            if (!(pe instanceof String) || !((String) pe).matches("#[0-9a-fA-F]{6}")) continue;
            int rgb = Integer.parseInt(((String) pe).substring(1), 16);
            pal.add(new float[] { ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f });
        }
        if (!(quadsObj instanceof List)) return;
        // Allocation bornée par le plafond MAX_QUADS. Les quads invalides sont exclus
        // (écriture sans trou), le tableau final est recoupé à la taille réelle.
        float[] data = new float[Math.min(((List<?>) quadsObj).size(), MAX_QUADS) * QUAD];
        int n = 0;
        for (int qi = 0; qi < ((List<?>) quadsObj).size() && qi < MAX_QUADS; qi++) {
            Object qe = ((List<?>) quadsObj).get(qi);
            if (!(qe instanceof List) || ((List<?>) qe).size() != 8) continue;
            List<?> q = (List<?>) qe;
            if (!(q.get(0) instanceof Double) || !(q.get(7) instanceof Double)) continue;
            int kind = ((Double) q.get(0)).intValue();
            int pi = ((Double) q.get(7)).intValue();
            // kind and pi are truncated by intValue (2.9 gives 2). pi must index the palette,
            // which holds at most 64 colours, so an empty palette drops every triangle.
            if (kind < 0 || kind > 2 || pi < 0 || pi >= pal.size()) continue;
            // Anything not strictly positive, or not numeric, gives -1.
            float sign = (q.get(1) instanceof Double && ((double) q.get(1)) > 0) ? 1f : -1f;
            float[] c = pal.get(pi);
            data[n * QUAD] = kind; data[n * QUAD + 1] = sign;
            for (int k = 2; k <= 6; k++) data[n * QUAD + k] = num(q.get(k), 64f); // coords bornées symétrique
            data[n * QUAD + 7] = c[0]; data[n * QUAD + 8] = c[1]; data[n * QUAD + 9] = c[2];
            n++;
        }
        // Rejected entries leave no gap, so quadCount() equals the number of triangles kept.
        part.quads = Arrays.copyOf(data, n * QUAD); // recoupe aux quads conservés (sans trous)
    }

    /** Miroir X d'une pièce source vers un nouveau bâtis : boîtes + quads web-safe reflétés (x → -x),
     *  groupes left/right échangés. */
    static Part mirror(Part src, int bone) {
        Part m = new Part();
        m.bone = bone;
        for (float[] c : src.cubes) {
            // The left (1) and right (2) animation groups swap sides. Group 0 stays 0.
            float swap = c[10] == 1f ? 2f : (c[10] == 2f ? 1f : 0f); // métadonnée animation
            float[] nc = c.clone();
            // Reflecting the x range [x1,x2] gives [-x2,-x1], which keeps min <= max. For example,
            // 1..4 becomes -4..-1.
            nc[0] = -c[3]; nc[3] = -c[0]; nc[10] = swap;
            m.cubes.add(nc);
        }
        m.quads = src.quads.clone();
        for (int n = 0; n < m.quads.length; n += QUAD) // reflète quads + sommets de triangle
            if (m.quads[n] == 0f) { m.quads[n + 1] = -m.quads[n + 1]; m.quads[n + 2] = -m.quads[n + 2]; }
            else { float t = m.quads[n + 3]; m.quads[n + 3] = -m.quads[n + 5]; m.quads[n + 5] = -t; }
        return m;
    }
}
