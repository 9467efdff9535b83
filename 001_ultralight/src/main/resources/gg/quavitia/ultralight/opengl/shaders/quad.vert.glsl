#version 150
// Vertex stage of the FILL program: moves the quad vertex by Transform and passes its colour and
// texture coordinate on. The other inputs GlGpuDriver binds (in_ObjCoord, in_Data0..6) go unused.
uniform vec4 State;
uniform mat4 Transform;

in vec2 in_Position;
in vec4 in_Color;
in vec2 in_TexCoord;

out vec4 ex_Color;
out vec2 ex_TexCoord;

void main() {
  ex_Color = in_Color;
  ex_TexCoord = in_TexCoord;
  gl_Position = Transform * vec4(in_Position, 0.0, 1.0);
}
