package io.github.talvodor.stitch.core;

/** A stitch definition is malformed. The message always starts with the stitch's id. */
public final class StitchException extends RuntimeException {
    private final String stitch;

    public StitchException(String stitch, String message) {
        // For example, "mod:glow: it has no targets".
        super(stitch + ": " + message);
        this.stitch = stitch;
    }

    public String stitch() {
        return stitch;
    }
}
