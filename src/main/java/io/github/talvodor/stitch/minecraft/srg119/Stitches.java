/*
 * Gathers stitch definitions from the resources that the m_214159_ call lists under "stitches",
 * and parses each one into a Stitch. Listed entries are copied into a map keyed by their key's
 * string form. Only keys ending in .json are then walked, in sorted key order, and each is parsed
 * with Stitch.read. A lookup passed to the parser can fetch the text of any listed file by key. A
 * definition that fails to read or parse is logged and left out, so the returned list holds only
 * the ones that parsed.
 */
package io.github.talvodor.stitch.minecraft.srg119;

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

/**
 * Loads stitch definitions ({@code .json} files) from the {@code stitches} resource folder.
 */
public final class Stitches {
    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {
    }

    /**
     * Raw predicate that accepts every id, so this filter excludes nothing from the listing.
     */
    private static final Predicate EVERYTHING = id -> true;

    public static List<Stitch> read() {
        Map<String, Resource> files = new HashMap<>();
        Map<?, Resource> listed = Minecraft.m_91087_().m_91098_()
                .m_214159_("stitches", EVERYTHING);
        for (Map.Entry<?, Resource> e : listed.entrySet()) {
            // Every listed file is kept here, not only .json ones, so the lookup below can return
            // the text of any file by its string key.
            files.put(e.getKey().toString(), e.getValue());
        }
        // A TreeMap makes definitions parse, and appear in the result, in sorted key order.
        Map<String, Resource> definitions = new TreeMap<>();
        files.forEach((key, resource) -> {
            if (key.endsWith(".json")) {
                definitions.put(key, resource);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, Resource> e : definitions.entrySet()) {
            // namespace:stitches/name.json -> namespace:name
            String[] parts = e.getKey().split(":", 2);
            // For example, "demo:stitches/glow.json" splits into "demo" and "stitches/glow.json",
            // and trimming the 9-character prefix and the 5-character suffix gives "glow", so the
            // id is "demo:glow".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(),
                    parts[1].length() - ".json".length());
            try {
                // The lookup gives null both for a key that was not listed and for a file that
                // can't be read, so Stitch.read sees the same value in either case.
                out.add(Stitch.read(id, text(e.getValue()), location -> {
                    Resource r = files.get(location);
                    try {
                        return r == null ? null : text(r);
                    } catch (IOException failure) {
                        return null;
                    }
                }));
            } catch (StitchException | IOException ex) {
                // One broken definition only costs itself, and the rest are still read.
                LOG.warn("stitch {} left out: {}", id, ex.getMessage());
            }
        }
        return out;
    }

    /**
     * Reads the whole stream as UTF-8, and try-with-resources closes it even when the read fails.
     */
    private static String text(Resource resource) throws IOException {
        try (InputStream in = resource.m_215507_()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
