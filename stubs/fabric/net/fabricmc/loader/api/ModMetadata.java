// Stand-in for Fabric Loader's API (not available here): what a mod's fabric.mod.json says of it.
package net.fabricmc.loader.api;

public final class ModMetadata {
    private final Version version;

    ModMetadata(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
