package io.github.talvodor.stitch.forge;

import io.github.talvodor.stitch.minecraft.Readers;
import io.github.talvodor.stitch.optifine.OptiFineShape;
import io.github.talvodor.stitch.optifine.OptiFineWeaving;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraftforge.fml.common.Mod;

/**
 * Boots Stitch on Forge: tells the OptiFine side how to read the running Minecraft and where its
 * stitches come from.
 */
@Mod("stitch")
public final class StitchMod {
    public StitchMod() {
        // Decided once, because it picks both the orientation mode and the naming set.
        boolean official = official();

        // Without official names the orientation is taken from the view matrix.
        OptiFineShape.viewSpace(!official);

        // The srg split is only consulted when official names are absent.
        OptiFineWeaving.stitches(Readers.of(
                official ? "official" : listsToMap() ? "srg119" : "srg118"));

        OptiFineWeaving.LOG.info("Stitch {}: {}", Build.VERSION,
                present("net.optifine.Config")
                        ? "weaving stitches into OptiFine's shader pack programs"
                        : "OptiFine isn't installed, so there is nothing to weave into");
    }

    /** Whether the game runs with official names, told by Minecraft declaring {@code getInstance}. */
    private static boolean official() {
        // Declared methods only, so inherited methods can't make the test pass.
        return Arrays.stream(load("net.minecraft.client.Minecraft").getDeclaredMethods())
                .anyMatch(method -> method.getName().equals("getInstance"));
    }

    /**
     * Whether ResourceManager has a method taking a String and a Predicate that returns a Map, which
     * selects the {@code srg119} names over {@code srg118}.
     */
    private static boolean listsToMap() {
        // getMethods includes public inherited methods. Parameters must be exactly (String,
        // Predicate), and the return type only needs to be a Map or a subtype of one.
        for (Method method : load("net.minecraft.server.packs.resources.ResourceManager").getMethods()) {
            if (Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class, Predicate.class})
                    && Map.class.isAssignableFrom(method.getReturnType())) {
                return true;
            }
        }
        return false;
    }

    private static Class<?> load(String name) {
        try {
            // initialize is false, so the class is inspected without running its static
            // initialisers.
            return Class.forName(name, false, StitchMod.class.getClassLoader());
        } catch (ClassNotFoundException error) {
            // A missing Minecraft class makes the mod constructor fail.
            throw new IllegalStateException(error);
        }
    }

    private static boolean present(String name) {
        try {
            Class.forName(name, false, StitchMod.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }
}
