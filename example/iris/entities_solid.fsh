#version 150

uniform sampler2D gtexture;

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 normal;

out vec4 fragColor;

void main() {
    vec4 color = texture(gtexture, texCoord0) * vertexColor;
    if (color.a < 0.1) {
        discard;
    }
    fragColor = vec4(color.rgb * (0.6 + 0.4 * max(normal.y, 0.0)), color.a);
}
