package io.github.talvodor.stitch.iris;

import io.github.talvodor.stitch.core.Stitch;
import io.github.talvodor.stitch.core.Weaver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weaves stitches into the programs Iris builds from a shader pack.
 */
public final class IrisWeaving {
    /** Registered under {@code stitch}. */
    public static final Logger LOG = LoggerFactory.getLogger("stitch");

    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    private static final boolean DUMP = Boolean.getBoolean("stitch.dump");

    /** A supplier rather than a list, so the stitches are read each time a program is woven. */
    private static volatile Supplier<List<Stitch>> stitches = List::of;

    /** Set by the mixin on {@code patchVanilla} and read by {@link #weave} when it gets no name. */
    private static final ThreadLocal<String> BUILDING = new ThreadLocal<>();

    private IrisWeaving() {}

    /** Where the stitches come from. */
    public static void stitches(Supplier<List<Stitch>> source) {
        stitches = source;
    }

    /** Note which program is being built on this thread. */
    public static void building(String name) {
        BUILDING.set(name);
    }

    /**
     * The stitch targets a program serves, by its name; shadow passes count as their base program.
     */
    static Set<String> targets(String name) {
        // E.g. "shadow_entities" serves the same targets as "entities".
        String n = name.startsWith("shadow_") ? name.substring("shadow_".length()) : name;
        Set<String> out = new LinkedHashSet<>();
        if (n.startsWith("entities")) {
            out.add("armor");
            out.add("entity");
        } else if (n.startsWith("hand_") && !n.startsWith("hand_text")) {
            out.add("item_world");
        } else if (n.startsWith("text") || n.startsWith("hand_text")) {
            out.add("text_world");
        } else if (n.equals("glint")) {
            out.add("glint");
        }
        return out;
    }

    /**
     * Weave a program, or hand it back untouched.
     *
     * @return the program to hand back, or {@code null} to leave it as it was
     */
    public static <K> Map<K, String> weave(String name, Map<K, String> program) {
        // Without a name, use the one noted for this thread and clear it.
        if (name == null) {
            // Cleared as soon as it is read, even if the program is null, so the name never
            // carries over to the next call on this thread.
            name = BUILDING.get();
            BUILDING.remove();
        }
        // Every null return tells the caller to keep Iris's own program.
        if (program == null) {
            return null;
        }
        if (name == null) {
            return null;
        }
        K vertexKey = stage(program, "VERTEX");
        K fragmentKey = stage(program, "FRAGMENT");
        Set<String> targets = targets(name);
        if (vertexKey == null || fragmentKey == null || targets.isEmpty()) {
            return null;
        }
        String vertex = program.get(vertexKey);
        String fragment = program.get(fragmentKey);
        List<Stitch> use = new ArrayList<>();
        // Stitches are read again on every weave, so a new source takes effect on the next
        // program.
        for (Stitch s : stitches.get()) {
            if (s.targets().stream().anyMatch(targets::contains)) {
                use.add(s);
            }
        }
        if (use.isEmpty()) {
            return null;
        }

        // Dumped before weaving, so the "iris" files show the input for comparison with
        // "stitched".
        if (DUMP) {
            dump(name, "iris", program);
        }
        try {
            Weaver.Woven woven = Weaver.weave(
                    vertex, fragment, IrisShape.of(name, vertex, fragment), use);
            for (var skip : woven.skipped().entrySet()) {
                LOG.warn("{} left out of {}: {}", skip.getKey(), name, skip.getValue());
            }
            // If nothing was applied, the original is kept even when skips were logged.
            if (woven.applied().isEmpty()) {
                return null;
            }
            // The copy keeps the other stages and their order; the map Iris passed in is never
            // changed.
            Map<K, String> out = new LinkedHashMap<>(program);
            out.put(vertexKey, woven.vertex());
            out.put(fragmentKey, woven.fragment());
            if (DUMP) {
                dump(name, "stitched", out);
            }
            LOG.info("{}: {}", name, woven.applied());
            return out;
        } catch (RuntimeException error) {
            // A failed weave leaves the program as Iris built it.
            LOG.error("couldn't weave into {}, left as it was: {}", name, error.toString());
            return null;
        }
    }

    /** The key of the given stage: an enum constant with that name and a non-null source. */
    private static <K> K stage(Map<K, String> program, String stage) {
        for (Map.Entry<K, String> e : program.entrySet()) {
            // Null sources are skipped, so a stage present with no source isn't chosen.
            if (e.getValue() == null) continue;
            // Matching on the enum constant's name avoids linking against Iris's stage enum.
            if (e.getKey() instanceof Enum<?> key && key.name().equals(stage)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Write a program to {@code stitch-dump/}, one file per stage. Only under {@code -Dstitch.dump}. */
    private static void dump(String name, String kind, Map<?, String> program) {
        Path dir = Path.of("stitch-dump");
        try {
            Files.createDirectories(dir);
            for (Map.Entry<?, String> e : program.entrySet()) {
                if (e.getValue() == null) continue;
                // E.g. "a/b" becomes "a_b", written as "a_b.iris.vertex" when the key's toString
                // is VERTEX.
                String safe = name.replaceAll("[^A-Za-z0-9_.-]", "_");
                Files.writeString(dir.resolve(safe + "." + kind
                        + "." + e.getKey().toString().toLowerCase()), e.getValue(), StandardCharsets.UTF_8);
            }
        } catch (IOException error) {
            // A failed dump only warns; weaving goes on.
            LOG.warn("couldn't dump {}: {}", name, error.getMessage());
        }
    }
}
