// Shades the first corner's half of each quad a little darker.
vec4 stitch_texel(StitchFragment f, vec4 texel) {
    return corner == 0 ? vec4(texel.rgb * 0.9, texel.a) : texel;
}
