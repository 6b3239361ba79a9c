/*
 * Runs one particle emitter: a fixed pool of CustomParticle objects is built by initialize, and
 * gameTick, called at an assumed 24 ticks per second, revives dead particles in bursts and keeps
 * live ones following an optional attached CellRenderable. Particles start at a named null point
 * on that renderable's model, or at the position given through setPosition when nothing is
 * attached. In local mode the placement goes into one shared model matrix that is handed to every
 * particle. In non-local mode each particle gets a world position, velocity and gravity when it
 * respawns. render draws live particles unless the static batchRender flag routes them through
 * BatchParticleRenderer. Nothing is emitted until initialize has run, and delete releases the
 * pool.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.cell.StaticModelRenderable;
import com.torrodex.client.renderer.particles.BatchParticleRenderer;
import com.torrodex.client.renderer.particles.CustomParticle;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.math.Vector;
import com.torrodex.shared.constants.StructureConstantsEnum;

import java.util.ArrayList;
import java.util.Random;

/**
 * Lifecycle: construct with a name and null name, call initialize, then call gameTick each tick
 * until it returns false, with render called between ticks.
 */
public class CustomParticleEffect extends Effect {
   /**
    * Static, so it applies to every instance at once. When true, particles are added to and
    * removed from BatchParticleRenderer, and render returns at once; the cast assumes the world's
    * particle renderer is of that type.
    */
   public static boolean batchRender = false;
   private final String name;
   /**
    * Key passed to getNullOffset on the attached model's data to find the point that particles
    * spawn from.
    */
   private final String nullName;
   /**
    * Seconds between bursts; -1 means a single burst, guarded by addonce.
    */
   private float timeToAddparticles;
   /**
    * Burst size bounds; see the int truncation in gameTick.
    */
   private int minNumberOfParticles;
   private int maxNumberOfParticles;
   /**
    * True means particles live in the effect's own frame and matrixModel carries the placement;
    * false means they get world coordinates when they respawn.
    */
   private boolean isLocal;

   private boolean useLighting = false;

   private Random random;
   private CustomParticle[] particleArray;
   /**
    * Null-point offset scaled by the renderable's scale, recomputed every tick while a renderable
    * is attached.
    */
   private float xOffset = 0;
   private float yOffset = 0;
   private float zOffset = 0;
   private CellRenderable cellRenderable;
   private boolean isInitialized = false;
   /**
    * Lets the one-shot burst (timeToAddparticles == -1) fire once; reset and the end-of-effect
    * path re-arm it.
    */
   private boolean addonce = true;
   /**
    * Seconds after which bursts stop; -1 disables ending.
    */
   private float endTime = -1;
   private boolean addParticles = true;
   private float cellrenderableXScale = 1.0f;
   private float cellrenderableYScale = 1.0f;
   private float cellrenderableZScale = 1.0f;
   private boolean sunLight = false;
   private float offsetRotation;
   private float finalBrightness = 1.0f;
   /**
    * Set when alpha particles are disabled at initialize; gameTick then returns false and render
    * draws nothing.
    */
   private boolean removeEffect = false;
   private boolean scaleParticleAfterRenderable = false;


   /**
    * matrixLocal and matrixOffset are scratch matrices; matrixModel holds the result and is the
    * same object passed to every particle and to render.
    */
   private final Matrix matrixLocal;
   private final Matrix matrixOffset;
   private final Matrix matrixModel;

   /**
    * aliveTime counts seconds since the first tick; timeout stays -1 (off) unless setTimeout is
    * called.
    */
   private float aliveTime = 0;
   private float timeout = -1;

   /**
    * Set through setPosition and used as the emitter origin when no renderable is attached.
    */
   private float xEffectPosition = 0;
   private float yEffectPosition = 0;
   private float zEffectPosition = 0;

   public CustomParticleEffect(final World world, final String name, final String nullname) {
      super(world);
      this.name = name;
      this.nullName = nullname;
      matrixLocal = Matrix.createIdentity();
      matrixOffset = Matrix.createIdentity();
      matrixModel = Matrix.createIdentity();
   }

   /**
    * Copies only name and nullName; all emitter settings must come from a later initialize call.
    */
   public CustomParticleEffect(final World world, final CustomParticleEffect original) {
      super(world);
      this.name = original.name;
      this.nullName = original.nullName;
      matrixLocal = Matrix.createIdentity();
      matrixOffset = Matrix.createIdentity();
      matrixModel = Matrix.createIdentity();
   }

   @Override
   public void delete() {
      if (particleArray != null) {
         for (int i = 0; i < particleArray.length; i++) {
            if (particleArray[i] != null) {
               if (batchRender) {
                  ((BatchParticleRenderer)world.getWorldRenderer().getParticleRenderer()).removeCustomParticle(particleArray[i]);
               }
               particleArray[i].delete();
            }
         }
      }
      particleArray = null;
      isInitialized = false;
   }

   /**
    * Sets the world first, because the particles created in the long overload take getWorld().
    */
   public void initialize(final World world, final CustomParticleEffectInfo effectInfo, final CellRenderable renderable, final int layer, final float initialOffsetRotation) {
      setWorld(world);

      initialize(effectInfo.isLocal(),
              effectInfo.getTextureName(),
              effectInfo.getAnimateTexture(),
              effectInfo.getTotalParticles(),
              effectInfo.getTimeToAddparticles(),
              effectInfo.getEndTime(),
              effectInfo.getMinNumberOfParticles(),
              effectInfo.getMaxNumberOfParticles(),
              effectInfo.getxPosition(),
              effectInfo.getyPosition(),
              effectInfo.getzPosition(),
              effectInfo.getStartRotation(),
              effectInfo.getMinStartSize(),
              effectInfo.getMaxStartSize(),
              effectInfo.getMinEndSize(),
              effectInfo.getMaxEndSize(),
              effectInfo.getMinLife(),
              effectInfo.getMaxLife(),
              effectInfo.getMinForceX(),
              effectInfo.getMaxForceX(),
              effectInfo.getMinForceY(),
              effectInfo.getMaxForceY(),
              effectInfo.getMinForceZ(),
              effectInfo.getMaxForceZ(),
              effectInfo.getMinForceRotation(),
              effectInfo.getMaxForceRotation(),
              effectInfo.getMinGravityX(),
              effectInfo.getMaxGravityX(),
              effectInfo.getMinGravityY(),
              effectInfo.getMaxGravityY(),
              effectInfo.getMinGravityZ(),
              effectInfo.getMaxGravityZ(),
              effectInfo.getStartR(),
              effectInfo.getStartG(),
              effectInfo.getStartB(),
              effectInfo.getStartA(),
              effectInfo.getEndR(),
              effectInfo.getEndG(),
              effectInfo.getEndB(),
              effectInfo.getEndA(),
              effectInfo.getBlendMode(),
              effectInfo.isSunLight(), renderable, layer, initialOffsetRotation,
              effectInfo.getScaleParticleAfterRenderable(),
              effectInfo.getFullTexture(),
              effectInfo.getColorChanges(),
              effectInfo.getSizeChanges()
      );
   }


   public void initialize(final boolean local,
                          final String textureName,
                          final boolean animateTexture,
                          final int totalParticles,
                          final float timeToAdd,
                          final float effectEndTime,
                          final int minParticles,
                          final int maxParticles,
                          final float xPosition,
                          final float yPosition,
                          final float zPosition,
                          final float startRotation,
                          final float minStartSize,
                          final float maxStartSize,
                          final float minEndSize,
                          final float maxEndSize,
                          final float minLife,
                          final float maxLife,
                          final float minForceX,
                          final float maxForceX,
                          final float minForceY,
                          final float maxForceY,
                          final float minForceZ,
                          final float maxForceZ,
                          final float minForceRotation,
                          final float maxForceRotation,
                          final float minGravityX,
                          final float maxGravityX,
                          final float minGravityY,
                          final float maxGravityY,
                          final float minGravityZ,
                          final float maxGravityZ,
                          final float startR,
                          final float startG,
                          final float startB,
                          final float startA,
                          final float endR,
                          final float endG,
                          final float endB,
                          final float endA,
                          final int blendMode,
                          final boolean hasSunLight,
                          final CellRenderable renderable,
                          final int layer,
                          final float initialOffsetRotation,
                          final boolean scaleAfterRenderable,
                          final boolean fullTexture,
                          final ArrayList<CustomParticleEffectInfo.TimedColorChange> colorChanges,
                          final ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizeChanges
   ) {
      // Frees any previous pool first, so calling initialize again does not leave old particles
      // registered with the batch renderer.
      delete();
      // Marked initialized before the option check, so a disabled effect has no pool; removeEffect
      // keeps gameTick and render away from the null array.
      isInitialized = true;
      timeToAddparticles = timeToAdd;
      endTime = effectEndTime;
      minNumberOfParticles = minParticles;
      maxNumberOfParticles = maxParticles;
      isLocal = local;
      cellRenderable = renderable;
      sunLight = hasSunLight;
      offsetRotation = initialOffsetRotation;
      scaleParticleAfterRenderable = scaleAfterRenderable;
      setLayer(layer);

      if (!Options.useAlphaParticles.value()) {
         removeEffect = true;
         return;
      }

      // Creature and mobile renderables map XScale to x, HScale to the vertical y axis and YScale
      // to z; static models use one uniform scale. Any other type keeps the previous values, which
      // start at 1.
      if (cellRenderable != null) {
         if (cellRenderable instanceof CreatureCellRenderable) {
            cellrenderableXScale = ((CreatureCellRenderable)cellRenderable).getXScale();
            cellrenderableYScale = ((CreatureCellRenderable)cellRenderable).getHScale();
            cellrenderableZScale = ((CreatureCellRenderable)cellRenderable).getYScale();
         } else if (cellRenderable instanceof MobileModelRenderable) {
            cellrenderableXScale = ((MobileModelRenderable)cellRenderable).getXScale();
            cellrenderableYScale = ((MobileModelRenderable)cellRenderable).getHScale();
            cellrenderableZScale = ((MobileModelRenderable)cellRenderable).getYScale();
         } else if (cellRenderable instanceof StaticModelRenderable) {
            cellrenderableXScale = ((StaticModelRenderable)cellRenderable).getScale();
            cellrenderableYScale = ((StaticModelRenderable)cellRenderable).getScale();
            cellrenderableZScale = ((StaticModelRenderable)cellRenderable).getScale();
         }
      }

      // One Random is shared by the effect and all its particles.
      random = new Random();
      // The pool size is fixed here; with totalParticles 0 the pool is empty and nothing is ever
      // emitted.
      particleArray = new CustomParticle[totalParticles];
      for (int i = 0; i < particleArray.length; i++) {
         float startSize, endSize, life, forceX, forceY, forceZ, forceRotation, gravityX, gravityY, gravityZ;
         // Each particle draws its own size, life, force, gravity and spin from the ranges once,
         // at creation.
         startSize = getRandomFloatBetween(minStartSize, maxStartSize);
         endSize = getRandomFloatBetween(minEndSize, maxEndSize);
         life = getRandomFloatBetween(minLife, maxLife);
         forceX = getRandomFloatBetween(minForceX, maxForceX);
         forceY = getRandomFloatBetween(minForceY, maxForceY);
         forceZ = getRandomFloatBetween(minForceZ, maxForceZ);
         gravityX = getRandomFloatBetween(minGravityX, maxGravityX);
         gravityY = getRandomFloatBetween(minGravityY, maxGravityY);
         gravityZ = getRandomFloatBetween(minGravityZ, maxGravityZ);
         forceRotation = getRandomFloatBetween(minForceRotation, maxForceRotation);

         float[] textureCoordToUse;
         // A full texture uses the whole 0..1 UV square; otherwise each particle picks one
         // quadrant of a 2x2 atlas at random.
         if (fullTexture) {
            textureCoordToUse = singleTexture;
         } else {
            textureCoordToUse = textureCoords[random.nextInt(4)];
         }

         particleArray[i] = new CustomParticle(getWorld(),
                 isLocal,
                 textureName,
                 xPosition,
                 yPosition,
                 zPosition,
                 startRotation,
                 startSize,
                 endSize,
                 life,
                 forceRotation,
                 forceX,
                 forceY,
                 forceZ,
                 gravityX,
                 gravityY,
                 gravityZ,
                 startR,
                 startG,
                 startB,
                 startA,
                 endR,
                 endG,
                 endB,
                 endA,
                 blendMode,
                 random,
                 textureCoordToUse,
                 colorChanges,
                 sizeChanges,
                   matrixModel);

         if (batchRender) {
            ((BatchParticleRenderer)world.getWorldRenderer().getParticleRenderer()).addCustomParticle(particleArray[i]);
         }

         // UV animation only makes sense on the atlas, so it is skipped for full textures and is
         // given all four frames.
         if (!fullTexture && animateTexture) {
            particleArray[i].initializeUVAnimation(textureCoords);
         }
      }
   }

   /**
    * Only swaps the reference; scales and the null offset follow on the next gameTick.
    */
   public void attachToRenderable(final CellRenderable cellRenderable) {
      this.cellRenderable = cellRenderable;
   }

   /**
    * time counts seconds since the last burst; endTimer counts seconds toward endTime.
    */
   private float time = 0;
   private float endTimer = 0;

   // 4 frames
   private final float[][] textureCoords = {{0,   0, 0.5f, 0, 0.5f,0.5f, 0,   0.5f},
                                                      {0.5f, 0,   1, 0, 1,     0.5f,   0.5f,0.5f},
                                                      {0,   0.5f, 0.5f, 0.5f, 0.5f, 1, 0, 1},
                                                      {0.5f, 0.5f, 1, 0.5f, 1,     1,   0.5f, 1}
   };

   /**
    * Holds four u,v corner pairs in the same corner order as each row of textureCoords, but
    * covering the whole texture. Each of the four textureCoords rows is one quadrant of a 2x2
    * atlas; row 0 spans u and v from 0 to 0.5.
    */
   private final float[] singleTexture = {0,   0, 1, 0, 1,     1,   0, 1};

   @Override
   public boolean gameTick() {

      if (removeEffect) {
         return false;
      }

      // Turning the option off mid-run ends the effect on its next tick.
      if (!Options.useAlphaParticles.value()) return false;

      // Each tick counts as 1/24 s. With timeout 2.0 the effect ends after about 48 ticks; a
      // non-positive timeout never expires.
      aliveTime += 1.0f/24f;
      if (timeout > 0) {
         if (aliveTime >= timeout) {
            return false;
         }
      }

      // A renderable that has lost its cell ends the effect.
      if (cellRenderable != null && cellRenderable.getCell() == null) {
         return false;
      }

      // Not yet initialized: the effect stays alive but does nothing.
      if (!isInitialized) {
         return true;
      }


      // Waits for the model to load, because the null offset and rotation come from its data.
      if (cellRenderable != null) {
         if (!cellRenderable.getModelWrapper().isLoaded()) {
               return true;
         }
      }


      int numberOfParticles = 0;

      calculateBrightness();

      if (cellRenderable != null) {
         // Example: null at (0, 2, 0.5) on a creature with XScale 1, HScale 1.5 and YScale 2 gives
         // offsets (0, 3, 1).
         Vector nullPos = cellRenderable.getModelWrapper().getModelData().getNullOffset(nullName, new Vector());
         setScaleFromRenderable();
         xOffset = nullPos.vector[0] * cellrenderableXScale;
         yOffset = nullPos.vector[1] * cellrenderableYScale;
         zOffset = nullPos.vector[2] * cellrenderableZScale;
      }

      // With timeToAddparticles 0.5 the strict > test fires roughly every 13 ticks (13/24 ≈ 0.54),
      // and time restarts from 0 each time.
      if (addParticles) {
         time += 1.0f/24f;
         if (timeToAddparticles == -1) {
            if (addonce) {
               // Truncation makes the upper bound effectively exclusive: min 2 and max 5 give 2 to
               // 4; min equal to max always gives min.
               numberOfParticles = (int)getRandomFloatBetween(minNumberOfParticles, maxNumberOfParticles);
               addonce = false;
            }
         } else if (time > timeToAddparticles) {
            time = 0;
            numberOfParticles = (int)getRandomFloatBetween(minNumberOfParticles, maxNumberOfParticles);
         }
      }

      // Counts only particles alive at the start of this pass, not those revived below; the end
      // check relies on this count.
      int numberOfParticlesAlive = 0;
      for (int i = 0; i < particleArray.length; i++) {

         if (particleArray[i].isAlive()) {
            particleArray[i].setBrightness(finalBrightness);
            // Live particles hide while the renderable was not visible, and take its yaw minus
            // offsetRotation once its model is loaded.
            if (cellRenderable != null && !cellRenderable.wasVisible()) {
               particleArray[i].setIsVisible(false);
            } else {
               particleArray[i].setIsVisible(true);
            }
            numberOfParticlesAlive++;
            if (cellRenderable != null) {
               if (scaleParticleAfterRenderable) {
                  particleArray[i].setScaleX(cellrenderableXScale);
                  particleArray[i].setScaleY(cellrenderableYScale);
                  particleArray[i].setScaleZ(cellrenderableZScale);
               } else {
                  particleArray[i].setScaleX(1);
                  particleArray[i].setScaleY(1);
                  particleArray[i].setScaleZ(1);
               }
               if (cellRenderable.getModelWrapper().isLoaded()) {
                  particleArray[i].setRotationY(cellRenderable.getRot() - offsetRotation);
               }
            } else {
               particleArray[i].setRotationY(offsetRotation);
            }
         } else {
            // Dead slots are revived in array order until the burst count runs out; any burst left
            // over when no dead slots remain is dropped at the end of the tick.
            if (numberOfParticles > 0) {
               particleArray[i].setIsAlive(true);
               particleArray[i].resetParticle();

               // Rotates the null offset, start force and gravity about the vertical axis by the
               // renderable's yaw (negated), so emission follows its facing. Example: yaw 90 gives
               // cos 0 and sin -1, so offset (1, 0, 0) becomes x 0, z -1. The renderable's Y
               // position goes into z and H into y.
               if (!isLocal) {
                  if (cellRenderable != null) {
                     particleArray[i].setRotationY(cellRenderable.getRot());
                     float yr = (float)Math.toRadians(-particleArray[i].getRotationY());
                     double xx = (Math.cos(yr) * xOffset) - (Math.sin(yr) * zOffset);
                     double zz = (Math.cos(yr) * zOffset) + (Math.sin(yr) * xOffset);
                     particleArray[i].setPosition(cellRenderable.getXPos() + (float)xx, cellRenderable.getHPos() + yOffset, cellRenderable.getYPos() + (float)zz);

                     xx = Math.cos(yr) * particleArray[i].getForceX() - Math.sin(yr) * particleArray[i].getForceZ();
                     zz = Math.cos(yr) * particleArray[i].getForceZ() + Math.sin(yr) * particleArray[i].getForceX();
                     particleArray[i].setVelocity((float)xx, particleArray[i].getForceY(), (float)zz);

                     xx = Math.cos(yr) * particleArray[i].getStartGravityX() - Math.sin(yr) * particleArray[i].getStartGravityZ();
                     zz = Math.cos(yr) * particleArray[i].getStartGravityZ() + Math.sin(yr) * particleArray[i].getStartGravityX();
                     particleArray[i].setGravity((float)xx, particleArray[i].getStartGravityY(), (float)zz);

                  } else {
                     // Detached non-local particles start at their own start position plus the
                     // offset and the setPosition origin.
                     particleArray[i].setPosition(particleArray[i].getStartPositionX() + xOffset + xEffectPosition,
                                                  particleArray[i].getStartPositionY() + yOffset + yEffectPosition,
                                                  particleArray[i].getStartPositionZ() + zOffset + zEffectPosition);
                  }
               } else {
                  // Attached local particles start at the origin, because matrixModel carries the
                  // renderable's placement.
                  if (cellRenderable != null) {
                     particleArray[i].setPosition(0,0,0);
                  }
               }
               numberOfParticles--;
            }
         }
      }


      // Builds matrixModel as translation, then yaw, pitch, roll and finally the null offset.
      // matrixLocal and matrixModel alternate as source and target of Matrix.mult.
      if (isLocal) {

         float xpos;
         float ypos;
         float zpos;
         float yaw;
         float roll;
         float pitch;

         if (cellRenderable != null) {
            xpos = cellRenderable.getXPos();
            ypos = cellRenderable.getHPos();
            zpos = cellRenderable.getYPos();

            // Only static and mobile models supply pitch and roll; other renderables use yaw
            // alone.
            if (cellRenderable instanceof StaticModelRenderable) {
               final StaticModelRenderable renderable = (StaticModelRenderable) cellRenderable;
               roll = renderable.getRoll();
               pitch = renderable.getPitch();
            } else if (cellRenderable instanceof MobileModelRenderable) {
               final MobileModelRenderable renderable = (MobileModelRenderable) cellRenderable;
               roll = renderable.getRoll();
               pitch = renderable.getPitch();
            } else {
               roll = 0.0f;
               pitch = 0.0f;
            }

            yaw = cellRenderable.getRot();
         } else { // Non attached to renderable
            xpos = xEffectPosition;
            ypos = yEffectPosition;
            zpos = zEffectPosition;
            yaw = 0;
            roll = 0.0f;
            pitch = 0.0f;
         }

         // With zero yaw only a translation is needed, so the rotation is not built.
         if (yaw != 0.0f) {
            matrixLocal.fromTranslationRotation(xpos, ypos, zpos, 0.0f, (float) Math.toRadians(yaw), 0.0f);
         } else {
            matrixLocal.identity().setTranslation(xpos, ypos, zpos);
         }

         if (pitch != 0 || roll != 0) {
            // apply the renderable's pitch and roll
            matrixOffset.fromRotation((float)Math.toRadians(pitch), 0, 0);
            Matrix.mult(matrixLocal, matrixOffset, matrixModel);
            matrixOffset.fromRotation(0, 0, (float)Math.toRadians(roll));
            Matrix.mult(matrixModel, matrixOffset, matrixLocal);
         }

         // The offset comes last, so the null point moves with the model's rotation.
         matrixOffset.identity().setTranslation(xOffset, yOffset, zOffset);
         Matrix.mult(matrixLocal, matrixOffset, matrixModel);
      }

      // Runs after revival and the matrix update, so particles revived this tick also advance now.
      for (int i = 0; i < particleArray.length; i++) {
         if (particleArray[i].isAlive()) {
            particleArray[i].gameTick();
         }
      }

      // After endTime seconds bursts stop, and the effect ends on the first tick that starts with
      // no live particles. The counters are re-armed first, so the same object can emit again if
      // it is ticked after that.
      if (endTime != -1) {
         endTimer += 1.0f/24f;
         if (endTimer > endTime) {
            addParticles = false;
            if (numberOfParticlesAlive == 0) {
               endTimer = 0;
               addonce = true;
               addParticles = true;
               return false;
            }
         }
      }
      return true;
   }

   public void calculateBrightness() {
      // Sunlit with a non-negative layer: day factor floored at 0.2 times inverse cloudiness
      // floored at 0.4, with the product floored at 0.2. Example: day 0.5 and clouds 0.8 give 0.5
      // × 0.4 = 0.2. A negative layer is fixed at 0.2; effects that are not sunlit use 1.
      if (sunLight) {
         if (getLayer() >= 0) {
            final float dayBr = Math.max(0.2f,1.0f*getWorld().getSky().getDayFactor());
            final float cloudBr = Math.max(0.4f,1.0f - Weather.getInstance().getCloudiness());
            finalBrightness = Math.max(0.2f,dayBr * cloudBr);
         } else {
            finalBrightness = 0.2f;
         }
      } else {
         finalBrightness = 1;
      }
   }

   /**
    * Restarts the burst timer and re-arms the one-shot burst; endTimer and addParticles are left
    * as they are.
    */
   public void reset() {
      time = 0;
      addonce = true;
   }


   @Override
   public void render(final Queue queue, final float alpha) {

      if (batchRender) return;

      if (!Options.useAlphaParticles.value() || removeEffect) {
         return;
      }

      if (!isInitialized) {
         return;
      }

      // Renderable scale is applied only when scaleParticleAfterRenderable is set; the single
      // brightness value is passed as r, g and b.
      final float scaleX = scaleParticleAfterRenderable ? cellrenderableXScale : 1;
      final float scaleY = scaleParticleAfterRenderable ? cellrenderableYScale : 1;
      final float scaleZ = scaleParticleAfterRenderable ? cellrenderableZScale : 1;

      for (int i = 0; i < particleArray.length; i++) {
         if (particleArray[i].isAlive()) {
            particleArray[i].render(queue, matrixModel, finalBrightness, finalBrightness, finalBrightness, scaleX, scaleY, scaleZ, useLighting);
         }
      }
   }

   /**
    * Uniform in [min, max); needs the Random created in initialize.
    */
   public float getRandomFloatBetween(float min, float max) {
      return min + (random.nextFloat() * (max - min));
   }

   public String getName() {
      return name;
   }

   public String getNullName() {
      return nullName;
   }

   /**
    * Re-read on each tick so that changes to the renderable's scale carry over to offsets and
    * particle scale; the axis mapping matches initialize.
    */
   private void setScaleFromRenderable() {

      if (cellRenderable != null) {
         if (cellRenderable instanceof CreatureCellRenderable) {
            cellrenderableXScale = ((CreatureCellRenderable) cellRenderable).getXScale();
            cellrenderableYScale = ((CreatureCellRenderable) cellRenderable).getHScale();
            cellrenderableZScale = ((CreatureCellRenderable) cellRenderable).getYScale();
         } else if (cellRenderable instanceof MobileModelRenderable) {
            cellrenderableXScale = ((MobileModelRenderable) cellRenderable).getXScale();
            cellrenderableYScale = ((MobileModelRenderable) cellRenderable).getHScale();
            cellrenderableZScale = ((MobileModelRenderable) cellRenderable).getYScale();
         } else if (cellRenderable instanceof StaticModelRenderable) {
            cellrenderableXScale = ((StaticModelRenderable) cellRenderable).getScale();
            cellrenderableYScale = ((StaticModelRenderable) cellRenderable).getScale();
            cellrenderableZScale = ((StaticModelRenderable) cellRenderable).getScale();
         }
      }
   }

   /**
    * Arguments are x, height, y; height goes to the vertical axis and y to z.
    */
   public void setPosition(float xPosition, float hPosition, float yPosition) {
      xEffectPosition = xPosition;
      yEffectPosition = hPosition;
      zEffectPosition = yPosition;
   }

   public void removeEffectInNextGameTick() {
      // The next tick pushes endTimer past 0 and stops bursts; the effect then ends once a tick
      // starts with no live particles.
      endTime = 0;
   }

   private boolean checkIfIgnoreContributionCulling(final CellRenderable renderable) {
      // Returns true only for a FenceData whose type is FENCE_MAGIC_FIRE.
      if (renderable instanceof FenceData) {
         FenceData fence = (FenceData)renderable;
         if (fence.getType() == StructureConstantsEnum.FENCE_MAGIC_FIRE) {
            return true;
         }
      }

      return false;
   }

   public void setTimeout(final float timeout) {
      this.timeout = timeout;
   }
}
