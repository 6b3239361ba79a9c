/*
 * Checks that SoundEngine.createSoundEngine picks its class from Options.soundEngine: 0 gives the
 * plain SoundEngine, 1 gives SoftwareSoundEngine where that engine is available and the plain one
 * otherwise, and 2 gives OpenALSoundEngine. The plain and OpenAL engines each take one call of
 * every kind without throwing, and the OpenAL engine's music fade is stepped to the end. Before
 * any test, the client's resources are replaced by a Resources instance holding only the internal
 * pack.
 */
package com.torrodex.client.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.Resources;
import com.torrodex.shared.constants.BridgeConstants;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundEngineTest {
   private SoundEngine<?> engine;

   /**
    * The resources launch would hand over: only the internal pack, whose "sound" is silence.
    */
   @BeforeAll
   static void internalPackOnly(@TempDir final File packDir) throws ReflectiveOperationException {
      // The field is static, so it is set with a null target; getResourceManager then returns this
      // Resources instance.
      final Field resources = WurmClientBase.class.getDeclaredField("resourceManager");
      resources.setAccessible(true);
      resources.set(null, new Resources(packDir, List.of()));
      // These are static settings shared by every engine created afterwards.
      SoundEngine.musicLevel = 0.5f;
      SoundEngine.playFootsteps = true;
   }

   @AfterEach
   void shutDown() {
      this.engine.shutDown();
      // Resets the option to 2, the OpenAL choice, so that one test's setting does not carry over
      // into the next.
      Options.soundEngine.set(2);
   }

   /**
    * Makes one call of each kind against the engine; the caller passes as long as none of them
    * throws.
    */
   private static void everyCall(final SoundEngine<?> engine) {
      final FixedSoundSource here = new FixedSoundSource(1.0f, 2.0f, 0.0f);
      engine.play("sound.effect.pop", here, 1.0f, 5.0f, 1.0f, false, false);
      engine.play(WurmClientBase.getResourceManager().getResource("sound.ambient.fire1"), here, 1.0f, 5.0f, 1.0f, true, true);
      engine.playCreatureMoved(2.0f, "model.creature.humanoid", 1.0f, 2.0f, 0.0f, true, 0.2f, 0, 3, MovementSound.MovementType.WALK, BridgeConstants.BridgeMaterial.WOOD);
      engine.checkVehicleSound(true, 4.0f, true);
      engine.signalNightChange(true, 300.0);
      engine.signalWeatherChange(0.5f, 0.2f);
      engine.signalLayerChange(-1);
      engine.startBuzz();
      engine.updateAmbients(1.0f, 2.0f);
      engine.clientTick(0.5f);
      engine.toggleBuzz();
      engine.toggleWeather();
      engine.stopPersonalSounds();
   }

   @Test
   void theDisabledEngineAcceptsEveryCallSilently() {
      Options.soundEngine.set(0);
      this.engine = SoundEngine.createSoundEngine();
      assertEquals(SoundEngine.class, this.engine.getClass());
      everyCall(this.engine);
      this.engine.playMusic("sound.music.song.ridge", new FixedSoundSource(1.0f, 1.0f, 1.0f), 0.5f, 1.0f, 1.0f);
      // With nothing playing, the disabled engine reports the fade as already done.
      assertTrue(this.engine.fadeOutMusic());
   }

   @Test
   void theSoftwareEngineIsChosenWhereJavaSoundCanPlay() {
      Options.soundEngine.set(1);
      this.engine = SoundEngine.createSoundEngine();
      assertEquals(SoftwareSoundEngine.isAvailable() ? SoftwareSoundEngine.class : SoundEngine.class, this.engine.getClass());
   }

   @Test
   void openALPlaysAndFadesOutMusic() {
      Options.soundEngine.set(2);
      this.engine = SoundEngine.createSoundEngine();
      assertEquals(OpenALSoundEngine.class, this.engine.getClass());
      everyCall(this.engine);

      this.engine.playMusic("sound.music.song.ridge", new FixedSoundSource(1.0f, 1.0f, 1.0f), 0.5f, 1.0f, 1.0f);
      // steps counts every fadeOutMusic call, including the one that returns true, so the fade
      // must take 20 calls, give or take 1.
      int steps = 1;
      while (!this.engine.fadeOutMusic()) {
         steps++;
      }
      assertEquals(20, steps, 1);
      // A finished fade keeps answering true.
      assertTrue(this.engine.fadeOutMusic());

      // A new piece starts at full volume again; with music toggled off none starts.
      this.engine.playMusic("sound.music.song.shores", new FixedSoundSource(1.0f, 1.0f, 1.0f), 0.5f, 1.0f, 1.0f);
      // The first fade step after a new piece starts returns false, so the volume is back at full.
      assertFalse(this.engine.fadeOutMusic());
      this.engine.toggleMusic();
      // Once music is toggled off, the fade is done at once, and the playMusic call below starts
      // nothing.
      assertTrue(this.engine.fadeOutMusic());
      this.engine.playMusic("sound.music.song.shores", new FixedSoundSource(1.0f, 1.0f, 1.0f), 0.5f, 1.0f, 1.0f);
      assertTrue(this.engine.fadeOutMusic());
   }
}
