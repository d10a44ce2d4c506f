// Stand-in for Minecraft 1.18.2, Intermediary names (Minecraft is not available here): the resource manager, over the packs of the game directory.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.server.packs.FolderPacks;

public final class class_3300 {
    /** The locations of the files under {@code folder} whose file name {@code filter} accepts. */
    public Collection<class_2960> method_14488(String folder, Predicate<String> filter) {
        return FolderPacks.list(folder).keySet().stream()
                .filter(location -> filter.test(location.substring(location.lastIndexOf('/') + 1)))
                .map(class_2960::new).toList();
    }

    public class_3298 method_14486(class_2960 location) throws IOException {
        String name = location.toString();
        Path file = FolderPacks.list(name.substring(name.indexOf(':') + 1, name.indexOf('/'))).get(name);
        if (file == null) throw new FileNotFoundException(name);
        return new class_3298(file);
    }
}
