/*
 * Animates a meteor that falls straight down from high above a target point, then an impact with a
 * flame burst, a ground fire and a brief strong light. The constructor places a scaled boulder
 * model and queues a warning effect. Each gameTick then lowers lightPosition, which is both the
 * model's position and the light this class reports through LightSource, and leaves smoke and fire
 * particles behind it. Once the meteor is within one unit of the target, endTimer drives the
 * impact: the first impact tick spawns the burst and the fire, the light goes out after about 0.3
 * seconds, and the effect ends after 60 seconds, taking its fire with it.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.renderer.particles.SmokeParticle;
import com.torrodex.client.util.SecureStrings;

import java.util.Random;

import javax.vecmath.Vector3f;

import org.lwjgl.util.vector.Vector4f;

public class MeteorEffect extends Effect implements LightSource {
   private final ProjectileCellRenderable model;
   private float oldXPosition;
   private float oldYPosition;
   private float oldHPosition;
   /**
    * The target height comes from the terrain under endX and endY, so the fall ends on the ground
    * at that point.
    */
   private final Vector3f targetPosition;
   private final Random random;
   /**
    * Seconds since impact, advanced by 1/24 per tick; zero means the impact has not been handled
    * yet.
    */
   private float endTimer = 0.0F;
   /**
    * Set only when the impact tile's terrain height is non-negative; otherwise it stays null.
    */
   private FireEffect fireEffect;
   private static final float speedMeterSPerSecond = 41.1F;
   /**
    * Zero while the meteor falls; 100 for the first ticks after impact.
    */
   private float lightSize = 0.0F;
   private Color lightColor = new Color(1.0F, 0.6F, 0.0F, 1.0F);
   /**
    * Shared by the model position and the light getters, and changed in place by gameTick, so a
    * holder of this instance always sees the current position.
    */
   private Vector4f lightPosition = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
   /**
    * Four UV quads, each holding the four corners of one quarter of the flame texture;
    * addFireHitting picks one at random for each particle.
    */
   private final float[][] textureCoords = new float[][]{{0.0F, 0.0F, 0.5F, 0.0F, 0.5F, 0.5F, 0.0F, 0.5F}, {0.5F, 0.0F, 1.0F, 0.0F, 1.0F, 0.5F, 0.5F, 0.5F}, {0.0F, 0.5F, 0.5F, 0.5F, 0.5F, 1.0F, 0.0F, 1.0F}, {0.5F, 0.5F, 1.0F, 0.5F, 1.0F, 1.0F, 0.5F, 1.0F}};

   public MeteorEffect(World world, float startX, float startY, float startH, float endX, float endY, float endH, int layer, int meteorsLeft, int entityId) {
      super(world);
      this.targetPosition = new Vector3f(endX, endY, world.getNearTerrainBuffer().getInterpolatedHeight(endX, endY));
      this.random = new Random();
      this.lightPosition.x = startX;
      this.lightPosition.y = startY;
      // The meteor starts 2753.7 above the target's terrain height. At 1.7125 per tick the fall
      // takes about 1608 ticks, roughly 67 seconds at 24 ticks per second.
      this.lightPosition.z = this.targetPosition.z + 2753.7F;
      // The old position starts equal to the current one, so the first trail segment covers a
      // single tick.
      this.oldXPosition = this.lightPosition.x;
      this.oldYPosition = this.lightPosition.y;
      this.oldHPosition = this.lightPosition.z;
      this.model = new ProjectileCellRenderable("Meteor", new SecureStrings("model.resource.boulder.glimmersteel.Air"), startX, startH, startY, 0.0F, layer);
      this.model.initialize();
      this.model.setScale(5.0F, 5.0F, 5.0F);
      // Registered so the boulder renders during the fall; it is removed on the first impact tick.
      world.getCellRenderer().addRenderable(this.model);
      GlobalWarningEffect globalWarningEffect = new GlobalWarningEffect(world, endX, endY, endH, entityId, false, true, true);
      // When more meteors are still to come, the warning hides its night and Valrei parts.
      if (meteorsLeft != 0) {
         globalWarningEffect.setShowNight(false);
         globalWarningEffect.setShowValrei(false);
      }

      world.getWorldRenderer().getEffectRenderer().addEffect(globalWarningEffect);
   }

   @Override
   public boolean gameTick() {
      Vector3f metersLeft = new Vector3f(0.0F, 0.0F, 0.0F);
      metersLeft.x = this.targetPosition.x - this.lightPosition.x;
      metersLeft.y = this.targetPosition.y - this.lightPosition.y;
      metersLeft.z = this.targetPosition.z - this.lightPosition.z;
      // The distance includes any horizontal offset, because x and y stay fixed during the fall.
      float metersLeftLength = metersLeft.length();
      if (metersLeftLength > 1.0F) {
         // Only the height changes, so the meteor drops vertically at its start x and y.
         this.lightPosition.z -= 1.7125F;
         this.model.setPosition(this.lightPosition.x, this.lightPosition.y, this.lightPosition.z);
         this.addSmoke();
         this.addFire();
         // Stores this tick's position so that the next tick's smoke and fire fill the gap from
         // here.
         this.oldXPosition = this.lightPosition.x;
         this.oldYPosition = this.lightPosition.y;
         this.oldHPosition = this.lightPosition.z;
         return true;
      } else {
         // First tick after arrival: the light flares, the model is removed and the height is
         // snapped exactly to the terrain.
         if (this.endTimer == 0.0F) {
            this.lightSize = 100.0F;
            this.getWorld().getCellRenderer().removeRenderable(this.model, true);
            this.lightPosition.z = this.targetPosition.z;
            this.addFireHitting();
            // Snaps to the centre of a 4-unit tile by casting first and then integer-dividing,
            // e.g. x 13.7 → 13 / 4 = 3 → 3 * 4 + 2 = 14.
            int xTile = (int)this.lightPosition.x / 4;
            int yTile = (int)this.lightPosition.y / 4;
            float x = (float)(xTile * 4 + 2);
            float y = (float)(yTile * 4 + 2);
            float h = this.getWorld().getNearTerrainBuffer().getInterpolatedHeight(x, y);
            // A fire is placed only on non-negative terrain height; otherwise any earlier fire
            // light is removed and the field is cleared.
            if (h >= 0.0F) {
               this.fireEffect = new FireEffect(this.getWorld(), x, y, h + 0.1F);
               this.fireEffect.setRadius(1.0F);
               this.fireEffect.setLightsHOffset(1.0F);
               this.getWorld().getWorldRenderer().getEffectRenderer().addEffect(this.fireEffect);
               this.getWorld().getLightManager(this.getLayer()).addLight(this.fireEffect);
            } else {
               if (this.fireEffect != null) {
                  this.getWorld().getLightManager(this.getLayer()).removeLight(this.fireEffect);
               }

               this.fireEffect = null;
            }
         } else if (this.endTimer > 60.0F) {
            if (this.fireEffect != null) {
               this.getWorld().getWorldRenderer().getEffectRenderer().removeEffect(this.fireEffect);
               this.getWorld().getLightManager(this.getLayer()).removeLight(this.fireEffect);
            }

            return false;
         } else if (this.endTimer > 0.3F) {
            this.lightSize = 0.0F;
         }

         // Adds one 24th of a second per tick, the same step the fall timing assumes.
         this.endTimer += 0.041666668F;
         return true;
      }
   }

   /**
    * Spawns one smoke puff at the previous position, jittered by up to ±0.25 horizontally and
    * ±0.05 vertically, and lifted 0.5.
    */
   private void addSmoke() {
      SmokeParticle smokeParticle = new SmokeParticle(this.getWorld(), this.oldXPosition + (float)(Math.random() - 0.5D) * 0.5F, this.oldYPosition + (float)(Math.random() - 0.5D) * 0.5F, this.oldHPosition + (float)(Math.random() - 0.5D) * 0.1F + 0.5F, 30, this.random, 0);
      smokeParticle.getSize().setValue(5.0F);
      smokeParticle.setTexture("img.sprite.smoke");
      this.getWorld().getWorldRenderer().addParticle(smokeParticle);
   }

   private void addFire() {
      int size = 10;
      // Splits the segment from the old position to the current one into ten steps; with a drop of
      // 1.7125 per tick, each step is 0.17125 in height.
      float newXPositionOffset = (this.lightPosition.x - this.oldXPosition) / 10.0F;
      float newYPositionOffset = (this.lightPosition.y - this.oldYPosition) / 10.0F;
      float newHPositionOffset = (this.lightPosition.z - this.oldHPosition) / 10.0F;

      for(int i = 0; i < 10; ++i) {
         // Uses i + 1 so the samples run from one step past the old position up to the current
         // one; the old position was covered on the previous tick.
         float newXPosition = this.oldXPosition + newXPositionOffset * (float)(i + 1);
         float newYPosition = this.oldYPosition + newYPositionOffset * (float)(i + 1);
         float newHPosition = this.oldHPosition + newHPositionOffset * (float)(i + 1);
         KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(this.getWorld(), newXPosition, newYPosition, newHPosition, 10, new Random(), 1);
         keyframeAlphaParticle.setTexture("img.sprite.smoke");
         // Life is 5 to 14 ticks, and green fades from 0.6 to 0.3 between the two keyframes.
         int life = this.random.nextInt(10) + 5;
         keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0, 1.0F, 0.6F, 0.0F, 1.0F, 5.0F, 0.0F, 0.0F, 0.05F));
         keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life, 1.0F, 0.3F, 0.0F, 1.0F, 5.0F, 0.0F, 0.0F, 0.05F));
         this.getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
      }

   }

   /**
    * Spawns 20 flames at the terrain height under the impact point, each jittered by up to ±0.25
    * horizontally.
    */
   private void addFireHitting() {
      float radius = 0.5F;

      for(int i = 0; i < 20; ++i) {
         KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(this.getWorld(), this.lightPosition.x + (float)(Math.random() - 0.5D) * 0.5F, this.lightPosition.y + (float)(Math.random() - 0.5D) * 0.5F, this.getWorld().getNearTerrainBuffer().getInterpolatedHeight(this.lightPosition.x, this.lightPosition.y), 1, this.random, 1);
         keyframeAlphaParticle.setTexture("img.sprite.fireflame");
         keyframeAlphaParticle.setTexCoord(this.textureCoords[this.random.nextInt(this.textureCoords.length)]);
         keyframeAlphaParticle.setXFlip(this.random.nextBoolean());
         int life = this.random.nextInt(10) + 5;
         // nextInt(5) * 2 - 4 gives -4, -2, 0, 2 or 4, so these values range from -0.04 to 0.04 in
         // steps of 0.02.
         float firespeed = (float)(this.random.nextInt(5) * 2 - 4) / 100.0F;
         float xParticlePosition = (float)(this.random.nextInt(5) * 2 - 4) / 100.0F;
         float yParticlePosition = (float)(this.random.nextInt(5) * 2 - 4) / 100.0F;
         float rot1 = 0.0F;
         float rot2 = 0.0F;
         // The spin direction is random, reaching ±22.5 at half life and ±45 at the end.
         if (this.random.nextFloat() > 0.5F) {
            rot1 = 22.5F;
            rot2 = 45.0F;
         } else {
            rot1 = -22.5F;
            rot2 = -45.0F;
         }

         // Alpha goes from 1 to 0.3 at half life and to 0 at the end; the random x and y drift is
         // set only in the first keyframe.
         keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0, 1.0F, 0.6F, 0.0F, 1.0F, 0.6F, xParticlePosition, yParticlePosition, firespeed, 0.0F));
         keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life / 2, 1.0F, 0.3F, 0.0F, 0.3F, 0.6F, 0.0F, 0.0F, firespeed, rot1));
         keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life, 1.0F, 0.3F, 0.0F, 0.0F, 0.6F, 0.0F, 0.0F, firespeed, rot2));
         this.getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
      }

   }

   @Override
   public Color getLightColor(float alpha) {
      return this.lightColor;
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      return this.lightPosition;
   }

   @Override
   public float getLightSize(float alpha) {
      return this.lightSize;
   }

   @Override
   public boolean isAlive() {
      return true;
   }

   @Override
   public int getLightModifier(float alpha) {
      return 0;
   }
}
