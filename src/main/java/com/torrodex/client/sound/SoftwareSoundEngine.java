package com.torrodex.client.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;

/**
 * The software sound engine: each voice is a Java Sound clip, and the engine works out its
 * loudness and left-right balance from where it is around the listener.
 */
final class SoftwareSoundEngine extends SoundEngine<SoundEngine.Samples> {
   /**
    * Distance at which a sound plays at its own volume; farther it fades.
    */
   private static final float REFERENCE_DISTANCE = 5.0f;

   SoftwareSoundEngine() {
      super(true);
   }

   /**
    * @return whether Java Sound can play clips here
    */
   static boolean isAvailable() {
      return AudioSystem.isLineSupported(new Line.Info(Clip.class));
   }

   @Override
   protected Samples load(final Samples samples) {
      return samples;
   }

   @Override
   protected void unload(final Samples sound) {
      // The samples are garbage once no voice plays them.
   }

   @Override
   protected Object startVoice(final Samples sound, final Voice voice, final float pitch) {
      final Clip clip;
      try {
         clip = AudioSystem.getClip();
         clip.open(sound.format, sound.data, 0, sound.data.length);
      } catch (LineUnavailableException | IllegalArgumentException e) {
         System.out.println("Could not play sound " + voice.name + ": " + e);
         return null;
      }
      if (pitch != 1.0f && clip.isControlSupported(FloatControl.Type.SAMPLE_RATE)) {
         final FloatControl rate = (FloatControl) clip.getControl(FloatControl.Type.SAMPLE_RATE);
         rate.setValue(Math.max(rate.getMinimum(), Math.min(rate.getMaximum(), sound.format.getSampleRate() * pitch)));
      }
      voice.handle = clip;
      this.updateVoice(voice);
      if (voice.loop) {
         clip.loop(Clip.LOOP_CONTINUOUSLY);
      } else {
         clip.start();
      }
      return clip;
   }

   /**
    * A world voice fades with distance from the listener and is panned to the side it is on.
    */
   @Override
   protected void updateVoice(final Voice voice) {
      final Clip clip = (Clip) voice.handle;
      float gain = this.gainOf(voice);
      float pan = 0.0f;
      if (!voice.relative) {
         final float dx = voice.x - this.listenerX;
         final float dy = voice.y - this.listenerY;
         final float dh = voice.h - this.listenerH;
         final float distance = (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
         gain *= REFERENCE_DISTANCE / (REFERENCE_DISTANCE + Math.max(0.0f, distance - REFERENCE_DISTANCE));
         if (distance > 0.0f) {
            final double yaw = Math.toRadians(this.listenerYaw);
            pan = (float) ((dx * Math.cos(yaw) + dy * Math.sin(yaw)) / distance);
         }
      }
      if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
         final FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
         final float decibels = (float) (20.0 * Math.log10(Math.max(gain, 0.0001f)));
         control.setValue(Math.max(control.getMinimum(), Math.min(control.getMaximum(), decibels)));
      }
      if (clip.isControlSupported(FloatControl.Type.PAN)) {
         ((FloatControl) clip.getControl(FloatControl.Type.PAN)).setValue(pan);
      }
   }

   @Override
   protected boolean isPlaying(final Object handle) {
      final Clip clip = (Clip) handle;
      return clip.getFramePosition() < clip.getFrameLength();
   }

   @Override
   protected void stopVoice(final Object handle) {
      final Clip clip = (Clip) handle;
      clip.stop();
      clip.close();
   }

   /**
    * The voices are placed from listenerX, listenerY, listenerH and listenerYaw in updateVoice.
    */
   @Override
   protected void updateListener(final SoundListener current, final float tickFraction) {
   }

   @Override
   protected void close() {
      // Java Sound needs no shutting down once every clip is closed.
   }
}
