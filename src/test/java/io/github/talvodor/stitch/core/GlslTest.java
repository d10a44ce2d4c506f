/*
 * Checks the GLSL token helpers that weaving builds on. Glsl.tokens splits source into a token
 * list, the other helpers query that list or rename inside it, and Glsl.join turns it back into
 * text. Each test feeds a small snippet and asserts on declared names, statement counts, the span
 * of main, calls on one sampler, uniform declarations or the highest layout location.
 */
package io.github.talvodor.stitch.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GlslTest {
    @Test
    void renamesReferencesButNotTheFieldsOfAStruct() {
        List<Glsl.Token> tokens = Glsl.tokens("corner = v.corner;\n#if defined(corner)\n");
        Glsl.rename(tokens, Map.of("corner", "stitch_demo_quad_corner"));
        // Both the bare identifier and the name inside defined(...) are renamed, but corner after
        // the dot is not, since a struct's field is a different name from the global one.
        assertEquals("stitch_demo_quad_corner = v.corner;\n#if defined(stitch_demo_quad_corner)\n", Glsl.join(tokens));
    }

    @Test
    void findsWhatTopLevelDeclarationsDeclare() {
        List<Glsl.Token> tokens = Glsl.tokens("""
                #define LEVEL 2
                #define twice(x) (x * 2.0)
                struct Light { vec3 colour; };
                float shade(float x);
                vec3 lit(vec3 p) { float inner = 1.0; return p; }
                float a = shade(1.0), b;
                uniform float weights[3];
                const int COUNT = 2;
                """);
        // Every kind of top-level declaration adds its names: macros with and without parameters,
        // the struct Light, the prototype shade, the function lit but not its local inner, both a
        // and b of one comma list, weights without its size, and the const COUNT.
        assertEquals(Set.of("LEVEL", "twice", "Light", "shade", "lit", "a", "b", "weights", "COUNT"), Glsl.declared(tokens));
    }

    @Test
    void qualifiersAndPrecisionDeclareNoNames() {
        List<Glsl.Token> tokens = Glsl.tokens("""
                precision highp float;
                layout(location = 1) out vec2 shifted;
                layout(std140) uniform Block { float x; } data;
                """);
        Set<String> declared = Glsl.declared(tokens);
        // The precision statement and the layout qualifiers add no names; only the variable after
        // them, shifted, is declared.
        assertTrue(declared.contains("shifted"), declared.toString());
        assertFalse(declared.contains("float") || declared.contains("layout"), declared.toString());
        // The block runs to the ';' after its instance name, as it does without a layout.
        assertEquals(3, Glsl.statements(tokens).size());
    }

    @Test
    void findsMainAndTheTextureCalls() {
        List<Glsl.Token> tokens = Glsl.tokens("""
                void mainly() {}
                void main() {
                    vec4 a = texture(gtexture, uv) + texture2D(gtexture, uv * 2.0);
                    vec4 b = texture(lightmap, uv) + texture(gtexture);
                }
                """);
        // The two ints are the indices of the opening and the closing brace of main's body;
        // mainly, whose name only starts with main, is not taken for it.
        int[] main = Glsl.main(tokens);
        assertTrue(Glsl.join(tokens.subList(main[0], main[1] + 1)).startsWith("{\n    vec4 a"));
        // Only calls to the named functions whose first argument is gtexture count, so
        // texture(lightmap, uv) and the one-argument texture(gtexture) are left out, giving two;
        // each Call records the index of the name token and of the comma after the sampler.
        List<Glsl.Call> calls = Glsl.calls(tokens, Set.of("texture", "texture2D"), "gtexture");
        assertEquals(2, calls.size());
        assertEquals("texture2D", tokens.get(calls.get(1).name()).text());
        assertEquals(",", tokens.get(calls.get(1).comma()).text());
        // With no main, null comes back instead of an array.
        assertEquals(null, Glsl.main(Glsl.tokens("void mainly() {}\n")));
    }

    @Test
    void findsUniformsAndTheHighestInOrOutLocation() {
        List<Glsl.Token> tokens = Glsl.tokens("""
                uniform sampler2D gtexture;
                sampler2D other;
                layout(location = 2) out vec4 colour;
                layout(location = 1) in vec2 uv;
                layout(location = 7) uniform float scale;
                """);
        assertTrue(Glsl.declaresUniform(tokens, "gtexture"));
        // The uniform qualifier is required; a bare sampler2D declaration doesn't count as a
        // uniform.
        assertFalse(Glsl.declaresUniform(tokens, "other"));
        // Only in and out declarations count, so the uniform at location 7 is ignored and 2 wins
        // over 1; with no layout at all the answer is -1.
        assertEquals(2, Glsl.highestLocation(tokens));
        assertEquals(-1, Glsl.highestLocation(Glsl.tokens("in vec2 uv;\n")));
    }
}
