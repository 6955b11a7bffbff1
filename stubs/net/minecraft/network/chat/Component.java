// Plain stand-in for Minecraft's net.minecraft.network.chat.Component: not the class itself; only what this mod uses.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: literal or translatable contents, a style and appended siblings. */
public interface Component extends Message {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); } // literal
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); } // translatable
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); } // translatable with args
    static MutableComponent m_237119_() { return m_237113_(""); } // empty

    @Override String getString(); // the rendered plain text (translations resolved, siblings appended)

    Style m_7383_(); // getStyle

    List<Component> m_7360_(); // getSiblings

    MutableComponent m_6881_(); // plainCopy: same contents, no style or siblings

    MutableComponent m_6879_(); // copy: contents, style and siblings

    /** JSON form: {"text"} or {"translate","with"}, style keys (color, bold, ...) and "extra" siblings. */
    class Serializer {
        private Serializer() {}

        public static String m_130703_(Component component) { return toJson(component).toString(); } // toJson

        @Nullable public static MutableComponent m_130701_(String json) { // fromJson
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJson(element);
        }

        /**
         * This writes the contents first, then the style keys, then extra. Minecraft's serializer
         * writes style and extra before the contents, so the JSON text comes out in a different
         * key order.
         */
        private static JsonElement toJson(Component component) {
            JsonObject o = new JsonObject();
            if (component instanceof MutableComponent m) {
                if (m.key != null) {
                    o.addProperty("translate", m.key);
                    if (m.args.length > 0) {
                        JsonArray with = new JsonArray();
                        for (Object arg : m.args) with.add(arg instanceof Component c ? toJson(c) : new JsonPrimitive(String.valueOf(arg)));
                        o.add("with", with);
                    }
                } else o.addProperty("text", m.text);
            } else o.addProperty("text", component.getString());
            Style s = component.m_7383_();
            if (s.color != null) o.addProperty("color", colorName(s.color));
            String[] flags = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
            Boolean[] values = {s.bold, s.italic, s.underlined, s.strikethrough, s.obfuscated};
            for (int i = 0; i < flags.length; i++) if (values[i] != null) o.addProperty(flags[i], values[i]);
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toJson(sibling));
                o.add("extra", extra);
            }
            return o;
        }

        private static String colorName(TextColor color) {
            for (ChatFormatting f : ChatFormatting.values()) if (f.m_126665_() != null && f.m_126665_() == color.m_131265_()) return f.name().toLowerCase(java.util.Locale.ROOT);
            return color.toString();
        }

        private static MutableComponent fromJson(JsonElement element) {
            if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement e : element.getAsJsonArray()) { MutableComponent c = fromJson(e); if (first == null) first = c; else first.m_7220_(c); }
                return first == null ? Component.m_237119_() : first;
            }
            JsonObject o = element.getAsJsonObject();
            MutableComponent result;
            if (o.has("translate")) {
                List<Object> args = new ArrayList<>();
                if (o.has("with")) for (JsonElement e : o.getAsJsonArray("with")) args.add(e.isJsonPrimitive() ? e.getAsString() : fromJson(e));
                result = Component.m_237110_(o.get("translate").getAsString(), args.toArray());
            } else result = Component.m_237113_(o.has("text") ? o.get("text").getAsString() : "");
            TextColor color = null;
            if (o.has("color")) {
                String name = o.get("color").getAsString();
                // An unknown colour name throws IllegalArgumentException here, and bad hex throws
                // NumberFormatException. Minecraft's TextColor.parseColor gives null for both,
                // which leaves the text uncoloured.
                color = name.startsWith("#") ? TextColor.m_131266_(Integer.parseInt(name.substring(1), 16)) : TextColor.m_131270_(ChatFormatting.valueOf(name.toUpperCase(java.util.Locale.ROOT)));
            }
            result.m_6270_(new Style(color, flag(o, "bold"), flag(o, "italic"), flag(o, "underlined"), flag(o, "strikethrough"), flag(o, "obfuscated")));
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) result.m_7220_(fromJson(e));
            return result;
        }

        @Nullable private static Boolean flag(JsonObject o, String name) { return o.has(name) ? o.get(name).getAsBoolean() : null; }
    }
}
