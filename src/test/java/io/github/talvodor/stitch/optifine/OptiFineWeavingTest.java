/*
 * Runs the example's Forge game. start() opens the window, so a GL context is current, and
 * constructs the mods; the tests then create shaders through OptiFine's Shaders and check that the
 * demo stitches were woven in and that programs without a target are left alone.
 */
package io.github.talvodor.stitch.optifine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.ModLoader;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Forge game of the example (the tests run in example/), with OptiFine and a GL context. */
class OptiFineWeavingTest {
    /**
     * The mods ModLoader constructed, kept from start() for the tests.
     */
    private static List<Object> mods;

    @BeforeAll
    static void start() throws Exception {
        Window.open();
        mods = ModLoader.construct();
    }

    @Test
    void weavesThePacksStitchesIntoAnEntitiesProgram() throws Exception {
        // Only the stitch mod is constructed.
        assertEquals(List.of(io.github.talvodor.stitch.forge.StitchMod.class), mods.stream().map(Object::getClass).toList());
        Program program = new Program("gbuffers_entities");
        String vertex = Shaders.createVertShader(program, Files.readString(Path.of("optifine", "gbuffers_entities.vsh")));
        String fragment = Shaders.createFragShader(program, Files.readString(Path.of("optifine", "gbuffers_entities.fsh")));
        // stitch_run() comes right before the position line, and the position is then read from
        // stitch_position.
        assertTrue(vertex.contains("    stitch_run();\n    gl_Position = projectionMatrix * modelViewMatrix * vec4(stitch_position, 1.0);"), vertex);
        assertTrue(vertex.contains("\nout vec2 lmcoord;\n"));
        // No conditional directive remains in either stage after weaving.
        assertFalse(vertex.contains("#if") || fragment.contains("#if"));
        assertTrue(fragment.contains("color = stitch_texel_all(texture(gtexture, texcoord), vec2(texcoord)) * glcolor;"), fragment);
        // The quad stitch's int varying is flat and renamed with its id.
        assertTrue(fragment.contains("flat in int stitch_demo_quad_corner;"));
    }

    @Test
    void leavesProgramsWithoutATargetAsTheyAre() {
        String source = "#version 330\nvoid main() {}\n";
        // gbuffers_terrain has no target, so the source comes back as given.
        assertEquals(source, Shaders.createVertShader(new Program("gbuffers_terrain"), source));
        // Shadow and glowing-entity programs both map to armor and entity.
        assertEquals(Set.of("armor", "entity"), OptiFineWeaving.targets("shadow"));
        assertEquals(Set.of("armor", "entity"), OptiFineWeaving.targets("gbuffers_entities_glowing"));
        assertEquals(Set.of("item_world"), OptiFineWeaving.targets("gbuffers_hand_water"));
        assertEquals(Set.of("glint"), OptiFineWeaving.targets("gbuffers_armor_glint"));
    }
}
