#version 150

uniform sampler2D gtexture;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    fragColor = texture(gtexture, texCoord0) * vertexColor;
}
