// Stand-in for Fabric Loader's API (not available here): one loaded mod.
package net.fabricmc.loader.api;

public final class ModContainer {
    private final ModMetadata metadata;

    ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
