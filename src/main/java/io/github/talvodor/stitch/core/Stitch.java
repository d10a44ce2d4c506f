/*
 * Reads and validates one stitch definition from JSON text, fetching its vertex and fragment
 * shader text through a caller-supplied lookup, and keeps the result as a value whose collections
 * are wrapped unmodifiable. read checks the id and parses the text with Json.parse. It then
 * requires format 1 and at least one target, and loads the shaders through glsl and each string
 * list through strings. The first problem found stops the read with a StitchException. When
 * absent, passes default to both main and shadow and order defaults to 0.
 */
package io.github.talvodor.stitch.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * One stitch definition: its shader sources plus the targets, varyings, uniforms,
 * capabilities and passes it declares.
 */
public final class Stitch {

    /** The only format this reader knows; any other is rejected. */
    public static final int FORMAT = 1;

    /**
     * Allowed values for the required "targets" list; strings rejects any other entry.
     */
    public static final Set<String> TARGETS = Set.of(
            "armor", "entity", "item_world", "item_gui", "text_world", "text_gui", "glint");

    public static final Set<String> UNIFORMS = Set.of("game_time", "screen_size");

    public static final Set<String> CAPABILITIES = Set.of(
            "vertex_corner", "texture_size", "position_model_space", "orientation",
            "shadow_pass", "quad_corners", "tangent", "fragment_position", "fragment_depth", "vertex_index");

    /** The passes a stitch says whether it runs in. */
    public static final Set<String> PASSES = Set.of("main", "shadow");

    /**
     * Allowed varying types; the integer ones all start with "i", which the flat check in read
     * relies on.
     */
    private static final Set<String> TYPES = Set.of(
            "float", "vec2", "vec3", "vec4", "int", "ivec2", "ivec3", "ivec4");
    /**
     * A namespace, a colon, then a path that may also hold slashes, all lower case:
     * "mymod:effects/wave" matches, "MyMod:wave" and "mymod" do not.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Must start with a letter, so "_uv" and "2uv" are rejected while "uv_2" passes.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    /** The most varyings a stitch may declare. */
    public static final int MAX_VARYINGS = 4;
    /** The longest shader source a stitch may have, in characters. */
    public static final int MAX_SOURCE = 64 * 1024;

    /**
     * flat is true only when the JSON holds the boolean true; integer types must be flat.
     */
    public record Varying(String name, String type, boolean flat) {}

    private final String id;
    private final List<String> targets;
    private final String vertex;
    private final String fragment;
    private final List<Varying> varyings;
    private final Set<String> uniforms;
    private final Set<String> requires;
    private final Set<String> uses;
    private final Set<String> passes;
    private final int order;

    private Stitch(String id, List<String> targets, String vertex, String fragment,
                   List<Varying> varyings, Set<String> uniforms, Set<String> requires,
                   Set<String> uses, Set<String> passes, int order) {
        this.id = id;
        this.targets = targets;
        this.vertex = vertex;
        this.fragment = fragment;
        this.varyings = varyings;
        this.uniforms = uniforms;
        this.requires = requires;
        this.uses = uses;
        this.passes = passes;
        this.order = order;
    }

    /**
     * Parses one stitch definition, pulling its shader files through {@code source}.
     */
    public static Stitch read(String id, String json, Function<String, String> source) {
        if (!ID.matcher(id).matches()) {
            throw new StitchException(id, "isn't a valid id (namespace:path, lower case)");
        }
        Object parsed;
        try {
            // A parse failure surfaces as IllegalArgumentException and is rethrown with the id
            // prefixed.
            parsed = Json.parse(json);
        } catch (IllegalArgumentException e) {
            throw new StitchException(id, e.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> raw)) {
            throw new StitchException(id, "the definition isn't a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) raw;

        Object format = map.get("format");
        // JSON numbers arrive here as Double, so 1 or 1.0 passes, while the string "1", the number
        // 2 or a missing key all fail.
        if (!(format instanceof Double f) || f != FORMAT) {
            throw new StitchException(id, "format " + format + " isn't one this reader knows (" + FORMAT + ")");
        }

        List<String> targets = strings(id, map, "targets", TARGETS, true);
        if (targets.isEmpty()) throw new StitchException(id, "it has no targets");

        // Each shader is null when its key is absent; one of the two is enough.
        String vertex = glsl(id, map, "vertex", source);
        String fragment = glsl(id, map, "fragment", source);
        if (vertex == null && fragment == null) {
            throw new StitchException(id, "it has neither a vertex nor a fragment file");
        }

        List<Varying> varyings = new ArrayList<>();
        Object v = map.get("varyings");
        if (v != null) {
            if (!(v instanceof List<?>)) throw new StitchException(id, "varyings isn't a list");
            for (Object o : (List<?>) v) {
                // Each entry must be an object with string name and type fields; anything other
                // than boolean true under "flat", such as the string "true", counts as not flat.
                if (!(o instanceof Map<?, ?> m) || !(m.get("name") instanceof String name)
                        || !(m.get("type") instanceof String type)) {
                    throw new StitchException(id, "a varying needs a name and a type");
                }
                boolean flat = Boolean.TRUE.equals(m.get("flat"));
                // The uniqueness check compares against entries already accepted, so a second "uv"
                // fails even if its type differs.
                if (!NAME.matcher(name).matches()
                        || varyings.stream().anyMatch(x -> x.name().equals(name))) {
                    throw new StitchException(id, "varying " + name + " isn't a valid or unique name");
                }
                if (!TYPES.contains(type)) {
                    throw new StitchException(id, "varying " + name + " has type " + type + ", not one of " + TYPES);
                }
                // For example, an ivec2 without "flat": true is rejected, while a non-flat vec2 is
                // fine.
                if (type.startsWith("i") && !flat) {
                    throw new StitchException(id, "varying " + name + " is an integer, so it must be flat");
                }
                varyings.add(new Varying(name, type, flat));
            }
            // The count is checked only after every entry has passed, so six valid varyings fail
            // here with "has 6 varyings".
            if (varyings.size() > MAX_VARYINGS) {
                throw new StitchException(id, "it has " + varyings.size() + " varyings, more than " + MAX_VARYINGS);
            }
        }

        // Copying into a LinkedHashSet drops repeats but keeps first-seen order, so ["game_time",
        // "game_time"] becomes one entry.
        Set<String> uniforms = new LinkedHashSet<>(strings(id, map, "uniforms", UNIFORMS, false));
        // No allowed set is passed, so requires accepts any strings.
        Set<String> requires = new LinkedHashSet<>(strings(id, map, "requires", null, false));
        Set<String> uses = new LinkedHashSet<>(strings(id, map, "uses", CAPABILITIES, false));
        // Kept as a list so an absent key and an empty list both come out empty and take the
        // default of main and shadow.
        List<String> passes = strings(id, map, "passes", PASSES, false);
        Object order = map.get("order");
        // Any JSON number is accepted; intValue truncates toward zero, so 2.9 gives 2 and -1.5
        // gives -1.
        if (order != null && !(order instanceof Double)) {
            throw new StitchException(id, "order isn't a number");
        }
        return new Stitch(id, Collections.unmodifiableList(targets), vertex, fragment,
                Collections.unmodifiableList(varyings), Collections.unmodifiableSet(uniforms),
                Collections.unmodifiableSet(requires), Collections.unmodifiableSet(uses),
                Collections.unmodifiableSet(new LinkedHashSet<>(passes.isEmpty()
                        ? List.of("main", "shadow") : passes)),
                order == null ? 0 : ((Double) order).intValue());
    }

    private static List<String> strings(String id, Map<String, Object> map, String key,
                                        Set<String> allowed, boolean required) {
        // Map.get gives null for an absent key and for one mapped to null; both count as missing.
        Object value = map.get(key);
        if (value == null) {
            if (required) throw new StitchException(id, key + " is missing");
            return new ArrayList<>();
        }
        // A bare string such as "targets": "armor" fails here rather than being read as a one-item
        // list.
        if (!(value instanceof List<?>)) throw new StitchException(id, key + " isn't a list");
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) value) {
            if (!(o instanceof String s)) {
                throw new StitchException(id, key + " has a value that isn't a string");
            }
            // A null allowed set skips this check.
            if (allowed != null && !allowed.contains(s)) {
                throw new StitchException(id, key + " has " + s + ", not one of " + allowed);
            }
            out.add(s);
        }
        return out;
    }

    private static String glsl(String id, Map<String, Object> map, String key, Function<String, String> source) {
        Object value = map.get(key);
        if (value == null) return null;
        // The value must be a resource location of the same form as a stitch id, not inline shader
        // text.
        if (!(value instanceof String location) || !ID.matcher(location).matches()) {
            throw new StitchException(id, key + " isn't a resource location");
        }
        // The lookup signals a missing file by returning null.
        String text = source.apply(location);
        if (text == null) throw new StitchException(id, key + " " + location + " doesn't exist");
        // The limit counts characters, not bytes: 65536 characters pass and 65537 fail.
        if (text.length() > MAX_SOURCE) {
            throw new StitchException(id, key + " " + location + " is over 64 KiB");
        }
        // A stitch may not carry its own version, extension or include directives.
        for (String line : text.split("\n")) {
            // Trimming catches indented directives, and it also drops a trailing carriage return
            // left by splitting on "\n".
            String t = line.trim();
            if (t.startsWith("#version") || t.startsWith("#extension")
                    || t.startsWith("#include") || t.startsWith("#moj_import")) {
                // Only the directive word is reported, so "#version 150 core" is reported as
                // "#version".
                throw new StitchException(id, key + " has " + t.split("\\s")[0] + ", which a stitch can't use");
            }
        }
        return text;
    }

    public String id() { return id; }
    public List<String> targets() { return targets; }
    public String vertex() { return vertex; }
    public String fragment() { return fragment; }
    public List<Varying> varyings() { return varyings; }
    public Set<String> uniforms() { return uniforms; }
    public Set<String> requires() { return requires; }
    public Set<String> uses() { return uses; }
    public Set<String> passes() { return passes; }
    public int order() { return order; }

    /**
     * A name prefix made from the id, with everything but lower-case letters and
     * digits replaced by underscores.
     */
    public String prefix() {
        // For example, "mymod:fx/wave-2" becomes "mymod_fx_wave_2".
        return id.replaceAll("[^a-z0-9]", "_");
    }

    @Override
    public String toString() {
        // Uses the id alone, the same text StitchException messages start with.
        return id;
    }
}
