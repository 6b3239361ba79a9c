uniform sampler2D tex0;
varying vec2 uv;
varying float depth;

void main() {
#ifdef ALPHATEST
   if (texture2D(tex0, uv).a < 0.5) {
      discard;
   }
#endif
   gl_FragColor = vec4(depth, depth * depth, 0.0, 1.0);
}
