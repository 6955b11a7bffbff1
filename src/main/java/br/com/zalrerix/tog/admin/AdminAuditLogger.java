/*
 * Records administrator edits of a player's Tower profile. capture turns a profile into a
 * string-based AuditView, and record writes a before/after pair as one JSON object per line to
 * logs/tog-ascension-admin.jsonl under the game directory, then logs a one-line summary. A shared
 * lock serializes appends. A failed write is logged and swallowed, so the commit that called
 * record is not undone.
 */
package br.com.zalrerix.tog.admin;

import br.com.zalrerix.tog.character.ITowerPlayerData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AdminAuditLogger {
private static final Logger LOGGER = LoggerFactory.getLogger(AdminAuditLogger.class);
    private static final Gson GSON = new Gson();
    private static final Object FILE_LOCK = new Object();

    private AdminAuditLogger() {
    }

    /**
     * Absent optional fields become the string "none", so every snapshot has the same keys; gifts
     * keep the profile's order.
     */
    static AuditView capture(ITowerPlayerData data) {
        return new AuditView(
            data.syncRevision(),
            data.originId().map(Object::toString).orElse("none"),
            data.lineageId().map(Object::toString).orElse("none"),
            data.innateGiftIds().stream().map(Object::toString).toList(),
            data.primaryPositionId().map(Object::toString).orElse("none"),
            data.secondaryPositionId().map(Object::toString).orElse("none"),
            data.attributes());
    }

    static void record(UUID administratorId, UUID targetId, UUID nonce, AuditView before, AuditView after) {
        JsonObject event = new JsonObject();
        event.addProperty("event", "admin_character_commit");
        event.addProperty("timestamp", Instant.now().toString());
        event.addProperty("administrator", administratorId.toString());
        event.addProperty("target", targetId.toString());
        event.addProperty("sessionNonce", nonce.toString());
        event.add("before", before.toJson());
        event.add("after", after.toJson());
        // The trailing line separator keeps each record on its own line, so the file can be read
        // line by line as JSON.
        String line = GSON.toJson(event) + System.lineSeparator();
        Path auditPath = FMLPaths.GAMEDIR.get().resolve("logs").resolve("tog-ascension-admin.jsonl");
        // The lock is static and guards only appends made through this class.
        synchronized (FILE_LOCK) {
            try {
                Files.createDirectories(auditPath.getParent());
                Files.writeString(auditPath, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                LOGGER.error("Failed to append Tower administrative audit record.", exception);
            }
        }
        // The summary line is logged even when the file append failed.
        LOGGER.info(
            "Tower profile authored by administrator {} for target {} (revision {} -> {}).",
            administratorId,
            targetId,
            before.revision(),
            after.revision());
    }

    /**
     * The revision field is the profile's sync revision, which the commit compares against the
     * session's base revision.
     */
    record AuditView(
        long revision,
        String origin,
        String lineage,
        java.util.List<String> gifts,
        String primaryPosition,
        String secondaryPosition,
        java.util.List<Integer> attributes) {
        private JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("revision", revision);
            object.addProperty("origin", origin);
            object.addProperty("lineage", lineage);
            JsonArray giftsJson = new JsonArray();
            gifts.forEach(giftsJson::add);
            object.add("gifts", giftsJson);
            object.addProperty("primaryPosition", primaryPosition);
            object.addProperty("secondaryPosition", secondaryPosition);
            JsonArray attributesJson = new JsonArray();
            attributes.forEach(attributesJson::add);
            object.add("attributes", attributesJson);
            return object;
        }
    }
}
