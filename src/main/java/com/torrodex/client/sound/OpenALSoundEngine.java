/*
 * Turns decoded WAV samples into OpenAL buffers and plays each voice on its own OpenAL source,
 * while the SoundEngine base decides what plays and calls these hooks. A loaded buffer backs every
 * voice of that sound; each voice gets a fresh source that stopVoice deletes again. Each frame the
 * base sets the listener fields, then calls updateListener and updateVoice.
 */
package com.torrodex.client.sound;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * The hardware sound engine: OpenAL places the voices and the listener. Game coordinates x, y, h
 * become OpenAL x, h, y (y is up in OpenAL).
 */
final class OpenALSoundEngine extends SoundEngine<Integer> {
   /**
    * Distance at which a sound plays at its own volume; farther it fades.
    */
   private static final float REFERENCE_DISTANCE = 5.0f;

   /**
    * Reused for every orientation update: three floats of facing direction, then three of the up
    * direction.
    */
   private final FloatBuffer orientation = BufferUtils.createFloatBuffer(6);

   OpenALSoundEngine() throws LWJGLException {
      super(true);
      // The OpenAL context must exist before any AL10 call, including the distance model just
      // below.
      AL.create();
      // With this model and the default rolloff of 1, gain is reference / (reference + distance -
      // reference) beyond the reference distance, e.g. 5 / (5 + 5) = 0.5 at 10 units.
      AL10.alDistanceModel(AL10.AL_INVERSE_DISTANCE_CLAMPED);
   }

   @Override
   protected Integer load(final Samples samples) {
      final boolean mono = samples.format.getChannels() == 1;
      // Only 8-bit samples get the 8-bit formats; any other size is sent as 16-bit, and any
      // channel count but 1 as stereo.
      final int format = samples.format.getSampleSizeInBits() == 8 ? (mono ? AL10.AL_FORMAT_MONO8 : AL10.AL_FORMAT_STEREO8) : (mono ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16);
      final ByteBuffer data = BufferUtils.createByteBuffer(samples.data.length);
      // Flipping limits the buffer to the copied samples so alBufferData uploads exactly them.
      data.put(samples.data).flip();
      final int buffer = AL10.alGenBuffers();
      AL10.alBufferData(buffer, format, data, (int) samples.format.getSampleRate());
      return buffer;
   }

   @Override
   protected void unload(final Integer sound) {
      AL10.alDeleteBuffers(sound);
   }

   @Override
   protected Object startVoice(final Integer sound, final Voice voice, final float pitch) {
      // Clears any earlier error so the check below reports only a failed alGenSources; null tells
      // the base the voice did not start.
      AL10.alGetError();
      final int source = AL10.alGenSources();
      if (AL10.alGetError() != AL10.AL_NO_ERROR) {
         return null;
      }
      AL10.alSourcei(source, AL10.AL_BUFFER, sound);
      AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, voice.relative ? AL10.AL_TRUE : AL10.AL_FALSE);
      AL10.alSourcei(source, AL10.AL_LOOPING, voice.loop ? AL10.AL_TRUE : AL10.AL_FALSE);
      if (voice.relative) {
         // A relative source at the origin sits on the listener, so it has no direction and no
         // distance fade.
         AL10.alSource3f(source, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
      } else {
         AL10.alSource3f(source, AL10.AL_POSITION, voice.x, voice.h, voice.y);
      }
      AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, REFERENCE_DISTANCE);
      AL10.alSourcef(source, AL10.AL_PITCH, pitch);
      AL10.alSourcef(source, AL10.AL_GAIN, this.gainOf(voice));
      AL10.alSourcePlay(source);
      return source;
   }

   @Override
   protected void updateVoice(final Voice voice) {
      // Only the gain is refreshed; the position set at start stays fixed.
      AL10.alSourcef((Integer) voice.handle, AL10.AL_GAIN, this.gainOf(voice));
   }

   @Override
   protected boolean isPlaying(final Object handle) {
      return AL10.alGetSourcei((Integer) handle, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
   }

   @Override
   protected void stopVoice(final Object handle) {
      AL10.alSourceStop((Integer) handle);
      // The buffer is kept, since the base unloads it separately once no voice uses it.
      AL10.alDeleteSources((Integer) handle);
   }

   /**
    * Places the listener at the player, facing its yaw and pitch; with the Doppler option on it
    * also moves at the player's speed (the deltas are per tick).
    */
   @Override
   protected void updateListener(final SoundListener current, final float tickFraction) {
      // An option value of 10 gives full gain.
      AL10.alListenerf(AL10.AL_GAIN, Options.soundAlGain.value() / 10.0f);
      AL10.alListener3f(AL10.AL_POSITION, this.listenerX, this.listenerH, this.listenerY);
      final boolean doppler = Options.soundDoppler.value();
      AL10.alDopplerFactor(doppler ? 1.0f : 0.0f);
      if (doppler) {
         final float ticks = WurmClientBase.TICKS_PER_SECOND;
         // Per-tick deltas times ticks per second give units per second, in the same axis order as
         // positions.
         AL10.alListener3f(AL10.AL_VELOCITY, current.getXDelta(tickFraction) * ticks, current.getHDelta(tickFraction) * ticks, current.getYDelta(tickFraction) * ticks);
      }
      final double yaw = Math.toRadians(this.listenerYaw);
      final double pitch = Math.toRadians(current.getXRot(tickFraction));
      final float flat = (float) Math.cos(pitch);
      this.orientation.clear();
      // Yaw 0 and pitch 0 face (0, 0, -1); yaw 90 faces (1, 0, 0); scaling by cos(pitch) keeps the
      // vector unit length as pitch tilts it.
      this.orientation.put((float) Math.sin(yaw) * flat).put((float) -Math.sin(pitch)).put((float) -Math.cos(yaw) * flat);
      this.orientation.put(0.0f).put(1.0f).put(0.0f);
      this.orientation.flip();
      AL10.alListener(AL10.AL_ORIENTATION, this.orientation);
   }

   @Override
   protected void close() {
      AL.destroy();
   }
}
