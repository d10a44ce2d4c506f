package io.github.talvodor.stitch.forge;

/**
 * The mod version, as logged at startup.
 */
final class Build {
    /**
     * Set by hand; the Forge side logs this constant rather than reading mod metadata.
     */
    static final String VERSION = "0.2.0";

    private Build() {}
}
