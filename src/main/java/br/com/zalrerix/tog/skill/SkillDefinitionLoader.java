/*
 * Reloads the skill catalog from the skills data directory as one all-or-nothing step. apply
 * guards and decodes each file in sorted order into a candidate map, and runs SkillCatalogVerifier
 * only when every file decoded. On any failure it throws and leaves the previous snapshot in
 * place; otherwise it publishes an unmodifiable copy. snapshot and find read whichever map was
 * last published.
 */
package br.com.zalrerix.tog.skill;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Data-pack reload listener that decodes every skill JSON file without reflection or ClassLoader APIs. */
public final class SkillDefinitionLoader extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SkillDefinitionLoader.class);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final SkillDefinitionLoader INSTANCE = new SkillDefinitionLoader();

    /**
     * Volatile, so a reader sees either the old or the new map whole; it stays empty until the
     * first successful reload.
     */
    private volatile Map<ResourceLocation, SkillDefinition> snapshot = Map.of();

    private SkillDefinitionLoader() {
        // skills names the data directory, and each key passed to apply identifies one JSON file
        // in it.
        super(GSON, "skills");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources,
                         ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        List<String> failures = new ArrayList<>();
        Map<ResourceLocation, SkillDefinition> candidate = new LinkedHashMap<>();
        // Sorting by file ID makes the decoding order, and with it the failure order and the
        // candidate's iteration order, the same on every reload.
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> decode(entry.getKey(), entry.getValue(), candidate, failures));
        // Verification runs only when every file decoded, so a broken file reports its own errors
        // without a flood of missing-slot messages.
        if (failures.isEmpty()) {
            SkillCatalogVerifier.Verification verification = SkillCatalogVerifier.verify(candidate.values());
            failures.addAll(verification.failures());
        }
        if (!failures.isEmpty()) {
            // Throwing before the assignment below means a rejected reload never changes snapshot.
            throw new IllegalStateException("Source-aware skill reload rejected atomically: "
                    + String.join("; ", failures));
        }
        snapshot = Map.copyOf(candidate);
        LOGGER.info("Loaded and verified {} skills (50 Position + 10 Yeon family).", snapshot.size());
    }

    public Map<ResourceLocation, SkillDefinition> snapshot() {
        return snapshot;
    }

    public Optional<SkillDefinition> find(ResourceLocation id) {
        return Optional.ofNullable(snapshot.get(id));
    }

    private static void decode(ResourceLocation fileId,
                               JsonElement json,
                               Map<ResourceLocation, SkillDefinition> candidate,
                               List<String> failures) {
        // The guard runs before the codec, so a file it rejects is never parsed.
        List<String> guardFailures = SkillJsonGuard.validate(fileId, json);
        failures.addAll(guardFailures);
        if (!guardFailures.isEmpty()) {
            return;
        }
        List<String> codecFailures = new ArrayList<>();
        DataResult<SkillDefinition> result = SkillDefinition.CODEC.parse(JsonOps.INSTANCE, json);
        // resultOrPartial may yield a partial value alongside errors; any error rejects the file
        // rather than keeping the partial value.
        Optional<SkillDefinition> decoded = result.resultOrPartial(codecFailures::add);
        if (!codecFailures.isEmpty()) {
            codecFailures.forEach(message -> failures.add(fileId + " codec: " + message));
            return;
        }
        if (decoded.isEmpty()) {
            failures.add(fileId + " codec returned no definition");
            return;
        }
        SkillDefinition definition = decoded.get();
        // The declared id must equal the file's ID, so each skill's id is fixed by which file it
        // lives in.
        if (!fileId.equals(definition.id())) {
            failures.add(fileId + " file ID does not match declared id " + definition.id());
            return;
        }
        if (candidate.putIfAbsent(definition.id(), definition) != null) {
            failures.add(fileId + " duplicates declared id " + definition.id());
        }
    }
}
