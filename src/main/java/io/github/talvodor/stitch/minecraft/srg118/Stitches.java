/*
 * Builds a Stitch from each .json file listed under "stitches", with ids formed as namespace:name,
 * and logs and skips any file that fails. read gathers every listed location into files and copies
 * the .json ones into a sorted map. It reads each one through text, the same path the lookup
 * callback uses for any other listed file. Readers.of loads this class by name and calls read
 * reflectively, so its signature must stay as it is.
 */
package io.github.talvodor.stitch.minecraft.srg118;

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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Stitch definitions from the resource manager on SRG 1.18, where the listing hands back
 * locations that are opened one by one.
 */
public final class Stitches {

    private static final Logger LOG = LoggerFactory.getLogger("stitch");

    private Stitches() {}

    public static List<Stitch> read() {
        // This one ResourceManager is used both for the definition reads and inside the callback,
        // so both open files from the same manager.
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        Map<String, ResourceLocation> files = new HashMap<>();
        for (ResourceLocation location : resources.m_6540_("stitches", path -> true)) {
            files.put(location.toString(), location);
        }
        Map<String, ResourceLocation> definitions = new TreeMap<>();
        files.forEach((name, file) -> {
            if (name.endsWith(".json")) {
                definitions.put(name, file);
            }
        });
        List<Stitch> out = new ArrayList<>();
        for (Map.Entry<String, ResourceLocation> e : definitions.entrySet()) {
            // For "mymod:stitches/tools/saw.json" the path part is 23 chars, and substring(9, 18)
            // keeps "tools/saw", so subfolders stay in the id.
            String[] parts = e.getKey().split(":", 2);
            // "namespace:stitches/name.json" becomes "namespace:name".
            String id = parts[0] + ":" + parts[1].substring("stitches/".length(), parts[1].length() - ".json".length());
            try {
                out.add(Stitch.read(id, text(resources, e.getValue()), location -> {
                    ResourceLocation r = files.get(location);
                    try {
                        return r == null ? null : text(resources, r);
                    } catch (IOException ex) {
                        return null;
                    }
                }));
            } catch (StitchException | IOException ex) {
                // One bad definition only drops itself, and the loop continues with the next.
                LOG.warn("stitch {} left out: {}", id, ex.getMessage());
            }
        }
        return out;
    }

    /**
     * The stream closes first and then the Resource, even when readAllBytes throws.
     */
    private static String text(ResourceManager resources, ResourceLocation location) throws IOException {
        try (Resource resource = resources.m_142591_(location);
             InputStream in = resource.m_6679_()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
