package io.github.talvodor.stitch.iris;

import io.github.talvodor.stitch.core.ProgramShape;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes an Iris program to the weaver: its inputs, albedo sampler, orientation and what extra
 * features it can support.
 */
public final class IrisShape {

    /** Sampler names Iris programs use for the albedo texture, in order of preference. */
    private static final List<String> ALBEDO = List.of("gtexture", "tex", "texture");

    /** Whether the orientation is taken from the view matrix rather than model space. */
    private static volatile boolean viewSpace = false;

    private IrisShape() {}

    /** Take the orientation from the view matrix rather than model space. See {@link #viewSpace}. */
    public static void viewSpace(boolean value) {
        viewSpace = value;
    }

    /** Whether {@code vertex} declares an input called {@code name}. */
    private static boolean hasInput(String vertex, String name) {
        // Matches e.g. "in vec3 iris_Position;". The name goes into the pattern unescaped, so it
        // must be a plain identifier.
        return Pattern.compile("\\bin\\s+\\w+\\s+" + name + "\\s*;").matcher(vertex).find();
    }

    static ProgramShape of(String name, String vertex, String fragment) {
        ProgramShape shape = new ProgramShape();

        // Only the Iris attributes the vertex stage actually declares are offered as inputs.
        String[][] inputs = {
            {"position", "iris_Position"}, {"uv", "iris_UV0"}, {"color", "iris_Color"},
            {"normal", "iris_Normal"}, {"light", "iris_UV2"}, {"overlay", "iris_UV1"},
        };
        for (String[] in : inputs) {
            if (hasInput(vertex, in[1])) {
                shape.input(in[0], in[1]);
            }
        }

        // The first albedo sampler the fragment stage declares, or "tex" if none is found.
        String sampler = ALBEDO.stream()
                .filter(candidate -> Pattern.compile("uniform\\s+sampler2D\\s+" + candidate + "\\s*;")
                        .matcher(fragment).find())
                .findFirst()
                .orElse("tex");

        // Same "shadow_" prefix rule that targets() uses to map shadow passes to their base
        // program.
        boolean shadow = name.equals("shadow") || name.startsWith("shadow_");

        // game_time wraps every 1200 units of frameTimeCounter, e.g. 1500 gives fract(1.25) =
        // 0.25.
        shape.albedo(sampler, Set.of("texture", "texture2D"))
                .corner("(gl_VertexID % 4)")
                .vertexIndex("gl_VertexID")
                .inScreen("false")
                .layouts(false)
                .uniform("game_time", "fract(frameTimeCounter / 1200.0)",
                        "frameTimeCounter", "uniform float frameTimeCounter;");

        if (viewSpace) {
            // Up is the second column of the pass's model-view matrix, declared if the program lacks it.
            String view = shadow ? "shadowModelView" : "gbufferModelView";
            shape.orientation("normalize(" + view + "[1].xyz)", "1.0");
            // Checks the vertex source so the preamble never declares the same uniform a second
            // time.
            if (!Pattern.compile("uniform\\s+mat4\\s+" + view + "\\s*;").matcher(vertex).find()) {
                shape.preamble("uniform mat4 " + view + ";\n");
            }
        } else {
            // Model space is fixed with +Y up, so no matrix uniform is needed.
            shape.orientation("vec3(0.0, 1.0, 0.0)", "1.0").modelSpace();
        }

        // Quad corners need GLSL 140 or later, corner support, and both position and UV inputs.
        Matcher version = Pattern.compile("#version\\s+(\\d+)").matcher(vertex);
        // Only the first #version in the vertex stage counts, e.g. "#version 150" passes. Without
        // a directive, quad corners are not set up.
        boolean shuffles = version.find() && Integer.parseInt(version.group(1)) >= 140;
        if (shuffles && shape.capabilities().contains("vertex_corner")
                && hasInput(vertex, "iris_Position") && hasInput(vertex, "iris_UV0")) {
            shape.quadCorners("iris_Position", "iris_UV0", "gl_VertexID",
                    "#extension GL_KHR_shader_subgroup_basic : enable\n"
                            + "#extension GL_KHR_shader_subgroup_shuffle : enable");
        }

        // The tangent attribute is declared only if the program doesn't declare it already.
        boolean declared = Pattern.compile("\\b(in|attribute)\\s+vec4\\s+at_tangent\\s*;")
                .matcher(vertex).find();
        // A null declaration means nothing is added, because the program already has at_tangent.
        shape.tangent("at_tangent", declared ? null : "in vec4 at_tangent;");

        // Shadow passes never get fragment position or depth, even when both matrices are
        // declared.
        if (shadow) {
            shape.shadow();
        } else if (Pattern.compile("uniform\\s+mat4\\s+iris_ProjMat\\s*;").matcher(vertex).find()
                && Pattern.compile("uniform\\s+mat4\\s+iris_ModelViewMat\\s*;").matcher(vertex).find()) {
            // With both matrices available, fragment depth is computed by projecting the position.
            shape.fragmentPosition()
                    .fragmentDepth(
                            "vec4 c = iris_ProjMat * iris_ModelViewMat * vec4(p, 1.0);\n"
                                    + "    return c.z / c.w * 0.5 + 0.5;",
                            "uniform mat4 iris_ProjMat;\nuniform mat4 iris_ModelViewMat;");
        }
        return shape;
    }
}
