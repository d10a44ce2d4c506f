/*
 * Checks Stitch.read, which takes an id, the JSON text of a definition and a function that looks a
 * file up by name. It either returns a Stitch whose accessors hold the parsed fields and the
 * files' contents, or throws a StitchException whose message, as the JSON case shows, begins with
 * the id. FILES serves as that lookup through Map.get, so any name it lacks reads as a missing
 * file. One test reads every field, one the defaults, and the rest check each refusal by its
 * message.
 */
package io.github.talvodor.stitch.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class StitchTest {
    /**
     * big.vsh is two slashes plus MAX_SOURCE - 1 characters, one over the limit; version.vsh puts
     * spaces before #version, which is still found.
     */
    private static final Map<String, String> FILES = Map.of(
            "demo:stitches/a.vsh", "void stitch_vertex(inout StitchVertex v) {}\n",
            "demo:stitches/a.fsh", "vec4 stitch_texel(StitchFragment f, vec4 t) { return t; }\n",
            "demo:stitches/version.vsh", "  #version 150\nvoid stitch_vertex(inout StitchVertex v) {}\n",
            "demo:stitches/include.fsh", "#include \"/lib.glsl\"\n",
            "demo:stitches/big.vsh", "//" + "x".repeat(Stitch.MAX_SOURCE - 1));

    private static Stitch read(String json) {
        // Every definition in these tests is read under the id demo:a.
        return Stitch.read("demo:a", json, FILES::get);
    }

    /** The message a definition is refused with; {@code fields} go after a valid format and target. */
    private static String refused(String fields) {
        String json = "{\"format\": 1, \"targets\": [\"entity\"], " + fields + "}";
        return assertThrows(StitchException.class, () -> read(json)).getMessage();
    }

    @Test
    void readsADefinitionWithItsFiles() {
        Stitch stitch = read("""
                {"format": 1, "targets": ["entity", "armor"], "vertex": "demo:stitches/a.vsh",
                 "fragment": "demo:stitches/a.fsh", "varyings": [{"name": "glow", "type": "float"},
                 {"name": "side", "type": "ivec2", "flat": true}], "uniforms": ["game_time"],
                 "requires": ["vertex_corner"], "uses": ["tangent"], "passes": ["shadow"], "order": 3}""");
        assertEquals(List.of("entity", "armor"), stitch.targets());
        // vertex() and fragment() hold the files' text, not the names the definition gives.
        assertEquals(FILES.get("demo:stitches/a.vsh"), stitch.vertex());
        assertEquals(FILES.get("demo:stitches/a.fsh"), stitch.fragment());
        // Varyings keep their order and are not flat unless flat is true; the other string arrays
        // come back as sets.
        assertEquals(List.of(new Stitch.Varying("glow", "float", false), new Stitch.Varying("side", "ivec2", true)),
                stitch.varyings());
        assertEquals(Set.of("game_time"), stitch.uniforms());
        assertEquals(Set.of("vertex_corner"), stitch.requires());
        assertEquals(Set.of("tangent"), stitch.uses());
        assertEquals(Set.of("shadow"), stitch.passes());
        assertEquals(3, stitch.order());
    }

    @Test
    void fillsTheDefaults() {
        // With only a fragment file: vertex is null, varyings empty, passes both main and shadow,
        // and order 0.
        Stitch stitch = read("{\"format\": 1, \"targets\": [\"glint\"], \"fragment\": \"demo:stitches/a.fsh\"}");
        assertNull(stitch.vertex());
        assertEquals(List.of(), stitch.varyings());
        assertEquals(Set.of("main", "shadow"), stitch.passes());
        assertEquals(0, stitch.order());
    }

    @Test
    void refusesTextThatIsNotJson() {
        // Text cut off mid-object fails to parse, and the message is the id, a colon and the
        // parser's complaint.
        String message = assertThrows(StitchException.class, () -> read("{\"format\": 1,")).getMessage();
        assertTrue(message.startsWith("demo:a: the definition isn't JSON"), message);
        // Valid JSON that isn't an object is refused as well.
        assertTrue(assertThrows(StitchException.class, () -> read("[1]")).getMessage().contains("isn't a JSON object"));
    }

    @Test
    void refusesWhatTheFormatDoesNotAllow() {
        // The id is checked before the fields: an upper-case namespace or path is refused even
        // though the object is empty.
        assertTrue(assertThrows(StitchException.class, () -> Stitch.read("Demo:A", "{}", FILES::get))
                .getMessage().contains("isn't a valid id"));
        // Gson reads every number as a Double, so format 2 appears as 2.0 in the message.
        assertTrue(assertThrows(StitchException.class, () -> read("{\"format\": 2, \"targets\": [\"entity\"]}"))
                .getMessage().contains("format 2.0 isn't one this reader knows"));
        assertTrue(assertThrows(StitchException.class, () -> read("{\"format\": 1, \"targets\": []}"))
                .getMessage().contains("it has no targets"));
        // sky isn't one of the accepted targets, and the message names the offending entry.
        assertTrue(assertThrows(StitchException.class, () -> read("{\"format\": 1, \"targets\": [\"sky\"]}"))
                .getMessage().contains("targets has sky"));
        // A definition with neither file is refused even when every other field is valid.
        assertTrue(refused("\"order\": 1").contains("neither a vertex nor a fragment file"));
        assertTrue(refused("\"vertex\": \"demo:stitches/none.vsh\"").contains("demo:stitches/none.vsh doesn't exist"));
        // A file containing #version or #include is refused, even though the lookup serves it.
        assertTrue(refused("\"vertex\": \"demo:stitches/version.vsh\"").contains("has #version"));
        assertTrue(refused("\"fragment\": \"demo:stitches/include.fsh\"").contains("has #include"));
        assertTrue(refused("\"vertex\": \"demo:stitches/big.vsh\"").contains("is over 64 KiB"));
        String vertex = "\"vertex\": \"demo:stitches/a.vsh\", ";
        // Varying names must be unique within one definition; the second a is refused even with a
        // different type.
        assertTrue(refused(vertex + "\"varyings\": [{\"name\": \"a\", \"type\": \"float\"}, {\"name\": \"a\", \"type\": \"vec2\"}]")
                .contains("varying a isn't a valid or unique name"));
        // mat4 isn't an allowed varying type, and an int varying must be marked flat, as GLSL does
        // not interpolate integers.
        assertTrue(refused(vertex + "\"varyings\": [{\"name\": \"a\", \"type\": \"mat4\"}]").contains("has type mat4"));
        assertTrue(refused(vertex + "\"varyings\": [{\"name\": \"a\", \"type\": \"int\"}]").contains("so it must be flat"));
        // Five float varyings exceed the limit of four.
        assertTrue(refused(vertex + "\"varyings\": [" + "{\"name\": \"a\", \"type\": \"float\"}, {\"name\": \"b\", \"type\": \"float\"}, "
                + "{\"name\": \"c\", \"type\": \"float\"}, {\"name\": \"d\", \"type\": \"float\"}, {\"name\": \"e\", \"type\": \"float\"}]")
                .contains("it has 5 varyings, more than 4"));
        // Unknown uniform and uses names are refused, and so is an order given as a string.
        assertTrue(refused(vertex + "\"uniforms\": [\"sun_angle\"]").contains("uniforms has sun_angle"));
        assertTrue(refused(vertex + "\"uses\": [\"lightning\"]").contains("uses has lightning"));
        assertTrue(refused(vertex + "\"order\": \"first\"").contains("order isn't a number"));
    }
}
