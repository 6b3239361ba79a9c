// One tile; the vertex colour's red and green are the lowest specular and its range.
uniform sampler2D tex0;
varying vec2 uv;
varying vec4 color;

void main() {
   vec4 c = texture2D(tex0, uv);
   float luminance = dot(c.rgb, vec3(0.3, 0.59, 0.11));
   gl_FragColor = vec4(c.rgb, color.r + color.g * luminance);
}
