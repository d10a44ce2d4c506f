// Stand-in for Minecraft 1.20.1, Intermediary names (Minecraft is not available here): a listed resource, opened by its user.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class class_3298 {
    private final Path file;

    class_3298(Path file) {
        this.file = file;
    }

    public InputStream method_14482() throws IOException {
        return Files.newInputStream(file);
    }
}
