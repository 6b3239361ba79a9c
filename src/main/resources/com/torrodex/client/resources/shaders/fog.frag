// Deferred fog: fog is (r, g, b, density).
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform vec4 fog;
uniform vec4 playerpos;
uniform mat4 invProjView;
varying vec2 uv;

void main() {
   vec3 lit = texture2D(tex0, uv).rgb;
   float depth = texture2D(tex1, uv).r;
   vec4 world = invProjView * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
   world /= world.w;
   float amount = depth >= 1.0 ? 0.0 : exp(-fog.w * length(world.xyz - playerpos.xyz));
   gl_FragColor = vec4(mix(fog.rgb, lit, depth >= 1.0 ? 1.0 : amount), 1.0);
}
