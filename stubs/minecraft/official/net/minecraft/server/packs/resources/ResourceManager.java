// Stand-in for Minecraft 26.1, official names (Minecraft is not available here): the resource manager, over the packs of the game directory.
package net.minecraft.server.packs.resources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FolderPacks;

public final class ResourceManager {
    /** The files under {@code folder} whose location {@code filter} accepts. */
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        FolderPacks.list(folder).forEach((name, file) -> {
            ResourceLocation location = new ResourceLocation(name);
            if (filter.test(location)) out.put(location, new Resource(file));
        });
        return out;
    }
}
