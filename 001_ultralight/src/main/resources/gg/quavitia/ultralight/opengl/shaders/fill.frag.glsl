#version 150
// Fragment stage of the FILL program: the vertex colour (premultiplied), multiplied by Texture1
// when Scalar4[0].x asks for it: 0 = no texture, 1 = a BGRA texture, 2 = an A8 texture, which
// GlGpuDriver stores as a single red channel. Vector, ClipSize, Clip, Texture2 and Texture3 are
// uploaded by the driver but go unused here.
uniform vec4 Scalar4[2];
uniform vec4 Vector[8];
uniform uint ClipSize;
uniform mat4 Clip[8];
uniform sampler2D Texture1;
uniform sampler2D Texture2;
uniform sampler2D Texture3;

in vec4 ex_Color;
in vec2 ex_TexCoord;

out vec4 out_Color;

void main() {
  out_Color = ex_Color;
  if (Scalar4[0].x == 1.0) {
    out_Color *= texture(Texture1, ex_TexCoord);
  } else if (Scalar4[0].x == 2.0) {
    out_Color *= texture(Texture1, ex_TexCoord).r;
  }
}
