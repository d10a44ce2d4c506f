// Stand-in for Minecraft 1.18.2, SRG names (Minecraft is not available here): a resource, opened when it is got and closed by its user.
package net.minecraft.server.packs.resources;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Resource implements Closeable {
    private final InputStream in;

    Resource(Path file) throws IOException {
        in = Files.newInputStream(file);
    }

    public InputStream m_6679_() {
        return in;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
