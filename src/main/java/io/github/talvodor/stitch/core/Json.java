package io.github.talvodor.stitch.core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/** Reads JSON text into plain Java values, through Gson, which every Minecraft ships. */
final class Json {
    private static final Gson GSON = new Gson();

    private Json() {}

    /**
     * The value {@code text} holds: a {@code Map<String, Object>}, a {@code List}, a {@code Double},
     * a {@code String}, a {@code Boolean} or null.
     *
     * @throws IllegalArgumentException when the text isn't JSON
     */
    static Object parse(String text) {
        try {
            return GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException("the definition isn't JSON: " + e.getMessage(), e);
        }
    }
}
