uniform vec4 eyeCoord;
uniform vec4 windDirAndForce;
uniform vec4 time;
varying vec4 screen;
varying vec2 wave;
varying vec3 toEye;
varying float fogFactor;

void main() {
   vec4 eye = gl_ModelViewMatrix * gl_Vertex;
   gl_Position = gl_ProjectionMatrix * eye;
   screen = gl_Position;
   wave = gl_Vertex.xz / 16.0 + windDirAndForce.xz * windDirAndForce.w * time.z * 0.01;
   toEye = eyeCoord.xyz - gl_Vertex.xyz;
   fogFactor = clamp(exp(-gl_Fog.density * length(eye.xyz)), 0.0, 1.0);
}
