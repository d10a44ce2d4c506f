// Stand-in for OptiFine (not available here): the class whose presence says OptiFine is installed.
package net.optifine;

public final class Config {
    private Config() {}
}
