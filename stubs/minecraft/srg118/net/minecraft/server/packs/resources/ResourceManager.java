// Stand-in for Minecraft 1.18.2, SRG names (Minecraft is not available here): the resource manager, over the packs of the game directory.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FolderPacks;

public final class ResourceManager {
    /** The locations of the files under {@code folder} whose file name {@code filter} accepts. */
    public Collection<ResourceLocation> m_6540_(String folder, Predicate<String> filter) {
        return FolderPacks.list(folder).keySet().stream()
                .filter(location -> filter.test(location.substring(location.lastIndexOf('/') + 1)))
                .map(ResourceLocation::new).toList();
    }

    public Resource m_142591_(ResourceLocation location) throws IOException {
        String name = location.toString();
        // A path without '/' throws StringIndexOutOfBoundsException here, where Minecraft just
        // looks it up.
        Path file = FolderPacks.list(name.substring(name.indexOf(':') + 1, name.indexOf('/'))).get(name);
        if (file == null) throw new FileNotFoundException(name);
        return new Resource(file);
    }
}
