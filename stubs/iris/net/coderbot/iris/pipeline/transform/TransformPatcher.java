// Stand-in for the TransformPatcher of older Iris, in its net.coderbot package (not available here).
package net.coderbot.iris.pipeline.transform;

import java.util.Map;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public final class TransformPatcher {
    private TransformPatcher() {}

    public static Map<PatchShaderType, String> patchVanilla(String name, String vertex, String fragment) {
        return net.irisshaders.iris.pipeline.transform.TransformPatcher.patch(
                TransformPatcher.class.getName(), name, vertex, fragment);
    }
}
