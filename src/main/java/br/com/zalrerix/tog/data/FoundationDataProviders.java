/*
 * Generates one data file at datagen time. The MOD-bus handler registers a provider only when the
 * event includes server data. That provider builds a minimal structure template as NBT in memory
 * and hands the bytes, with their SHA-1 hash, to the cached output at
 * tog_ascension/structures/empty.nbt under the data-pack target.
 */
package br.com.zalrerix.tog.data;

import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FoundationDataProviders {
    private FoundationDataProviders() {}

    @SubscribeEvent
    public static void gatherData(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        // The first argument gates the provider on includeServer(), so runs without server data
        // skip the template.
        generator.addProvider(event.includeServer(), new EmptyGameTestTemplateProvider(generator.getPackOutput()));
    }

    /** Writes an empty 1x1x1 structure template for GameTests. */
    private static final class EmptyGameTestTemplateProvider implements DataProvider {
        private final Path output;

        private EmptyGameTestTemplateProvider(PackOutput packOutput) {
            // The output path is resolved once, at construction, from the pack output's data-pack
            // target.
            this.output = packOutput.m_247566_(PackOutput.Target.DATA_PACK)
                    .resolve("tog_ascension")
                    .resolve("structures")
                    .resolve("empty.nbt");
        }

        @Override
        public CompletableFuture<?> m_213708_(CachedOutput cache) {
            try {
                byte[] bytes = createTemplate();
                // The write happens here, synchronously, so the returned future is already
                // complete.
                cache.m_213871_(output, bytes, Hashing.sha1().hashBytes(bytes));
                return CompletableFuture.completedFuture(null);
            } catch (IOException exception) {
                // An IOException from building the template comes back as a failed future instead
                // of being thrown.
                return CompletableFuture.failedFuture(exception);
            }
        }

        @Override
        public String m_6055_() {
            return "Tower Ascension empty GameTest template";
        }

        private static byte[] createTemplate() throws IOException {
            CompoundTag root = new CompoundTag();
            // DataVersion comes from the SharedConstants call chain, not from a fixed number.
            root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
            // The size is three IntTags 1, 1, 1, and the palette, blocks and entities lists stay
            // empty, so the template holds no blocks.
            root.m_128365_("size", integerList(1, 1, 1));
            root.m_128365_("palette", new ListTag());
            root.m_128365_("blocks", new ListTag());
            root.m_128365_("entities", new ListTag());
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            NbtIo.m_128947_(root, output);
            return output.toByteArray();
        }

        private static ListTag integerList(int... values) {
            ListTag result = new ListTag();
            for (int value : values) {
                result.add(IntTag.m_128679_(value));
            }
            return result;
        }
    }
}
