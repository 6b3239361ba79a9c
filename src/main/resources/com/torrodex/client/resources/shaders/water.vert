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
   // The reflection is drawn from the camera mirrored in the water, square with a 90 degree view:
   // there a point of the surface lies where it lies here, upside down.
   screen = vec4(eye.x, -eye.y, 0.0, -eye.z);
   gl_FrontColor = gl_Color;
   wave = gl_Vertex.xz / 16.0 + windDirAndForce.xz * windDirAndForce.w * time.z * 0.01;
   toEye = eyeCoord.xyz - gl_Vertex.xyz;
   fogFactor = clamp(exp(-gl_Fog.density * length(eye.xyz)), 0.0, 1.0);
}
