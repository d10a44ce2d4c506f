// Stand-in for Minecraft 1.20.1, Intermediary names (Minecraft is not available here): the resource manager, over the packs of the game directory.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.packs.FolderPacks;

public final class class_3300 {
    /** The files under {@code folder} whose location {@code filter} accepts. */
    public Map<class_2960, class_3298> method_14488(String folder, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> out = new LinkedHashMap<>();
        FolderPacks.list(folder).forEach((name, file) -> {
            class_2960 location = new class_2960(name);
            if (filter.test(location)) out.put(location, new class_3298(file));
        });
        return out;
    }
}
