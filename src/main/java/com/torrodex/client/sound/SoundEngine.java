package com.torrodex.client.sound;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.shared.constants.BridgeConstants;

import org.lwjgl.LWJGLException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays effects, music, ambients and movement sounds. createSoundEngine picks the engine from
 * Options.soundEngine (disabled, software or OpenAL). This class itself is the disabled engine:
 * it accepts every call and plays nothing. The engines that make sound subclass it and supply
 * the hooks at the end; sounds are WAV files read through the resource packs.
 *
 * @param <T> the engine's handle for a loaded sound
 */
public class SoundEngine<T> {
   public static boolean playFootsteps;
   public static float buzzLevel;
   public static float footstepsLevel;
   public static float musicLevel;

   private static volatile SoundListener listener;

   /**
    * Voices playing at once; when all are busy a new sound replaces the one of lowest priority.
    */
   private static final int MAX_VOICES = 32;
   /**
    * Each fadeOutMusic call lowers the music by this part of its volume.
    */
   private static final float MUSIC_FADE_STEP = 0.05f;
   /**
    * Ambient sounds play on about one second in this many, this far around the player.
    */
   private static final int AMBIENT_CHANCE = 10;
   private static final float AMBIENT_RANGE = 20.0f;

   public boolean embarked;
   public boolean movingVehicle;
   public boolean night;
   /**
    * Degrees, 0 to 360.
    */
   public double sunAngle;
   public int secondsSinceLastMove;

   private final boolean enabled;
   private final Map<ResourceUrl, T> sounds = new HashMap<ResourceUrl, T>();
   private final List<Voice> voices = new ArrayList<Voice>();
   private final Random random = new Random();

   private boolean ambientsOn = true;
   private boolean musicOn = true;
   private boolean buzzOn = true;
   private boolean weatherOn = true;

   private Voice music;
   private float musicFade = 1.0f;
   private Voice buzz;
   private Voice rain;
   private Voice wind;
   private Voice vehicle;
   private float lastRain;
   private float lastWind;
   private int layer;

   /**
    * Where the listener was at the last clientTick, and its yaw in degrees.
    */
   protected float listenerX;
   protected float listenerY;
   protected float listenerH;
   protected float listenerYaw;

   /**
    * A sound file's samples.
    */
   protected static final class Samples {
      final AudioFormat format;
      final byte[] data;

      Samples(final AudioFormat format, final byte[] data) {
         this.format = format;
         this.data = data;
      }
   }

   /**
    * One playing sound. A relative voice sits at the listener (music, personal sounds, loops);
    * the others at x, y, h in the world.
    */
   protected static final class Voice {
      Object handle;
      final ResourceUrl url;
      final String name;
      final float x;
      final float y;
      final float h;
      final boolean relative;
      final boolean personal;
      final boolean loop;
      final float priority;
      float volume;

      Voice(final ResourceUrl url, final String name, final float x, final float y, final float h, final boolean relative, final boolean personal, final boolean loop, final float priority, final float volume) {
         this.url = url;
         this.name = name;
         this.x = x;
         this.y = y;
         this.h = h;
         this.relative = relative;
         this.personal = personal;
         this.loop = loop;
         this.priority = priority;
         this.volume = volume;
      }
   }

   SoundEngine() {
      this(false);
   }

   protected SoundEngine(final boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * @return the engine Options.soundEngine names; the disabled one when the chosen engine finds no
    *         sound device
    */
   public static SoundEngine<?> createSoundEngine() {
      switch (Options.soundEngine.value()) {
         case 1:
            if (SoftwareSoundEngine.isAvailable()) {
               return new SoftwareSoundEngine();
            }
            System.out.println("No sound device for the software sound engine, sound is disabled.");
            break;
         case 2:
            try {
               return new OpenALSoundEngine();
            } catch (LWJGLException e) {
               System.out.println("Could not start OpenAL, sound is disabled: " + e);
            }
            break;
         default:
            break;
      }
      return new SoundEngine<Void>();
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
      this.start(soundName, source.x, source.y, source.h, personal, personal, false, volume, priority, pitch, force);
   }

   public void play(final ResourceUrl sound, final FixedSoundSource source, final float volume, final float priority, final float pitch, final boolean personal, final boolean force) {
      this.start(sound, String.valueOf(sound), source.x, source.y, source.h, personal, personal, false, volume, priority, pitch, force);
   }

   /**
    * Music plays at the listener whatever the source, one piece at a time: a new piece replaces
    * the one playing.
    */
   public void playMusic(final String soundName, final FixedSoundSource source, final float volume, final float priority, final float pitch) {
      this.playMusic(soundName, volume, priority, pitch);
   }

   public void playMusic(final String soundName, final PlayerPosition source, final float volume, final float priority, final float pitch) {
      this.playMusic(soundName, volume, priority, pitch);
   }

   private void playMusic(final String soundName, final float volume, final float priority, final float pitch) {
      if (!this.musicOn) {
         return;
      }
      this.music = this.stop(this.music);
      this.musicFade = 1.0f;
      this.music = this.start(soundName, 0.0f, 0.0f, 0.0f, true, false, false, volume * musicLevel, priority, pitch, true);
   }

   /**
    * Lowers the music one step.
    *
    * @return true once the music has faded out, or when none is playing
    */
   public boolean fadeOutMusic() {
      if (this.music == null || !this.isPlaying(this.music.handle)) {
         this.music = this.stop(this.music);
         return true;
      }
      this.musicFade -= MUSIC_FADE_STEP;
      if (this.musicFade <= 0.0f) {
         this.music = this.stop(this.music);
         return true;
      }
      this.updateVoice(this.music);
      return false;
   }

   /**
    * A footstep, wheel or splash of a creature or player: "sound.movement.walk.3", or with the
    * bridge material walked on "sound.movement.walk.wood.3". A personal one restarts
    * secondsSinceLastMove.
    */
   public void playCreatureMoved(final float height, final String modelName, final float x, final float y, final float h, final boolean personal, final float speed, final int layer, final int step, final MovementSound.MovementType type, final BridgeConstants.BridgeMaterial bridgeMaterial) {
      if (personal) {
         this.secondsSinceLastMove = 0;
      }
      if (!playFootsteps) {
         return;
      }
      final String material = bridgeMaterial == null ? "" : "." + bridgeMaterial.name().toLowerCase();
      final String name = "sound.movement." + type.name().toLowerCase() + material + "." + step;
      this.start(name, x, y, h, personal, personal, false, footstepsLevel, 0.5f, 1.0f, false);
   }

   /**
    * Called once a second while the player commands a vehicle: plays the vehicle's loop while it
    * moves, on water or on land.
    */
   public void checkVehicleSound(final boolean inWater, final float vehicleSize, final boolean moving) {
      this.embarked = true;
      this.movingVehicle = moving;
      if (moving) {
         this.vehicle = this.loop(this.vehicle, inWater ? "sound.vehicle.water" : "sound.vehicle.land", 1.0f, true);
      } else {
         this.vehicle = this.stop(this.vehicle);
      }
   }

   public void stopPersonalSounds() {
      for (Voice voice : new ArrayList<Voice>(this.voices)) {
         if (voice.personal) {
            this.stop(voice);
         }
      }
      this.vehicle = null;
   }

   /**
    * Called once a second with the centre of the player's cell: now and then an ambient sound of
    * the place and time of day plays somewhere around it.
    */
   public void updateAmbients(final float x, final float y) {
      this.secondsSinceLastMove++;
      if (!this.ambientsOn || this.random.nextInt(AMBIENT_CHANCE) != 0) {
         return;
      }
      final String name = this.layer < 0 ? "sound.ambient.cave" : this.night ? "sound.ambient.night" : "sound.ambient.day";
      final float ax = x + (this.random.nextFloat() * 2.0f - 1.0f) * AMBIENT_RANGE;
      final float ay = y + (this.random.nextFloat() * 2.0f - 1.0f) * AMBIENT_RANGE;
      this.start(name, ax, ay, this.listenerH, false, false, false, 0.5f, 0.2f, 1.0f, false);
   }

   /**
    * Every frame: moves the listener to the player and drops the voices that have finished.
    */
   public void clientTick(final float tickFraction) {
      if (!this.enabled) {
         return;
      }
      final SoundListener current = listener;
      if (current != null) {
         this.listenerX = current.getX(tickFraction);
         this.listenerY = current.getY(tickFraction);
         this.listenerH = current.getH(tickFraction);
         this.listenerYaw = current.getYRot(tickFraction);
         this.updateListener(current, tickFraction);
      }
      for (Iterator<Voice> it = this.voices.iterator(); it.hasNext();) {
         final Voice voice = it.next();
         if (!voice.loop && !this.isPlaying(voice.handle)) {
            it.remove();
            this.stopVoice(voice.handle);
            this.forget(voice.url);
         } else {
            this.updateVoice(voice);
         }
      }
   }

   public void startBuzz() {
      if (this.buzzOn) {
         this.buzz = this.loop(this.buzz, "sound.ambient.buzz", buzzLevel, false);
      }
   }

   public void toggleTimeOfDay() {
      this.ambientsOn = !this.ambientsOn;
   }

   public void toggleMusic() {
      this.musicOn = !this.musicOn;
      if (!this.musicOn) {
         this.music = this.stop(this.music);
      }
   }

   public void toggleBuzz() {
      this.buzzOn = !this.buzzOn;
      if (this.buzzOn) {
         this.startBuzz();
      } else {
         this.buzz = this.stop(this.buzz);
      }
   }

   public void toggleWeather() {
      this.weatherOn = !this.weatherOn;
      this.signalWeatherChange(this.lastRain, this.lastWind);
   }

   public void signalNightChange(final boolean night, final double sunAngle) {
      this.night = night;
      this.sunAngle = sunAngle;
   }

   /**
    * Rain and wind each play as a loop as loud as their strength (0 to 1), not underground.
    */
   public void signalWeatherChange(final float rain, final float wind) {
      this.lastRain = rain;
      this.lastWind = wind;
      final boolean audible = this.weatherOn && this.layer >= 0;
      this.rain = audible && rain > 0.0f ? this.loop(this.rain, "sound.ambient.rain", Math.min(rain, 1.0f), false) : this.stop(this.rain);
      this.wind = audible && wind > 0.0f ? this.loop(this.wind, "sound.ambient.wind", Math.min(wind, 1.0f), false) : this.stop(this.wind);
   }

   public void signalLayerChange(final int layer) {
      this.layer = layer;
      this.signalWeatherChange(this.lastRain, this.lastWind);
   }

   public void shutDown() {
      for (Voice voice : new ArrayList<Voice>(this.voices)) {
         this.stop(voice);
      }
      for (T sound : this.sounds.values()) {
         this.unload(sound);
      }
      this.sounds.clear();
      this.music = null;
      this.buzz = null;
      this.rain = null;
      this.wind = null;
      this.vehicle = null;
      if (this.enabled) {
         this.close();
      }
   }

   private Voice start(final String soundName, final float x, final float y, final float h, final boolean relative, final boolean personal, final boolean loop, final float volume, final float priority, final float pitch, final boolean force) {
      if (!this.enabled) {
         return null;
      }
      final ResourceUrl url = WurmClientBase.getResourceManager().getResource(soundName);
      if (url == null) {
         System.out.println("Sound not found: " + soundName);
         return null;
      }
      return this.start(url, soundName, x, y, h, relative, personal, loop, volume, priority, pitch, force);
   }

   private Voice start(final ResourceUrl url, final String soundName, final float x, final float y, final float h, final boolean relative, final boolean personal, final boolean loop, final float volume, final float priority, final float pitch, final boolean force) {
      if (!this.enabled || url == null) {
         return null;
      }
      if (this.voices.size() >= MAX_VOICES) {
         Voice lowest = null;
         for (Voice voice : this.voices) {
            if (!voice.loop && voice != this.music && (lowest == null || voice.priority < lowest.priority)) {
               lowest = voice;
            }
         }
         if (lowest == null || (lowest.priority > priority && !force)) {
            return null;
         }
         this.stop(lowest);
      }
      T sound = this.sounds.get(url);
      if (sound == null) {
         try {
            sound = this.load(decode(url));
         } catch (IOException e) {
            System.out.println("Could not load sound " + soundName + ": " + e);
            return null;
         }
         this.sounds.put(url, sound);
      }
      final Voice voice = new Voice(url, soundName, x, y, h, relative, personal, loop, priority, volume);
      voice.handle = this.startVoice(sound, voice, pitch);
      if (voice.handle == null) {
         this.forget(url);
         return null;
      }
      this.voices.add(voice);
      return voice;
   }

   /**
    * Keeps a loop playing the named sound at the given volume: starts it, or replaces a loop of
    * another sound.
    */
   private Voice loop(final Voice current, final String soundName, final float volume, final boolean personal) {
      if (current != null && current.name.equals(soundName) && this.voices.contains(current)) {
         current.volume = volume;
         this.updateVoice(current);
         return current;
      }
      this.stop(current);
      return this.start(soundName, 0.0f, 0.0f, 0.0f, true, personal, true, volume, 1.0f, 1.0f, true);
   }

   /**
    * Stops the voice, if any.
    *
    * @return null, for clearing the field that held it
    */
   private Voice stop(final Voice voice) {
      if (voice != null && this.voices.remove(voice)) {
         this.stopVoice(voice.handle);
         this.forget(voice.url);
      }
      return null;
   }

   /**
    * Unloads a sound no voice plays any more, unless decoded sounds are cached.
    */
   private void forget(final ResourceUrl url) {
      if (Options.cacheSounds.value()) {
         return;
      }
      for (Voice voice : this.voices) {
         if (voice.url.equals(url)) {
            return;
         }
      }
      final T sound = this.sounds.remove(url);
      if (sound != null) {
         this.unload(sound);
      }
   }

   /**
    * @return the gain a voice plays at now: its volume, with the music fade applied
    */
   protected final float gainOf(final Voice voice) {
      return voice == this.music ? voice.volume * this.musicFade : voice.volume;
   }

   private static Samples decode(final ResourceUrl url) throws IOException {
      try (BufferedInputStream stream = new BufferedInputStream(url.openStream()); AudioInputStream in = AudioSystem.getAudioInputStream(stream)) {
         return new Samples(in.getFormat(), in.readAllBytes());
      } catch (UnsupportedAudioFileException e) {
         throw new IOException(e.getMessage(), e);
      }
   }

   // The hooks of the engines that make sound; the disabled engine never reaches them.

   /**
    * Makes a playable sound of a sound file's samples.
    */
   protected T load(final Samples samples) {
      throw new IllegalStateException("The disabled sound engine loads no sounds");
   }

   protected void unload(final T sound) {
      throw new IllegalStateException("The disabled sound engine loads no sounds");
   }

   /**
    * Starts the voice with the gain gainOf gives.
    *
    * @return the engine's handle of the playing voice, or null when it could not start
    */
   protected Object startVoice(final T sound, final Voice voice, final float pitch) {
      throw new IllegalStateException("The disabled sound engine plays no sounds");
   }

   /**
    * Applies the voice's gain, and for the software engine its place relative to the listener.
    */
   protected void updateVoice(final Voice voice) {
      throw new IllegalStateException("The disabled sound engine plays no sounds");
   }

   protected boolean isPlaying(final Object handle) {
      throw new IllegalStateException("The disabled sound engine plays no sounds");
   }

   protected void stopVoice(final Object handle) {
      throw new IllegalStateException("The disabled sound engine plays no sounds");
   }

   /**
    * Moves the listener; listenerX, listenerY, listenerH and listenerYaw are already set.
    */
   protected void updateListener(final SoundListener current, final float tickFraction) {
      throw new IllegalStateException("The disabled sound engine has no listener");
   }

   protected void close() {
      throw new IllegalStateException("The disabled sound engine has no device");
   }
}
