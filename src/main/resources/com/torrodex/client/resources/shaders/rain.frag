// Drops under a roof (below the occlusion depth seen from above) are not drawn.
uniform sampler2D tex0;
uniform sampler2D tex1;
varying vec2 uv;
varying vec4 color;
varying vec4 occlusionPos;

void main() {
   vec3 p = occlusionPos.xyz / occlusionPos.w * 0.5 + 0.5;
   if (p.x > 0.0 && p.x < 1.0 && p.y > 0.0 && p.y < 1.0 && p.z > texture2D(tex1, p.xy).r + 0.001) {
      discard;
   }
   gl_FragColor = texture2D(tex0, uv) * color;
}
