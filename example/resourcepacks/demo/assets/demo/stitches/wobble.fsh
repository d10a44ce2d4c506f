vec4 stitch_texel(StitchFragment f, vec4 texel) {
    return vec4(texel.rgb * (1.0 + 0.25 * glow), texel.a);
}
