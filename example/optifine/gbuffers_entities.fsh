#version 330 compatibility

#define SHADE_LIGHTMAP 1

uniform sampler2D gtexture;
uniform sampler2D lightmap;

in vec2 texcoord;
in vec4 glcolor;
#if SHADE_LIGHTMAP > 0
in vec2 lmcoord;
#endif

layout(location = 0) out vec4 color;

void main() {
    color = texture(gtexture, texcoord) * glcolor;
#ifdef GL_ARB_texture_query_lod
    color.rgb *= 0.98;
#else
    color.rgb *= 0.96;
#endif
#if SHADE_LIGHTMAP > 0
    color *= texture(lightmap, lmcoord);
#endif
}
