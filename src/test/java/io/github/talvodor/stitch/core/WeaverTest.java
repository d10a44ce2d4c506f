/*
 * Checks Weaver, which takes a program's vertex and fragment source, a ProgramShape saying what
 * the program can offer, and a list of stitches. It returns a Woven holding both rewritten
 * sources, the ids applied in order, and the ids skipped with a reason. VERTEX and FRAGMENT are a
 * minimal pair with one out and in at location 3 and one texture call, and stitch() builds
 * definitions that share one pair of files. forTarget and required pick and summarise stitches
 * apart from weaving.
 */
package io.github.talvodor.stitch.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WeaverTest {
    /**
     * Location 3 is the highest in or out here, so varyings added by stitches start at 4.
     */
    private static final String VERTEX = """
            #version 330
            layout(location = 3) out vec2 uv;
            in vec3 Position;
            void main() {
                gl_Position = vec4(Position, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 330
            uniform sampler2D Sampler0;
            in vec2 uv;
            out vec4 colour;
            void main() {
                colour = texture(Sampler0, uv * 2.0);
            }
            """;

    /** A stitch with both files, with {@code fields} added to its definition. */
    private static Stitch stitch(String id, String fields) {
        String json = "{\"format\": 1, \"targets\": [\"entity\"], \"vertex\": \"demo:v.vsh\", "
                + "\"fragment\": \"demo:f.fsh\"" + fields + "}";
        // The same two files are served for any name, so the stitches built here differ only in
        // their fields.
        return Stitch.read(id, json, Map.of(
                "demo:v.vsh", "void stitch_vertex(inout StitchVertex v) { v.position.y += 1.0; }\n",
                "demo:f.fsh", "vec4 stitch_texel(StitchFragment f, vec4 texel) { stitch_set_depth(vec3(0.0)); return texel; }\n")::get);
    }

    @Test
    void skipsWhatTheProgramCannotServe() {
        Stitch depth = stitch("demo:depth", ", \"requires\": [\"fragment_depth\"]");
        Stitch main = stitch("demo:main", ", \"passes\": [\"main\"]");
        // The shadow shape can't give fragment_depth, so depth is skipped with that reason; main,
        // limited to the main pass, is left out without appearing in skipped.
        Weaver.Woven woven = Weaver.weave(VERTEX, FRAGMENT, new ProgramShape().shadow(), List.of(depth, main));
        assertEquals(Map.of("demo:depth", "this program can't give fragment_depth"), woven.skipped());
        assertEquals(List.of(), woven.applied());
        // With nothing applied, both sources come back unchanged.
        assertEquals(VERTEX, woven.vertex());
        assertEquals(FRAGMENT, woven.fragment());
    }

    @Test
    void weavesInOrderWithVaryingsAfterTheUsedLocations() {
        Stitch late = stitch("demo:late", ", \"order\": 5, \"varyings\": [{\"name\": \"glow\", \"type\": \"float\"}]");
        Stitch early = stitch("demo:early", ", \"order\": -1");
        // The shape maps the position input to Position and the albedo to texture calls on
        // Sampler0, and layouts(true) gives the added varyings explicit locations.
        ProgramShape shape = new ProgramShape().input("position", "Position").albedo("Sampler0", Set.of("texture")).layouts(true);
        Weaver.Woven woven = Weaver.weave(VERTEX, FRAGMENT, shape, List.of(late, early));
        // Stitches are applied by ascending order, -1 before 5, whatever order the list has.
        assertEquals(List.of("demo:early", "demo:late"), woven.applied());
        // The varying is renamed with the stitch's id, demo:late giving stitch_demo_late_glow, and
        // takes location 4, one past the 3 already in use, in both stages.
        assertTrue(woven.vertex().contains("layout(location = 4) out float stitch_demo_late_glow;"), woven.vertex());
        assertTrue(woven.fragment().contains("layout(location = 4) in float stitch_demo_late_glow;"));
        assertTrue(woven.vertex().indexOf("stitch_demo_early_stitch_vertex(v);") < woven.vertex().indexOf("stitch_demo_late_stitch_vertex(v);"));
        // Reads of Position in main are redirected to stitch_position.
        assertTrue(woven.vertex().contains("gl_Position = vec4(stitch_position, 1.0);"));
        // The albedo call is wrapped in stitch_texel_all, which also gets the coordinate argument,
        // uv * 2.0, as a vec2.
        assertTrue(woven.fragment().contains("colour = stitch_texel_all(texture(Sampler0, uv * 2.0), vec2(uv * 2.0));"));
    }

    @Test
    void writesTheFragmentDepthWhenAStitchUsesIt() {
        // fragmentDepth gives the body of a function from a position to a depth and a declaration
        // it needs; fragmentPosition passes the position on to the fragment stage.
        ProgramShape shape = new ProgramShape().fragmentPosition()
                .fragmentDepth("return (proj * vec4(p, 1.0)).z;", "uniform mat4 proj;");
        String fragment = Weaver.weave(VERTEX, FRAGMENT, shape,
                List.of(stitch("demo:deep", ", \"uses\": [\"fragment_depth\"]"))).fragment();
        assertTrue(fragment.contains("uniform mat4 proj;\n"));
        // The depth is computed from the position only when a stitch set it; otherwise
        // gl_FragCoord.z, the depth the fragment already had, is written.
        assertTrue(fragment.contains("gl_FragDepth = stitch_depth_set ? stitch_depth_of(stitch_depth_position) : gl_FragCoord.z;"));
        assertTrue(fragment.contains("in vec3 stitch_fragment_position;"));
    }

    @Test
    void refusesASourceWithoutMain() {
        // A source with no main function is refused before any stitch is applied.
        assertThrows(IllegalArgumentException.class, () -> Weaver.weave("#version 330\nvoid other() {}\n", FRAGMENT,
                new ProgramShape(), List.of(stitch("demo:a", ""))));
    }

    @Test
    void picksStitchesByTargetAndGathersWhatTheyRequire() {
        Stitch a = stitch("demo:a", ", \"requires\": [\"tangent\", \"orientation\"]");
        Stitch b = Stitch.read("demo:b", "{\"format\": 1, \"targets\": [\"glint\"], \"fragment\": \"demo:f.fsh\", \"requires\": [\"tangent\"]}",
                name -> "vec4 stitch_texel(StitchFragment f, vec4 texel) { return texel; }\n");
        // forTarget keeps only stitches that name the target; required merges the requires of all
        // stitches given, each name once, here in alphabetical order.
        assertEquals(List.of(b), Weaver.forTarget(List.of(a, b), "glint"));
        assertEquals(List.of("orientation", "tangent"), List.copyOf(Weaver.required(List.of(a, b))));
    }
}
