// Stand-in for Minecraft's resource packs (Minecraft is not available here), shared by the Minecraft
// stand-ins of every variant: the files of the packs in resourcepacks/ of the game directory (the
// working directory). A later pack, by folder name, overrides an earlier one's file.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

public final class FolderPacks {
    private FolderPacks() {}

    /**
     * Every file under {@code assets/<namespace>/<folder>/} of every pack, keyed by
     * "namespace:folder/path".
     */
    public static Map<String, Path> list(String folder) {
        Map<String, Path> out = new TreeMap<>();
        try {
            for (Path assets : sorted(Path.of("resourcepacks"), "assets")) {
                for (Path namespace : sorted(assets, null)) {
                    Path root = namespace.resolve(folder);
                    if (!Files.isDirectory(root)) continue;
                    try (Stream<Path> files = Files.walk(root)) {
                        files.filter(Files::isRegularFile).forEach(file -> out.put(
                                namespace.getFileName() + ":" + folder + "/"
                                        + root.relativize(file).toString().replace('\\', '/'),
                                file));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The folders in {@code dir} (with {@code child} resolved in each, when given), by name. */
    private static List<Path> sorted(Path dir, String child) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.map(p -> child == null ? p : p.resolve(child)).filter(Files::isDirectory)
                    .sorted().toList();
        }
    }
}
