package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.Action;
import com.torrodex.client.renderer.model.AnimationData;

/**
 * An action of a dotXSI model as an {@link AnimationData}. The dotXSI subset the client reads
 * has no animation keys, so an action only keeps its name, length and current time.
 */
public final class DotXSIDataAnimation implements AnimationData {
   private final Action action;
   private float time;

   public DotXSIDataAnimation(Action action) {
      this.action = action;
   }

   @Override
   public String getName() {
      return action.name;
   }

   @Override
   public float getLength() {
      return action.length;
   }

   @Override
   public void apply(float time) {
      this.time = time;
   }

   @Override
   public boolean shouldLoop() {
      return true;
   }

   /** dotXSI actions are not queued on the model: nothing to do. */
   @Override
   public void addToModel() {
   }

   @Override
   public void removeFromModel() {
   }
}
