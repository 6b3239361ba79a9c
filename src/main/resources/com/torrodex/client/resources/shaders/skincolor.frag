// A skin layer tinted with the skin colour texture.
uniform sampler2D tex0;
uniform sampler2D tex1;
varying vec2 uv;
varying vec4 color;

void main() {
   vec4 layer = texture2D(tex0, uv);
   gl_FragColor = vec4(layer.rgb * texture2D(tex1, vec2(0.5)).rgb, layer.a) * color;
}
