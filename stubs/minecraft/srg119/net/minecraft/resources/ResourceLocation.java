// Stand-in for Minecraft 1.20.1, SRG names (Minecraft is not available here): a resource location, "namespace:path".
package net.minecraft.resources;

public final class ResourceLocation {
    private final String location;

    public ResourceLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
