// Stand-in for OptiFine's Shaders (OptiFine is not available here). It creates a program's stage as
// OptiFine does, with the handlers that mixins add called where Mixin would weave them in: the HEAD
// of createVertShader or createFragShader, shaderSource with the stage's source, then the RETURN.
// What it hands back is the source that would go to the driver; no shader is compiled.
package net.optifine.shaders;

import mixinhost.MixinHost;

public final class Shaders {
    private static final String SHADERS = Shaders.class.getName();

    private Shaders() {}

    public static String createVertShader(Program program, String source) {
        return create("createVertShader", program, source);
    }

    public static String createFragShader(Program program, String source) {
        return create("createFragShader", program, source);
    }

    private static String create(String method, Program program, String source) {
        MixinHost.head(SHADERS, method, program, source);
        String compiled = shaderSource(source);
        return (String) MixinHost.ret(SHADERS, method, compiled, program, source);
    }

    private static String shaderSource(String source) {
        return (String) MixinHost.head(SHADERS, "shaderSource", source)[0];
    }
}
