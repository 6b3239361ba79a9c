// Deferred path: no GL state, only generic attributes and the primitive's matrices.
// Defines: SKINNING, TERRAIN (the vertex colour carries the displacement, not a colour).
attribute vec3 position;
attribute vec4 weights;
attribute vec3 normal;
attribute vec4 color;
attribute vec4 boneIndices;
attribute vec2 texCoord0;
uniform mat4 mvp;
uniform mat4 model;
#ifdef SKINNING
uniform vec4 bones[120];
#endif
varying vec4 vColor;
varying vec2 uv;
varying vec3 worldNormal;

void main() {
   vec3 pos = position;
   vec3 nrm = normal;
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
   pos += 2.0 * cross(real.xyz, cross(real.xyz, pos) + real.w * pos);
   pos += 2.0 * (real.w * dual.xyz - dual.w * real.xyz + cross(real.xyz, dual.xyz));
   nrm += 2.0 * cross(real.xyz, cross(real.xyz, nrm) + real.w * nrm);
#endif
   gl_Position = mvp * vec4(pos, 1.0);
   worldNormal = mat3(model) * nrm;
#ifdef TERRAIN
   vColor = vec4(1.0);
#else
   vColor = color;
#endif
   uv = texCoord0;
}
