// Meshes and terrain on the fixed-function (legacy) path: GL matrices, GL lights, GL fog.
// Defines: SKINNING (dual-quaternion bones), SOLID (flat vertex colour, for picking), TERRAIN (the
// vertex colour carries the displacement, not a colour).
attribute vec4 weights;
attribute vec4 boneIndices;
uniform int numLights;
#ifdef SKINNING
uniform vec4 bones[120];
#endif
varying vec4 color;
varying vec2 uv;
varying float fogFactor;

void main() {
   vec4 pos = gl_Vertex;
   vec3 nrm = gl_Normal;
#ifdef SKINNING
   vec4 real = vec4(0.0);
   vec4 dual = vec4(0.0);
   for (int i = 0; i < 4; i++) {
      int bone = int(boneIndices[i]);
      vec4 r = bones[bone * 2];
      // Take the shorter way round when quaternions point apart.
      float w = weights[i] * (dot(r, bones[int(boneIndices[0]) * 2]) < 0.0 ? -1.0 : 1.0);
      real += r * w;
      dual += bones[bone * 2 + 1] * w;
   }
   float len = length(real);
   real /= len;
   dual /= len;
   pos.xyz += 2.0 * cross(real.xyz, cross(real.xyz, pos.xyz) + real.w * pos.xyz);
   pos.xyz += 2.0 * (real.w * dual.xyz - dual.w * real.xyz + cross(real.xyz, dual.xyz));
   nrm += 2.0 * cross(real.xyz, cross(real.xyz, nrm) + real.w * nrm);
#endif
   vec4 eye = gl_ModelViewMatrix * pos;
   gl_Position = gl_ProjectionMatrix * eye;
   uv = (gl_TextureMatrix[0] * gl_MultiTexCoord0).xy;
   fogFactor = clamp(exp(-gl_Fog.density * length(eye.xyz)), 0.0, 1.0);
#ifdef SOLID
   color = gl_Color;
#else
   vec3 n = normalize(gl_NormalMatrix * nrm);
   vec3 light = gl_LightSource[0].ambient.rgb
         + gl_LightSource[0].diffuse.rgb * max(dot(n, normalize(gl_LightSource[0].position.xyz)), 0.0);
   for (int i = 1; i <= MAX_LIGHTS; i++) {
      if (i >= numLights) {
         break;
      }
      vec3 d = gl_LightSource[i].position.xyz - eye.xyz;
      float attenuation = 1.0 / (gl_LightSource[i].constantAttenuation + gl_LightSource[i].quadraticAttenuation * dot(d, d));
      light += gl_LightSource[i].diffuse.rgb * max(dot(n, normalize(d)), 0.0) * attenuation;
   }
#ifdef TERRAIN
   color = vec4(light + gl_FrontMaterial.emission.rgb, 1.0);
#else
   color = vec4(light * gl_Color.rgb + gl_FrontMaterial.emission.rgb, gl_Color.a);
#endif
#endif
}
