// Blends the four corner tiles by the vertex colour channels (r, g, b, a weigh tex0..tex3).
// With normal maps alpha carries the specular amount of the blend.
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform vec4 specularBottom;
uniform vec4 specularRange;
varying vec2 uv;
varying vec4 color;

void main() {
   vec4 w = color / max(dot(color, vec4(1.0)), 0.0001);
   vec4 c = texture2D(tex0, uv) * w.r + texture2D(tex1, uv) * w.g + texture2D(tex2, uv) * w.b + texture2D(tex3, uv) * w.a;
   float luminance = dot(c.rgb, vec3(0.3, 0.59, 0.11));
   gl_FragColor = vec4(c.rgb, dot(w, specularBottom + specularRange * luminance));
}
