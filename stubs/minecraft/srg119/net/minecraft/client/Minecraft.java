// Stand-in for Minecraft 1.20.1, SRG names (Minecraft is not available here): the game, as far as its resource manager.
package net.minecraft.client;

import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    private final ResourceManager resources = new ResourceManager();

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public ResourceManager m_91098_() {
        return resources;
    }
}
