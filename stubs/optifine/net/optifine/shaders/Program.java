// Stand-in for OptiFine (not available here): one program of the shader pack, by its name.
package net.optifine.shaders;

public final class Program {
    private final String name;

    public Program(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
