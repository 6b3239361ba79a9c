// Defines: SOLID (flat colour), MASKED (alpha tested), RARE or USE_RARITY (rarity shimmer).
uniform sampler2D tex0;
uniform sampler2D colorMask;
uniform vec4 materialColor;
uniform vec4 secondaryColor;
#if defined(RARE) || defined(USE_RARITY)
uniform float rarity;
uniform vec4 time;
#endif
varying vec4 color;
varying vec2 uv;
varying float fogFactor;

void main() {
#ifdef SOLID
   gl_FragColor = color;
#else
   vec4 c = texture2D(tex0, uv);
#ifdef MASKED
   if (c.a < 0.5) {
      discard;
   }
#endif
   // The colour mask's red and green channels tint with the material and secondary colours.
   vec4 mask = texture2D(colorMask, uv);
   c.rgb *= mix(vec3(1.0), materialColor.rgb, mask.r) * mix(vec3(1.0), secondaryColor.rgb, mask.g);
   c *= color;
#if defined(RARE) || defined(USE_RARITY)
   c.rgb += rarity * 0.1 * (0.5 + 0.5 * sin(time.z * 3.0 + uv.x * 10.0));
#endif
   gl_FragColor = vec4(mix(gl_Fog.color.rgb, c.rgb, fogFactor), c.a);
#endif
}
