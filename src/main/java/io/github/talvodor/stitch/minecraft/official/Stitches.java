/*
 * Lists every file under "stitches" from Minecraft's resource manager, keeps the .json ones in
 * sorted order and parses each into a Stitch through Stitch.read. A definition whose text cannot
 * be read, or that Stitch.read rejects, is logged under its id and left out, while the rest are
 * still returned. Readers.of reaches read by reflection, so it must stay public, static and
 * parameterless.
 */
package io.github.talvodor.stitch.minecraft.official;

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
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Stitches {

    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {}

    private static final Predicate EVERYTHING = id -> true;

    public static List<Stitch> read() {
        Map<String, Resource> files = new HashMap<>();
        Map<?, Resource> listed = Minecraft.getInstance().getResourceManager().listResources("stitches", EVERYTHING);
        for (Map.Entry<?, Resource> e : listed.entrySet()) {
            files.put(e.getKey().toString(), e.getValue());
        }
        // Sorted by the full location string, namespace first, so the returned list has a fixed
        // order.
        Map<String, Resource> definitions = new TreeMap<>();
        files.forEach((name, resource) -> {
            if (name.endsWith(".json")) {
                definitions.put(name, resource);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, Resource> e : definitions.entrySet()) {
            String[] parts = e.getKey().split(":", 2);
            // "namespace:stitches/name.json" becomes "namespace:name".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(), parts[1].length() - ".json".length());
            try {
                // Stitch.read gets the callback to fetch other files by their full location
                // string, whether or not they end in .json.
                out.add(Stitch.read(id, text(e.getValue()), location -> {
                    Resource r = files.get(location);
                    try {
                        return r == null ? null : text(r);
                    } catch (IOException ex) {
                        return null;
                    }
                }));
            } catch (StitchException | IOException ex) {
                LOG.warn("stitch {} left out: {}", id, ex.getMessage());
            }
        }
        return out;
    }

    private static String text(Resource resource) throws IOException {
        // The stream is closed after readAllBytes, even on failure, and the bytes are decoded as
        // UTF-8.
        try (InputStream in = resource.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
