/*
 * Turns every .json file listed under "stitches" into a Stitch, logging and dropping any that fail
 * to read or parse. read keeps the listed resources keyed by location string and sorts the .json
 * ones. It passes each definition's text to Stitch.read with a callback that looks up other listed
 * files by that same string. Readers.of loads this class by name and calls read reflectively, so
 * read must stay public, static and without arguments.
 */
package io.github.talvodor.stitch.minecraft.intermediary119;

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

import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Stitch definitions from the resource manager on Intermediary 1.19.x, where the listing
 * hands back the resources themselves.
 */
public final class Stitches {

    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {}

    /**
     * Accepts every path, so filtering to .json happens afterwards and all listed files remain
     * available to the callback.
     */
    private static final Predicate EVERYTHING = id -> true;

    public static List<Stitch> read() {
        Map<String, class_3298> files = new HashMap<>();
        Map<?, class_3298> listed = class_310.method_1551().method_1478().method_14488("stitches", EVERYTHING);
        for (Map.Entry<?, class_3298> e : listed.entrySet()) {
            // Keys are turned into strings so that lookups by plain string, from both the TreeMap
            // and the callback, match.
            files.put(e.getKey().toString(), e.getValue());
        }
        Map<String, class_3298> definitions = new TreeMap<>();
        files.forEach((name, resource) -> {
            if (name.endsWith(".json")) {
                definitions.put(name, resource);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, class_3298> e : definitions.entrySet()) {
            // With a limit of 2, only the first colon splits, so "mymod:stitches/belt.json" gives
            // "mymod" and "stitches/belt.json", which the next line cuts to "belt".
            String[] parts = e.getKey().split(":", 2);
            // "namespace:stitches/name.json" becomes "namespace:name".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(), parts[1].length() - ".json".length());
            try {
                out.add(Stitch.read(id, text(e.getValue()), location -> {
                    class_3298 r = files.get(location);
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

    private static String text(class_3298 resource) throws IOException {
        try (InputStream in = resource.method_14482()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
