/*
 * Checks Preprocessor.resolve, which evaluates #if, #ifdef, #ifndef, #elif and #else against the
 * source's own #defines, its #version line and a set of driver extensions. The result has exactly
 * as many lines as the input: lines of branches not taken, and the conditional directives
 * themselves, become empty, while taken lines stay where they were. Comments are dropped and
 * unbalanced conditionals are refused.
 */
package io.github.talvodor.stitch.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PreprocessorTest {
    @Test
    void keepsTheTakenBranchesOnTheirLines() {
        String source = """
                #version 330 compatibility
                #define LEVEL 2
                #define NEXT LEVEL + 1
                #if NEXT == 3 && defined(LEVEL) && !defined UNSET
                in_if; /* a comment
                over two lines */ after_comment;
                #elif 1
                in_elif;
                #else
                in_else;
                #endif
                #if LEVEL > 5
                no;
                #elif __VERSION__ >= 330 && GL_compatibility_profile && !GL_core_profile
                version_and_profile;
                #else
                no;
                #endif
                #ifndef LEVEL
                no;
                #else
                continued \\
                line; // a comment
                #endif
                """;
        String out = Preprocessor.resolve(source, Set.of());
        // The limit of -1 keeps trailing empty strings, so the comparison counts every line, the
        // last empty one included.
        assertEquals(source.split("\n", -1).length, out.split("\n", -1).length);
        String[] lines = out.split("\n", -1);
        // A #define line is kept as written, while the #if line after it becomes empty.
        assertEquals("#define NEXT LEVEL + 1", lines[2]);
        assertEquals("", lines[3]);
        // A block comment spanning two lines becomes a single space where it starts, and its line
        // break is kept so after_comment stays on its own line.
        assertEquals("in_if;  ", lines[4]);
        assertEquals(" after_comment;", lines[5]);
        assertEquals("", lines[7]);
        // __VERSION__ and the profile macros come from the #version line: 330 compatibility makes
        // __VERSION__ 330, GL_compatibility_profile true and GL_core_profile false.
        assertEquals("version_and_profile;", lines[14]);
        // The continued line is joined onto this one, and the line it came from is left empty so
        // the count still matches.
        assertEquals("continued  line; ", lines[21]);
        assertEquals("", lines[22]);
        assertTrue(!out.contains("no;") && !out.contains("in_else"));
    }

    @Test
    void answersExtensionsFromTheDriversSet() {
        String source = "#ifdef GL_ARB_a\na;\n#endif\n#if GL_ARB_b || defined(GL_ES)\nb;\n#endif\n";
        // An extension counts as defined only when it is in the given set, and GL_ES isn't defined
        // here, so a set with just GL_ARB_b keeps only the second block.
        assertEquals("\na;\n\n\n\n\n", Preprocessor.resolve(source, Set.of("GL_ARB_a")));
        assertEquals("\n\n\n\nb;\n\n", Preprocessor.resolve(source, Set.of("GL_ARB_b")));
        // A null set means the extensions are unknown: a test on one is refused, while GL_ES is
        // still answered as undefined.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Preprocessor.resolve(source, null))
                .getMessage().contains("can't tell whether the driver has GL_ARB_a"));
        assertEquals("\n\n\n", Preprocessor.resolve("#ifdef GL_ES\nes;\n#endif\n", null));
    }

    @Test
    void refusesUnbalancedConditionals() {
        // An #if still open at the end, or an #else with no #if, is an IllegalArgumentException
        // whose message names the line.
        assertThrows(IllegalArgumentException.class, () -> Preprocessor.resolve("#if 1\na;\n", Set.of()));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> Preprocessor.resolve("a;\n#else\n", Set.of()))
                .getMessage().contains("#else without an #if, line 2"));
    }
}
