// Shadow casters into the variance shadow map. Defines: SKINNING, ALPHATEST.
attribute vec4 weights;
attribute vec4 boneIndices;
#ifdef SKINNING
uniform vec4 bones[120];
#endif
varying vec2 uv;
varying float depth;

void main() {
   vec4 pos = gl_Vertex;
#ifdef SKINNING
   vec4 real = vec4(0.0);
   vec4 dual = vec4(0.0);
   for (int i = 0; i < 4; i++) {
      int bone = int(boneIndices[i]);
      vec4 r = bones[bone * 2];
      float w = weights[i] * (dot(r, bones[int(boneIndices[0]) * 2]) < 0.0 ? -1.0 : 1.0);
      real += r * w;
      dual += bones[bone * 2 + 1] * w;
   }
   float len = length(real);
   real /= len;
   dual /= len;
   pos.xyz += 2.0 * cross(real.xyz, cross(real.xyz, pos.xyz) + real.w * pos.xyz);
   pos.xyz += 2.0 * (real.w * dual.xyz - dual.w * real.xyz + cross(real.xyz, dual.xyz));
#endif
   gl_Position = gl_ModelViewProjectionMatrix * pos;
   depth = gl_Position.z / gl_Position.w * 0.5 + 0.5;
   uv = gl_MultiTexCoord0.xy;
}
