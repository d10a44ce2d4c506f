// Stand-in for Fabric Loader's API (not available here): a version string that can't be read.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
