#version 330 compatibility

#define SHADE_LIGHTMAP 1

in vec3 vaPosition;
in vec4 vaColor;
in vec2 vaUV0;
in ivec2 vaUV2;

uniform mat4 modelViewMatrix;
uniform mat4 projectionMatrix;

out vec2 texcoord;
out vec4 glcolor;
#if SHADE_LIGHTMAP > 0
out vec2 lmcoord;
#endif

void main() {
    gl_Position = projectionMatrix * modelViewMatrix * vec4(vaPosition, 1.0);
    texcoord = vaUV0;
    glcolor = vaColor;
#if SHADE_LIGHTMAP > 0
    lmcoord = vec2(vaUV2) / 256.0;
#endif
}
