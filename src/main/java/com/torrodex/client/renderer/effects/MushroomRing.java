/*
 * Shows a ring model that rises from two units below a target into place and follows the target
 * until a tick count runs out. Each gameTick raises the ring by 0.1 until it reaches the target's
 * height, then pins it there, and moves the model to the target's x and y. Once time exceeds
 * duration, the model is removed and the effect ends.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;

public class MushroomRing extends Effect {
   private final CellRenderable target;
   private final float duration;
   private float hPosition;
   private float time;
   private boolean animationDone;
   private final CreatureCellRenderable model;

   public MushroomRing(World world, CellRenderable target, float duration) {
      this(world, target, duration, "model.spell.shroomring");
   }

   /** The same ring with another model. */
   protected MushroomRing(World world, CellRenderable target, float duration, String modelName) {
      super(world);
      this.target = target;
      this.duration = duration;
      this.hPosition = target.getHPos() - 2.0F;
      this.time = 0.0F;
      this.model = new CreatureCellRenderable(world, new CreatureData(0L, modelName, "Ice Ring", (byte)0, target.getXPos(), target.getYPos(), this.hPosition, 0.0F, target.getLayer(), false, (byte)0, (byte)0, (byte)0, -10L, (byte)0));
      this.model.initialize();
      world.getCellRenderer().addRenderable(this.model);
   }

   @Override
   public boolean gameTick() {
      // Rising from 2 below takes about 20 ticks (2 / 0.1). After that, animationDone keeps the
      // ring snapped to the target's height even if the target later moves up or down.
      if (this.hPosition < this.target.getHPos() && !this.animationDone) {
         this.hPosition += 0.1F;
      } else {
         this.hPosition = this.target.getHPos();
         this.animationDone = true;
      }

      this.model.setPosImmediately(this.target.getXPos(), this.target.getYPos(), this.hPosition, true, false);
      // duration counts ticks, and the test is time > duration, so duration 10 keeps the ring for
      // 11 ticks and ends the effect on the 12th.
      if (this.time > this.duration) {
         this.getWorld().getCellRenderer().removeRenderable(this.model, true);
         return false;
      } else {
         ++this.time;
         return true;
      }
   }
}
