/*
 * Loads prebuilt castle modules from a bundled properties resource and turns each one into
 * absolute block placements. For each module it checks the base64 data against the stored SHA-256
 * and the NBT DataVersion before use. load drives the pass: it reads the resource, then for each
 * index from 0 to module.count minus 1 it decodes and verifies the data and hands the NBT root to
 * parseModule. Problems do not stop the pass. They go into a shared failures list that parseOrigin
 * and parseModule also append to, and the result carries the modules that decoded alongside those
 * messages.
 */
package br.com.zalrerix.tog.tower.city;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class CastleShiftModuleLoader {
    /**
     * Looked up through the class loader, so the path is relative to the classpath root, not to
     * this package.
     */
    static final String RESOURCE = "data/tog_ascension/regular_city/castleshift_modules.properties";
    static final String PINNED_COMMIT = "a1c8f83c559fd40a839cbc22632559ed888fcbe3";
    /**
     * Each decoded module root must carry exactly this DataVersion; any other value rejects that
     * module.
     */
    static final int TARGET_DATA_VERSION = 3465;

    private CastleShiftModuleLoader() {
    }

    static LoadResult load() {
        final var failures = new ArrayList<String>();
        final var properties = new Properties();
        try (InputStream input = CastleShiftModuleLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            // A missing resource returns at once with no modules and one failure, so the commit
            // and count checks never run.
            if (input == null) return new LoadResult(List.of(), List.of("missing Castle Shift module resource"));
            properties.load(input);
        } catch (final IOException exception) {
            return new LoadResult(List.of(), List.of("cannot read Castle Shift modules: " + exception.getMessage()));
        }
        // A wrong or absent source.commit is recorded but does not stop loading; that failure
        // alone still makes the result invalid.
        if (!PINNED_COMMIT.equals(properties.getProperty("source.commit")))
            failures.add("Castle Shift commit is not pinned to the audited revision");
        // A missing or non-numeric count becomes the fallback -1, since Integer.parseInt throws
        // NumberFormatException on null as well, and so fails the 1 to 64 range check.
        final var count = parseInt(properties.getProperty("module.count"), -1);
        if (count <= 0 || count > 64) {
            failures.add("Castle Shift module count is invalid");
            // Without a usable count no module keys can be read, so this returns early with the
            // failures gathered so far.
            return new LoadResult(List.of(), List.copyOf(failures));
        }
        final var modules = new ArrayList<Module>(count);
        for (var index = 0; index < count; index++) {
            // Keys look like module.0.id, module.0.origin, module.0.data and
            // module.0.runtime_sha256; a missing id defaults to an empty string, which then
            // appears in failure messages.
            final var prefix = "module." + index + '.';
            final var id = properties.getProperty(prefix + "id", "");
            // The origin is parsed before the data, so an origin problem is logged even if the
            // module is skipped later; a module with a bad origin still loads at the fallback
            // origin.
            final var origin = parseOrigin(properties.getProperty(prefix + "origin"), failures, id);
            final byte[] compressed;
            try {
                // A missing data key is decoded as an empty string rather than failing here; only
                // malformed base64 skips the module at this step.
                compressed = Base64.getDecoder().decode(properties.getProperty(prefix + "data", ""));
            } catch (final IllegalArgumentException exception) {
                failures.add("invalid base64 for " + id);
                continue;
            }
            // The digest is uppercase hex and the comparison ignores case, so a lowercase hash in
            // the file also matches; it covers the decoded base64 bytes before NBT parsing.
            if (!properties.getProperty(prefix + "runtime_sha256", "").equalsIgnoreCase(sha256(compressed))) {
                failures.add("runtime SHA-256 mismatch for " + id);
                continue;
            }
            try {
                final var root = NbtIo.m_128939_(new ByteArrayInputStream(compressed));
                if (root.m_128451_("DataVersion") != TARGET_DATA_VERSION) {
                    failures.add("wrong DataVersion for " + id);
                    continue;
                }
                // parseModule may append to failures and still return the module, as it does for
                // leftover entities.
                modules.add(parseModule(id, origin, root, failures));
            } catch (final IOException | RuntimeException exception) {
                failures.add("cannot decode " + id + ": " + exception.getMessage());
            }
        }
        // Modules that failed are absent from the list, yet the result stays invalid while any
        // failure exists.
        return new LoadResult(List.copyOf(modules), List.copyOf(failures));
    }

    /**
     * The palette is read first because block entries refer to it by index; each block's relative
     * pos is then combined with origin through m_7918_. Structural problems throw
     * IllegalArgumentException, which load turns into a skipped module.
     */
    private static Module parseModule(
            final String id,
            final BlockPos origin,
            final CompoundTag root,
            final List<String> failures) {
        // 10 = compound tag type
        final ListTag paletteTag = root.m_128437_("palette", 10);
        final var palette = new ArrayList<BlockState>(paletteTag.size());
        for (var index = 0; index < paletteTag.size(); index++) {
            final var encoded = paletteTag.m_128728_(index);
            final var blockId = ResourceLocation.m_135820_(encoded.m_128461_("Name"));
            // Only block ids in the minecraft namespace are accepted; a null id from m_135820_ is
            // treated the same way, and either aborts the whole module.
            if (blockId == null || !"minecraft".equals(blockId.m_135827_()))
                throw new IllegalArgumentException("non-vanilla palette entry in " + id);
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), encoded));
        }

        final var placements = new ArrayList<Placement>();
        final ListTag blocks = root.m_128437_("blocks", 10);
        for (var index = 0; index < blocks.size(); index++) {
            final var encoded = blocks.m_128728_(index);
            final var paletteIndex = encoded.m_128451_("state");
            // The state index must lie in 0 to palette size minus 1; with a 4-entry palette, state
            // 4 or -1 throws.
            if (paletteIndex < 0 || paletteIndex >= palette.size())
                throw new IllegalArgumentException("palette index outside bounds in " + id);
            var state = palette.get(paletteIndex);
            // Entries whose palette state is Blocks.f_50678_ are replaced by the state named in
            // their nbt final_state string, so that block itself is never placed.
            if (state.m_60713_(Blocks.f_50678_))
                state = finalJigsawState(encoded.m_128469_("nbt").m_128461_("final_state"));
            // Entries whose resolved state passes m_60795_ or is Blocks.f_50454_ are left out,
            // including states returned by finalJigsawState.
            if (state.m_60795_() || state.m_60713_(Blocks.f_50454_)) continue;
            // 3 = int tag type
            final var pos = encoded.m_128437_("pos", 3);
            if (pos.size() != 3) throw new IllegalArgumentException("invalid block position in " + id);
            placements.add(new Placement(origin.m_7918_(
                    pos.m_128763_(0),
                    pos.m_128763_(1),
                    pos.m_128763_(2)), state));
        }
        // Entities are not converted; a module that still lists any is reported as a failure, but
        // its blocks are still returned.
        if (!root.m_128437_("entities", 10).isEmpty())
            failures.add("sanitized module retained entities: " + id);
        return new Module(id, origin, List.copyOf(placements));
    }

    /**
     * Matches by prefix, so any text after the block id is ignored and a default state is
     * returned; a value beginning minecraft:spruce_planks yields the default state of
     * Blocks.f_50741_. Any other value throws, which rejects the module.
     */
    private static BlockState finalJigsawState(final String value) {
        if (value.startsWith("minecraft:air")) return Blocks.f_50016_.m_49966_();
        if (value.startsWith("minecraft:spruce_planks")) return Blocks.f_50741_.m_49966_();
        if (value.startsWith("minecraft:stone_bricks")) return Blocks.f_50222_.m_49966_();
        throw new IllegalArgumentException("unsupported jigsaw final state: " + value);
    }

    private static BlockPos parseOrigin(
            final String value,
            final List<String> failures,
            final String id) {
        if (value == null) {
            failures.add("missing origin for " + id);
            return BlockPos.f_121853_;
        }
        // The limit of -1 keeps trailing empty fields, so 1,2, splits into three parts and its
        // empty last part falls back to 0 instead of failing the length check.
        final var parts = value.split(",", -1);
        if (parts.length != 3) {
            failures.add("invalid origin for " + id);
            return BlockPos.f_121853_;
        }
        // Non-numeric parts fall back to 0 without recording a failure, so 4,x,9 becomes 4,0,9.
        return new BlockPos(parseInt(parts[0], 0), parseInt(parts[1], 0), parseInt(parts[2], 0));
    }

    private static int parseInt(final String value, final int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    private static String sha256(final byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final NoSuchAlgorithmException exception) {
            // sha256 is called outside load's try blocks, so this exception propagates out of load
            // instead of becoming a failure message.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    record Placement(BlockPos position, BlockState state) {
    }

    record Module(String id, BlockPos origin, List<Placement> placements) {
    }

    record LoadResult(List<Module> modules, List<String> failures) {
        /**
         * Valid only when nothing failed and at least one module loaded; a single failure anywhere
         * makes the blueprint ignore every module.
         */
        boolean valid() {
            return failures.isEmpty() && !modules.isEmpty();
        }
    }
}
