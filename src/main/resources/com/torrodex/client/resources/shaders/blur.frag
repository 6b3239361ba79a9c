// 9-tap blur: blurOffset[i] = (dx, dy, weight, 0) in texels; blurOffset[8].w = 1 / sum of weights.
uniform sampler2D tex0;
uniform vec4 targetDim;
uniform vec4 blurOffset[9];
varying vec2 uv;

void main() {
   vec4 sum = vec4(0.0);
   for (int i = 0; i < 9; i++) {
      sum += texture2D(tex0, uv + blurOffset[i].xy * targetDim.zw) * blurOffset[i].z;
   }
   gl_FragColor = sum * blurOffset[8].w;
}
