// Stand-in for Minecraft 26.3, official names (Minecraft is not available here): a resource location, "namespace:path".
package net.minecraft.resources;

/**
 * Unlike Minecraft's, this class has no equals or hashCode, so two identifiers match only if they
 * are the same object.
 */
public final class Identifier {
    private final String location;

    public Identifier(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
