/*
 * Classifies every block position in a 160×160 footprint from y -8 to 255 as an Element, using
 * only arithmetic shape tests, so any cell can be evaluated alone and in any order. elementAt
 * rejects out-of-range positions and sends y < 0 to foundationElement. Above ground it tries the
 * portal membrane, entrance frame, entrance void and crown beacons first, then the solid core,
 * then shell, rings, buttresses and crown fins in a fixed priority. The seed only changes hashed
 * details: which shell cells become GOLD_DETAIL and where the shinsoo channels break. The static
 * module list tiles the same volume into bounded work units, and sampledFingerprint hashes a
 * sparse grid of results.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes the Gate blueprint element at any position from closed-form shape
 * tests (foundation, shell, rings, buttresses, crown fins, entrance and portal).
 */
public final class SelectionGateBlueprint {

    public static final int BLUEPRINT_VERSION = 2;

    public static final int MIN_XZ = -80;
    public static final int MAX_XZ = 79;
    public static final int MIN_Y = -8;
    public static final int MAX_Y = 255;
    public static final int VISIBLE_HEIGHT = 256;
    /**
     * 79 - (-80) + 1 = 160 blocks along X and along Z.
     */
    public static final int FOOTPRINT_DIAMETER = MAX_XZ - MIN_XZ + 1;

    public static final int MODULE_XZ = 32;
    public static final int MODULE_Y = 16;

    /**
     * A ring band covers y within 2 of each centre, so the first band is y 26..30; centres are 36
     * apart.
     */
    private static final int[] RING_CENTERS = {28, 64, 100, 136, 172, 208, 244};
    private static final int[][] CROWN_BEACONS = {{-18, -18}, {-18, 18}, {18, -18}, {18, 18}};
    private static final double SQRT_TWO = Math.sqrt(2.0D);
    /**
     * Four axis directions and four diagonals, each of unit length, so the radial and side
     * projections below are true distances in blocks.
     */
    private static final double[][] BUTTRESS_DIRECTIONS = {
        {1.0D, 0.0D},
        {-1.0D, 0.0D},
        {0.0D, 1.0D},
        {0.0D, -1.0D},
        {1.0D / SQRT_TWO, 1.0D / SQRT_TWO},
        {1.0D / SQRT_TWO, -1.0D / SQRT_TWO},
        {-1.0D / SQRT_TWO, 1.0D / SQRT_TWO},
        {-1.0D / SQRT_TWO, -1.0D / SQRT_TWO}
    };

    /**
     * Shared by all instances because the tiling does not depend on the seed.
     */
    private static final List<Module> MODULES = createModules();

    private final long seed;

    public SelectionGateBlueprint(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    public List<Module> modules() {
        return MODULES;
    }

    public Element elementAt(int x, int y, int z) {
        // Bounds are inclusive, so y = 256 or x = 80 yields NONE.
        if (x < MIN_XZ || x > MAX_XZ || z < MIN_XZ || z > MAX_XZ || y < MIN_Y || y > MAX_Y) {
            return Element.NONE;
        }

        double distanceSquared = squaredRadius(x, z);
        if (y < 0) return foundationElement(x, y, z, distanceSquared);
        int bodyRadius = bodyRadius(y);

        // The membrane plane z = -65 lies inside the entrance volume, so it must be tested before
        // the frame and the void.
        if (isPortalMembrane(x, y, z)) return isPortalSigil(x, y) ? Element.SHINSOO : Element.PORTAL;
        if (isEntranceFrame(x, y, z)) return entranceFrameElement(x, y, z);
        // CLEAR is returned only here; it marks the entrance passage, unlike NONE, which is what
        // elementAt returns outside every shape.
        if (isEntranceVoid(x, y, z, bodyRadius)) return Element.CLEAR;

        Element crownBeacon = crownBeaconElement(x, y, z);
        if (crownBeacon != Element.NONE) return crownBeacon;

        boolean shell = isAnnulus(distanceSquared, bodyRadius - 4, bodyRadius);
        // Ground flare up to y = 8: outer radius 79 - y/3 with integer division, so 79 at y = 0
        // and 77 at y = 8.
        boolean foundation = y <= 8 && isAnnulus(distanceSquared, 54, 79 - (y / 3));
        boolean ring = isRing(y) && isAnnulus(distanceSquared, bodyRadius - 5, bodyRadius + 4);
        boolean buttress = isButtress(x, y, z, bodyRadius);
        boolean crownFin = isCrownFin(x, y, z, bodyRadius);

        // The interior core is filled solid.
        if (distanceSquared <= square(bodyRadius - 5)) return Element.BLACK_FILL;
        if (!shell && !foundation && !ring && !buttress && !crownFin) return Element.NONE;

        // Priority among overlapping shapes: channel, ring, crown fin, buttress, foundation, then
        // plain body.
        if (isShinsooChannel(x, y, z, bodyRadius, shell, ring, crownFin)) return Element.SHINSOO;
        // Bands alternate every 4 blocks: y = 26 gives 6 & 1 = 0 (RING), and y = 28 gives 7 & 1 =
        // 1 (RING_ACCENT).
        if (ring) return (y / 4 & 1) == 0 ? Element.RING : Element.RING_ACCENT;
        if (crownFin) return Element.CROWN;
        if (buttress) return Element.BUTTRESS;
        if (foundation) return Element.FOUNDATION;

        long hash = coordinateHash(seed, x, y, z);
        // About one body cell in 257 becomes gold, chosen by the seeded hash; floorMod keeps
        // negative hashes in 0..256.
        return Math.floorMod(hash, 257L) == 0L ? Element.GOLD_DETAIL : Element.BODY;
    }

    /**
     * FNV-1a style hash over every 7th layer and every 5th column: 38 × 32 × 32 samples. Element
     * ordinals feed the hash, so reordering the enum changes the fingerprint.
     */
    public long sampledFingerprint() {
        long hash = 0xcbf29ce484222325L;
        for (int y = MIN_Y; y <= MAX_Y; y += 7) {
            for (int z = MIN_XZ; z <= MAX_XZ; z += 5) {
                for (int x = MIN_XZ; x <= MAX_XZ; x += 5) {
                    hash ^= elementAt(x, y, z).ordinal() + 31L * x + 131L * y + 521L * z;
                    hash *= 0x100000001b3L;
                }
            }
        }
        return hash;
    }

    /**
     * The foundation tapers with depth: at y = -1 the annulus is 53..79, at y = -8 it is 57..76.
     * The y = 0 buttress footprint is projected down as well, clipped to radius 79.
     */
    private Element foundationElement(int x, int y, int z, double distanceSquared) {
        int depth = -y;
        int outer = 80 - ((depth + 1) / 2);
        int inner = 53 + (depth / 2);
        boolean foundation = isAnnulus(distanceSquared, inner, outer)
            || (isButtress(x, 0, z, bodyRadius(0)) && distanceSquared <= square(MAX_XZ));
        if (!foundation) return Element.NONE;
        // Only the top two layers mark buttress centrelines with RING_ACCENT.
        return depth <= 2 && isNearestButtressCenter(x, z, 1.35D) ? Element.RING_ACCENT : Element.FOUNDATION;
    }

    private boolean isEntranceVoid(int x, int y, int z, int bodyRadius) {
        // Below y = 60 the body radius is 70, so the passage runs from z = -80 up to z = -65, two
        // blocks wider on each side than the portal.
        if (y < 1 || y > 49 || z < MIN_XZ || z > -(bodyRadius - 5)) return false;
        return Math.abs(x) <= portalHalfWidth(y) + 2;
    }

    private boolean isPortalMembrane(int x, int y, int z) {
        return z == -65 && y >= 3 && y <= 43 && Math.abs(x) <= portalHalfWidth(y);
    }

    private Element crownBeaconElement(int x, int y, int z) {
        for (int[] beacon : CROWN_BEACONS) {
            int dx = Math.abs(x - beacon[0]);
            int dz = Math.abs(z - beacon[1]);
            // Each beacon sits on a 3×3 base at y = 253, with single blocks at 254 and 255
            // directly above the centre.
            if (y == 253 && dx <= 1 && dz <= 1) return Element.CROWN_BEACON_BASE;
            if (x != beacon[0] || z != beacon[1]) continue;
            if (y == 254) return Element.CROWN_BEACON;
            if (y == 255) return Element.CROWN_BEACON_GLASS;
        }
        return Element.NONE;
    }

    private boolean isPortalSigil(int x, int y) {
        // Sigil lines: the centre column, the bottom row, the arch edge, and a zigzag between y 14
        // and 32 where |x| equals y mod 7.
        return x == 0
            || y == 3
            || Math.abs(x) == portalHalfWidth(y)
            || (y >= 14 && y <= 32 && Math.abs(x) == Math.floorMod(y, 7));
    }

    private boolean isEntranceFrame(int x, int y, int z) {
        if (y < 0 || y > 51 || z < -70 || z > -62) return false;
        // Clamping at 43 means the half-width is 0 above the arch top, since portalHalfWidth(43) =
        // 0.
        int half = portalHalfWidth(Math.min(y, 43));
        int side = Math.abs(Math.abs(x) - half);
        // Pillars occupy the 1..4 blocks on either side of the portal edge.
        boolean pillars = side >= 1 && side <= 4 && y <= 44;
        boolean arch = y >= 40 && Math.abs(x) <= half + 4 && Math.abs(x) >= Math.max(0, half - 2);
        boolean lintel = y >= 47 && y <= 51 && Math.abs(x) <= 20;
        return pillars || arch || lintel;
    }

    private Element entranceFrameElement(int x, int y, int z) {
        // A shinsoo line runs two blocks outside the portal edge on plane z = -66, plus a
        // horizontal line at y = 49.
        if (z == -66 && (Math.abs(x) == portalHalfWidth(Math.min(y, 43)) + 2 || y == 49)) {
            return Element.SHINSOO;
        }
        return (Math.abs(x) + y + Math.abs(z)) % 17 == 0 ? Element.GOLD_DETAIL : Element.RING;
    }

    /**
     * Straight sides up to y = 30, then a circular arch of radius 13: y = 35 gives floor(sqrt(169
     * - 25)) = 12, and y = 43 gives 0.
     */
    private int portalHalfWidth(int y) {
        if (y <= 30) return 13;
        int lowered = Math.min(13, y - 30);
        return Math.max(0, (int) Math.floor(Math.sqrt(169 - lowered * lowered)));
    }

    private boolean isRing(int y) {
        for (int center : RING_CENTERS) {
            if (Math.abs(y - center) <= 2) return true;
        }
        return false;
    }

    private boolean isButtress(int x, int y, int z, int bodyRadius) {
        if (y > 180) return false;
        // Between y = 0 and y = 180, the outer radius shrinks from 79 to 75 and the half-width
        // from 7.5 to 5.0.
        double outerRadius = 79.0D - (y / 45.0D);
        double width = 7.5D - (y / 72.0D);
        for (double[] direction : BUTTRESS_DIRECTIONS) {
            double radial = x * direction[0] + z * direction[1];
            double side = Math.abs(-x * direction[1] + z * direction[0]);
            if (radial >= bodyRadius - 3.0D && radial <= outerRadius && side <= width) return true;
        }
        return false;
    }

    private boolean isCrownFin(int x, int y, int z, int bodyRadius) {
        if (y < 216) return false;
        // At y = 216 the body radius is 67, so fins reach 72; they shorten by one block per 10
        // blocks of height.
        double outer = bodyRadius + 5.0D - ((y - 216) / 10.0D);
        for (double[] direction : BUTTRESS_DIRECTIONS) {
            double radial = x * direction[0] + z * direction[1];
            double side = Math.abs(-x * direction[1] + z * direction[0]);
            if (radial >= bodyRadius - 2.0D && radial <= outer && side <= 2.2D) return true;
        }
        return false;
    }

    private boolean isShinsooChannel(
        int x,
        int y,
        int z,
        int bodyRadius,
        boolean shell,
        boolean ring,
        boolean crownFin
    ) {
        if ((!shell && !ring && !crownFin) || y < 8) return false;
        double radial = Math.sqrt(squaredRadius(x, z));
        if (radial < bodyRadius - 1.5D) return false;
        boolean onButtressCentre = isNearestButtressCenter(x, z, 1.25D);
        if (!onButtressCentre) return false;
        // Each column gets a 0..7 offset from its own hash. With a period of 14, phases 0..10 are
        // filled and three layers are left open, except on rings, where the channel is never
        // broken.
        int phase = Math.floorMod(y + (int) (coordinateHash(seed, x, 0, z) & 7L), 14);
        return phase <= 10 || ring;
    }

    private boolean isNearestButtressCenter(int x, int z, double maximumTangent) {
        for (double[] direction : BUTTRESS_DIRECTIONS) {
            double radial = x * direction[0] + z * direction[1];
            double side = Math.abs(-x * direction[1] + z * direction[0]);
            // The positive-radial test keeps only the half-line pointing along each direction, so
            // the eight rays never double back through the centre.
            if (radial > 0.0D && side <= maximumTangent) return true;
        }
        return false;
    }

    private static int bodyRadius(int y) {
        // The radius drops one block every 60 blocks: 70 for y 0..59, 69 for 60..119, down to 66
        // from y = 240. Negative y counts as 0.
        return 70 - Math.min(4, Math.max(0, y) / 60);
    }

    private static boolean isAnnulus(double distanceSquared, int innerRadius, int outerRadius) {
        // Compares squared values, so no square root is needed; both radii are inclusive.
        return distanceSquared >= square(innerRadius) && distanceSquared <= square(outerRadius);
    }

    private static double squaredRadius(int x, int z) {
        return (double) x * (double) x + (double) z * (double) z;
    }

    private static double square(int value) {
        return (double) value * (double) value;
    }

    /**
     * The seeded coordinates are folded in by multiplication, then passed through a
     * SplitMix64-style finalizer so that neighbouring cells give unrelated bits.
     */
    static long coordinateHash(long seed, int x, int y, int z) {
        long hash = seed ^ 0x9e3779b97f4a7c15L;
        hash ^= x * 0x632be59bd9b4e019L;
        hash ^= y * 0x9e3779b185ebca87L;
        hash ^= z * 0xc2b2ae3d27d4eb4fL;
        hash ^= hash >>> 30;
        hash *= 0xbf58476d1ce4e5b9L;
        hash ^= hash >>> 27;
        hash *= 0x94d049bb133111ebL;
        return hash ^ (hash >>> 31);
    }

    /**
     * Layers start at -8 in steps of 16, giving 17 layers, the last only 8 high (248..255). X and
     * Z start at -80 in steps of 32, giving 5 tiles each, the last exactly 32 wide. That makes 17
     * × 5 × 5 = 425 modules, ordered X fastest, then Z, then Y.
     */
    private static List<Module> createModules() {
        List<Module> result = new ArrayList<>();
        for (int y = MIN_Y; y <= MAX_Y; y += MODULE_Y) {
            int height = Math.min(MODULE_Y, MAX_Y - y + 1);
            for (int z = MIN_XZ; z <= MAX_XZ; z += MODULE_XZ) {
                int size = Math.min(MODULE_XZ, MAX_XZ - z + 1);
                for (int x = MIN_XZ; x <= MAX_XZ; x += MODULE_XZ) {
                    int width = Math.min(MODULE_XZ, MAX_XZ - x + 1);
                    result.add(new Module(x, y, z, width, height, size));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Ordinals are hashed by sampledFingerprint, so constant order matters.
     */
    public enum Element {
        NONE,
        CLEAR,
        BLACK_FILL,
        FOUNDATION,
        BODY,
        BUTTRESS,
        RING,
        RING_ACCENT,
        SHINSOO,
        PORTAL,
        GOLD_DETAIL,
        CROWN,
        CROWN_BEACON_BASE,
        CROWN_BEACON,
        CROWN_BEACON_GLASS
    }

    /**
     * Holds blueprint coordinates, because cellAt adds the module minimum.
     */
    public record LocalCell(int x, int y, int z) {
    }

    /** At most 32 cells on X/Z and 16 on Y. */
    public record Module(int minX, int minY, int minZ, int sizeX, int sizeY, int sizeZ) {
        /**
         * Only the sizes are validated; the minimum corner may be any value.
         */
        public Module {
            if (sizeX < 1 || sizeX > MODULE_XZ
                || sizeY < 1 || sizeY > MODULE_Y
                || sizeZ < 1 || sizeZ > MODULE_XZ) {
                throw new IllegalArgumentException("Selection Gate module exceeds its bounded dimensions");
            }
        }

        public int cellCount() {
            return sizeX * sizeY * sizeZ;
        }

        /** Cells are ordered with X varying fastest, then Z, then Y. */
        public LocalCell cellAt(int index) {
            if (index < 0 || index >= cellCount()) throw new IndexOutOfBoundsException(index);
            // With sizeX = sizeZ = 32, index 1057 gives x = 1, remainder 33, z = 1 and y = 1.
            int x = index % sizeX;
            int remainder = index / sizeX;
            int z = remainder % sizeZ;
            int y = remainder / sizeZ;
            return new LocalCell(minX + x, minY + y, minZ + z);
        }
    }
}
