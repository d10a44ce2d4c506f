// Tints what is held and every entity a little violet.
vec4 stitch_texel(StitchFragment f, vec4 texel) {
    return vec4(mix(texel.rgb, vec3(0.8, 0.6, 1.0), 0.2), texel.a);
}
