// Stand-in for Minecraft 26.3, official names (Minecraft is not available here): the game, as far as its resource manager.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final ResourceManager resources = new ResourceManager();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ResourceManager getResourceManager() {
        return resources;
    }
}
