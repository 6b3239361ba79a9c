package com.torrodex.client.sound;

import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.shared.constants.BridgeConstants;

/**
 * Plays effects, music, ambients and movement sounds. createSoundEngine picks the engine from
 * Options.soundEngine (disabled, software or OpenAL).
 *
 * @param <T> the engine's handle for a loaded sound
 */
public class SoundEngine<T> {
   public static boolean playFootsteps;
   public static float buzzLevel;
   public static float footstepsLevel;
   public static float musicLevel;

   private static volatile SoundListener listener;

   public boolean embarked;
   public boolean movingVehicle;
   public boolean night;
   /**
    * Degrees, 0 to 360.
    */
   public double sunAngle;
   public int secondsSinceLastMove;

   public static SoundEngine<?> createSoundEngine() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return the listener set last, which is where the player hears from
    */
   public static SoundListener getPlayerPosition() {
      return listener;
   }

   public void setListener(final SoundListener soundListener) {
      listener = soundListener;
   }

   public void play(final String soundName, final FixedSoundSource source, final float volume, final float priority, final float pitch, final boolean personal, final boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void play(final ResourceUrl sound, final FixedSoundSource source, final float volume, final float priority, final float pitch, final boolean personal, final boolean force) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void playMusic(final String soundName, final FixedSoundSource source, final float volume, final float priority, final float pitch) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void playMusic(final String soundName, final PlayerPosition source, final float volume, final float priority, final float pitch) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return true once the music has faded out
    */
   public boolean fadeOutMusic() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void playCreatureMoved(final float height, final String modelName, final float x, final float y, final float h, final boolean personal, final float speed, final int layer, final int step, final MovementSound.MovementType type, final BridgeConstants.BridgeMaterial bridgeMaterial) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void checkVehicleSound(final boolean inWater, final float vehicleSize, final boolean moving) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void stopPersonalSounds() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateAmbients(final float x, final float y) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clientTick(final float tickFraction) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void startBuzz() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleTimeOfDay() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleMusic() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleBuzz() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleWeather() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void signalNightChange(final boolean night, final double sunAngle) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void signalWeatherChange(final float rain, final float wind) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void signalLayerChange(final int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void shutDown() {
      throw new UnsupportedOperationException("not written yet");
   }
}
