// Pass-through on the legacy path: GL matrices, texture coordinates of unit 0, vertex colour.
varying vec2 uv;
varying vec4 color;

void main() {
   gl_Position = ftransform();
   uv = (gl_TextureMatrix[0] * gl_MultiTexCoord0).xy;
   color = gl_Color;
}
