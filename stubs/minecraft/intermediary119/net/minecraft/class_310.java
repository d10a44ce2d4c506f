// Stand-in for Minecraft 1.20.1, Intermediary names (Minecraft is not available here): the game, as far as its resource manager.
package net.minecraft;

public final class class_310 {
    private static final class_310 INSTANCE = new class_310();

    private final class_3300 resources = new class_3300();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_3300 method_1478() {
        return resources;
    }
}
