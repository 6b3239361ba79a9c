package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;

/**
 * Ring of ice rising around the target renderable, as MushroomRing does with its ring: the model
 * rises 2 units up to the target's height, then follows the target until duration ticks have
 * passed.
 */
public class IceRing extends Effect {
   private final CellRenderable target;
   private final float duration;
   private float hPosition;
   private float time;
   private boolean animationDone;
   private final CreatureCellRenderable model;

   public IceRing(World world, CellRenderable target, float duration) {
      super(world);
      this.target = target;
      this.duration = duration;
      this.hPosition = target.getHPos() - 2.0f;
      this.model = new CreatureCellRenderable(world, new CreatureData(0L, "model.spell.icering", "Ice Ring", (byte) 0, target.getXPos(),
            target.getYPos(), this.hPosition, 0.0f, target.getLayer(), false, (byte) 0, (byte) 0, (byte) 0, -10L, (byte) 0));
      this.model.initialize();
      world.getCellRenderer().addRenderable(this.model);
   }

   @Override
   public boolean gameTick() {
      if (this.hPosition < this.target.getHPos() && !this.animationDone) {
         this.hPosition += 0.1f;
      } else {
         this.hPosition = this.target.getHPos();
         this.animationDone = true;
      }
      this.model.setPosImmediately(this.target.getXPos(), this.target.getYPos(), this.hPosition, true, false);
      if (this.time > this.duration) {
         this.getWorld().getCellRenderer().removeRenderable(this.model, true);
         return false;
      }
      ++this.time;
      return true;
   }
}
