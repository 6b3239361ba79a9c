/*
 * Moves a point at constant speed from a start position toward either a moving target or a fixed
 * end point, carrying a set of named custom particle effects with it. The constructor derives the
 * per-tick speed from the straight-line distance and the flight time. It creates and registers
 * only those particle effects that are found in the XML list. Each gameTick refreshes the aim
 * point and, while the point is still more than one step away, advances it with calculatePosition
 * and moves every carried effect there. On arrival it asks those effects to remove themselves and
 * returns false.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

public class ParticleProjectileEffect extends Effect {
   private float xPosition;
   private float yPosition;
   private float hPosition;
   private final float endPosX;
   private final float endPosY;
   private final float endPosH;
   private final Vector3f velocity;
   private final float hitOffset;
   /**
    * When this is non-null, gameTick aims at the renderable's current position every tick; when it
    * is null, the fixed end point is used.
    */
   private final CellRenderable target;
   private float speed;
   private float targetPositionXOffset;
   private float targetPositionYOffset;
   /**
    * The aim point sits 1.3 above the target's or end point's height.
    */
   private float targetPositionHOffset;
   private final List<CustomParticleEffect> particleEffectList;
   private final Vector3f currentTarget;
   private final Vector3f force;
   private final Vector3f desired;
   private final Vector3f targetToProjectilePositionLenght;
   private final Vector3f oldTargetPosition;

   public ParticleProjectileEffect(World world, float startX, float startH, float startY, float endPosX, float endPosY, float endPosH, CellRenderable source, CellRenderable target, int layer, float totalTimeInAir, String... customParticleEffectNames) {
      super(world);
      this.xPosition = startX;
      this.yPosition = startY;
      this.hPosition = getHeightOffset(source, startH);
      this.endPosX = endPosX;
      this.endPosY = endPosY;
      this.endPosH = endPosH;
      this.target = target;
      this.speed = 1.0F;
      this.targetPositionXOffset = 0.0F;
      this.targetPositionYOffset = 0.0F;
      this.targetPositionHOffset = 1.3F;
      this.setLayer(layer);
      this.velocity = new Vector3f();
      this.force = new Vector3f(0.0F, 0.0F, 0.0F);
      this.desired = new Vector3f(0.0F, 0.0F, 0.0F);
      this.currentTarget = new Vector3f(0.0F, 0.0F, 0.0F);
      this.targetToProjectilePositionLenght = new Vector3f(0.0F, 0.0F, 0.0F);
      float length = 0.0F;
      // The flight distance uses the target only when it has a model wrapper and otherwise uses
      // the fixed end point, although gameTick follows any non-null target.
      if (target != null && target.getModelWrapper() != null) {
         Vector3f vector = new Vector3f(target.getXPos() - startX, target.getYPos() - startY, target.getHPos() - startH + this.targetPositionHOffset);
         length = vector.length();
         this.oldTargetPosition = new Vector3f(target.getXPos() + this.targetPositionXOffset, target.getYPos() + this.targetPositionYOffset, target.getHPos() + this.targetPositionHOffset);
      } else {
         Vector3f vector = new Vector3f(endPosX - startX, endPosY - startY, endPosH - startH + this.targetPositionHOffset);
         length = vector.length();
         this.oldTargetPosition = new Vector3f(endPosX, endPosY, endPosH + this.targetPositionHOffset);
      }

      // Per-tick speed at 24 ticks per second, so the flight takes totalTimeInAir milliseconds
      float speedPerMillisecond = length / totalTimeInAir;
      // For example, a distance of 12 over 500 ms gives 0.024 per ms, 24 per second and 1 per
      // tick; totalTimeInAir must be positive for a finite speed.
      float speedperSecond = speedPerMillisecond * 1000.0F;
      this.speed = speedperSecond / 24.0F;
      // The arrival radius is just over one step, so the final step lands inside it instead of
      // stepping past the aim point; at speed 1, arrival triggers below 1.01.
      this.hitOffset = this.speed + 0.01F;
      this.particleEffectList = new ArrayList<>();

      // A name with no entry in the XML list is skipped, and the effect created for it is neither
      // initialized nor registered.
      for(int i = 0; i < customParticleEffectNames.length; ++i) {
         CustomParticleEffect particleEffect = new CustomParticleEffect(world, customParticleEffectNames[i], "");
         CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(customParticleEffectNames[i]);
         if (effectInfo != null) {
            particleEffect.initialize(world, effectInfo, null, layer, 0.0F);
            world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
            this.particleEffectList.add(particleEffect);
         }
      }

   }

   @Override
   public boolean gameTick() {
      if (this.target != null) {
         // The aim point is refreshed every tick so that a moving target is tracked.
         this.currentTarget.set(this.target.getXPos() + this.targetPositionXOffset, this.target.getYPos() + this.targetPositionYOffset, this.target.getHPos() + this.targetPositionHOffset);
         this.oldTargetPosition.x = this.currentTarget.x;
         this.oldTargetPosition.y = this.currentTarget.y;
         this.oldTargetPosition.z = this.currentTarget.z;
      } else {
         this.currentTarget.set(this.endPosX, this.endPosY, this.endPosH + this.targetPositionHOffset);
         this.oldTargetPosition.x = this.currentTarget.x;
         this.oldTargetPosition.y = this.currentTarget.y;
         this.oldTargetPosition.z = this.currentTarget.z;
      }

      Vector3f metersLeft = new Vector3f(0.0F, 0.0F, 0.0F);
      metersLeft.x = this.currentTarget.x - this.xPosition;
      metersLeft.y = this.currentTarget.y - this.yPosition;
      metersLeft.z = this.currentTarget.z - this.hPosition;
      float metersLeftLength = metersLeft.length();
      // Flying continues while the point is at least one step plus 0.01 away.
      if (metersLeftLength >= this.hitOffset) {
         this.calculatePosition();

         for(int i = 0; i < this.particleEffectList.size(); ++i) {
            // Each carried effect is placed at the new position, passed in x, h, y order.
            this.particleEffectList.get(i).setPosition(this.xPosition, this.hPosition, this.yPosition);
         }

         return true;
      } else {
         for(int i = 0; i < this.particleEffectList.size(); ++i) {
            // The effects are told to go on their next tick rather than being removed here.
            this.particleEffectList.get(i).removeEffectInNextGameTick();
         }

         return false;
      }
   }

   /**
    * Steering step: force is desired minus velocity, and velocity += force, so velocity becomes
    * exactly the desired vector, a speed-long step straight at the aim point with no lag. The
    * division is safe because gameTick calls this only when the distance is at least hitOffset,
    * which is above 0.01 for a positive speed.
    */
   private void calculatePosition() {
      this.targetToProjectilePositionLenght.x = this.currentTarget.x - this.xPosition;
      this.targetToProjectilePositionLenght.y = this.currentTarget.y - this.yPosition;
      this.targetToProjectilePositionLenght.z = this.currentTarget.z - this.hPosition;
      float targetPositionLenght = this.targetToProjectilePositionLenght.length();
      this.desired.x = this.targetToProjectilePositionLenght.x / targetPositionLenght * this.speed;
      this.desired.y = this.targetToProjectilePositionLenght.y / targetPositionLenght * this.speed;
      this.desired.z = this.targetToProjectilePositionLenght.z / targetPositionLenght * this.speed;
      this.force.x = this.desired.x - this.velocity.x;
      this.force.y = this.desired.y - this.velocity.y;
      this.force.z = this.desired.z - this.velocity.z;
      this.velocity.x += this.force.x;
      this.velocity.y += this.force.y;
      this.velocity.z += this.force.z;
      this.xPosition += this.velocity.x;
      this.yPosition += this.velocity.y;
      this.hPosition += this.velocity.z;
   }

   /**
    * If the source model is loaded and has a "shoot" null, the launch height is the source's
    * height plus vector[1] of that null's offset; otherwise startHPos is returned unchanged.
    */
   private float getHeightOffset(CellRenderable source, float startHPos) {
      float result = startHPos;
      if (source != null && source.getModelWrapper() != null && source.getModelWrapper().isLoaded() && source.getModelWrapper().getModelData().hasNull("shoot")) {
         Vector pos = source.getModelWrapper().getModelData().getNullOffset("shoot", new Vector());
         result = source.getHPos() + pos.vector[1];
      }

      return result;
   }
}
