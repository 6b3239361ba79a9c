// Deferred sun pass over the G-buffer. sunLight: direction, diffuse, ambient, (brightness).
uniform sampler2D tex0;
uniform sampler2D tex1;
uniform sampler2D tex2;
uniform sampler2D tex3;
uniform sampler2D tex4;
uniform sampler2D tex5;
uniform sampler2D tex6;
uniform vec4 sunLight[4];
uniform mat4 invProjView;
uniform mat4 shadowproj;
uniform mat4 shadowview;
uniform mat4 skyProjView;
uniform vec4 shadowparams;
uniform vec4 playerpos;
varying vec2 uv;

void main() {
   vec4 diffuse = texture2D(tex0, uv);
   vec3 n = texture2D(tex1, uv).xyz * 2.0 - 1.0;
   vec4 sse = texture2D(tex3, uv);
   float depth = texture2D(tex2, uv).r;
   vec4 world = invProjView * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
   world /= world.w;
   // Shadow map (VSM moments) and sky occlusion; both read white when absent.
   vec4 shadowPos = shadowproj * shadowview * vec4(world.xyz - shadowparams.xyz, 1.0);
   vec2 moments = texture2D(tex4, shadowPos.xy / shadowPos.w * 0.5 + 0.5).rg;
   float d = shadowPos.z / shadowPos.w * 0.5 + 0.5;
   float lit = 1.0;
   if (d > moments.x) {
      float variance = max(moments.y - moments.x * moments.x, 0.00002);
      lit = variance / (variance + (d - moments.x) * (d - moments.x));
   }
   float sky = texture2D(tex6, (skyProjView * world).xy * 0.5 + 0.5).r * texture2D(tex5, uv).r;
   float sun = max(dot(normalize(n), normalize(sunLight[0].xyz)), 0.0) * sunLight[3].x * lit;
   vec3 c = diffuse.rgb * (sunLight[2].rgb + sunLight[1].rgb * sun) + diffuse.rgb * sse.z;
   vec3 toEye = normalize(playerpos.xyz - world.xyz);
   float spec = pow(max(dot(reflect(-normalize(sunLight[0].xyz), normalize(n)), toEye), 0.0), max(sse.y * 128.0, 1.0)) * sse.x;
   gl_FragColor = vec4(c + sunLight[1].rgb * spec * sun * sky, 1.0);
   gl_FragDepth = depth;
}
