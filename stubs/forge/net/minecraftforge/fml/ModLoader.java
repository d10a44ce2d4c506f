// Stand-in for Forge's mod loading (not available here). For each META-INF/mods.toml on the class
// path it creates, for every modId there, the class of the same jar or folder that @Mod names it.
package net.minecraftforge.fml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

    private ModLoader() {}

    /** Creates the mods, in the order their files are found; returns them. */
    public static List<Object> construct() throws IOException, ReflectiveOperationException {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Object> out = new ArrayList<>();
        for (URL toml : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Path file = path(toml);
            Path root = file.getParent().getParent();
            Matcher id = MOD_ID.matcher(Files.readString(file));
            while (id.find()) {
                out.add(modClass(root, id.group(1), loader).getConstructor().newInstance());
            }
        }
        return out;
    }

    /** The class under {@code root} whose @Mod names {@code id}. */
    private static Class<?> modClass(Path root, String id, ClassLoader loader)
            throws IOException, ClassNotFoundException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Only classes that mention @Mod are loaded, as Forge scans before it loads.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD)) continue;
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id)) return type;
            }
        }
        throw new ClassNotFoundException("no @Mod(\"" + id + "\") class beside " + root);
    }

    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException open) {
                    // Opened by an earlier call.
                }
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
