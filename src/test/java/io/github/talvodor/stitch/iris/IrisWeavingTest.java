/*
 * Runs the example's Fabric game. start() calls the client entrypoints before any test, and the
 * tests then hand programs from iris/ to TransformPatcher.patchVanilla and check that the demo
 * pack's stitches were woven in. Further tests compare the older TransformPatcher's output with
 * the current one, check the files dumped before and after weaving, and check which targets
 * IrisWeaving finds for each program name.
 */
package io.github.talvodor.stitch.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Fabric game of the example (the tests run in example/), on Minecraft 26.1 with Iris. */
class IrisWeavingTest {
    /**
     * The entrypoints run once for the whole class, before the first test.
     */
    @BeforeAll
    static void start() {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    private static String read(String file) throws IOException {
        // The path is relative to the working directory, which the class comment places in
        // example/.
        return Files.readString(Path.of("iris", file));
    }

    private static Map<PatchShaderType, String> patch(String name) throws IOException {
        return TransformPatcher.patchVanilla(name, read(name + ".vsh"), read(name + ".fsh"));
    }

    @Test
    void weavesThePacksStitchesIntoAnEntitiesProgram() throws IOException {
        Map<PatchShaderType, String> program = patch("entities_solid");
        String vertex = program.get(PatchShaderType.VERTEX);
        // stitch_run() comes right before the position line, and the position is then read from
        // stitch_position.
        assertTrue(vertex.contains("    stitch_run();\n    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(stitch_position, 1.0);"), vertex);
        // Quad runs before wobble, each getting the shared vertex v.
        assertTrue(vertex.contains("    stitch_demo_quad_stitch_vertex(v);\n    stitch_demo_wobble_stitch_vertex(v);\n"));
        // The game_time uniform becomes a macro over Iris's frameTimeCounter.
        assertTrue(vertex.contains("#define stitch_game_time (fract(frameTimeCounter / 1200.0))"));
        // Minecraft 26.1 is after 1.20.5, so the orientation comes from model space.
        assertTrue(vertex.contains("#define STITCH_HAS_POSITION_MODEL_SPACE"));
        // In the fragment the texture call is wrapped and the result is still multiplied by the
        // vertex colour.
        assertTrue(program.get(PatchShaderType.FRAGMENT)
                .contains("stitch_texel_all(texture(gtexture, texCoord0), vec2(texCoord0)) * vertexColor"));
    }

    @Test
    void olderIrisGetsTheSameProgram() throws IOException {
        Map<PatchShaderType, String> legacy = net.coderbot.iris.pipeline.transform.TransformPatcher
                .patchVanilla("entities_solid", read("entities_solid.vsh"), read("entities_solid.fsh"));
        assertTrue(legacy.get(PatchShaderType.VERTEX).contains("    stitch_run();\n"));
        // The older TransformPatcher's output must equal the current one's, stage for stage.
        assertEquals(patch("entities_solid"), legacy);
    }

    @Test
    void dumpsTheProgramBeforeAndAfterWeaving() throws IOException {
        Path before = Path.of("stitch-dump", "hand_solid.iris.fragment");
        Path after = Path.of("stitch-dump", "hand_solid.stitched.fragment");
        // Dumps left by earlier runs are deleted so the assertions see only files written by this
        // patch.
        Files.deleteIfExists(before);
        Files.deleteIfExists(after);
        patch("hand_solid");
        // The .iris file holds the fragment as it was given, and the .stitched one the fragment
        // after weaving.
        assertEquals(read("hand_solid.fsh"), Files.readString(before));
        assertTrue(Files.readString(after).contains("stitch_demo_tint_stitch_texel(f, texel)"));
    }

    @Test
    void leavesProgramsWithoutATargetAsIrisBuiltThem() {
        // terrain_solid has no target, so the source comes back exactly as given.
        Map<PatchShaderType, String> program = TransformPatcher.patchVanilla("terrain_solid", "void main() {}\n", "void main() {}\n");
        assertEquals("void main() {}\n", program.get(PatchShaderType.VERTEX));
        // Program names map to targets: shadow entity programs to armor and entity, hand_water to
        // item_world, hand_text to text_world, glint to glint, and terrain to none.
        assertEquals(Set.of("armor", "entity"), IrisWeaving.targets("shadow_entities_cutout"));
        assertEquals(Set.of("item_world"), IrisWeaving.targets("hand_water"));
        assertEquals(Set.of("text_world"), IrisWeaving.targets("hand_text"));
        assertEquals(Set.of("glint"), IrisWeaving.targets("glint"));
        assertEquals(Set.of(), IrisWeaving.targets("terrain_solid"));
    }

    @Test
    void theMainShadowProgramIsAShadowPass() {
        // The program named just shadow still has the shadow_pass capability.
        assertTrue(IrisShape.of("shadow", "void main() {}\n", "void main() {}\n").capabilities().contains("shadow_pass"));
    }
}
