/*
 * Declares the mod's server config. One builder is filled by the Server constructor and then
 * frozen into SERVER_SPEC, while SERVER keeps the typed value handles that other code reads with
 * get(), as TogPermissions does for adminMenuPermissionLevel. Entries sit under four push/pop
 * sections (rpg, entry, regulars and permissions), so each key's stored path is its section plus
 * its key.
 */
package br.com.zalrerix.tog.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class TogConfig {
    /** Server config spec and its values. */
    public static final ForgeConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // Server must be constructed before build(), because build() captures only the entries
        // already defined on the builder; swapping these two lines would yield a spec with none of
        // them.
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    private TogConfig() {}

    public static final class Server {
        public final ForgeConfigSpec.DoubleValue secondaryXpMultiplier;
        /** Legacy compatibility only; origin is selected by the entry choice. */
        @Deprecated
        public final ForgeConfigSpec.DoubleValue irregularChance;
        /** Legacy compatibility only; the sole Selection Gate is mandatory and fixed. */
        @Deprecated
        public final ForgeConfigSpec.BooleanValue autoInstallSelectionGate;
        /** Legacy compatibility only; the singleton uses its fixed Overworld X/Z 0/0 origin. */
        @Deprecated
        public final ForgeConfigSpec.IntValue autoInstallSelectionGateDistanceBlocks;
        public final ForgeConfigSpec.IntValue gateSearchRadiusChunks;
        public final ForgeConfigSpec.IntValue entryGuidanceCooldownTicks;
        public final ForgeConfigSpec.IntValue regularFloorTwoMobCap;
        public final ForgeConfigSpec.IntValue adminMenuPermissionLevel;

        private Server(ForgeConfigSpec.Builder builder) {
            // Every push here is matched by a pop before the next section starts; a missing pop
            // would nest the following sections inside this one and change their stored paths.
            builder.push("rpg");
            secondaryXpMultiplier = builder
                    .comment("Position mastery multiplier applied to the secondary position.")
                    .defineInRange("secondaryXpMultiplier", 0.60D, 0.0D, 1.0D);
            builder.pop();

            builder.push("entry");
            irregularChance = builder
                    .comment("LEGACY/IGNORED: origin is now selected by the Rachel entry choice.")
                    .defineInRange("irregularChance", 0.01D, 0.0D, 1.0D);
            autoInstallSelectionGate = builder
                    .comment("LEGACY/IGNORED: the sole Selection Gate is now mandatory at Overworld X/Z 0/0.")
                    .define("autoInstallSelectionGate", true);
            autoInstallSelectionGateDistanceBlocks = builder
                    .comment("LEGACY/IGNORED: fixed-origin singleton placement no longer uses a spawn distance.")
                    .defineInRange("autoInstallSelectionGateDistanceBlocks", 512, 192, 2048);
            gateSearchRadiusChunks = builder
                    .comment("Maximum radius offered to the registered Selection Gate locator.")
                    .defineInRange("gateSearchRadiusChunks", 192, 1, 1024);
            entryGuidanceCooldownTicks = builder
                    .comment("Cooldown between Invitation/Gate Echo guidance requests.")
                    .defineInRange("entryGuidanceCooldownTicks", 100, 20, 1200);
            builder.pop();

            builder.push("regulars");
            // The stored key is floorTwoMobCap, not the field name, so the file shows
            // regulars.floorTwoMobCap; the range 0 to 24 admits the 0 that the comment text
            // describes.
            regularFloorTwoMobCap = builder
                    .comment("Maximum naturally spawned Regulars kept in the authored Floor Two area. "
                            + "Set to 0 to disable natural Regular spawning; spawn eggs and QA commands still work.")
                    .defineInRange("floorTwoMobCap", 8, 0, 24);
            builder.pop();
            builder.push("permissions");
            // The range 2 to 4 keeps the requirement at level 2 or higher, and the default 4 is
            // the top of that range.
            adminMenuPermissionLevel = builder
                    .comment("Vanilla permission level required to open and commit the Tower management menu.")
                    .defineInRange("adminMenuPermissionLevel", 4, 2, 4);
            builder.pop();
        }
    }
}
