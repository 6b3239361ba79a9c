// Rain lines and snow flakes; rainproj/rainview is the sky-occlusion view from above.
uniform mat4 rainproj;
uniform mat4 rainview;
uniform mat4 modelMatrix;
varying vec2 uv;
varying vec4 color;
varying vec4 occlusionPos;

void main() {
   gl_Position = ftransform();
   uv = gl_MultiTexCoord0.xy;
   color = gl_Color;
   occlusionPos = rainproj * rainview * modelMatrix * gl_Vertex;
}
