#version 150
// Fragment stage of the FILL_PATH program: the vertex colour (premultiplied), as it is.
// Scalar4, Vector, ClipSize and Clip are uploaded by the driver but go unused here.
uniform vec4 Scalar4[2];
uniform vec4 Vector[8];
uniform uint ClipSize;
uniform mat4 Clip[8];

in vec4 ex_Color;

out vec4 out_Color;

void main() {
  out_Color = ex_Color;
}
