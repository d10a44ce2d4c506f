// Stand-in for Fabric Loader (not available here). It loads the mods whose fabric.mod.json is on the
// class path, and the game itself as mod "minecraft", with the version in the game's version.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new HashMap<>();
    private final List<JsonObject> entrypoints = new ArrayList<>();

    private FabricLoader() {
        ClassLoader loader = FabricLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                JsonObject mod = read(url);
                mods.put(mod.get("id").getAsString(), container(mod.get("version").getAsString()));
                if (mod.has("entrypoints")) entrypoints.add(mod.getAsJsonObject("entrypoints"));
            }
            URL game = loader.getResource("version.json");
            // Only "minecraft" is added beside the class path's mods; Fabric Loader also lists
            // built-in mods such as "java" and "fabricloader".
            if (game != null) mods.put("minecraft", container(read(game).get("id").getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    /** Creates every entrypoint the mods name under {@code key}. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject points : entrypoints) {
            if (!points.has(key)) continue;
            for (JsonElement name : points.getAsJsonArray(key)) {
                try {
                    // Only a plain class name with a no-argument constructor works here; Fabric
                    // Loader also takes "Class::member" references and adapter objects, and wraps
                    // failures in EntrypointException.
                    out.add(type.cast(Class.forName(name.getAsString(), true, type.getClassLoader())
                            .getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("can't create entrypoint " + name, e);
                }
            }
        }
        return out;
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static ModContainer container(String version) {
        try {
            return new ModContainer(new ModMetadata(Version.parse(version)));
        } catch (VersionParsingException e) {
            throw new IllegalStateException(e);
        }
    }
}
