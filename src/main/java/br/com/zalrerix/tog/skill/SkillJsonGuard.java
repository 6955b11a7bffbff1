/*
 * Checks raw skill JSON before decoding and returns a list of readable failure messages, which is
 * empty when the element passes. validate requires a top-level object, checks the root keys and
 * the metadata and cost objects against fixed allow-lists, and then walks every value looking for
 * strings that seem executable. Each check appends to the same list instead of stopping, so one
 * file can report many problems; only a non-object root returns early. Messages name the file id
 * and a $-rooted path such as $.cost or $.flags[0].
 */
package br.com.zalrerix.tog.skill;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

final class SkillJsonGuard {
    private static final Set<String> TOP_LEVEL_FIELDS = Set.of("schemaVersion", "id", "metadata", "positionId",
            "slot", "tier", "xpRequirement", "cooldownTicks", "cost", "weaponRequirementTag",
            "secondaryXpMultiplier", "mechanic", "flags");
    private static final Set<String> METADATA_FIELDS = Set.of("displayNameKey", "source", "loreStatus");
    private static final Set<String> COST_FIELDS = Set.of("shinsoo", "stamina");
    /**
     * These are matched as substrings of the lower-cased key, so a key like 'classification' or
     * 'functionName' is rejected even though it is not exactly one of these words.
     */
    private static final Set<String> FORBIDDEN_FIELD_PARTS = Set.of("command", "class", "script", "function",
            "method", "reflection", "bytecode");

    private SkillJsonGuard() {
    }

    static List<String> validate(ResourceLocation fileId, JsonElement element) {
        List<String> failures = new ArrayList<>();
        if (!element.isJsonObject()) {
            failures.add(fileId + " must contain a JSON object");
            return failures;
        }
        JsonObject root = element.getAsJsonObject();
        validateFields(fileId, "$", root, TOP_LEVEL_FIELDS, failures);
        // metadata and cost are both required: a missing or non-object value adds one failure, and
        // that object's keys are not checked.
        validateNestedObject(fileId, root, "metadata", METADATA_FIELDS, failures);
        validateNestedObject(fileId, root, "cost", COST_FIELDS, failures);
        rejectExecutableStrings(fileId, "$", element, failures);
        return failures;
    }

    private static void validateNestedObject(ResourceLocation fileId,
                                             JsonObject root,
                                             String key,
                                             Set<String> fields,
                                             List<String> failures) {
        JsonElement nested = root.get(key);
        if (nested == null || !nested.isJsonObject()) {
            failures.add(fileId + " $." + key + " must be an object");
            return;
        }
        validateFields(fileId, "$." + key, nested.getAsJsonObject(), fields, failures);
    }

    private static void validateFields(ResourceLocation fileId,
                                       String path,
                                       JsonObject object,
                                       Set<String> allowed,
                                       List<String> failures) {
        for (String key : object.keySet()) {
            // The allow-list check uses the key as written, so 'Slot' is unknown, while the
            // forbidden check uses the lower-cased copy. One key can add both failures; for
            // example, 'Command' is both unknown and forbidden.
            String lower = key.toLowerCase(Locale.ROOT);
            if (!allowed.contains(key)) {
                failures.add(fileId + " " + path + " contains unknown field '" + key + "'");
            }
            if (FORBIDDEN_FIELD_PARTS.stream().anyMatch(lower::contains)) {
                failures.add(fileId + " " + path + " contains forbidden executable field '" + key + "'");
            }
        }
    }

    // Walks the whole tree and flags string values that look like commands, class names or method references.
    private static void rejectExecutableStrings(ResourceLocation fileId,
                                                String path,
                                                JsonElement element,
                                                List<String> failures) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(entry -> rejectExecutableStrings(
                    fileId,
                    path + "." + entry.getKey(),
                    entry.getValue(),
                    failures));
            return;
        }
        if (element.isJsonArray()) {
            for (int index = 0; index < element.getAsJsonArray().size(); index++) {
                rejectExecutableStrings(fileId, path + "[" + index + "]", element.getAsJsonArray().get(index), failures);
            }
            return;
        }
        // Numbers, booleans and JSON null are ignored, and only string primitives are inspected.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return;
        }
        // The value is trimmed and lower-cased first, so '  /Give @p' becomes '/give @p' and fails
        // the leading-slash test, and 'Java.Lang.Runtime' matches 'java.lang.'.
        String value = element.getAsString().trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("/") || value.endsWith(".class") || value.startsWith("java:")
                || value.contains("java.lang.") || value.contains("::")) {
            failures.add(fileId + " " + path + " contains an executable-looking string");
        }
    }
}
