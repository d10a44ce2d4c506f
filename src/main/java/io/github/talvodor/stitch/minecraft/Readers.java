package io.github.talvodor.stitch.minecraft;

import io.github.talvodor.stitch.core.Stitch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

/**
 * Finds the resource pack reader for a Minecraft variant. Every reader hands back the same core
 * objects, so the core never knows which Minecraft it stands in.
 */
public final class Readers {

    private Readers() {}

    /**
     * @param variant the name of the sub-package that holds the variant's {@code Stitches} reader
     * @return a supplier of the Stitches in the resource pack
     */
    public static Supplier<List<Stitch>> of(String variant) {
        Method read;
        try {
            // The class is looked up once, when the supplier is built, so an unknown variant fails
            // here and not on each read. The variant's read must be a public static method with no
            // parameters.
            read = Class.forName(Readers.class.getPackageName() + "." + variant + ".Stitches").getMethod("read");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Stitch has no resource pack reader " + variant, e);
        }
        return () -> {
            try {
                return (List<Stitch>) read.invoke(null);
            } catch (InvocationTargetException e) {
                // The reader's own unchecked exceptions and errors pass through unwrapped; only
                // checked causes are wrapped.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
