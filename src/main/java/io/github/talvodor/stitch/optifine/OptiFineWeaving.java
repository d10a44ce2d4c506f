/*
 * Rewrites OptiFine shader source as it is handed over. compiling() records the current program
 * and stage for the calling thread. weave() maps the program name to target groups, keeps the
 * stitches aimed at them, resolves the source against the driver's GL extensions, builds a shape
 * and weaves. It returns the original text when nothing applies or anything throws. compiled()
 * clears the thread's record, so weave() only acts between these two calls on the same thread.
 * Setting the stitch.dump system property writes the sources before and after weaving to disk.
 */
package io.github.talvodor.stitch.optifine;

import io.github.talvodor.stitch.core.Preprocessor;
import io.github.talvodor.stitch.core.ProgramShape;
import io.github.talvodor.stitch.core.Stitch;
import io.github.talvodor.stitch.core.Weaver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties OptiFine, the core and a stitch source together.
 */
public final class OptiFineWeaving {
    public static final Logger LOG = LoggerFactory.getLogger("stitch");

    private OptiFineWeaving() {
    }

    /**
     * Read once, when the class loads, from -Dstitch.dump=true.
     */
    private static final boolean DUMP = Boolean.getBoolean("stitch.dump");

    /**
     * Defaults to an empty list, so weave passes source through until a source is set. The
     * supplier is asked again on every weave.
     */
    private static volatile Supplier<List<Stitch>> stitches = List::of;

    public static void stitches(Supplier<List<Stitch>> source) {
        stitches = source;
    }

    /**
     * Filled on first use from GL queries, so the first weave needs a current GL context on its
     * thread.
     */
    private static volatile Set<String> extensions;

    /**
     * Holds {program, stage} for the calling thread, or nothing when no shader is being created.
     */
    private static final ThreadLocal<String[]> COMPILING = new ThreadLocal<>();

    public static void compiling(String program, String stage) {
        // A null program name clears the record, so weave leaves that stage untouched.
        COMPILING.set(program == null ? null : new String[]{program, stage});
    }

    public static void compiled() {
        COMPILING.remove();
    }

    /**
     * For example, "gbuffers_entities_glowing" and "shadow_cutout" give armor and entity,
     * "gbuffers_hand_water" gives item_world, and only the exact name "gbuffers_armor_glint" gives
     * glint. Every other name gives an empty set.
     */
    static Set<String> targets(String program) {
        Set<String> out = new LinkedHashSet<>();
        if (program.startsWith("gbuffers_entities") || program.equals("shadow")
                || program.startsWith("shadow_")) {
            out.add("armor");
            out.add("entity");
        } else if (program.startsWith("gbuffers_hand")) {
            out.add("item_world");
        } else if (program.equals("gbuffers_armor_glint")) {
            out.add("glint");
        }
        return out;
    }

    public static String weave(String source) {
        String[] compiling = COMPILING.get();
        // Geometry stages are never woven.
        if (compiling == null || source == null || compiling[1].equals("geometry")) {
            return source;
        }
        String program = compiling[0];
        boolean vertex = compiling[1].equals("vertex");
        Set<String> targets = targets(program);
        if (targets.isEmpty()) {
            return source;
        }
        List<Stitch> use = new ArrayList<>();
        // A stitch is used when any one of its targets is among this program's targets.
        for (Stitch s : stitches.get()) {
            boolean match = false;
            for (String target : s.targets()) {
                if (targets.contains(target)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                use.add(s);
            }
        }
        if (use.isEmpty()) {
            return source;
        }
        if (DUMP) {
            dump(program, "optifine", compiling[1], source);
        }
        try {
            // The shape is built from the resolved text, so its regex checks see the source after
            // the Preprocessor.resolve pass.
            String resolved = Preprocessor.resolve(source, extensions());
            ProgramShape shape = OptiFineShape.of(program, resolved, vertex);
            Weaver.Woven woven = vertex
                    ? Weaver.weave(resolved, null, shape, use)
                    : Weaver.weave(null, resolved, shape, use);
            if (vertex) {
                // Skips are logged only for the vertex stage.
                for (Map.Entry<String, String> skip : woven.skipped().entrySet()) {
                    LOG.warn("{} left out of {}: {}", skip.getKey(), program, skip.getValue());
                }
            }
            // When nothing was applied, the original text is returned rather than the resolved
            // one.
            if (woven.applied().isEmpty()) {
                return source;
            }
            String out = vertex ? woven.vertex() : woven.fragment();
            if (DUMP) {
                dump(program, "stitched", compiling[1], out);
            }
            if (vertex) {
                LOG.info("{}: {}", program, woven.applied());
            }
            return out;
        } catch (RuntimeException e) {
            // Any runtime failure, from resolving through weaving, falls back to the unmodified
            // source, so the shader still compiles as the pack wrote it.
            LOG.error("couldn't weave into {} ({}), left as it was: {}",
                    program, compiling[1], e.toString());
            return source;
        }
    }

    private static Set<String> extensions() {
        Set<String> out = extensions;
        if (out == null) {
            out = new HashSet<>();
            int count = GL11.glGetInteger(GL30.GL_NUM_EXTENSIONS);
            for (int i = 0; i < count; i++) {
                String name = GL30.glGetStringi(GL11.GL_EXTENSIONS, i);
                if (name != null) {
                    out.add(name);
                }
            }
            extensions = out;
        }
        return out;
    }

    private static void dump(String program, String kind, String stage, String source) {
        Path dir = Path.of("stitch-dump");
        try {
            Files.createDirectories(dir);
            // For example, "a/b" becomes "a_b", and the file is named like
            // gbuffers_hand.stitched.vertex, so a later dump of the same program, kind and stage
            // replaces it.
            String safe = program.replaceAll("[^A-Za-z0-9_.-]", "_");
            Files.writeString(dir.resolve(safe + "." + kind + "." + stage), source,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("couldn't dump {}: {}", program, e.getMessage());
        }
    }
}
