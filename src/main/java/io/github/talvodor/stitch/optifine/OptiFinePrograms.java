/*
 * Gets a program object's name by calling its public no-argument getName method reflectively,
 * returning null when the call fails or gives back a non-String.
 */
package io.github.talvodor.stitch.optifine;

import java.lang.reflect.Method;

/**
 * Reads shader program names via reflection.
 */
public final class OptiFinePrograms {
    private OptiFinePrograms() {
    }

    /**
     * Looked up on the first program's class and reused for every later call.
     */
    private static volatile Method getName;

    public static String name(Object program) {
        try {
            Method m = getName;
            if (m == null) {
                getName = m = program.getClass().getMethod("getName");
            }
            return (String) m.invoke(program);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }
}
