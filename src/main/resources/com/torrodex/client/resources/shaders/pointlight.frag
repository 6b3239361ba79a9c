// Deferred point light, added on top of the sun pass. lightInfo: (x, h, z, w), (r, g, b, radius).
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform vec2 resolution;
uniform vec4 playerpos;
uniform vec4 lightInfo[2];
uniform mat4 invProjView;

void main() {
   vec2 uv = gl_FragCoord.xy / resolution;
   vec4 diffuse = texture2D(tex0, uv);
   vec3 n = texture2D(tex1, uv).xyz * 2.0 - 1.0;
   float depth = texture2D(tex2, uv).r;
   vec4 world = invProjView * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
   world /= world.w;
   vec3 d = lightInfo[0].xyz - world.xyz;
   float falloff = max(1.0 - length(d) / lightInfo[1].w, 0.0);
   float lambert = max(dot(normalize(n), normalize(d)), 0.0);
   gl_FragColor = vec4(diffuse.rgb * lightInfo[1].rgb * lambert * falloff * falloff, 1.0);
}
