// Stand-in for Iris's TransformPatcher (Iris is not available here). patchVanilla hands back the
// program's stages as Iris gives them, keyed by PatchShaderType, with the handlers that mixins add
// to it called where Mixin would weave them in. Iris's own transformation is not rebuilt.
package net.irisshaders.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

import mixinhost.MixinHost;

public final class TransformPatcher {
    private TransformPatcher() {}

    public static Map<PatchShaderType, String> patchVanilla(String name, String vertex, String fragment) {
        return patch(TransformPatcher.class.getName(), name, vertex, fragment);
    }

    /** The patchVanilla of the Iris whose TransformPatcher is {@code target}. */
    @SuppressWarnings("unchecked")
    public static Map<PatchShaderType, String> patch(String target, String name, String vertex, String fragment) {
        Object[] args = MixinHost.head(target, "patchVanilla", name, vertex, fragment);
        Map<PatchShaderType, String> program = new EnumMap<>(PatchShaderType.class);
        program.put(PatchShaderType.VERTEX, (String) args[1]);
        program.put(PatchShaderType.FRAGMENT, (String) args[2]);
        return (Map<PatchShaderType, String>) MixinHost.ret(target, "patchVanilla", program, args);
    }
}
