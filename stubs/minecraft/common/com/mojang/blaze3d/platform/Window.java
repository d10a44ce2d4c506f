// Stand-in for Minecraft's window (Minecraft is not available here): a hidden GLFW window whose GL
// context is made current on the calling thread, as the game's render thread has one.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private Window() {}

    public static void open() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW can't start: is there a display?");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(64, 64, "Minecraft", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW can't open a window with a GL context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }
}
