package io.github.talvodor.stitch.minecraft.official263;

import io.github.talvodor.stitch.core.Stitch;
import io.github.talvodor.stitch.core.StitchException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Stitch definitions from the resource manager. The definitions are listed from the
 * resource pack, a java.util.Map collects and sorts them, and java.io.InputStream reads each one.
 */
public final class Stitches {

    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {}

    /**
     * Every Stitch definition the running game has loaded, with its id taken from its file name.
     * A definition that fails to read is logged and left out.
     */
    public static List<Stitch> read() {
        Map<String, Resource> files = new HashMap<>();
        // Every path is listed; only the .json filter below narrows what becomes a definition.
        ResourceManager.Selector everything = path -> true;
        for (Map.Entry<Identifier, Resource> e : Minecraft.getInstance().getResourceManager()
                .listResources("stitches", everything).entrySet()) {
            // All listed files stay here under their location text, so a definition can look up a
            // non-json file.
            files.put(e.getKey().toString(), e.getValue());
        }
        // Sorted by key, so the returned list has a stable order whatever the HashMap order.
        Map<String, Resource> definitions = new TreeMap<>();
        files.forEach((name, resource) -> {
            if (name.endsWith(".json")) {
                definitions.put(name, resource);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, Resource> e : definitions.entrySet()) {
            // The limit of 2 keeps any later colon. "mod:stitches/rope.json" has an 18-long path;
            // substring(9, 13) gives "rope" and the id "mod:rope".
            String[] parts = e.getKey().split(":", 2);
            // "namespace:stitches/name.json" becomes "namespace:name".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(), parts[1].length() - ".json".length());
            try {
                // The lookup hands Stitch.read the text of another listed file, or null when it is
                // not listed.
                out.add(Stitch.read(id, text(e.getValue()), location -> {
                    Resource r = files.get(location);
                    try {
                        return r == null ? null : text(r);
                    } catch (IOException ex) {
                        // A failed read looks the same as a missing file.
                        return null;
                    }
                }));
            } catch (StitchException | IOException ex) {
                // Only the message is logged; the definition is dropped and the rest still load.
                LOG.warn("stitch {} left out: {}", id, ex.getMessage());
            }
        }
        return out;
    }

    private static String text(Resource resource) throws IOException {
        try (InputStream in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
