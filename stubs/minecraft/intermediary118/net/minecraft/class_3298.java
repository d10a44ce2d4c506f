// Stand-in for Minecraft 1.18.2, Intermediary names (Minecraft is not available here): a resource, opened when it is got and closed by its user.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class class_3298 implements Closeable {
    private final InputStream in;

    class_3298(Path file) throws IOException {
        in = Files.newInputStream(file);
    }

    public InputStream method_14482() {
        return in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
