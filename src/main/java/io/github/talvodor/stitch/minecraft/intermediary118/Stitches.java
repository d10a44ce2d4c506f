/*
 * Collects the .json files listed under "stitches" through class_3300 and turns each into a
 * Stitch, logging and skipping any that fail. Readers.of finds this class by name and invokes read
 * with no receiver, so read must stay public, static and without parameters.
 */
package io.github.talvodor.stitch.minecraft.intermediary118;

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

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Stitches {

    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {}

    public static List<Stitch> read() {
        class_3300 resources = class_310.method_1551().method_1478();
        Map<String, class_2960> files = new HashMap<>();
        // The predicate accepts every path, and non-.json files stay in files so the callback
        // passed to Stitch.read can still return their text.
        for (class_2960 location : resources.method_14488("stitches", path -> true)) {
            files.put(location.toString(), location);
        }
        // A TreeMap sorts definitions by location string, so "a:stitches/z.json" is read before
        // "b:stitches/a.json" whatever order the listing used.
        Map<String, class_2960> definitions = new TreeMap<>();
        files.forEach((name, file) -> {
            if (name.endsWith(".json")) {
                definitions.put(name, file);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, class_2960> e : definitions.entrySet()) {
            String[] parts = e.getKey().split(":", 2);
            // "namespace:stitches/name.json" becomes "namespace:name".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(), parts[1].length() - ".json".length());
            try {
                out.add(Stitch.read(id, text(resources, e.getValue()), location -> {
                    class_2960 r = files.get(location);
                    try {
                        // An IOException while reading yields null, the same as a location that
                        // was never listed.
                        return r == null ? null : text(resources, r);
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

    /**
     * Each call fetches a fresh class_3298 and closes it with its stream, decoding the bytes as
     * UTF-8.
     */
    private static String text(class_3300 resources, class_2960 location) throws IOException {
        try (class_3298 resource = resources.method_14486(location);
             InputStream in = resource.method_14482()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
