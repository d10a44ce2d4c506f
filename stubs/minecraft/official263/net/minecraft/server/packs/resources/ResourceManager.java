// Stand-in for Minecraft 26.3, official names (Minecraft is not available here): the resource manager, over the packs of the game directory.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.FolderPacks;

public final class ResourceManager {
    /** Which listed resources to keep. */
    public interface Selector {
        boolean test(Identifier location);
    }

    /** The files under {@code folder} whose location {@code filter} accepts. */
    public Map<Identifier, Resource> listResources(String folder, Selector filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        FolderPacks.list(folder).forEach((name, file) -> {
            Identifier location = new Identifier(name);
            if (filter.test(location)) out.put(location, new Resource(file));
        });
        return out;
    }
}
