#version 150
// Vertex stage of the FILL_PATH program: moves the path vertex by Transform and passes its colour
// on. The third input GlGpuDriver binds (in_TexCoord) goes unused.
uniform vec4 State;
uniform mat4 Transform;

in vec2 in_Position;
in vec4 in_Color;

out vec4 ex_Color;

void main() {
  ex_Color = in_Color;
  gl_Position = Transform * vec4(in_Position, 0.0, 1.0);
}
