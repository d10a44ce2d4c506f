/*
 * Rewrites a vertex and fragment shader pair so that a list of stitches, which are GLSL snippets
 * with their own varyings, uniforms and hooks, run inside the host program. weave filters and
 * orders the stitches against the ProgramShape and builds the generated text: shared structs,
 * globals, varyings, uniform declarations, macros and helper functions. It then hands that text to
 * weaveVertex and weaveFragment, which splice it into the token lists from Glsl. In the vertex
 * stage, stitch_run copies the shape's inputs into a StitchVertex, calls each stitch's vertex hook
 * in order, and writes the result to stitch_ globals that main then reads in place of the inputs.
 * In the fragment stage, each matching texture call is wrapped in stitch_texel_all, which chains
 * every stitch's texel hook.
 */
package io.github.talvodor.stitch.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

/** Weaves stitches into one shader program's GLSL text. */
public final class Weaver {

    private Weaver() {}

    /**
     * Result of weave: the woven sources (null where the matching input was null), the ids of
     * applied stitches in run order, and, for each stitch skipped for missing capabilities, its id
     * mapped to the reason.
     */
    public record Woven(String vertex, String fragment, List<String> applied, Map<String, String> skipped) {}

    /**
     * Each row holds an input key, a GLSL type and the default used when the shape has no input
     * for that key. The rows follow the first six members of StitchVertex because stitch_run fills
     * that struct's constructor positionally from them.
     */
    private static final String[][] FIELDS = {
            { "position", "vec3", "vec3(0.0)" }, { "uv", "vec2", "vec2(0.0)" },
            { "color", "vec4", "vec4(1.0)" }, { "normal", "vec3", "vec3(0.0, 1.0, 0.0)" },
            { "light", "ivec2", "ivec2(240)" }, { "overlay", "ivec2", "ivec2(0, 10)" }
    };
    /**
     * Emitted in both stages: the vertex stage builds a StitchVertex in stitch_run and the
     * fragment stage builds a StitchFragment in stitch_texel_all.
     */
    private static final String STRUCTS = """
            struct StitchVertex {
                vec3 position;
                vec2 uv;
                vec4 color;
                vec3 normal;
                ivec2 light;
                ivec2 overlay;
                int corner;
                bool hidden;
            };
            struct StitchFragment {
                vec2 uv;
                bool shadow;
                vec3 position;
            };
            """;
    /**
     * Varying that carries the final StitchVertex position from the vertex stage into
     * StitchFragment.position.
     */
    private static final String FRAGMENT_POSITION = "stitch_fragment_position";
    /**
     * Reads the four corners of the vertex's quad from neighbouring subgroup lanes. Returns false,
     * with zeroed corners, when the lanes don't hold one whole quad or subgroup shuffles are missing.
     * Every lane takes part in every shuffle, so none reads a lane that skipped it.
     */
    private static final String QUAD = """
            bool stitch_quad_corners(out vec3 position[4], out vec2 uv[4]) {
            #if defined(GL_KHR_shader_subgroup_shuffle) && defined(GL_KHR_shader_subgroup_basic)
                int c = stitch_corner_index();
                int id = $ID;
                uint lane = gl_SubgroupInvocationID;
                bool ok = c >= 0 && lane >= uint(c) && lane - uint(c) + 3u < gl_SubgroupSize;
                for (int i = 0; i < 4; i++) {
                    uint from = ok ? lane - uint(c) + uint(i) : lane;
                    position[i] = subgroupShuffle(vec3($POSITION), from);
                    uv[i] = subgroupShuffle(vec2($UV), from);
                    ok = subgroupShuffle(id, from) == id - c + i && ok;
                }
                return ok;
            #else
                for (int i = 0; i < 4; i++) {
                    position[i] = vec3(0.0);
                    uv[i] = vec2(0.0);
                }
                return false;
            #endif
            }
            """;

    /**
     * Throws IllegalArgumentException, through weaveVertex or weaveFragment, when a non-null
     * shader has no main, but only once at least one stitch is kept.
     */
    public static Woven weave(String vertex, String fragment, ProgramShape shape, List<Stitch> stitches) {
        List<String> applied = new ArrayList<>();
        Map<String, String> skipped = new LinkedHashMap<>();
        List<Stitch> use = new ArrayList<>();
        for (Stitch s : stitches) {
            List<String> missing = new ArrayList<>();
            for (String r : s.requires()) {
                if (!shape.capabilities.contains(r)) missing.add(r);
            }
            if (!missing.isEmpty()) {
                skipped.put(s.id(), "this program can't give " + String.join(", ", missing));
                continue;
            }
            // shape.shadow picks the pass: a shadow program takes only stitches listing "shadow",
            // any other program only those listing "main". Stitches dropped here are not recorded
            // in skipped.
            if (!s.passes().contains(shape.shadow ? "shadow" : "main")) continue;
            use.add(s);
        }
        // List.sort is stable, so stitches with equal order keep their input order, and varying
        // locations and run order follow this sorted list.
        use.sort(Comparator.comparingInt(Stitch::order));
        // With nothing to apply, both sources come back exactly as given, null included.
        if (use.isEmpty()) return new Woven(vertex, fragment, applied, skipped);

        // A missing shader is tokenized as empty text so the location and declaration checks still
        // work; its woven output stays null. For example, if the vertex shader's highest location
        // is 2 and the fragment's is 4, the first added varying gets 5.
        List<Glsl.Token> vt = Glsl.tokens(vertex == null ? "" : vertex);
        List<Glsl.Token> ft = Glsl.tokens(fragment == null ? "" : fragment);
        // Added varyings take locations after the highest one either shader already uses.
        int location = Math.max(Glsl.highestLocation(vt), Glsl.highestLocation(ft)) + 1;

        // The sorted union of every kept stitch's requires and uses; it decides which optional
        // helpers and declarations are generated.
        Set<String> wanted = new TreeSet<>();
        use.forEach(s -> {
            wanted.addAll(s.requires());
            wanted.addAll(s.uses());
        });
        // Each optional feature also needs its part of the shape. Depth forces fragment_position
        // on, but only when the shape lists that capability.
        boolean quad = wanted.contains("quad_corners") && shape.quadPosition != null;
        boolean depth = wanted.contains("fragment_depth") && shape.depth != null;
        boolean fragmentPosition = (wanted.contains("fragment_position") || depth)
                && shape.capabilities.contains("fragment_position");

        // The quad extension lines lead the top block, which weaveVertex inserts right after the
        // leading #version and #extension directives.
        StringBuilder vertexTop = new StringBuilder(quad ? "\n" + shape.quadExtensions.strip() + "\n" : "");
        vertexTop.append("\n// Stitch: the vertex as the stitches leave it\n");
        vertexTop.append(STRUCTS);
        if (wanted.contains("tangent") && shape.tangentDeclaration != null) {
            vertexTop.append(shape.tangentDeclaration.strip()).append('\n');
        }
        // Globals that stitch_run writes at its end; after weaveVertex rewrites input reads, main
        // reads these instead, e.g. stitch_uv or stitch_light.
        for (String[] f : FIELDS) vertexTop.append(f[1]).append(" stitch_").append(f[0]).append(";\n");
        vertexTop.append("bool stitch_hidden;\n");

        StringBuilder varyingsOut = new StringBuilder();
        StringBuilder varyingsIn = new StringBuilder();
        if (fragmentPosition) {
            // The same layout goes on the out and the in declaration so the two stages pair up;
            // the counter advances only when layouts are used.
            String layout = shape.layouts ? "layout(location = " + (location++) + ") " : "";
            varyingsOut.append(layout).append("out vec3 ").append(FRAGMENT_POSITION).append(";\n");
            varyingsIn.append(layout).append("in vec3 ").append(FRAGMENT_POSITION).append(";\n");
        }

        StringBuilder vertexCode = new StringBuilder(shape.preamble);
        // The generated texture helpers read this sampler, so it is declared only when
        // texture_size is offered and the shader has no uniform of that name.
        if (shape.capabilities.contains("texture_size") && !Glsl.declaresUniform(vt, shape.sampler)) {
            vertexCode.append("uniform sampler2D ").append(shape.sampler).append(";\n");
        }
        Set<String> uniforms = new TreeSet<>();
        use.forEach(s -> uniforms.addAll(s.uniforms()));
        // Uniform declarations go in the top block, while the stitch_ macros that read them follow
        // the preamble just before main.
        vertexTop.append(declarations(shape, uniforms, vt, vertex));
        vertexCode.append(macros(shape, uniforms));
        vertexCode.append(helpers(shape, true, quad, wanted.contains("tangent")));

        String fragmentTop = declarations(shape, uniforms, ft, fragment);
        if (depth && shape.depthDeclaration != null) {
            // Each declaration line is added unless the fragment already declares its name or has the line.
            for (String line : shape.depthDeclaration.strip().split("\n")) {
                // The last word, with the semicolon removed, is taken as the declared name; for
                // example, "uniform float Near;" yields uniform, float, Near, and Near is checked.
                String[] words = line.replace(";", "").trim().split("\\s+");
                if (Glsl.declaresUniform(ft, words[words.length - 1])) continue;
                // With no fragment shader every line is added, though the fragment output is null
                // in that case anyway.
                if (fragment == null || !fragment.contains(line.strip())) fragmentTop += line.strip() + "\n";
            }
        }
        StringBuilder fragmentCode = new StringBuilder(STRUCTS);
        if (depth) {
            // stitch_set_depth records a position, and stitch_depth_of wraps the shape's depth
            // body as a function of p. The end of main calls it only if some hook set a position.
            fragmentCode.append("vec3 stitch_depth_position = vec3(0.0);\nbool stitch_depth_set = false;\n")
                    .append("void stitch_set_depth(vec3 position) {\n    stitch_depth_position = position;\n    stitch_depth_set = true;\n}\n")
                    .append("float stitch_depth_of(vec3 p) {\n    ").append(shape.depth.strip()).append("\n}\n");
        }
        if (shape.capabilities.contains("texture_size") && !Glsl.declaresUniform(ft, shape.sampler)) {
            fragmentCode.append("uniform sampler2D ").append(shape.sampler).append(";\n");
        }
        fragmentCode.append(macros(shape, uniforms));
        // Passing false for vertex limits the fragment helpers to the texture ones.
        fragmentCode.append(helpers(shape, false, false, false));

        // Example: a shape with no normal input fills that slot with vec3(0.0, 1.0, 0.0); each
        // present input is converted to the field's type, such as vec4(name) for color.
        StringBuilder run = new StringBuilder("void stitch_run() {\n    StitchVertex v = StitchVertex(");
        for (int i = 0; i < FIELDS.length; i++) {
            String name = shape.inputs.get(FIELDS[i][0]);
            run.append(i > 0 ? ", " : "")
                    .append(name != null ? FIELDS[i][1] + "(" + name + ")" : FIELDS[i][2]);
        }
        // Without a corner expression every vertex gets corner 0, and hidden always starts false.
        run.append(", ").append(shape.corner != null ? "stitch_corner_index()" : "0")
                .append(", false);\n");
        // shape.shadow is appended as Java's true or false, which GLSL reads as boolean literals;
        // without a fragment position varying, the position is vec3(0.0).
        StringBuilder texel = new StringBuilder("vec4 stitch_texel_all(vec4 texel, vec2 uv) {\n")
                .append("    StitchFragment f = StitchFragment(uv, ").append(shape.shadow).append(", ")
                .append(fragmentPosition ? FRAGMENT_POSITION : "vec3(0.0)").append(");\n");

        for (Stitch s : use) {
            Map<String, String> names = new HashMap<>();
            // Example: prefix fog with varying depth gives stitch_fog_depth in both stages.
            String p = "stitch_" + s.prefix() + "_";
            for (Stitch.Varying v : s.varyings()) {
                names.put(v.name(), p + v.name());
                String layout = shape.layouts ? "layout(location = " + (location++) + ") " : "";
                String flat = v.flat() ? "flat " : "";
                varyingsOut.append(layout).append(flat).append("out ").append(v.type()).append(' ')
                        .append(p).append(v.name()).append(";\n");
                varyingsIn.append(layout).append(flat).append("in ").append(v.type()).append(' ')
                        .append(p).append(v.name()).append(";\n");
            }
            if (s.vertex() != null) {
                List<Glsl.Token> st = Glsl.tokens(s.vertex());
                // Every name the stitch declares gets its prefix, so helpers with the same name in
                // two stitches don't collide; varying entries stay first because of putIfAbsent.
                for (String n : Glsl.declared(st)) names.putIfAbsent(n, p + n);
                Glsl.rename(st, names);
                vertexCode.append("// ").append(s.id()).append('\n').append(Glsl.join(st)).append('\n');
                // The call targets the stitch's stitch_vertex under its prefixed name, and hooks
                // are called in sorted order.
                run.append("    ").append(p).append("stitch_vertex(v);\n");
            }
            if (s.fragment() != null) {
                List<Glsl.Token> st = Glsl.tokens(s.fragment());
                // Starting from the vertex map means the fragment code sees varyings and
                // vertex-declared names under the same prefixed names; fragment-only names stay
                // out of the vertex map.
                Map<String, String> fnames = new HashMap<>(names);
                for (String n : Glsl.declared(st)) fnames.putIfAbsent(n, p + n);
                Glsl.rename(st, fnames);
                fragmentCode.append("// ").append(s.id()).append('\n').append(Glsl.join(st)).append('\n');
                // Each hook receives the texel the previous hook returned, so the first stitch in
                // order sees the raw sample.
                texel.append("    texel = ").append(p).append("stitch_texel(f, texel);\n");
            }
            applied.add(s.id());
        }
        // After the hooks, v's fields are copied back to the globals, including the hidden flag
        // that weaveVertex tests at the end of main.
        for (String[] f : FIELDS) run.append("    stitch_").append(f[0]).append(" = v.").append(f[0]).append(";\n");
        run.append("    stitch_hidden = v.hidden;\n");
        if (fragmentPosition) run.append("    ").append(FRAGMENT_POSITION).append(" = v.position;\n");
        run.append("}\n");
        texel.append("    return texel;\n}\n");
        vertexCode.append(run);
        fragmentCode.append(texel);

        // The top block goes after the directives, while varyings plus generated code go directly
        // before main's declaration.
        String wovenVertex = vertex == null ? null
                : weaveVertex(vt, shape, vertexTop.toString(), varyingsOut + vertexCode.toString());
        String wovenFragment = fragment == null ? null
                : weaveFragment(ft, shape, fragmentTop, varyingsIn + fragmentCode.toString(), depth);
        return new Woven(wovenVertex, wovenFragment, applied, skipped);
    }

    /**
     * The vertex flag gates every helper except the two texture ones. In the quad helper, the
     * placeholders are replaced with the shape's expressions.
     */
    private static String helpers(ProgramShape shape, boolean vertex, boolean quad, boolean tangent) {
        StringBuilder out = new StringBuilder();
        if (shape.capabilities.contains("texture_size")) {
            out.append("ivec2 stitch_texture_size() { return textureSize(")
                    .append(shape.sampler).append(", 0); }\n");
            out.append("vec4 stitch_texel_fetch(ivec2 p) { return texelFetch(")
                    .append(shape.sampler).append(", p, 0); }\n");
        }
        if (vertex) {
            out.append("bool stitch_in_screen() { return ").append(shape.inScreen).append("; }\n");
        }
        if (vertex && shape.corner != null) {
            out.append("int stitch_corner_index() { return ").append(shape.corner).append("; }\n");
        }
        if (vertex && shape.up != null) {
            out.append("vec3 stitch_up() { return ").append(shape.up).append("; }\n");
            out.append("float stitch_handedness() { return ").append(shape.handedness).append("; }\n");
        }
        if (vertex && shape.vertexIndex != null) {
            out.append("int stitch_vertex_index() { return ").append(shape.vertexIndex).append("; }\n");
        }
        if (vertex && tangent && shape.tangent != null) {
            out.append("vec4 stitch_tangent() { return ").append(shape.tangent).append("; }\n");
        }
        if (vertex && quad) {
            out.append(QUAD.replace("$POSITION", shape.quadPosition)
                    .replace("$UV", shape.quadUv).replace("$ID", shape.quadId));
        }
        return out.toString();
    }

    /**
     * Expressions used for stitch_game_time and stitch_screen_size when the shape has no such
     * uniform.
     */
    private static final Map<String, String> UNIFORM_FALLBACKS = Map.of(
            "game_time", "0.0",
            "screen_size", "vec2(1.0)");

    /**
     * Unknown names are skipped, as is any uniform whose read name the shader already declares as
     * a uniform.
     */
    private static String declarations(ProgramShape shape, Set<String> names, List<Glsl.Token> tokens, String source) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            ProgramShape.Uniform u = shape.uniforms.get(name);
            if (u == null || Glsl.declaresUniform(tokens, u.reads())) continue;
            // A declaration already present in the source text is not added again.
            String declaration = u.declaration().strip();
            // Lines starting with # skip the text check, so directives are added even when the
            // same text is already present.
            if (!declaration.startsWith("#") && source != null && source.contains(declaration)) continue;
            out.append(declaration).append('\n');
        }
        return out.toString();
    }

    private static String macros(ProgramShape shape, Set<String> names) {
        StringBuilder out = new StringBuilder();
        // The TreeSet sorts the capabilities; for example, texture_size yields #define
        // STITCH_HAS_TEXTURE_SIZE.
        for (String c : new TreeSet<>(shape.capabilities)) {
            out.append("#define STITCH_HAS_").append(c.toUpperCase(Locale.ROOT)).append('\n');
        }
        for (String name : names) {
            ProgramShape.Uniform u = shape.uniforms.get(name);
            out.append("#define stitch_").append(name).append(" (")
                    .append(u == null ? UNIFORM_FALLBACKS.get(name) : u.expression()).append(")\n");
        }
        return out.toString();
    }

    private static String weaveVertex(List<Glsl.Token> tokens, ProgramShape shape, String top, String beforeMain) {
        Map<String, String> reads = new HashMap<>();
        for (var e : shape.inputs.entrySet()) {
            // Only plain identifiers are rewritten; for example, uv mapped to UV0 turns every read
            // of UV0 into stitch_uv. An input given as an expression is still copied into
            // StitchVertex, but its uses are left alone.
            if (e.getValue().matches("[A-Za-z_][A-Za-z0-9_]*")) reads.put(e.getValue(), "stitch_" + e.getKey());
        }
        // Reads of the inputs become reads of the stitch_ copies; the input declarations keep their names.
        List<int[]> declarations = Glsl.inputs(tokens);
        int[] main = Glsl.main(tokens);
        if (main == null) throw new IllegalArgumentException("the vertex shader has no main");
        for (int i = 0; i < tokens.size(); i++) {
            Glsl.Token t = tokens.get(i);
            if (t.kind() != Glsl.Kind.IDENT || !reads.containsKey(t.text())) continue;
            boolean declaring = false;
            // Tokens inside any input declaration range keep their names.
            for (int[] d : declarations) if (i >= d[0] && i <= d[1]) declaring = true;
            if (!declaring) tokens.set(i, new Glsl.Token(Glsl.Kind.IDENT, reads.get(t.text())));
        }
        // A hidden vertex is moved outside the clip volume.
        tokens.add(main[1], new Glsl.Token(Glsl.Kind.SPACE,
                "    if (stitch_hidden) {\n        gl_Position = vec4(-2.0, -2.0, -2.0, 1.0);\n    }\n"));
        // This insertion at main[0] + 1 comes after the one at the later index main[1], so main[0]
        // still points at the same token. The hidden check added at main[1] sets a w of 1 and x, y
        // and z of -2, which lie outside the -1 to 1 clip range.
        tokens.add(main[0] + 1, new Glsl.Token(Glsl.Kind.SPACE, "\n    stitch_run();"));
        // Statements are recomputed on the edited list, and the generated code goes where main's
        // declaration starts, so everything it defines precedes main.
        int mainStatement = statementStart(tokens, main[0]);
        tokens.add(mainStatement, new Glsl.Token(Glsl.Kind.SPACE, beforeMain + "\n"));
        // The top block is inserted last, so none of the indexes used above is shifted by it.
        int topInsert = topInsertion(tokens);
        tokens.add(topInsert, new Glsl.Token(Glsl.Kind.SPACE, top));
        String out = Glsl.join(tokens);
        // The shape's vertex header replaces the #version line.
        if (shape.vertexHeader != null) {
            // quoteReplacement keeps any $ or \ in the header literal, and only the first #version
            // line is replaced.
            out = out.replaceFirst("(?m)^#version[^\\n]*", Matcher.quoteReplacement(shape.vertexHeader.strip()));
        }
        return out;
    }

    private static String weaveFragment(List<Glsl.Token> tokens, ProgramShape shape, String top, String beforeMain, boolean depth) {
        List<Glsl.Call> calls = Glsl.calls(tokens, shape.textureFunctions, shape.sampler);
        // Calls are rewritten from last to first, and within a call the text after the close goes
        // in before the name, so pending indexes stay valid. Example: texture(Sampler0, texCoord0)
        // becomes stitch_texel_all(texture(Sampler0, texCoord0), vec2(texCoord0)).
        for (int c = calls.size() - 1; c >= 0; c--) {
            Glsl.Call call = calls.get(c);
            String uv = Glsl.join(tokens.subList(call.comma() + 1, uvEnd(tokens, call)));
            tokens.add(call.close() + 1, new Glsl.Token(Glsl.Kind.SPACE, ", vec2(" + uv.strip() + "))"));
            tokens.add(call.name(), new Glsl.Token(Glsl.Kind.SPACE, "stitch_texel_all("));
        }
        int[] main = Glsl.main(tokens);
        if (main == null) throw new IllegalArgumentException("the fragment shader has no main");
        if (depth) {
            // Placed at the end of main, after the body's own statements.
            tokens.add(main[1], new Glsl.Token(Glsl.Kind.SPACE,
                    "    gl_FragDepth = stitch_depth_set ? stitch_depth_of(stitch_depth_position) : gl_FragCoord.z;\n"));
        }
        tokens.add(statementStart(tokens, main[0]), new Glsl.Token(Glsl.Kind.SPACE, beforeMain + "\n"));
        // Skipped when empty, so no stray newline is added.
        if (!top.isEmpty()) tokens.add(topInsertion(tokens), new Glsl.Token(Glsl.Kind.SPACE, "\n" + top));
        return Glsl.join(tokens);
    }

    /** End of the uv argument: the next top-level comma, or the call's close. */
    private static int uvEnd(List<Glsl.Token> tokens, Glsl.Call call) {
        // Brackets and parentheses raise the depth, so for texture(s, f(a, b)[i], 1.0) the scan
        // stops only at the comma before 1.0, giving f(a, b)[i].
        int depth = 0;
        for (int j = call.comma() + 1; j < call.close(); j++) {
            Glsl.Token t = tokens.get(j);
            if (t.is("(") || t.is("[")) depth++;
            else if (t.is(")") || t.is("]")) depth--;
            else if (depth == 0 && t.is(",")) return j;
        }
        return call.close();
    }

    private static int statementStart(List<Glsl.Token> tokens, int index) {
        for (Glsl.Statement s : Glsl.statements(tokens)) {
            // Returns the start of the first statement that begins at or before index and whose
            // body close or end reaches it; if none does, index itself.
            if (s.start() <= index && (s.bodyClose() >= index || s.end() >= index)) return s.start();
        }
        return index;
    }

    /** First token after the leading #version/#extension directives. */
    private static int topInsertion(List<Glsl.Token> tokens) {
        // Other directives such as #define neither stop the scan nor move the point, so a #define
        // placed before an #extension ends up above the inserted text.
        int at = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Glsl.Token t = tokens.get(i);
            if (t.kind() == Glsl.Kind.DIRECTIVE) {
                String d = t.text().substring(1).trim();
                if (d.startsWith("version") || d.startsWith("extension")) at = i + 1;
            } else if (!t.blank()) {
                return at;
            }
        }
        return at;
    }

    /**
     * Keeps the input order of the matching stitches.
     */
    public static List<Stitch> forTarget(List<Stitch> stitches, String target) {
        List<Stitch> out = new ArrayList<>();
        for (Stitch s : stitches) if (s.targets().contains(target)) out.add(s);
        return out;
    }

    /**
     * A sorted union of every stitch's requirements, with duplicates collapsed.
     */
    public static Set<String> required(List<Stitch> stitches) {
        Set<String> out = new TreeSet<>();
        for (Stitch s : stitches) out.addAll(s.requires());
        return out;
    }
}
