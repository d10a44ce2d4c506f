// Stand-in for Minecraft 1.18.2, Intermediary names (Minecraft is not available here): a resource location, "namespace:path".
package net.minecraft;

public final class class_2960 {
    private final String location;

    public class_2960(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
