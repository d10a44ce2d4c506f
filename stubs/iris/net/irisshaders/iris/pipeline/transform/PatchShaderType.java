// Stand-in for Iris (not available here): the keys of the stages of a program Iris patches.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX, GEOMETRY, TESS_CONTROL, TESS_EVAL, FRAGMENT, COMPUTE
}
