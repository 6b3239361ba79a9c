package com.torrodex.client.renderer.model.dotxsi;

import com.mojang.joxsi.Action;
import com.torrodex.client.renderer.model.AnimationData;

/**
 * An action of a dotXSI model as an {@link AnimationData}.
 */
public final class DotXSIDataAnimation implements AnimationData {
   private final Action action;

   public DotXSIDataAnimation(Action action) {
      this.action = action;
   }

   @Override
   public String getName() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public float getLength() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void apply(float time) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean shouldLoop() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void addToModel() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void removeFromModel() {
      throw new UnsupportedOperationException("not written yet");
   }
}
