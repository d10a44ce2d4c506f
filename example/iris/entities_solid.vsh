#version 150

in vec3 iris_Position;
in vec4 iris_Color;
in vec2 iris_UV0;
in ivec2 iris_UV1;
in ivec2 iris_UV2;
in vec3 iris_Normal;

uniform mat4 iris_ModelViewMat;
uniform mat4 iris_ProjMat;

out vec4 vertexColor;
out vec2 texCoord0;
out vec3 normal;

void main() {
    gl_Position = iris_ProjMat * iris_ModelViewMat * vec4(iris_Position, 1.0);
    vertexColor = iris_Color;
    texCoord0 = iris_UV0;
    normal = iris_Normal;
}
