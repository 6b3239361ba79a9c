// Writes the G-buffer: diffuse, world normal (0..1), and specular/shininess/emissive.
// Defines: MASKED, USE_RARITY.
uniform sampler2D tex0;
uniform vec3 sse;
#ifdef USE_RARITY
uniform float rarity;
#endif
varying vec4 vColor;
varying vec2 uv;
varying vec3 worldNormal;

void main() {
   vec4 c = texture2D(tex0, uv) * vColor;
#ifdef MASKED
   if (c.a < 0.5) {
      discard;
   }
#endif
   float emissive = sse.z;
#ifdef USE_RARITY
   emissive += rarity * 0.1;
#endif
   gl_FragData[0] = vec4(c.rgb, 1.0);
   gl_FragData[1] = vec4(normalize(worldNormal) * 0.5 + 0.5, 1.0);
   gl_FragData[2] = vec4(sse.x, sse.y / 128.0, emissive, 1.0);
}
