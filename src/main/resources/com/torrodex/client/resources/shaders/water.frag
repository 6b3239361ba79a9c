uniform sampler2D reflectionTex;
uniform sampler2D normalTex;
varying vec4 screen;
varying vec2 wave;
varying vec3 toEye;
varying float fogFactor;

void main() {
   vec3 n = texture2D(normalTex, wave).xzy * 2.0 - 1.0;
   vec2 s = screen.xy / screen.w * 0.5 + 0.5 + n.xz * 0.02;
   vec3 reflection = texture2D(reflectionTex, s).rgb;
   float fresnel = 1.0 - max(dot(normalize(toEye), vec3(0.0, 1.0, 0.0)), 0.0);
   vec3 c = reflection * gl_Color.rgb;
   gl_FragColor = vec4(mix(gl_Fog.color.rgb, c, fogFactor), 0.5 + 0.4 * fresnel);
}
