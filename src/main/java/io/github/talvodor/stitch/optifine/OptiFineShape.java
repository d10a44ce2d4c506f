/*
 * Builds the ProgramShape that the weaver uses for an OptiFine shader stage by scanning its GLSL
 * source with regular expressions. In a vertex stage an input is registered only when its
 * attribute is declared, while a fragment stage gets all six. Most expressions are fixed OptiFine
 * conventions. Orientation depends on the global viewSpace switch, vertex stages add tangent and
 * quad-corner data, and shadow programs are marked as such instead of getting fragment depth.
 */
package io.github.talvodor.stitch.optifine;

import io.github.talvodor.stitch.core.ProgramShape;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OptiFine's view of program shapes: its inputs and conventions, which the core states in
 * generic terms.
 */
public final class OptiFineShape {
    private OptiFineShape() {
    }

    private static final List<String> ALBEDO = List.of("gtexture", "tex", "texture");

    /**
     * Global switch read on every call to of(), so a change affects only shapes built afterwards.
     */
    private static volatile boolean viewSpace = false;

    public static void viewSpace(boolean value) {
        viewSpace = value;
    }

    static ProgramShape of(String program, String source, boolean vertex) {
        ProgramShape shape = new ProgramShape();
        String[][] inputs = {
                {"position", "vaPosition"},
                {"uv", "vaUV0"},
                {"color", "vaColor"},
                {"normal", "vaNormal"},
                {"light", "vaUV2"},
                {"overlay", "vaUV1"}
        };
        for (String[] in : inputs) {
            // The check is skipped outside the vertex stage, so "in vec4 vaColor;" or "attribute
            // vec4 vaColor;" decides only for vertex sources.
            if (!vertex || Pattern.compile("\\b(in|attribute)\\s+\\w+\\s+" + in[1] + "\\s*;")
                    .matcher(source).find()) {
                shape.input(in[0], in[1]);
            }
        }
        // The first of gtexture, tex and texture that is declared as a sampler2D uniform wins, and
        // gtexture is used when none is declared.
        String sampler = ALBEDO.stream()
                .filter(s -> Pattern.compile("uniform\\s+sampler2D\\s+" + s + "\\s*;")
                        .matcher(source).find())
                .findFirst().orElse("gtexture");
        // "shadow" and "shadow_solid" count as shadow programs, but "shadowcomp" does not.
        boolean shadow = program.equals("shadow") || program.startsWith("shadow_");
        shape.albedo(sampler, Set.of("texture", "texture2D"))
                .corner("(gl_VertexID % 4)")
                .vertexIndex("gl_VertexID")
                .inScreen("false")
                .layouts(false)
                .uniform("game_time", "fract(frameTimeCounter / 1200.0)",
                        "frameTimeCounter", "uniform float frameTimeCounter;");
        if (viewSpace) {
            String view = shadow ? "shadowModelView" : "gbufferModelView";
            shape.orientation("normalize(" + view + "[1].xyz)", "1.0");
            // The matrix uniform is added only to a vertex source that does not already declare
            // it, so it is never declared twice.
            if (vertex && !Pattern.compile("uniform\\s+mat4\\s+" + view + "\\s*;")
                    .matcher(source).find()) {
                shape.preamble("uniform mat4 " + view + ";\n");
            }
        } else {
            shape.orientation("vec3(0.0, 1.0, 0.0)", "1.0").modelSpace();
        }
        if (vertex) {
            boolean declared = Pattern.compile("\\b(in|attribute)\\s+vec4\\s+at_tangent\\s*;")
                    .matcher(source).find();
            // Follows the source's own style: any "attribute " in the text makes the added
            // declaration use attribute, otherwise in. The declaration is null when at_tangent is
            // already declared.
            String keyword = Pattern.compile("\\battribute\\s").matcher(source).find()
                    ? "attribute" : "in";
            shape.tangent("at_tangent", declared ? null : keyword + " vec4 at_tangent;");
            Matcher version = Pattern.compile("#version\\s+(\\d+)").matcher(source);
            // Quad corners need the first #version to be at least 140, plus "in vec3 vaPosition;"
            // and "in vec2 vaUV0;", so a "#version 120" source never gets them.
            if (version.find() && Integer.parseInt(version.group(1)) >= 140
                    && Pattern.compile("\\bin\\s+vec3\\s+vaPosition\\s*;").matcher(source).find()
                    && Pattern.compile("\\bin\\s+vec2\\s+vaUV0\\s*;").matcher(source).find()) {
                shape.quadCorners("vaPosition", "vaUV0", "gl_VertexID",
                        "#extension GL_KHR_shader_subgroup_basic : enable\n"
                                + "#extension GL_KHR_shader_subgroup_shuffle : enable");
            }
        }
        if (shadow) {
            shape.shadow();
        } else {
            // Depth maps clip-space z/w from -1..1 onto 0..1, for example -1 gives 0 and 1 gives
            // 1.
            shape.fragmentPosition().fragmentDepth(
                    "vec4 c = projectionMatrix * modelViewMatrix * vec4(p, 1.0);\n"
                            + "    return c.z / c.w * 0.5 + 0.5;",
                    "uniform mat4 projectionMatrix;\nuniform mat4 modelViewMatrix;");
        }
        return shape;
    }
}
