/*
 * Starts each pairing of a mod loader with a Minecraft mapping in a class loader of its own and
 * checks that the mod reads the demo pack's three stitches through it. Game puts the built mod
 * classes and the chosen loader and Minecraft directories ahead of the test class path. The test
 * constructs the mod, calls onInitializeClient for Fabric, then reads the private static stitches
 * supplier of the weaving class named in the row.
 */
package io.github.talvodor.stitch.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ReadersTest {
    /**
     * A game of its own: the mod, one loader's stand-in and one Minecraft's, before what the tests'
     * class path has; the libraries come from the tests' class path.
     */
    private static final class Game extends URLClassLoader {
        Game(String loader, String minecraft) throws IOException {
            // The order of the URLs is the search order: built mod classes, then the loader's
            // classes, then two directories for the chosen Minecraft.
            super(new URL[] {url("../target/classes"), url("../target/stubs/" + loader),
                    url("../target/stubs/minecraft-" + minecraft), url("../stubs/minecraft/" + minecraft)},
                    ReadersTest.class.getClassLoader());
        }

        private static URL url(String path) throws IOException {
            return Path.of(path).toAbsolutePath().normalize().toUri().toURL();
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Loading is child first, so classes on its own URLs are defined here and each Game
            // gets its own copies; only what it lacks, such as JUnit and the libraries, comes from
            // the parent. The lock keeps two threads from defining one class twice.
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type != null) return type;
                try {
                    return findClass(name);
                } catch (ClassNotFoundException elsewhere) {
                    return super.loadClass(name, resolve);
                }
            }
        }

        @Override
        public URL getResource(String name) {
            // Resources are also looked up in its own URLs first, so each game's files win over
            // copies on the test class path.
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    /**
     * Each row gives the loader directory, the Minecraft directory suffix and the weaving class
     * relative to the stitch package.
     */
    @ParameterizedTest
    @CsvSource({"fabric, intermediary118, iris.IrisWeaving", "fabric, intermediary119, iris.IrisWeaving",
            "fabric, official, iris.IrisWeaving", "fabric, official263, iris.IrisWeaving",
            "forge, srg118, optifine.OptiFineWeaving", "forge, srg119, optifine.OptiFineWeaving",
            "forge, official, optifine.OptiFineWeaving"})
    void eachStartReadsThePacksThroughTheReaderOfItsMinecraft(String loader, String minecraft, String weaving)
            throws Exception {
        String stitch = "io.github.talvodor.stitch.";
        try (Game game = new Game(loader, minecraft)) {
            Object mod = game.loadClass(stitch + loader + ".StitchMod").getConstructor().newInstance();
            // The Fabric mod is also started through its entrypoint; for Forge only the
            // constructor runs.
            if (loader.equals("fabric")) mod.getClass().getMethod("onInitializeClient").invoke(mod);
            Field source = game.loadClass(stitch + weaving).getDeclaredField("stitches");
            source.setAccessible(true);
            // The field holds a Supplier, and get() returns the definitions read, whose toString
            // is compared with the expected ids.
            List<?> read = ((Supplier<List<?>>) source.get(null)).get();
            // The outdated pack's definition is left out; the demo pack's are read.
            assertEquals(List.of("demo:quad", "demo:tint", "demo:wobble"), read.stream().map(Object::toString).toList());
        }
    }
}
