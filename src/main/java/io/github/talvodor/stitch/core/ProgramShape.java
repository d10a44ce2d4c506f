package io.github.talvodor.stitch.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The shape of a core shader program, as far as the merge cares: where its inputs come from, which
 * sampler and texture functions read its albedo, the uniforms it needs and the GLSL pieces it brings.
 *
 * <p>Setting a field records the capability it needs in {@link #capabilities()}.
 */
public final class ProgramShape {
    /** The program's input fields, to the names or expressions that supply them. */
    final Map<String, String> inputs = new LinkedHashMap<>();

    /**
     * These defaults apply when albedo is never called, and they record no capability.
     */
    String sampler = "Sampler0";
    Set<String> textureFunctions = Set.of("texture");

    String corner = null;
    String up = null;
    String handedness = null;
    /** The GLSL condition under which the program is in the screen; never, by default. */
    String inScreen = "false";

    final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    boolean shadow = false;

    boolean layouts = false;

    String vertexHeader = null;
    String preamble = "";

    /** The program's own quad-corner inputs, for formats whose corners are derived rather than read. */
    String quadPosition = null;
    String quadUv = null;
    String quadId = null;
    String quadExtensions = "";

    String tangent = null;
    String tangentDeclaration = null;
    String vertexIndex = null;
    String depth = null;
    String depthDeclaration = null;

    /**
     * The set only grows. Setters add to it and nothing removes from it, so calling a setter twice
     * records its capability once.
     */
    final HashSet<String> capabilities = new HashSet<>();

    /** The program reads an input field, supplied by {@code name}. */
    public ProgramShape input(String field, String name) {
        // Putting a field again replaces its supplier but keeps its first position in the order.
        inputs.put(field, name);
        return this;
    }

    public ProgramShape albedo(String sampler, Set<String> functions) {
        this.sampler = sampler;
        // The caller's set itself is kept, not a copy of it.
        this.textureFunctions = functions;
        capabilities.add("texture_size");
        return this;
    }

    public ProgramShape corner(String expression) {
        corner = expression;
        capabilities.add("vertex_corner");
        return this;
    }

    public ProgramShape orientation(String up, String handedness) {
        this.up = up;
        this.handedness = handedness;
        capabilities.add("orientation");
        return this;
    }

    public ProgramShape inScreen(String expression) {
        inScreen = expression;
        return this;
    }

    public ProgramShape uniform(String name, String expression, String reads, String declaration) {
        // As with input, a repeated name replaces the uniform in its original position.
        uniforms.put(name, new Uniform(expression, reads, declaration));
        return this;
    }

    /** A uniform the program needs: the expression that supplies it, what it reads, and its declaration. */
    record Uniform(String expression, String reads, String declaration) {}

    public ProgramShape modelSpace() {
        capabilities.add("position_model_space");
        return this;
    }

    public ProgramShape shadow() {
        shadow = true;
        capabilities.add("shadow_pass");
        return this;
    }

    /**
     * Like inScreen, vertexHeader, preamble, input and uniform, this records no capability.
     */
    public ProgramShape layouts(boolean layouts) {
        this.layouts = layouts;
        return this;
    }

    public ProgramShape vertexHeader(String header) {
        this.vertexHeader = header;
        return this;
    }

    public ProgramShape preamble(String glsl) {
        this.preamble = glsl;
        return this;
    }

    public ProgramShape quadCorners(String position, String uv, String id, String extensions) {
        this.quadPosition = position;
        this.quadUv = uv;
        this.quadId = id;
        this.quadExtensions = extensions;
        capabilities.add("quad_corners");
        return this;
    }

    /** The tangent the program returns, and the declaration it needs. */
    public ProgramShape tangent(String expression, String declaration) {
        this.tangent = expression;
        this.tangentDeclaration = declaration;
        capabilities.add("tangent");
        return this;
    }

    public ProgramShape vertexIndex(String expression) {
        this.vertexIndex = expression;
        capabilities.add("vertex_index");
        return this;
    }

    /**
     * This records the capability only; no field holds anything for it.
     */
    public ProgramShape fragmentPosition() {
        capabilities.add("fragment_position");
        return this;
    }

    public ProgramShape fragmentDepth(String body, String declaration) {
        depth = body;
        depthDeclaration = declaration;
        capabilities.add("fragment_depth");
        return this;
    }

    /** The capabilities the settings of this shape need. */
    public Set<String> capabilities() {
        // This is the live set, not a copy, so changes made through it are seen by this shape.
        return capabilities;
    }
}
